/*
 * Holds the data read from a travel document chip. The constructor fills only the MRZ text fields
 * from a DG1 file, normalising both dates through NFCUtils.reformatDate. Callers then use the
 * setters or public fields to add encoded data groups, SOD data, hashes and the access and
 * authentication flags. Three string builders read this state back through the getters and flags:
 * supportedMethodsString, notSupportedMethodsString and CardDetailsString. None of them change
 * anything, so they can be called in any order and as often as needed.
 */
package com.norrilin.mobilesdk;

import java.io.Serializable;
import java.util.Map;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;

/**
 * Holds what was read from a document chip: MRZ fields from DG1, raw encoded data groups, the SOD,
 * and flags for each access and authentication method. Fields are public and also reachable
 * through getters and setters, so either path changes the same state.
 */
public class NorrilinNFCCardDetails implements Serializable{

    /**
     * The constructor stores this in the form NFCUtils.reformatDate returns. setDateOfBirth stores
     * whatever it is given, without reformatting.
     */
    public String DateOfBirth;
    public String DateOfExpiry;
    public String DocumentCode;
    public String IssuingState;
    public String DocumentNumber;
    public String Nationality;
    public String OptionalData1;
    public String OptionalData2;
    public String PersonalNumber;
    public String PrimaryIdentifier;
    public String SecondaryIdentifier;
    /**
     * Copied from MRZInfo.getDocumentType as an int. CardDetailsString prints it as that number,
     * not as a name.
     */
    public int DocumentType;
    /**
     * The field has the same name as its type. Java resolves a bare Gender in an expression to
     * this field before the type, which is why setGender can assign to it without this.
     */
    public Gender Gender;

    /**
     * The only support flag that defaults to true. BAC appears in notSupportedMethodsString only
     * after setBacSupported(false).
     */
    public boolean bacSupported = true;
    /**
     * CA, AA and TA support default to false. Each one shows up in supportedMethodsString only
     * after its setter marks it true.
     */
    public boolean caSupported;
    public boolean aaSupported;
    public boolean taSupported;

    /**
     * BAC starts as supported and authenticated, while CA, AA and TA start false until a setter
     * marks them. A fresh instance therefore reports BAC success even if no setter ran.
     */
    public boolean bacAunthenticated = true;
    public boolean caAunthenticated;
    public boolean aaAunthenticated;
    public boolean taAunthenticated;

    /**
     * Both verification flags default to false and change only through their setters or direct
     * assignment. CardDetailsString does not print either one.
     */
    public boolean authenticDocSignature;
    public boolean authenticDataGroupHashes;

    /**
     * Each setter keeps the array it is given rather than a copy. Changes the caller makes
     * afterwards show through the getter.
     */
    public byte[] dg1Encoded;
    public byte[] dg2Encoded;
    public byte[] dg3Encoded;
    public byte[] dg4Encoded;
    public byte[] dg5Encoded;
    public byte[] dg6Encoded;
    public byte[] dg7Encoded;
    public byte[] dg8Encoded;
    public byte[] dg9Encoded;
    public byte[] dg10Encoded;
    public byte[] dg11Encoded;
    public byte[] dg12Encoded;
    public byte[] dg13Encoded;
    public byte[] dg14Encoded;
    public byte[] dg15Encoded;
    /**
     * setSodFile sets this together with sodFileContent. Assigning the field directly leaves
     * sodFileContent holding whatever it had before.
     */
    public SODFile sodFile;
    /**
     * Set only by setSODEncoded and read by getSODEncoded, with no link to sodFile or
     * sodFileContent.
     */
    public byte[] SODEncoded;
    /**
     * Filled only by setSodFile. It is kept apart from SODEncoded, which setSODEncoded sets on its
     * own without touching this field.
     */
    public byte[] sodFileContent;
    /**
     * This and the four fields after it stay null until a setter or direct assignment fills them.
     * The constructor never touches them.
     */
    public String ldsVersion;
    public String docSignerValidity;
    /**
     * The map is stored and returned as the same reference, keyed by an Integer data group number.
     */
    public Map<Integer, byte[]> dataGroupHashes;
    public String digestAlgorithm;
    public String signatureAlgorithm;

