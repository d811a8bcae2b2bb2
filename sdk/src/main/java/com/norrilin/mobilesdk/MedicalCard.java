/*
 * Builds a medical card object from a JSON result string and exposes its fields through plain
 * getters and setters. NorrilinMedicalCardWithJson copies flat string keys into fields and decodes
 * up to two images, using bytes from ManageApp and BitmapFactory. It then joins the values found
 * in five list arrays into comma-separated strings, with getJsonArray supplying an empty array for
 * any list that is absent. isEmpty judges the result from firstName and memberId alone. A
 * JSONException in the outer parse is logged, not thrown, and the partly filled object is
 * returned.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.ManageApp;
import com.norrilin.mobilesdk.util.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the data extracted from the Medicare and Insurance Card.
 */
public class MedicalCard extends Card{

    /**
     * Tag passed to every Utils.logDebug call in this class.
     */
    private final static String logTag = "com.norrilin.mobilesdk.MedicalCard";

    /**
     * Each name part is read from its own JSON key, and none of them is built from memberName.
     * firstName also decides isEmpty.
     */
    private String firstName;
    private String lastName;
    private String middleName;
    private String namePrefix;
    private String nameSuffix;

    /**
     * Copied as-is from the "Other" key; the parser does not interpret it.
     */
    private String other;

    /**
     * Together with firstName, decides isEmpty when firstName is an empty string.
     */
    private String memberId;
    private String groupName;
    private String groupNumber;
    private String contractCode;
    private String payerId;
    private String planAdmin;
    private String planProvider;
    private String planType;
    private String coverage;
    private String copayEr;
    private String copayOv;
    private String copaySp;
    private String copayUc;
    private String deductible;
    private String effectiveDate;
    private String expirationDate;
    private String dateOfBirth;

    private String rxBin;
    private String rxId;
    private String rxGroup;
    private String rxPcn;
    private String issuerNumber;
    private String memberName;
    private String employer;

    /**
     * Decoded from the "ReformattedImage" bytes, and null when there are no bytes or they do not
     * decode.
     */
    private Bitmap reformattedImage;
    /**
     * Filled only when "ReformattedImageTwo" is present and not a JSON null.
     */
    private Bitmap reformattedImageTwo;

    /**
     * Has a getter but no setter, so within this class it is set only by
     * NorrilinMedicalCardWithJson.
     */
    private String transactionId;

