/*
 * Turns a JSON driver-licence result into a DriversLicenseCard: licenseCardWithJson parses the
 * string with Gson, mapping keys to fields through their SerializedName annotations, then stores
 * the caller's region and decodes any image byte arrays into Android Bitmaps. The rest of the
 * class is plain getters and setters over those fields. Every String field starts as an empty
 * string, so a key missing from the JSON leaves "" rather than null, while the three Boolean
 * flags, the confidence Integer, the byte arrays and the Bitmaps start as null. Bitmaps are
 * derived from bytes only inside licenseCardWithJson; the setters never derive one from the other.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.NullStringToEmptyAdapterFactory;
import com.norrilin.mobilesdk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Needs an accessible no-argument constructor: Gson builds each instance through it, and that is
 * what runs the field initializers supplying the "" and null defaults for keys the JSON leaves
 * out.
 */
public class DriversLicenseCard extends Card
{
    private static final String logTag = "com.norrilin.mobilesdk.DriversLicenseCard";

    /*Use this method to instantiate a valid driver license object containing all of the license fields*/
    public static DriversLicenseCard licenseCardWithJson(String sResult, int cardReadingRegion) {
        // Preconditions: sResult must hold a JSON object. A syntax error surfaces as Gson's
        // JsonSyntaxException, since nothing here catches it. Null or empty input makes fromJson
        // return null, and the setRegion call below would then throw NullPointerException.
        // cardReadingRegion is stored as given, with no range check.
        Utils.logDebug(logTag, "public static DRIVERS_LICENSE CSSNLicenseCardWithJson(String sResult)");
        // The whole raw response, image data included, goes to Utils.logDebug before any parsing
        // happens.
        Utils.logDebug(logTag, "sResult=" + sResult);
        // Initialize a Drivers License object.
        DriversLicenseCard dlccurrDriversLicense;
        // The NullStringToEmptyAdapterFactory is consulted for each type Gson resolves during this
        // parse, String fields included. Without a registered adapter, an explicit JSON null would
        // overwrite a String field's "" default with null.
        Gson gsonDriversLicense = new GsonBuilder().registerTypeAdapterFactory(new NullStringToEmptyAdapterFactory()).create();
        // Keys are matched case-sensitively against the @SerializedName values declared below.
        // JSON keys with no matching field are skipped, and fields whose key is absent keep their
        // initializer value.
        dlccurrDriversLicense = gsonDriversLicense.fromJson(sResult, DriversLicenseCard.class);
        
        // Runs after parsing, so the caller's region replaces anything Gson wrote into
        // ibCardReadingRegion. That field has no annotation, so a JSON key with that exact name
        // would bind to it.
        dlccurrDriversLicense.setRegion(cardReadingRegion);
        // Create an Android Bitmap from faceImageByteArray
        if (dlccurrDriversLicense.faceImageByteArray != null)
        {
            // Each decode runs only when the JSON supplied that image. decodeByteArray returns
            // null for bytes it cannot decode as an image, so a present byte array can still leave
            // the Bitmap null. Both the array and the Bitmap are kept on the object.
            dlccurrDriversLicense.faceImage = BitmapFactory.decodeByteArray(dlccurrDriversLicense.faceImageByteArray, 0, dlccurrDriversLicense.faceImageByteArray.length);
        }
        // Create an Android Bitmap from signImageByteArray
        if (dlccurrDriversLicense.signImageByteArray != null)
        {
            // The signature image is decoded the same way; it is filled from the SignImage key.
            dlccurrDriversLicense.signImage = BitmapFactory.decodeByteArray(dlccurrDriversLicense.signImageByteArray, 0, dlccurrDriversLicense.signImageByteArray.length);
        }

        // Create an Android Bitmap from reformatImageByteArray
        if (dlccurrDriversLicense.reformatImageByteArray != null)
        {
            // The key is ReformattedImage while the fields use the reformat spelling; the null and
            // decode-failure rules are the same as for the face image.
            dlccurrDriversLicense.reformatImage = BitmapFactory.decodeByteArray(dlccurrDriversLicense.reformatImageByteArray, 0, dlccurrDriversLicense.reformatImageByteArray.length);
        }

        // Create an Android Bitmap from reformatImageTwoByteArray
        if (dlccurrDriversLicense.reformatImageTwoByteArray != null)
        {
            // The ReformattedImageTwo key feeds this pair in the same way, independently of the
            // first reformatted image.
            dlccurrDriversLicense.reformatImageTwo = BitmapFactory.decodeByteArray(dlccurrDriversLicense.reformatImageTwoByteArray, 0, dlccurrDriversLicense.reformatImageTwoByteArray.length);
        }

        // Every image present in the JSON is now also available as a Bitmap, except where decoding
        // returned null.
        return dlccurrDriversLicense;
    }