    /**
     * Only reachable as a public field. No accessor in this class reads or writes it, and the
     * constructor leaves it null.
     */
    public String mrzLine;

    /**
     * Null until setSodFile runs or the field is assigned directly.
     */
    public SODFile getSodFile() {
        return sodFile;
    }

    /**
     * The dg getters return the stored array itself, so a caller that changes it also changes this
     * object. Each one is null until its setter runs.
     */
    public byte[] getDg1Encoded() {
        return dg1Encoded;
    }

    public byte[] getDg2Encoded() {
        return dg2Encoded;
    }

    public byte[] getDg3Encoded() {
        return dg3Encoded;
    }

    public byte[] getDg4Encoded() {
        return dg4Encoded;
    }

    public byte[] getDg5Encoded() {
        return dg5Encoded;
    }

    public byte[] getDg6Encoded() {
        return dg6Encoded;
    }

    public byte[] getDg7Encoded() {
        return dg7Encoded;
    }

    public byte[] getDg8Encoded() {
        return dg8Encoded;
    }

    public byte[] getDg9Encoded() {
        return dg9Encoded;
    }

    public byte[] getDg10Encoded() {
        return dg10Encoded;
    }

    public byte[] getDg11Encoded() {
        return dg11Encoded;
    }

    public byte[] getDg12Encoded() {
        return dg12Encoded;
    }

    public byte[] getDg13Encoded() {
        return dg13Encoded;
    }

    public byte[] getDg14Encoded() {
        return dg14Encoded;
    }

    public byte[] getDg15Encoded() {
        return dg15Encoded;
    }

    public byte[] getSODEncoded() {
        return SODEncoded;
    }

    /**
     * False unless setAuthenticDocSignature(true) ran. A fresh instance reports the signature as
     * not authentic.
     */
    public boolean isAuthenticDocSignature() {
        return authenticDocSignature;
    }

    /**
     * Returns the reformatted date from the constructor unless a setter or direct assignment has
     * replaced it.
     */
    public String getDateOfBirth() {
        return DateOfBirth;
    }

    public String getDateOfExpiry() {
        return DateOfExpiry;
    }

    public String getDocumentCode() {
        return DocumentCode;
    }

    public String getIssuingState() {
        return IssuingState;
    }

    public String getDocumentNumber() {
        return DocumentNumber;
    }

    public String getNationality() {
        return Nationality;
    }

    public String getOptionalData1() {
        return OptionalData1;
    }

    public String getOptionalData2() {
        return OptionalData2;
    }

    public String getPersonalNumber() {
        return PersonalNumber;
    }

    public String getPrimaryIdentifier() {
        return PrimaryIdentifier;
    }

    public String getSecondaryIdentifier() {
        return SecondaryIdentifier;
    }

    /**
     * Defaults to 0 only if the field is reassigned. The constructor always sets it from the MRZ.
     */
    public int getDocumentType() {
        return DocumentType;
    }

    public Gender getGender() {
        return Gender;
    }

    public String getLdsVersion() {
        return ldsVersion;
    }

    public String getDocSignerValidity() {
        return docSignerValidity;
    }

