/*
 * Holds the fields of one passport read, each mapped from a JSON key through a Gson
 * @SerializedName annotation, plus three Bitmaps that are not read from JSON directly. The static
 * factory parses the string with Gson, then decodes each image byte array that is present into its
 * Bitmap. The byte arrays stay on the object, but no getter returns them. Getters and setters give
 * plain access to the remaining fields, and isEmpty judges the card only by first name and
 * passport number.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Passport read result. NorrilinPassportCardWithJson fills it from service JSON, and the setters
 * allow building one by hand.
 */
public class PassportCard extends Card{

	/**
	 * getName gives the fully qualified class name, so log lines from the factory are tagged
	 * com.norrilin.mobilesdk.PassportCard.
	 */
	private static final String TAG = PassportCard.class.getName();

	// JSON data keys
	private static final String kCardAddress2Key = "Address2";
	private static final String kCardAddress3Key = "Address3";
	private static final String kCardCountryKey = "Country";
	private static final String kCardCountryLongKey = "CountryLong";
	private static final String kCardDateOfBirthKey = "DateOfBirth";
	private static final String kCardDateOfBirth4Key = "DateOfBirth4";
	private static final String kCardEnd_POBKey = "End_POB";
	private static final String kCardExpirationDateKey = "ExpirationDate";
	private static final String kCardExpirationDate4Key = "ExpirationDate4";
	private static final String kCardFaceImageKey = "FaceImage";
	private static final String kCardIssueDateKey = "IssueDate";
	private static final String kCardIssueDate4Key = "IssueDate4";
	private static final String kCardNameFirstKey = "NameFirst";
	private static final String kCardNameFirst_NonMRZKey = "NameFirst_NonMRZ";
	private static final String kCardNameLastKey = "NameLast";
	private static final String kCardNameLast_NonMRZKey = "NameLast_NonMRZ";
	private static final String kCardNameMiddleKey = "NameMiddle";
	private static final String kCardNationalityKey = "Nationality";
	private static final String kCardNationalityLongKey = "NationalityLong";
	private static final String kCardPassportNumberKey = "PassportNumber";
	private static final String kCardPersonalNumberKey = "PersonalNumber";
	private static final String kCardReformattedImageKey = "ReformattedImage";
	private static final String kCardSexKey = "Sex";
	private static final String kCardSignImageKey = "SignImage";

	// Card data
	@SerializedName(kCardAddress2Key)
	private String address2;
	@SerializedName(kCardAddress3Key)
	private String address3;
	@SerializedName(kCardCountryKey)
	private String country;
	@SerializedName(kCardCountryLongKey)
	private String countryLong;
	@SerializedName(kCardDateOfBirthKey)
	private String dateOfBirth;
	@SerializedName(kCardDateOfBirth4Key)
	private String dateOfBirth4;
	@SerializedName(kCardEnd_POBKey)
	private String end_POB;
	@SerializedName(kCardExpirationDateKey)
	private String expirationDate;
	@SerializedName(kCardExpirationDate4Key)
	private String expirationDate4;
	/**
	 * Gson reads a byte[] field from a JSON array of numbers, each in the range -128 to 127. These
	 * three arrays hold encoded image data that the factory turns into Bitmaps.
	 */
	@SerializedName(kCardFaceImageKey)
	private byte[] faceImageByteArray;
	@SerializedName(kCardIssueDateKey)
	private String issueDate;
	@SerializedName(kCardIssueDate4Key)
	private String issueDate4;
	@SerializedName(kCardNameFirstKey)
	private String nameFirst;
	@SerializedName(kCardNameFirst_NonMRZKey)
	private String nameFirst_NonMRZ;
	@SerializedName(kCardNameLastKey)
	private String nameLast;
	@SerializedName(kCardNameLast_NonMRZKey)
	private String nameLast_NonMRZ;
	@SerializedName(kCardNameMiddleKey)
	private String nameMiddle;
	@SerializedName(kCardNationalityKey)
	private String nationality;
	@SerializedName(kCardNationalityLongKey)
	private String nationalityLong;
	@SerializedName(kCardPassportNumberKey)
	private String passportNumber;
	@SerializedName(kCardPersonalNumberKey)
	private String personalNumber;
	@SerializedName(kCardReformattedImageKey)
	private byte[] reformattedImageByteArray;
	@SerializedName(kCardSexKey)
	private String sex;
	@SerializedName(kCardSignImageKey)
	private byte[] signImageByteArray;

	// Images
	private Bitmap faceImage;
	/**
	 * These Bitmaps, like faceImage, have no SerializedName key. NorrilinPassportCardWithJson
	 * decodes them from the byte arrays. The image setters replace only the Bitmap and leave the
	 * byte arrays as they were.
	 */
	private Bitmap reformattedImage;
	private Bitmap signImage;

	// Setters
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
	public void setReformattedImage(Bitmap reformattedImage) {
		this.reformattedImage = reformattedImage;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public void setSignImage(Bitmap signImage) {
		this.signImage = signImage;
	}

	// Getters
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
	/**
	 * Returns the decoded Bitmap or the one given to setFaceImage, not the raw bytes. It is null
	 * when neither happened or when decoding failed.
	 */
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
	public Bitmap getSignImage() {
		return signImage;
	}

	/**
	 * Two log lines are written first, and the second carries the whole input string. Gson then
	 * fills every annotated field whose key appears in sResult and skips keys it does not know.
	 * After that, each non-null image array is decoded.
	 */
	public static PassportCard NorrilinPassportCardWithJson(String sResult) {

		Utils.appendLog(TAG, "public static PASSPORT AcuanPassportCardWithJson(String sResult)");
		Utils.appendLog(TAG, "sResult=" + sResult);

		// Gson sets the private fields directly, without calling the setters above, so any field
		// whose key is absent comes back null.
		PassportCard retVal = new Gson().fromJson(sResult, PassportCard.class);

		// Parse images
		if (retVal.faceImageByteArray != null) {
			// decodeByteArray returns null when the bytes are not a decodable image, so faceImage
			// can still be null while faceImageByteArray is present. An empty array, with length
			// 0, also gives null.
			retVal.faceImage = BitmapFactory.decodeByteArray(retVal.faceImageByteArray,0,retVal.faceImageByteArray.length);
		}
		if (retVal.reformattedImageByteArray != null){
			// Each image is decoded on its own, so an undecodable reformatted image leaves the
			// face and sign images unaffected.
			retVal.reformattedImage = BitmapFactory.decodeByteArray(retVal.reformattedImageByteArray,0,retVal.reformattedImageByteArray.length);
		}
		if (retVal.signImageByteArray != null){
			retVal.signImage = BitmapFactory.decodeByteArray(retVal.signImageByteArray,0,retVal.signImageByteArray.length);
		}

		return retVal;
	}

	/**
	 * Returns true only when nameFirst and passportNumber are both null or empty.
	 * Example: nameFirst null with passportNumber "X1" is not empty.
	 */
	@Override
	public boolean isEmpty() {
		// Only these two fields count, so a card with just nameLast and nationality set is still
		// empty. A name of a single space is not empty, because the test does not trim.
		return (nameFirst == null || nameFirst.isEmpty()) && (passportNumber == null || passportNumber.isEmpty()) ;
	}


}