    /*Returns True if the address was verified*/
    public boolean isAddressVerified()
    {
        // This is a primitive boolean, so it reads false both when the JSON said false and when
        // the IsAddressVerified key was missing or null, because Gson skips null for primitives.
        return addressVerified;
    }

    public void setAddressVerified(final boolean addressVerified) {
        this.addressVerified = addressVerified;
    }

    /** A driver license card is never reported as empty. */
    @Override
    public boolean isEmpty()
    {
        // No parsed content is consulted, so isEmpty cannot tell a card with real data from one
        // parsed out of a JSON object with no matching keys.
        return false;
    }

    /**
     * Automatically corrected address
     */
    public boolean isAddressCorrected() {
        // Same as isAddressVerified: false whenever IsAddressCorrected was absent or null.
        return addressCorrected;
    }

    public void setAddressCorrected(boolean addressCorrected) {
        this.addressCorrected = addressCorrected;
    }

    /**
     * Filled through setRegion from licenseCardWithJson's cardReadingRegion argument; it stays 0
     * on any card whose region was never set.
     */
    private int ibCardReadingRegion;
    public Integer getDocumentVerificationConfidenceRating() {
        // Returns null when the JSON had no DocumentVerificationConfidenceRating. Unboxing the
        // result into an int without a null check would throw NullPointerException.
        return documentVerificationConfidenceRating;
    }
    
    public void setRegion(int region) {
        this.ibCardReadingRegion = region;
    }

    public void setAuthenticationObject(String authenticationObject) {
        this.authenticationObject = authenticationObject;
    }

    public void setAuthenticationResult(String authenticationResult) {
        this.authenticationResult = authenticationResult;
    }

    /**
     * Stores the caller's list itself, and getAuthenticationResultSummaryList hands back that same
     * reference, so changes made through either are visible in the card.
     */
    public void setAuthenticationResultSummaryList(ArrayList<String> authenticationResultSummaryList) {
        this.authenticationResultSummaryList = authenticationResultSummaryList;
    }