    /**
     * Returns a new MedicalCard even when sResult is not valid JSON. In that case the constructor
     * on the first parse line throws, the catch logs it, and every field the parser sets is left
     * at its default, including the list fields, which then stay null instead of "".
     */
    public static MedicalCard NorrilinMedicalCardWithJson(String sResult) {

        Utils.logDebug(logTag, "public static MedicalCard NorrilinMedicalCardWithJson(String sResult)");
        // Logs the whole raw result string at debug level, before any parsing.
        Utils.logDebug(logTag, "sResult=" + sResult);

        MedicalCard mc = new MedicalCard();

        try {

            // This is where malformed input fails; the optString reads below do not throw.
            JSONObject json = new JSONObject(sResult);

            // A missing key leaves only its own field null; the reads after it still run.
            mc.copayEr = json.optString("CopayEr", null);
            // optString coerces non-string values, so a numeric value such as 25 becomes "25".
            mc.copayOv = json.optString("CopayOv", null);
            mc.copaySp = json.optString("CopaySp", null);
            mc.copayUc = json.optString("CopayUc", null);
            mc.coverage = json.optString("Coverage", null);
            mc.contractCode = json.optString("ContractCode", null);

            mc.dateOfBirth = json.optString("DateOfBirth", null);

            mc.deductible = json.optString("Deductible", null);
            mc.effectiveDate = json.optString("EffectiveDate", null);

            mc.employer = json.optString("Employer", null);

            mc.expirationDate = json.optString("ExpirationDate", null);
            mc.firstName = json.optString("FirstName", null);
            mc.groupName = json.optString("GroupName", null);
            mc.groupNumber = json.optString("GroupNumber", null);

            mc.issuerNumber = json.optString("IssuerNumber", null);

            mc.lastName = json.optString("LastName", null);
            mc.memberId = json.optString("MemberId", null);
            mc.memberName = json.optString("MemberName", null);

            mc.middleName = json.optString("MiddleName", null);
            mc.namePrefix = json.optString("NamePrefix", null);
            mc.nameSuffix = json.optString("NameSuffix", null);
            mc.other = json.optString("Other", null);

            mc.payerId = json.optString("PayerId", null);

            mc.planAdmin = json.optString("PlanAdmin", null);

            mc.planProvider = json.optString("PlanProvider", null);
            mc.planType = json.optString("PlanType", null);
            mc.rxBin = json.optString("RxBin", null);
            mc.rxGroup = json.optString("RxGroup", null);
            mc.rxId = json.optString("RxId", null);
            mc.rxPcn = json.optString("RxPcn", null);

            // This is the only place the class sets transactionId.
            mc.transactionId = json.optString("TransactionId", null);

            // Unlike the second image, this key is not checked with isNull first. Whatever
            // getByteArray returns for a missing key decides the branch below, where a null result
            // leaves the image null.
            byte[] firstImageBytes = ManageApp.getInstance().getByteArray(json, "ReformattedImage");
            byte[] secondImageBytes = null;

            // isNull is true both for a missing key and for a JSON null, so a response without a
            // second image leaves secondImageBytes null and is not an error.
            if (!json.isNull("ReformattedImageTwo"))
                secondImageBytes = ManageApp.getInstance().getByteArray(json, "ReformattedImageTwo");


            if(firstImageBytes != null) {
                // decodeByteArray returns null for bytes that are not a decodable image, so the
                // field can be null even when bytes were present.
                mc.reformattedImage = BitmapFactory.decodeByteArray(firstImageBytes, 0, firstImageBytes.length);
            }
            else {
                // Sets null explicitly, which matches the field's default; this keeps both
                // branches symmetric.
                mc.reformattedImage = null;
            }

            if(secondImageBytes != null) {
                mc.reformattedImageTwo = BitmapFactory.decodeByteArray(secondImageBytes, 0, secondImageBytes.length);
            }
            else {
                mc.reformattedImageTwo = null;
            }

            // Medical lists
            mc.city = "";
            // All nine list fields start as "" so that the length() == 0 test below works on the
            // first value. Without this, the first append would call length() on a null field. A
            // list that is absent or empty leaves its field as "".
            mc.fullAddress = "";
            mc.state = "";
            mc.street = "";
            mc.zip = "";
            mc.planCode = "";
            mc.phoneNumber = "";
            mc.email = "";
            mc.webAddress = "";

            // Each list is an array of objects; values of the same key are joined with ", "
            JSONArray entries;

            // A missing "ListAddress" yields an empty array, so the loop body never runs.
            entries = getJsonArray(json, "ListAddress");

            for (int i = 0; i < entries.length(); i++) {

                JSONObject jsonObj = null;

                try {
                    // Each element is re-parsed from its toString form, so each element is
                    // expected to be a JSON object.
                    jsonObj = new JSONObject(entries.get(i).toString());
                } catch (JSONException e) {
                    Utils.logDebug(logTag, e.getMessage());
                }

                Iterator iter = jsonObj.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String value = null;
                    try {
                        // getString coerces non-string values to their string form, so a numeric
                        // Zip such as 12345 yields "12345".
                        value = jsonObj.getString(key);
                    } catch (JSONException e) {
                        Utils.logDebug(logTag, e.getMessage());
                    }

                    // Only these five keys are used, and any other key in an address entry is
                    // skipped. Entries are visited in array order, so two entries with City "A"
                    // and "B" give city "A, B".
                    if (key.equals("City")) {
                        // An empty value keeps the length at 0, so the next value replaces it with
                        // no separator. For example, the values "" then "B" give "B", not ", B".
                        if (mc.city.length() == 0) mc.city = value;
                        else mc.city = mc.city + ", " + value;
                    }

                    if (key.equals("FullAddress")) {
                        if (mc.fullAddress.length() == 0) mc.fullAddress = value;
                        else mc.fullAddress = mc.fullAddress + ", " + value;
                    }

                    if (key.equals("State")) {
                        if (mc.state.length() == 0) mc.state = value;
                        else mc.state = mc.state + ", " + value;
                    }

                    if (key.equals("Street")) {
                        if (mc.street.length() == 0) mc.street = value;
                        else mc.street = mc.street + ", " + value;
                    }

                    if (key.equals("Zip")) {
                        if (mc.zip.length() == 0) mc.zip = value;
                        else mc.zip = mc.zip + ", " + value;
                    }

                } //end while
            }

            // Telephone entries contribute only their "Value" key, joined the same way as the
            // address parts.
            entries = getJsonArray(json, "ListTelephone");

            for (int i = 0; i < entries.length(); i++) {

                JSONObject jsonObj = null;

                try {
                    jsonObj = new JSONObject(entries.get(i).toString());
                } catch (JSONException e) {
                    Utils.logDebug( logTag, e.getMessage());
                }

                Iterator iter = jsonObj.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String value = null;
                    try {
                        value = jsonObj.getString(key);
                    } catch (JSONException e) {
                        Utils.logDebug( logTag, e.getMessage());
                    }

                    if (key.equals("Value")) {
                        if (mc.phoneNumber.length() == 0) mc.phoneNumber = value;
                        else mc.phoneNumber = mc.phoneNumber + ", " + value;
                    }
                } //end while
            }

