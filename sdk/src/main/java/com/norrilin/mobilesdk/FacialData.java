package com.norrilin.mobilesdk;

import com.norrilin.mobilesdk.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facial match result parsed from a JSON response.
 */


public class FacialData extends Card {
    private static final String logTag = "com.norrilin.mobilesdk.FacialData";
    public String facialMatchConfidenceRating;
    public Boolean facialMatch;
    public Boolean faceLivelinessDetection;
    public String transactionId;

    /**
     * Use this method to instantiate a valid "FacialData" object.
     *
     * @param sResult The JSON output received from the server regarding live face detection and facial match.
     * @return The FacialData object containing the live face detection and facial match information.
     */
    public static FacialData NorrilinFacialDataWithJson(String sResult) {
        Utils.logDebug(logTag, "public static FacialData NorrilinFacialDataWithJson(String sResult)");
        Utils.logDebug(logTag, "sResult=" + sResult);
        // Every field starts null, so a key missing from the JSON leaves its field null.
        FacialData currFacialData = new FacialData();

        try {
            JSONObject jsonObject = new JSONObject(sResult);
            // Read first. If FacialMatch is missing or not a boolean, the JSONException skips
            // every later step and isEmpty() reports true.
            currFacialData.facialMatch = jsonObject.getBoolean("FacialMatch");
            // Taken from the app-wide capture state, not from the JSON.
            currFacialData.faceLivelinessDetection = AppContext.getInstance().isCaptureActive();
            currFacialData.transactionId = jsonObject.getString("TransactionId");
            // Read last. A missing TransactionId throws before this line, which leaves the rating
            // null and makes the getter return "0".
            currFacialData.facialMatchConfidenceRating = jsonObject.getString("FacialMatchConfidenceRating");
        } catch (JSONException ex) {
            // Parse errors are only logged, and the partly filled object is still returned.
            Utils.logDebug(logTag, ex.getMessage());
        }

        return currFacialData;
    }

    /**
     * Condition that determines whether face data has been successfully extracted.
     */
    @Override
    public boolean isEmpty() {
        return (facialMatch == null);
    }

    /**
     * Condition that determines whether a face has been successfully matched with a face on a document.
     *
     * @return Boolean indicator returning true if facial recognition was true.
     */
    public boolean getFacialMatch() {
        return facialMatch;
    }

    /**
     * Unique identifier for Facial Recognition objects.
     *
     * @return TransactionId string.
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Condition that determines whether live face detection has been performed.
     *
     * @return Boolean indicator returning true if live face detection was performed.
     */
    public Boolean getFaceLivelinessDetection() {
        return faceLivelinessDetection;
    }

    /**
     * The confidence rating of the facial match.
     *
     * @return String containing the match confidence. If data does not exist, returns "0";
     */
    public String getFacialMatchConfidenceRating() {
        if (facialMatchConfidenceRating != null)
            return facialMatchConfidenceRating;
        else
            return "0";
    }

}
