/*
 * Turns a passport result string from the service into a PassportCard object and gives access to
 * its fields. NorrilinPassportCardWithJson has Gson set the annotated fields. It then decodes each
 * image byte array that arrived into a matching Bitmap. After that, the setters and getters only
 * read and write single fields. isEmpty judges whether the result holds data by looking at the
 * first name and passport number alone.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Passport result read from service JSON. Gson fills each annotated field from its JSON key, and
 * the three Bitmap fields are derived from the byte arrays only inside NorrilinPassportCardWithJson.
 */
public class PassportCard extends Card{

	/**
	 * Log tag that the factory method passes to Utils.logDebug.
	 */
	private static final String tag = "com.norrilin.mobilesdk.PassportCard";
	
	/**
	 * Works in two steps: Gson deserialization, then Bitmap decoding. Gson builds the object
	 * through the implicit no-argument constructor, so keys absent from the JSON keep the field
	 * initial values. For example, a missing AuthenticationResult stays "" and a missing
	 * AuthenticationResultSummary stays an empty list, while absent name or date strings stay
	 * null.
	 */
	public static PassportCard NorrilinPassportCardWithJson(String sResult) {
		Utils.logDebug(tag, "public static PASSPORT AcuanPassportCardWithJson(String sResult)");
		Utils.logDebug(tag, "sResult=" + sResult);
		PassportCard norrilinUsPassport = new Gson().fromJson(sResult, PassportCard.class);
		// Each image is decoded only when its byte array is present; otherwise its Bitmap stays
		// null. BitmapFactory.decodeByteArray also returns null for bytes it cannot decode, so a
		// non-null array does not promise a non-null Bitmap.
		if (norrilinUsPassport.faceImageByteArray != null) {
			norrilinUsPassport.faceImage = BitmapFactory.decodeByteArray(norrilinUsPassport.faceImageByteArray, 0, norrilinUsPassport.faceImageByteArray.length);
		}
		if (norrilinUsPassport.reformattedImageByteArray != null) {
			norrilinUsPassport.reformattedImage = BitmapFactory.decodeByteArray(norrilinUsPassport.reformattedImageByteArray, 0, norrilinUsPassport.reformattedImageByteArray.length);
		}
		if (norrilinUsPassport.signImageByteArray != null) {
			norrilinUsPassport.signImage = BitmapFactory.decodeByteArray(norrilinUsPassport.signImageByteArray, 0, norrilinUsPassport.signImageByteArray.length);
		}
		return norrilinUsPassport;
	}
	
	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public void setAddress3(String address3) {
		this.address3 = address3;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCountryLong(String countryLong) {
		this.countryLong = countryLong;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public void setDateOfBirth4(String dateOfBirth4) {
		this.dateOfBirth4 = dateOfBirth4;
	}

	public void setEnd_POB(String end_POB) {
		this.end_POB = end_POB;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setExpirationDate4(String expirationDate4) {
		this.expirationDate4 = expirationDate4;
	}

	/**
	 * Replaces only the Bitmap and leaves faceImageByteArray untouched, so getFaceImage and
	 * getFaceImageByteArray can then hold different images.
	 */
	public void setFaceImage(Bitmap faceImage) {
		this.faceImage = faceImage;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public void setIssueDate4(String issueDate4) {
		this.issueDate4 = issueDate4;
	}

	public void setNameFirst(String nameFirst) {
		this.nameFirst = nameFirst;
	}

	public void setNameFirst_NonMRZ(String nameFirst_NonMRZ) {
		this.nameFirst_NonMRZ = nameFirst_NonMRZ;
	}

	public void setNameLast(String nameLast) {
		this.nameLast = nameLast;
	}

	public void setNameLast_NonMRZ(String nameLast_NonMRZ) {
		this.nameLast_NonMRZ = nameLast_NonMRZ;
	}

	public void setNameMiddle(String nameMiddle) {
		this.nameMiddle = nameMiddle;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public void setNationalityLong(String nationalityLong) {
		this.nationalityLong = nationalityLong;
	}

	public void setPassportNumber(String passportNumber) {
		this.passportNumber = passportNumber;
	}

	public void setPersonalNumber(String personalNumber) {
		this.personalNumber = personalNumber;
	}

	/**
	 * Like setFaceImage, this leaves reformattedImageByteArray as it was.
	 */
	public void setReformattedImage(Bitmap reformattedImage) {
		this.reformattedImage = reformattedImage;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	/**
	 * Like setFaceImage, this leaves signImageByteArray as it was.
	 */
	public void setSignImage(Bitmap signImage) {
		this.signImage = signImage;
	}

	public void setAuthenticationResult(String authenticationResult) {
		this.authenticationResult = authenticationResult;
	}

	/**
	 * Keeps the caller's list reference itself, so later changes the caller makes to that list
	 * show through the getter.
	 */
	public void setAuthenticationResultSummaryList(
			ArrayList<String> authenticationResultSummaryList) {
		this.authenticationResultSummaryList = authenticationResultSummaryList;
	}

	public String getAuthenticationResult() {
		return authenticationResult;
	}

	/**
	 * Returns the stored list itself, not a copy; adding to or removing from it changes this card.
	 */
	public ArrayList<String> getAuthenticationResultSummaryList() {
		return authenticationResultSummaryList;
	}

	public String getAddress2() {
		return address2;
	}

	public String getAddress3() {
		return address3;
	}

	public String getCountry() {
		return country;
	}

	public String getCountryLong() {
		return countryLong;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public String getDateOfBirth4() {
		return dateOfBirth4;
	}

	public String getEnd_POB() {
		return end_POB;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public String getExpirationDate4() {
		return expirationDate4;
	}

	public Bitmap getFaceImage() {
		return faceImage;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public String getIssueDate4() {
		return issueDate4;
	}

	public String getNameFirst() {
		return nameFirst;
	}

	public String getNameFirst_NonMRZ() {
		return nameFirst_NonMRZ;
	}

	public String getNameLast() {
		return nameLast;
	}

	public String getNameLast_NonMRZ() {
		return nameLast_NonMRZ;
	}

	public String getNameMiddle() {
		return nameMiddle;
	}

	public String getNationality() {
		return nationality;
	}

	public String getNationalityLong() {
		return nationalityLong;
	}

	public String getPassportNumber() {
		return passportNumber;
	}

	public String getPersonalNumber() {
		return personalNumber;
	}

	public Bitmap getReformattedImage() {
		return reformattedImage;
	}

	public String getSex() {
		return sex;
	}

	/**
	 * transactionId has no setter; in this class it is set only by Gson from the TransactionId
	 * key.
	 */
	public String getTransactionId() {
		return transactionId;
	}

	public Bitmap getSignImage() {
		return signImage;
	}

	/**
	 * Raw bytes as received from the JSON, kept alongside the Bitmap decoded from them.
	 */
	public byte[] getFaceImageByteArray() {
		return faceImageByteArray;
	}

	public byte[] getReformattedImageByteArray() {
		return reformattedImageByteArray;
	}

	public byte[] getSignImageByteArray() {
		return signImageByteArray;
	}

	public String getAuthenticationObject() {
		return authenticationObject;
	}

	/**
	 * These three fields start non-null ("" and an empty list), unlike the passport fields below,
	 * which start null.
	 */
	@SerializedName("AuthenticationObject")
	private String authenticationObject = "";

	@SerializedName("AuthenticationResult")
	private String authenticationResult = "";

	@SerializedName("AuthenticationResultSummary")
	private ArrayList<String> authenticationResultSummaryList = new ArrayList<String>();

	@SerializedName("Address2")
	private String address2;

	@SerializedName("Address3")
	private String address3;

	@SerializedName("Country")
	private String country;

	@SerializedName("CountryLong")
	private String countryLong;

	@SerializedName("DateOfBirth")
	private String dateOfBirth;

	@SerializedName("DateOfBirth4")
	private String dateOfBirth4;

	@SerializedName("End_POB")
	private String end_POB;

	@SerializedName("ExpirationDate")
	private String expirationDate;

	@SerializedName("ExpirationDate4")
	private String expirationDate4;

	@SerializedName("IssueDate")
	private String issueDate;

	@SerializedName("IssueDate4")
	private String issueDate4;

	@SerializedName("NameFirst")
	private String nameFirst;

	@SerializedName("NameFirst_NonMRZ")
	private String nameFirst_NonMRZ;

	@SerializedName("NameLast")
	private String nameLast;

	@SerializedName("NameLast_NonMRZ")
	private String nameLast_NonMRZ;

	@SerializedName("NameMiddle")
	private String nameMiddle;

	@SerializedName("Nationality")
	private String nationality;

	@SerializedName("NationalityLong")
	private String nationalityLong;

	@SerializedName("PassportNumber")
	private String passportNumber;

	@SerializedName("PersonalNumber")
	private String personalNumber;

	@SerializedName("Sex")
	private String sex;

	@SerializedName("TransactionId")
	private String transactionId;

	/**
	 * The three byte arrays are the only source the factory method decodes Bitmaps from.
	 */
	@SerializedName("FaceImage")
	private byte[] faceImageByteArray;

	@SerializedName("ReformattedImage")
	private byte[] reformattedImageByteArray;

	@SerializedName("SignImage")
	private byte[] signImageByteArray;

	/**
	 * Set by the factory method from the matching byte array or by the setters; nothing else in
	 * this class fills them.
	 */
	private Bitmap faceImage;
	private Bitmap reformattedImage;
	private Bitmap signImage;

	/**
	 * Only nameFirst and passportNumber are checked. A card holding just a last name, dates or
	 * images still counts as empty.
	 */
	@Override
	public boolean isEmpty() {
		boolean empty = false;
		// The card is empty only when nameFirst and passportNumber are both null or "". Either one
		// alone makes it non-empty.
		empty = (nameFirst == null || nameFirst.isEmpty()) && (passportNumber == null || passportNumber.isEmpty());
		return empty;
	}

}