            // Email entries use the same "Value" key rule, producing a single ", "-joined email
            // string.
            entries = getJsonArray(json, "ListEmail");

            for (int i = 0; i < entries.length(); i++) {

                JSONObject jsonObj = null;

                try {
                    jsonObj = new JSONObject(entries.get(i).toString());
                } catch (JSONException e) {
                    Utils.logDebug( logTag, e.getMessage());
                }

                Iterator iter = jsonObj.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String value = null;
                    try {
                        value = jsonObj.getString(key);
                    } catch (JSONException e) {
                        Utils.logDebug( logTag, e.getMessage());
                    }

                    if (key.equals("Value")) {
                        if (mc.email.length() == 0) mc.email = value;
                        else mc.email = mc.email + ", " + value;
                    }
                } //end while
            }

            // Web entries follow the same pattern; with no "ListWeb" array, webAddress stays "".
            entries = getJsonArray(json, "ListWeb");

            for (int i = 0; i < entries.length(); i++) {

                JSONObject jsonObj = null;

                try {
                    jsonObj = new JSONObject(entries.get(i).toString());
                } catch (JSONException e) {
                    Utils.logDebug( logTag, e.getMessage());
                }

                Iterator iter = jsonObj.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String value = null;
                    try {
                        value = jsonObj.getString(key);
                    } catch (JSONException e) {
                        Utils.logDebug( logTag, e.getMessage());
                    }

                    if (key.equals("Value")) {
                        if (mc.webAddress.length() == 0) mc.webAddress = value;
                        else mc.webAddress = mc.webAddress + ", " + value;
                    }
                } //end while
            }

            // Plan codes are joined like the other lists. Two entries with Value "X" and "Y" give
            // planCode "X, Y".
            entries = getJsonArray(json, "ListPlanCode");

            for (int i = 0; i < entries.length(); i++) {

                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(entries.get(i).toString());
                } catch (JSONException e) {
                    Utils.logDebug( logTag, e.getMessage());
                }

                Iterator iter = jsonObj.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String value = null;
                    try {
                        value = jsonObj.getString(key);
                    } catch (JSONException e) {
                        Utils.logDebug( logTag, e.getMessage());
                    }

                    if (key.equals("Value")) {
                        if (mc.planCode.length() == 0) mc.planCode = value;
                        else mc.planCode = mc.planCode + ", " + value;
                    }
                } //end while
            }

        } catch (JSONException e) {
            Utils.logDebug( logTag, e.getMessage());
        }

        return mc;
    }

    /**
     * Returns an empty array instead of throwing when the key is missing or does not hold an
     * array; the exception is only logged.
     */
    private static JSONArray getJsonArray(JSONObject json, String key) {

        // Starts as an empty array so that the caller gets something it can iterate over. This
        // holds when the key is missing or holds a non-array value, since getJSONArray throws and
        // that exception is only logged.
        JSONArray jsonArray = new JSONArray();

        try {

            jsonArray = json.getJSONArray(key);
        } catch (JSONException e) {
            Utils.logDebug( logTag, e.getMessage());
        }

        return jsonArray;
    }

    /**
     * medical card fields
     */
    private String city;
    /**
     * These fields stay null until the parser sets them to "". After that, only the joined list
     * values or setter calls change them.
     */
    private String fullAddress;
    private String state;
    private String street;
    private String zip;
    private String planCode;
    private String phoneNumber;
    private String email;
    private String webAddress;

    /**
     * Each setter stores the value as passed, with no trimming or validation, and overwrites what
     * the parser put there.
     */
    public void setCopayEr(String copayEr) {
        this.copayEr = copayEr;
    }

    public void setCopayOv(String copayOv) {
        this.copayOv = copayOv;
    }

    public void setCopaySp(String copaySp) {
        this.copaySp = copaySp;
    }

    public void setCopayUc(String copayUc) {
        this.copayUc = copayUc;
    }

    public void setCoverage(String coverage) {
        this.coverage = coverage;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setDeductible(String deductible) {
        this.deductible = deductible;
    }

    public void setEffectiveDate(String effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public void setEmployer(String employer) {
        this.employer = employer;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public void setIssuerNumber(String issuerNumber) {
        this.issuerNumber = issuerNumber;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    /**
     * Sets middleName, the field returned by getMiddlename.
     */
    public void setMiddlename(String middleName) {
        this.middleName = middleName;
    }

    public void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public void setNameSuffix(String nameSuffix) {
        this.nameSuffix = nameSuffix;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public void setPayerId(String payerId) {
        this.payerId = payerId;
    }

    public void setPlanAdmin(String planAdmin) {
        this.planAdmin = planAdmin;
    }

    public void setPlanProvider(String planProvider) {
        this.planProvider = planProvider;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    /**
     * Stores the Bitmap reference as given and does not decode anything itself.
     */
    public void setReformattedImage(Bitmap reformattedImage) {
        this.reformattedImage = reformattedImage;
    }

    public void setRxBin(String rxBin) {
        this.rxBin = rxBin;
    }

    public void setRxGroup(String rxGroup) {
        this.rxGroup = rxGroup;
    }

    public void setRxId(String rxId) {
        this.rxId = rxId;
    }

    public void setRxPcn(String rxPcn) {
        this.rxPcn = rxPcn;
    }

    public void setReformattedImageTwo(Bitmap reformattedImageTwo) {
        this.reformattedImageTwo = reformattedImageTwo;
    }

    /**
     * Setting a list field replaces the whole joined string; nothing is appended.
     */
    public void setFullAddress(String fullAddress) {
        this.fullAddress = fullAddress;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPlanCode(String planCode) {
        this.planCode = planCode;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setWebAddress(String webAddress) {
        this.webAddress = webAddress;
    }

    /**
     * String getters return the stored value unchanged, which is null when the parser found no
     * such key.
     */
    public String getCopayEr() {
        return copayEr;
    }

    public String getCopayOv() {
        return copayOv;
    }

    public String getCopaySp() {
        return copaySp;
    }

    public String getCopayUc() {
        return copayUc;
    }

    public String getCoverage() {
        return coverage;
    }

    public String getContractCode() {
        return contractCode;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDeductible() {
        return deductible;
    }

    public String getEffectiveDate() {
        return effectiveDate;
    }

    public String getEmployer() {
        return employer;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public String getIssuerNumber() {
        return issuerNumber;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getMemberName() {
        return memberName;
    }

    /**
     * Returns middleName, the field set by setMiddlename.
     */
    public String getMiddlename() {
        return middleName;
    }

    public String getNamePrefix() {
        return namePrefix;
    }

    public String getNameSuffix() {
        return nameSuffix;
    }

    public String getOther() {
        return other;
    }

    public String getPayerId() {
        return payerId;
    }

    public String getPlanAdmin() {
        return planAdmin;
    }

    public String getPlanProvider() {
        return planProvider;
    }

    public String getPlanType() {
        return planType;
    }

    /**
     * May be null when no image bytes were found or they could not be decoded.
     */
    public Bitmap getReformattedImage() {
        return reformattedImage;
    }

    public String getRxBin() {
        return rxBin;
    }

    public String getRxGroup() {
        return rxGroup;
    }

    public String getRxId() {
        return rxId;
    }

    public String getRxPcn() {
        return rxPcn;
    }

    public Bitmap getReformattedImageTwo() {
        return reformattedImageTwo;
    }

    /**
     * On a parsed card this is "" when the list was absent, or the ", "-joined values otherwise.
     * It is null on an instance the parser did not fill, or when an exception stopped parsing
     * before the list step.
     */
    public String getFullAddress() {
        return fullAddress;
    }

    public String getState() {
        return state;
    }

    public String getStreet() {
        return street;
    }

    public String getZip() {
        return zip;
    }

    public String getCity() {
        return city;
    }

    public String getPlanCode() {
        return planCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getWebAddress() {
        return webAddress;
    }

    /**
     * Holds the value read from "TransactionId", or null when that key was absent.
     */
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public boolean isEmpty() {
        // A card is empty when firstName is null, or when firstName is "" and memberId is null or
        // "". Examples: firstName null with memberId "X" gives true; firstName "" with memberId
        // "X" gives false; firstName "Ann" gives false whatever memberId holds.
        return null == this.firstName || (this.firstName.isEmpty() && (null == this.memberId || this.memberId.isEmpty()));
    }
}
