// A stand-in for the chip of an e-passport (an ICAO 9303 eMRTD), a device which cannot be had here.
// It answers the APDUs a terminal sends to read it with Basic Access Control: SELECT of the eMRTD
// application, GET CHALLENGE and EXTERNAL AUTHENTICATE (keys derived from the MRZ, MAC checked), then
// SELECT FILE and READ BINARY under secure messaging (3DES, retail MAC). It serves EF.COM, DG1 (MRZ),
// DG2 (face), DG7 (signature image), DG14 and EF.CVCA (as an EAC chip has them, though this one runs no
// chip or terminal authentication) and an EF.SOD signed with a document-signer key and certificate
// made at run time.
// Anything else answers with an error status word; a plain command ends secure messaging, and a file
// is only read under it.
package com.norrilin.stubpassport;

import net.sf.scuba.data.Gender;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.lds.CVCAFile;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.ImageInfo;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class PassportChip {

    private static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private static final int OK = 0x9000, FILE_NOT_FOUND = 0x6A82, SECURITY_STATUS = 0x6982,
            SM_ERROR = 0x6988, NOT_SUPPORTED = 0x6D00, AUTH_FAILED = 0x6300, WRONG_P1P2 = 0x6B00;

    private final SecureRandom random = new SecureRandom();
    private final Map<Short, byte[]> files = new HashMap<>();
    private final SecretKey kEnc, kMac;
    private byte[] rndICC;
    private SecretKey ksEnc, ksMac;
    private long ssc;
    private boolean secure;
    private short selected;

    /** A chip holding the given MRZ, face image (FaceImageInfo.IMAGE_DATA_TYPE_*) and signature image (JPEG). */
    public PassportChip(MRZInfo mrz, byte[] face, int width, int height, int faceType, byte[] signature)
            throws GeneralSecurityException, IOException {
        FaceImageInfo faceImage = new FaceImageInfo(Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED, 0,
                FaceImageInfo.HAIR_COLOR_UNSPECIFIED, FaceImageInfo.EXPRESSION_UNSPECIFIED, new int[3], new int[3],
                FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_UNSPECIFIED, 0, 0, null, width, height,
                new ByteArrayInputStream(face), face.length, faceType);
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp256r1"));
        List<SecurityInfo> dg14 = List.of(
                new ChipAuthenticationPublicKeyInfo(ec.generateKeyPair().getPublic(), BigInteger.ONE),
                new ChipAuthenticationInfo(SecurityInfo.ID_CA_ECDH_3DES_CBC_CBC_OID, 1, BigInteger.ONE));
        files.put(PassportService.EF_COM, new COMFile("1.7", "4.0.0", new int[] {LDSFile.EF_DG1_TAG,
                LDSFile.EF_DG2_TAG, LDSFile.EF_DG7_TAG, LDSFile.EF_DG14_TAG}).getEncoded());
        files.put(PassportService.EF_DG1, new DG1File(mrz).getEncoded());
        files.put(PassportService.EF_DG2, new DG2File(List.of(new FaceInfo(List.of(faceImage)))).getEncoded());
        files.put(PassportService.EF_DG7, new DG7File(List.of(
                new DisplayedImageInfo(ImageInfo.TYPE_SIGNATURE_OR_MARK, signature))).getEncoded());
        files.put(PassportService.EF_CVCA, new CVCAFile("UTCVCA00001", null).getEncoded());
        files.put(PassportService.EF_DG14, new DG14File(dg14).getEncoded());

        Map<Integer, byte[]> hashes = new TreeMap<>();
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        for (short fid : new short[] {PassportService.EF_DG1, PassportService.EF_DG2, PassportService.EF_DG7,
                PassportService.EF_DG14}) {
            hashes.put(fid & 0x1F, sha256.digest(files.get(fid)));
        }
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair signer = rsa.generateKeyPair();
        X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
        // The document-signer certificate is self-signed, with the same name as issuer and
        // subject, whereas an issued passport's document-signer certificate is signed by its
        // country signing CA, so a reader that checks the EF.SOD certificate against a CSCA finds
        // no chain here.
        X500Principal name = new X500Principal("CN=Stand-in Document Signer, C=" + mrz.getIssuingState().substring(0, 2));
        certificate.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        certificate.setIssuerDN(name);
        certificate.setSubjectDN(name);
        certificate.setNotBefore(new Date(System.currentTimeMillis() - 86_400_000L));
        certificate.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86_400_000L));
        certificate.setPublicKey(signer.getPublic());
        // The certificate's own signature algorithm need not be the one that signs the SOD
        certificate.setSignatureAlgorithm("SHA512withRSA");
        files.put(PassportService.EF_SOD, new SODFile("SHA-256", "SHA256withRSA", hashes, signer.getPrivate(),
                certificate.generate(signer.getPrivate())).getEncoded());

        String documentNumber = mrz.getDocumentNumber();
        while (documentNumber.length() < 9) {
            documentNumber += "<";
        }
        byte[] seed = Util.computeKeySeed(documentNumber, mrz.getDateOfBirth(), mrz.getDateOfExpiry(), "SHA-1", true);
        kEnc = Util.deriveKey(seed, Util.ENC_MODE);
        kMac = Util.deriveKey(seed, Util.MAC_MODE);
    }

    /** Answers one command APDU. */
    public synchronized byte[] transceive(byte[] apdu) throws GeneralSecurityException {
        if ((apdu[0] & 0x0C) == 0x0C) {
            return secure ? secureMessaging(apdu) : status(SM_ERROR);
        }
        secure = false;
        int ins = apdu[1] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        if (ins == 0xA4 && apdu[2] == 0x04) {
            return status(Arrays.equals(data, AID) ? OK : FILE_NOT_FOUND);
        } else if (ins == 0x84) {
            rndICC = new byte[8];
            random.nextBytes(rndICC);
            return concat(rndICC, status(OK));
        } else if (ins == 0x82) {
            return externalAuthenticate(data);
        } else if (ins == 0xA4 || ins == 0xB0) {
            return status(SECURITY_STATUS);
        }
        return status(NOT_SUPPORTED);
    }

    /** BAC: checks the terminal's cryptogram against the MRZ keys and answers with the chip's half of the key seed. */
    private byte[] externalAuthenticate(byte[] data) throws GeneralSecurityException {
        byte[] challenge = rndICC;
        rndICC = null;
        if (challenge == null || data.length != 40
                || !Arrays.equals(mac(kMac, Util.padWithMRZ(Arrays.copyOf(data, 32))), Arrays.copyOfRange(data, 32, 40))) {
            return status(AUTH_FAILED);
        }
        byte[] s = des3(Cipher.DECRYPT_MODE, kEnc, Arrays.copyOf(data, 32));
        byte[] rndIFD = Arrays.copyOf(s, 8);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), challenge)) {
            return status(AUTH_FAILED);
        }
        byte[] kICC = new byte[16];
        random.nextBytes(kICC);
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed[i] = (byte) (s[16 + i] ^ kICC[i]);
        }
        byte[] eICC = des3(Cipher.ENCRYPT_MODE, kEnc, concat(challenge, rndIFD, kICC));
        ksEnc = Util.deriveKey(seed, Util.ENC_MODE);
        ksMac = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = Util.computeSendSequenceCounter(challenge, rndIFD);
        secure = true;
        return concat(eICC, mac(kMac, Util.padWithMRZ(eICC)), status(OK));
    }

    /** Unwraps a protected command (DO87, DO97, DO8E), runs it, and wraps the answer (DO87, DO99, DO8E). */
    private byte[] secureMessaging(byte[] apdu) throws GeneralSecurityException {
        ssc++;
        Map<Integer, byte[]> objects = new HashMap<>();
        int end = 5 + (apdu[4] & 0xFF), macStart = end;
        for (int i = 5; i < end; ) {
            int tag = apdu[i++] & 0xFF, length = apdu[i++] & 0xFF;
            if (length == 0x81) {
                length = apdu[i++] & 0xFF;
            }
            if (tag == 0x8E) {
                macStart = i - 2;
            }
            objects.put(tag, Arrays.copyOfRange(apdu, i, i + length));
            i += length;
        }
        byte[] header = Util.padWithMRZ(new byte[] {apdu[0], apdu[1], apdu[2], apdu[3]});
        byte[] macInput = concat(ByteBuffer.allocate(8).putLong(ssc).array(), header, Arrays.copyOfRange(apdu, 5, macStart));
        if (!Arrays.equals(mac(ksMac, Util.padWithMRZ(macInput)), objects.get(0x8E))) {
            secure = false;
            return status(SM_ERROR);
        }
        byte[] data = new byte[0];
        if (objects.containsKey(0x87)) {
            byte[] cryptogram = objects.get(0x87);
            data = Util.unpad(des3(Cipher.DECRYPT_MODE, ksEnc, Arrays.copyOfRange(cryptogram, 1, cryptogram.length)));
        }
        int le = objects.containsKey(0x97) ? objects.get(0x97)[0] & 0xFF : 0;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        int sw = command(apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, data, le == 0 ? 256 : le, answer);

        ssc++;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (answer.size() > 0) {
            byte[] cryptogram = des3(Cipher.ENCRYPT_MODE, ksEnc, Util.padWithMRZ(answer.toByteArray()));
            out.write(0x87);
            if (cryptogram.length + 1 > 127) {
                out.write(0x81);
            }
            out.write(cryptogram.length + 1);
            out.write(1);
            out.writeBytes(cryptogram);
        }
        out.writeBytes(new byte[] {(byte) 0x99, 2, (byte) (sw >> 8), (byte) sw});
        byte[] objectsOut = out.toByteArray();
        byte[] cc = mac(ksMac, Util.padWithMRZ(concat(ByteBuffer.allocate(8).putLong(ssc).array(), objectsOut)));
        return concat(objectsOut, new byte[] {(byte) 0x8E, 8}, cc, status(OK));
    }

    /** SELECT FILE by identifier and READ BINARY; anything else is not supported. */
    private int command(int ins, int p1, int p2, byte[] data, int le, ByteArrayOutputStream answer) {
        if (ins == 0xA4 && p1 == 0x02 && data.length == 2) {
            short fid = (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
            if (!files.containsKey(fid)) {
                return FILE_NOT_FOUND;
            }
            selected = fid;
            return OK;
        } else if (ins == 0xB0 && (p1 & 0x80) == 0) {
            byte[] file = files.get(selected);
            int offset = (p1 << 8) | p2;
            if (file == null || offset > file.length) {
                return file == null ? FILE_NOT_FOUND : WRONG_P1P2;
            }
            answer.write(file, offset, Math.min(le, file.length - offset));
            return OK;
        }
        return NOT_SUPPORTED;
    }

    private static byte[] des3(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** ISO 9797-1 MAC algorithm 3 (retail MAC) with single DES keys Ka, Kb, over already padded data. */
    private static byte[] mac(SecretKey key, byte[] padded) throws GeneralSecurityException {
        byte[] k = key.getEncoded();
        Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
        byte[] chained = cbc.doFinal(padded);
        Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
        ecb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, 8, 8, "DES"));
        byte[] last = ecb.doFinal(chained, chained.length - 8, 8);
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 8, "DES"));
        return ecb.doFinal(last);
    }

    private static byte[] status(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