    public Map<Integer, byte[]> getDataGroupHashes() {
        return dataGroupHashes;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public boolean isAuthenticDataGroupHashes() {
        return authenticDataGroupHashes;
    }

    /**
     * True on a fresh instance because of the field initialiser.
     */
    public boolean isBacSupported() {
        return bacSupported;
    }

    public boolean isCaSupported() {
        return caSupported;
    }

    public boolean isAaSupported() {
        return aaSupported;
    }

    public boolean isTaSupported() {
        return taSupported;
    }

    /**
     * True on a fresh instance, so CardDetailsString reports BAC success until
     * setBacAunthenticated(false) is called.
     */
    public boolean isBacAunthenticated() {
        return bacAunthenticated;
    }

    public boolean isCaAunthenticated() {
        return caAunthenticated;
    }

    public boolean isAaAunthenticated() {
        return aaAunthenticated;
    }

    public boolean isTaAunthenticated() {
        return taAunthenticated;
    }

    /**
     * Copies the MRZ fields from DG1, with both dates passed through NFCUtils.reformatDate. dg1 and
     * its MRZ info must be non-null. All encoded data, the SOD and the non-BAC flags stay unset.
     */
    public NorrilinNFCCardDetails(DG1File dg1) {
        // The two dates are the only MRZ fields transformed on the way in. Every other field below
        // is copied unchanged.
        DateOfBirth = NFCUtils.reformatDate(dg1.getMRZInfo().getDateOfBirth());
        DateOfExpiry = NFCUtils.reformatDate(dg1.getMRZInfo().getDateOfExpiry());
        // getMRZInfo is called again for each field. If it returned null, the first line above
        // would already have thrown, leaving the instance unbuilt.
        DocumentCode = dg1.getMRZInfo().getDocumentCode();
        IssuingState = dg1.getMRZInfo().getIssuingState();
        DocumentNumber = dg1.getMRZInfo().getDocumentNumber();
        Nationality = dg1.getMRZInfo().getNationality();
        OptionalData1 = dg1.getMRZInfo().getOptionalData1();
        OptionalData2 = dg1.getMRZInfo().getOptionalData2();
        PersonalNumber = dg1.getMRZInfo().getPersonalNumber();
        PrimaryIdentifier = dg1.getMRZInfo().getPrimaryIdentifier();
        SecondaryIdentifier = dg1.getMRZInfo().getSecondaryIdentifier();
        DocumentType = dg1.getMRZInfo().getDocumentType();
        // Stores the MRZ gender value as returned, which may be any value the MRZ parser gives,
        // including null.
        Gender = dg1.getMRZInfo().getGender();
    }

    /**
     * Stores the string as given. To match constructor-built instances, pass a date already in the
     * form NFCUtils.reformatDate produces.
     */
    public void setDateOfBirth(String DateOfBirth) {
        this.DateOfBirth = DateOfBirth;
    }

    public void setDateOfExpiry(String DateOfExpiry) {
        this.DateOfExpiry = DateOfExpiry;
    }

    public void setDocumentCode(String DocumentCode) {
        this.DocumentCode = DocumentCode;
    }

    public void setIssuingState(String IssuingState) {
        this.IssuingState = IssuingState;
    }

    public void setDocumentNumber(String DocumentNumber) {
        this.DocumentNumber = DocumentNumber;
    }

    public void setNationality(String Nationality) {
        this.Nationality = Nationality;
    }

    public void setOptionalData1(String OptionalData1) {
        this.OptionalData1 = OptionalData1;
    }

    public void setOptionalData2(String OptionalData2) {
        this.OptionalData2 = OptionalData2;
    }

    public void setPersonalNumber(String PersonalNumber) {
        this.PersonalNumber = PersonalNumber;
    }

    public void setDocSignerValidity(String docSignerValidity) {
        this.docSignerValidity = docSignerValidity;
    }

    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public void setAuthenticDataGroupHashes(boolean authenticDataGroupHashes) {
        this.authenticDataGroupHashes = authenticDataGroupHashes;
    }

    /**
     * The encoded bytes are read before the object is stored. A null sodFile therefore throws
     * before either field changes.
     */
    public void setSodFile(SODFile sodFile) {
        this.setSodContent(sodFile.getEncoded());
        this.sodFile = sodFile;
    }

    /**
     * Public, so it can set sodFileContent without changing sodFile. After such a call the two
     * fields may describe different SOD data.
     */
    public void setSodContent(byte[] sodFileContent) {
        this.sodFileContent = sodFileContent;
    }

    public void setDg1Encoded(byte[] dg1Encoded) {
        this.dg1Encoded = dg1Encoded;
    }

    public void setDg2Encoded(byte[] dg2Encoded) {
        this.dg2Encoded = dg2Encoded;
    }

    public void setDg3Encoded(byte[] dg3Encoded) {
        this.dg3Encoded = dg3Encoded;
    }

    public void setDg4Encoded(byte[] dg4Encoded) {
        this.dg4Encoded = dg4Encoded;
    }

    public void setDg5Encoded(byte[] dg5Encoded) {
        this.dg5Encoded = dg5Encoded;
    }

    public void setDg6Encoded(byte[] dg6Encoded) {
        this.dg6Encoded = dg6Encoded;
    }

    public void setDg7Encoded(byte[] dg7Encoded) {
        this.dg7Encoded = dg7Encoded;
    }

    public void setDg8Encoded(byte[] dg8Encoded) {
        this.dg8Encoded = dg8Encoded;
    }

    public void setDg9Encoded(byte[] dg9Encoded) {
        this.dg9Encoded = dg9Encoded;
    }

    public void setDg10Encoded(byte[] dg10Encoded) {
        this.dg10Encoded = dg10Encoded;
    }

    public void setDg11Encoded(byte[] dg11Encoded) {
        this.dg11Encoded = dg11Encoded;
    }

    public void setAuthenticDocSignature(boolean authenticDocSignature) {
        this.authenticDocSignature = authenticDocSignature;
    }

    public void setDg12Encoded(byte[] dg12Encoded) {
        this.dg12Encoded = dg12Encoded;
    }

    public void setDg13Encoded(byte[] dg13Encoded) {
        this.dg13Encoded = dg13Encoded;
    }

    public void setDg14Encoded(byte[] dg14Encoded) {
        this.dg14Encoded = dg14Encoded;
    }

    public void setDg15Encoded(byte[] dg15Encoded) {
        this.dg15Encoded = dg15Encoded;
    }

    /**
     * Changes only SODEncoded. getSodFile and sodFileContent still return their earlier values.
     */
    public void setSODEncoded(byte[] SODEncoded) {
        this.SODEncoded = SODEncoded;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {this.signatureAlgorithm = signatureAlgorithm;}

    public void setLdsVersion(String ldsVersion) {this.ldsVersion = ldsVersion;}

    /**
     * Keeps the caller's map reference, so entries the caller adds or removes later show in
     * getDataGroupHashes.
     */
    public void setDataGroupHashes(Map<Integer, byte[]> dataGroupHashes) {this.dataGroupHashes = dataGroupHashes;}

    /**
     * The parameter name differs in case from the field, so the plain assignment reaches the field
     * without this.
     */
    public void setPrimaryIdentifier(String primaryIdentifier) {
        PrimaryIdentifier = primaryIdentifier;
    }

    public void setSecondaryIdentifier(String secondaryIdentifier) {
        SecondaryIdentifier = secondaryIdentifier;
    }

    public void setDocumentType(int documentType) {
        DocumentType = documentType;
    }

    public void setGender(Gender gender) {
        Gender = gender;
    }

    /**
     * Setting false makes supportedMethodsString return "None" whatever the other support flags
     * hold. notSupportedMethodsString then begins with "BAC".
     */
    public void setBacSupported(boolean bacSupported) {
        this.bacSupported = bacSupported;
    }

    public void setCaSupported(boolean caSupported) {
        this.caSupported = caSupported;
    }

    public void setAaSupported(boolean aaSupported) {
        this.aaSupported = aaSupported;
    }

    public void setTaSupported(boolean taSupported) {
        this.taSupported = taSupported;
    }

    /**
     * Only changes the BAC line of CardDetailsString. The support flags are independent of this.
     */
    public void setBacAunthenticated(boolean bacAunthenticated) {
        this.bacAunthenticated = bacAunthenticated;
    }

    public void setCaAunthenticated(boolean caAunthenticated) {
        this.caAunthenticated = caAunthenticated;
    }

    public void setAaAunthenticated(boolean aaAunthenticated) {
        this.aaAunthenticated = aaAunthenticated;
    }

    public void setTaAunthenticated(boolean taAunthenticated) {
        this.taAunthenticated = taAunthenticated;
    }

    /**
     * Returns "None" whenever BAC is off, even if AA, CA or TA are flagged. Otherwise it lists
     * BAC, then AA, CA and TA in that order; BAC plus CA gives "BAC,CA".
     */
    public String supportedMethodsString(){
        // Stays "None" only when BAC is unsupported. Once BAC is supported the result always
        // starts with "BAC".
        String s = "None";
        if(isBacSupported()){
            // The suffixes follow in the fixed order AA, CA, TA. With BAC, AA and TA supported the
            // result is "BAC,AA,TA".
            s = "BAC";
            if(isAaSupported()) {
                s += ",AA";
            }
            if(isCaSupported()) {
                s += ",CA";
            }
            if(isTaSupported()) {
                s += ",TA";
            }
        }
        return s;
    }

    /**
     * Lists the unsupported methods in the order BAC, AA, CA, TA, with a comma only between
     * entries. If only BAC and TA are supported the result is "AA,CA"; if all four are supported
     * it is "". BAC is tested here even though supportedMethodsString treats it as the gate.
     */
    public String notSupportedMethodsString(){
        // An empty s marks that no entry has been added yet. Each check below uses this to choose
        // between the bare name and a comma-led one.
        String s= "";
        if(!isBacSupported()) {
            s += "BAC";
        }
        if(!isAaSupported()) {
            // With BAC supported and AA not, s is still empty here, so the result begins "AA"
            // rather than ",AA".
            if (s.equals("")) {
                s += "AA";
            }else{
                s+=",AA";
            }
        }
        if(!isCaSupported()) {
            if (s.equals("")) {
                s += "CA";
            }else{
                s+=",CA";
            }
        }
        // With all four flags false, the string grows in turn to "BAC,AA,CA,TA".
        if(!isTaSupported()) {
            if (s.equals("")) {
                s += "TA";
            }else{
                s+=",TA";
            }
        }
        return s;
    }

    /**
     * Null fields print as "null" through string concatenation. Each authentication line reports
     * "failed" whenever its flag is false, whether or not that method is supported.
     */
    public String CardDetailsString(){
        // Every line after the first starts with a newline, so the result has 17 lines (13 field
        // lines and 4 authentication lines) and no trailing newline.
        String s = "";
        s += "DateOfBirth :" +getDateOfBirth();
        s += "\nDateOfExpiry :" + getDateOfExpiry();
        s += "\nDocumentCode :" + getDocumentCode();
        s += "\nIssuingState :" + getIssuingState();
        s += "\nDocumentNumber :" + getDocumentNumber();
        s += "\nNationality :" + getNationality();
        s += "\nOptionalData1 :" + getOptionalData1();
        s += "\nOptionalData2 :" + getOptionalData2();
        s += "\nPersonalNumber :" + getPersonalNumber();
        s += "\nPrimaryIdentifier :" + getPrimaryIdentifier();
        s += "\nSecondaryIdentifier :" + getSecondaryIdentifier();
        // Printed as its int value through concatenation.
        s += "\nDocumentType :" + getDocumentType();
        // Printed through the value's toString, or as "null" if no gender was set.
        s += "\nGender :" + getGender();

        // Reads the field directly instead of calling the getter. The value is the same, since the
        // getter only returns the field.
        if (bacAunthenticated) {
            s += "\nBAC Authentication succeeded.";
        } else {
            s += "\nBAC Authentication failed.";
        }
        if (caAunthenticated) {
            s += "\nChip Authentication succeeded.";
        } else {
            s += "\nChip Authentication failed.";
        }
        if (aaAunthenticated) {
            s += "\nActive Authentication succeeded.";
        } else {
            s += "\nActive Authentication failed.";
        }
        if (taAunthenticated) {
            s += "\nTerminal Authentication succeeded.";
        } else {
            s += "\nTerminal Authentication failed.";
        }
        // Built fresh on each call from current state, so later setter calls show up in the next
        // call.
        return s;
    }


}