    public void setLicenceID(final String licenceID) {
        this.licenceID = licenceID;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setCity(final String city) {
        this.city = city;
    }

    public void setZip(final String zip) {
        this.zip = zip;
    }

    public void setState(final String state) {
        this.state = state;
    }

    public void setIdCountry(final String idCountry) {
        this.idCountry = idCountry;
    }

    public void setEyeColor(final String eyeColor) {
        this.eyeColor = eyeColor;
    }

    public void setHair(final String hair) {
        this.hair = hair;
    }

    public void setHeight(final String height) {
        this.height = height;
    }

    public void setWeight(final String weight) {
        this.weight = weight;
    }

    public void setLicenceClass(final String licenceClass) {
        this.licenceClass = licenceClass;
    }

    public void setRestriction(final String restriction) {
        this.restriction = restriction;
    }

    public void setSex(final String sex) {
        this.sex = sex;
    }

    public void setDateOfBirth4(final String dateOfBirth4) {
        this.dateOfBirth4 = dateOfBirth4;
    }

    public void setIssueDate4(String issueDate4) {
        this.issueDate4 = issueDate4;
    }

    public void setExpirationDate4(String expirationDate4) {
        this.expirationDate4 = expirationDate4;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public void setAddress3(String address3) {
        this.address3 = address3;
    }

    public void setAddress4(String address4) {
        this.address4 = address4;
    }

    public void setAddress5(String address5) {
        this.address5 = address5;
    }

    public void setAddress6(String address6) {
        this.address6 = address6;
    }

    public void setAudit(String audit) {
        this.audit = audit;
    }

    public void setCSC(String csc) {
        this.csc = csc;
    }

    public void setCountryShort(String countryShort) {
        this.countryShort = countryShort;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setDateOfBirthLocal(String dateOfBirthLocal) {
        this.dateOfBirthLocal = dateOfBirthLocal;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public void setEndorsements(String endorsements) {
        this.endorsements = endorsements;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    /**
     * Accepts null; getIsBarcodeRead then reports false. The same holds for setIDVerified and
     * setOcrRead.
     */
    public void setBarcodeRead(Boolean barcodeRead) {
        isBarcodeRead = barcodeRead;
    }

    public void setIDVerified(Boolean IDVerified) {
        isIDVerified = IDVerified;
    }

    public void setOcrRead(Boolean ocrRead) {
        isOcrRead = ocrRead;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public void setIssueDateLocal(String issueDateLocal) {
        this.issueDateLocal = issueDateLocal;
    }

    public void setMotherName(String motherName) {
        this.motherName = motherName;
    }

    public void setNameLast(String nameLast) {
        this.nameLast = nameLast;
    }

    public void setNameLast1(String nameLast1) {
        this.nameLast1 = nameLast1;
    }

    public void setNameLast2(String nameLast2) {
        this.nameLast2 = nameLast2;
    }

    public void setNameMiddle(String nameMiddle) {
        this.nameMiddle = nameMiddle;
    }

    public void setNameSuffix(String nameSuffix) {
        this.nameSuffix = nameSuffix;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    public void setPlaceOfBirth(String placeOfBirth) {
        this.placeOfBirth = placeOfBirth;
    }

    public void setPlaceOfIssue(String placeOfIssue) {
        this.placeOfIssue = placeOfIssue;
    }

    public void setResults2D(String results2D) {
        this.results2D = results2D;
    }

    public void setSigNum(String sigNum) {
        this.sigNum = sigNum;
    }

    public void setSocialSecurity(String socialSecurity) {
        this.socialSecurity = socialSecurity;
    }

    public void setText1(String text1) {
        this.text1 = text1;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }

    public void setText3(String text3) {
        this.text3 = text3;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setNameFirst(String nameFirst) {
        this.nameFirst = nameFirst;
    }

    public void setNameFirst_NonMRZ(String nameFirst_NonMRZ) {
        this.nameFirst_NonMRZ = nameFirst_NonMRZ;
    }

    public void setNameLast_NonMRZ(String nameLast_NonMRZ) {
        this.nameLast_NonMRZ = nameLast_NonMRZ;
    }

    public void setNameMiddle_NonMRZ(String nameMiddle_NonMRZ) {
        this.nameMiddle_NonMRZ = nameMiddle_NonMRZ;
    }

    public void setNameSuffix_NonMRZ(String nameSuffix_NonMRZ) {
        this.nameSuffix_NonMRZ = nameSuffix_NonMRZ;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public void setDocumentDetectedName(String documentDetectedName) {
        this.documentDetectedName = documentDetectedName;
    }

    public void setDocumentDetectedNameShort(String documentDetectedNameShort) {
        this.documentDetectedNameShort = documentDetectedNameShort;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Replaces only the bytes; faceImage keeps whatever Bitmap it had, so call setFaceImage too to
     * keep the pair consistent. The other three byte-array setters behave the same way.
     */
    public void setFaceImageByteArray(byte[] faceImageByteArray) {
        this.faceImageByteArray = faceImageByteArray;
    }

    public void setSignImageByteArray(byte[] signImageByteArray) {
        this.signImageByteArray = signImageByteArray;
    }

    public void setReformatImageTwoByteArray(byte[] reformatImageTwoByteArray) {
        this.reformatImageTwoByteArray = reformatImageTwoByteArray;
    }

    public void setReformatImageByteArray(byte[] reformatImageByteArray) {
        this.reformatImageByteArray = reformatImageByteArray;
    }

    public void setDocumentVerificationConfidenceRating(Integer documentVerificationConfidenceRating) {
        this.documentVerificationConfidenceRating = documentVerificationConfidenceRating;
    }

    /**
     * Sets the Bitmap alone; nothing encodes it back into faceImageByteArray.
     */
    public void setFaceImage(Bitmap faceImage) {
        this.faceImage = faceImage;
    }

    public void setSignImage(Bitmap signImage) {
        this.signImage = signImage;
    }

    public void setReformatImage(Bitmap reformatImage) {
        this.reformatImage = reformatImage;
    }

    public void setReformatImageTwo(Bitmap reformatImageTwo) {
        this.reformatImageTwo = reformatImageTwo;
    }

    /**
     * Reads "" rather than null when the AuthenticationResult key was absent.
     */
    public String getAuthenticationResult() {
        return authenticationResult;
    }

    public ArrayList<String> getAuthenticationResultSummaryList() {
        return authenticationResultSummaryList;
    }

    public int getRegion()
    {
        return ibCardReadingRegion;
    }

    public String getLicenceID() {
        return licenceID;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }

    public String getState() {
        return state;
    }

    public String getIdCountry() {
        return idCountry;
    }

    public String getEyeColor() {
        return eyeColor;
    }

    public String getHair() {
        return hair;
    }

    public String getHeight() {
        return height;
    }

    public String getWeight() {
        return weight;
    }

    public String getLicenceClass() {
        return licenceClass;
    }

    public String getRestriction() {
        return restriction;
    }

    public String getSex() {
        return sex;
    }

    public String getDateOfBirth4() {
        return dateOfBirth4;
    }

    public String getIssueDate4() {
        return issueDate4;
    }

    public String getExpirationDate4() {
        return expirationDate4;
    }

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getAddress4() {
        return address4;
    }

    public String getAddress5() {
        return address5;
    }

    public String getAddress6() {
        return address6;
    }

    public String getAudit() {
        return audit;
    }

    public String getCSC() {
        return csc;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public String getCounty() {
        return county;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDateOfBirthLocal() {
        return dateOfBirthLocal;
    }

    public String getDocType() {
        return docType;
    }

    public String getEndorsements() {
        return endorsements;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getFatherName() {
        return fatherName;
    }

    public String getFee() {
        return fee;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public String getIssueDateLocal() {
        return issueDateLocal;
    }

    public String getMotherName() {
        return motherName;
    }

    public String getNameLast() {
        return nameLast;
    }

    public String getNameLast1() {
        return nameLast1;
    }

    public String getNameLast2() {
        return nameLast2;
    }

    public String getNameMiddle() {
        return nameMiddle;
    }

    public String getNameSuffix() {
        return nameSuffix;
    }

    public String getNationality() {
        return nationality;
    }

    public String getOriginal() {
        return original;
    }

    public String getPlaceOfBirth() {
        return placeOfBirth;
    }

    public String getPlaceOfIssue() {
        return placeOfIssue;
    }

    public String getResults2D() {
        return results2D;
    }

    public String getSigNum() {
        return sigNum;
    }

    public String getSocialSecurity() {
        return socialSecurity;
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }

    public String getText3() {
        return text3;
    }

    public String getType() {
        return type;
    }

    public String getLicense() {
        return license;
    }

    public String getNameFirst() {
        return nameFirst;
    }

    public String getNameFirst_NonMRZ() {
        return nameFirst_NonMRZ;
    }

    public String getNameLast_NonMRZ() {
        return nameLast_NonMRZ;
    }

    public String getNameMiddle_NonMRZ() {
        return nameMiddle_NonMRZ;
    }

    public String getNameSuffix_NonMRZ() {
        return nameSuffix_NonMRZ;
    }

    public String getDocumentDetectedName() {
        return documentDetectedName;
    }

    public String getDocumentDetectedNameShort() {
        return documentDetectedNameShort;
    }

    public String getTemplateType() {
        return templateType;
    }

    /**
     * Boolean.TRUE.equals maps null to false. If the JSON lacked IsBarcodeRead, the field stays
     * null and this returns false, exactly as for an explicit false.
     */
    public boolean getIsBarcodeRead() {
        return Boolean.TRUE.equals(isBarcodeRead);
    }

    /**
     * Same null-to-false mapping as getIsBarcodeRead, so a missing IsIDVerified key reads as not
     * verified.
     */
    public boolean getIsIDVerified() {
        return Boolean.TRUE.equals(isIDVerified);
    }

    /**
     * Same null-to-false mapping, applied to IsOcrRead.
     */
    public boolean getIsOcrRead() {
        return Boolean.TRUE.equals(isOcrRead);
    }

    /**
     * Null unless licenseCardWithJson decoded a FaceImage or setFaceImage was called.
     */
    public Bitmap getFaceImage() {
        return faceImage;
    }

    public Bitmap getSignImage() {
        return signImage;
    }

    public Bitmap getReformatImage() {
        return reformatImage;
    }

    /**
     * Returns the stored array itself. Writing into it changes the card's bytes but not the
     * faceImage Bitmap already decoded from them.
     */
    public byte[] getFaceImageByteArray() {
        return faceImageByteArray;
    }

    public byte[] getReformatImageByteArray() {
        return reformatImageByteArray;
    }

    public byte[] getReformatImageTwoByteArray() {
        return reformatImageTwoByteArray;
    }

    public byte[] getSignImageByteArray() {
        return signImageByteArray;
    }

    public Bitmap getReformatImageTwo() {
        return reformatImageTwo;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getAuthenticationObject() {
        return authenticationObject;
    }

    @SerializedName("AuthenticationResult")
    private String authenticationResult = "";

    @SerializedName("AuthenticationObject")
    private String authenticationObject = "";

    /**
     * Authentication result summary
     */
    @SerializedName("AuthenticationResultSummary")
    private ArrayList<String> authenticationResultSummaryList = new ArrayList<String>();

    /* drivers license Object fields*/

    @SerializedName("Id")
    private String licenceID = "";

    @SerializedName("Address")
    private String address = "";


    @SerializedName("City")
    private String city = "";

    @SerializedName("Zip")
    private String zip = "";

    @SerializedName("State")
    private String state = "";

    @SerializedName("IdCountry")
    private String idCountry = "";

    /**
     * Filled from the key Eyes, not eyeColor; Class, Id and the Reformatted image keys below
     * differ from their field names in the same way.
     */
    @SerializedName("Eyes")
    private String eyeColor = "";

    @SerializedName("Hair")
    private String hair = "";

    @SerializedName("Height")
    private String height = "";

    @SerializedName("Weight")
    private String weight = "";


    @SerializedName("Class")
    private String licenceClass = "";

    @SerializedName("Restriction")
    private String restriction = "";

    @SerializedName("Sex")
    private String sex = "";


    @SerializedName("DateOfBirth4")
    private String dateOfBirth4 = "";

    @SerializedName("IssueDate4")
    private String issueDate4 = "";

    @SerializedName("ExpirationDate4")
    private String expirationDate4 = "";

    @SerializedName("Address2")
    private String address2 = "";

    @SerializedName("Address3")
    private String address3 = "";

    @SerializedName("Address4")
    private String address4 = "";

    @SerializedName("Address5")
    private String address5 = "";

    @SerializedName("Address6")
    private String address6 = "";

    @SerializedName("Audit")
    private String audit = "";

    @SerializedName("CSC")
    private String csc = "";

    @SerializedName("CountryShort")
    private String countryShort = "";

    @SerializedName("County")
    private String county = "";

    @SerializedName("DateOfBirth")
    private String dateOfBirth = "";

    @SerializedName("DateOfBirthLocal")
    private String dateOfBirthLocal = "";

    @SerializedName("DocType")
    private String docType = "";

    @SerializedName("Endorsements")
    private String endorsements = "";

    @SerializedName("ExpirationDate")
    private String expirationDate = "";

    @SerializedName("FatherName")
    private String fatherName = "";

    @SerializedName("Fee")
    private String fee = "";

    /**
     * Boxed rather than primitive, so a missing key leaves null; the getIs getters fold that null
     * into false.
     */
    @SerializedName("IsBarcodeRead")
    private Boolean isBarcodeRead;

    @SerializedName("IsIDVerified")
    private Boolean isIDVerified;

    @SerializedName("IsOcrRead")
    private Boolean isOcrRead;

    @SerializedName("IssueDate")
    private String issueDate = "";

    @SerializedName("IssueDateLocal")
    private String issueDateLocal = "";

    @SerializedName("MotherName")
    private String motherName = "";

    @SerializedName("NameLast")
    private String nameLast = "";

    @SerializedName("NameLast1")
    private String nameLast1 = "";

    @SerializedName("NameLast2")
    private String nameLast2 = "";

    @SerializedName("NameMiddle")
    private String nameMiddle = "";

    @SerializedName("NameSuffix")
    private String nameSuffix = "";

    @SerializedName("Nationality")
    private String nationality = "";

    @SerializedName("Original")
    private String original = "";

    @SerializedName("PlaceOfBirth")
    private String placeOfBirth = "";

    @SerializedName("PlaceOfIssue")
    private String placeOfIssue = "";

    @SerializedName("Results2D")
    private String results2D = "";

    @SerializedName("SigNum")
    private String sigNum = "";

    @SerializedName("SocialSecurity")
    private String socialSecurity = "";

    @SerializedName("Text1")
    private String text1 = "";

    @SerializedName("Text2")
    private String text2 = "";

    @SerializedName("Text3")
    private String text3 = "";

    @SerializedName("Type")
    private String type = "";

    /**
     * The key is lowercase license, unlike the capitalised keys around it. Gson compares names
     * case-sensitively, so a License key would not fill this field.
     */
    @SerializedName("license")
    private String license = "";

    @SerializedName("NameFirst")
    private String nameFirst = "";

    @SerializedName("NameFirst_NonMRZ")
    private String nameFirst_NonMRZ = "";

    @SerializedName("NameLast_NonMRZ")
    private String nameLast_NonMRZ = "";

    @SerializedName("NameMiddle_NonMRZ")
    private String nameMiddle_NonMRZ = "";

    @SerializedName("NameSuffix_NonMRZ")
    private String nameSuffix_NonMRZ = "";

    @SerializedName("TemplateType")
    private String templateType = "";

    @SerializedName("DocumentDetectedName")
    private String documentDetectedName = "";

    @SerializedName("DocumentDetectedNameShort")
    private String documentDetectedNameShort = "";


    @SerializedName("TransactionId")
    private String transactionId = "";

    /**
     * The image arrays start null, so licenseCardWithJson decodes a Bitmap only for images the
     * JSON actually contained.
     */
    @SerializedName("FaceImage")
    private byte []faceImageByteArray = null;

    @SerializedName("SignImage")
    private byte []signImageByteArray = null;

    @SerializedName("ReformattedImageTwo")
    private byte []reformatImageTwoByteArray = null;

    @SerializedName("ReformattedImage")
    private byte []reformatImageByteArray = null;

    /**
     * Boxed, so an absent rating (null) stays distinguishable from a rating of 0.
     */
    @SerializedName("DocumentVerificationConfidenceRating")
    private Integer documentVerificationConfidenceRating = null;

    /**
     * Bitmaps decoded from the image byte arrays
     */
    private Bitmap faceImage = null;
    private Bitmap signImage = null;
    private Bitmap reformatImage = null;
    private Bitmap reformatImageTwo = null;

    /**
     * True if the address was verified
     */
    @SerializedName("IsAddressVerified")
    private boolean addressVerified;

    /**
     * True if the address was corrected
     */
    @SerializedName("IsAddressCorrected")
    private boolean addressCorrected;


}
