/*
 * Reads an ICAO electronic travel document over NFC on a background thread and reports the result
 * to a listener on the UI thread. doInBackground opens the chip with BAC, reads DG1, the DG2 and
 * DG7 images and further data groups into one NorrilinNFCCardDetails, then runs chip, active and
 * terminal authentication and the SOD checks in a fixed order. The authentication steps store the
 * raw encodings and the SOD into the same details object, and the later hash and signature checks
 * read them back, so the order of calls matters. CA, AA and TA results are kept in static fields
 * that every instance shares.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.util.Log;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.NorrilinNFCCardDetails;
import com.norrilin.mobilesdk.NFCUtils;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Map;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CVCAFile;
import org.jmrtd.cert.CVCPrincipal;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.LDSFileUtil;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG3File;
import org.jmrtd.lds.icao.DG4File;
import org.jmrtd.lds.icao.DG5File;
import org.jmrtd.lds.icao.DG6File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.jmrtd.protocol.AAResult;
import org.jmrtd.protocol.CAResult;
import org.jmrtd.protocol.TAResult;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.RuntimeCryptoException;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.engines.RSAEngine;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.crypto.signers.ISO9796d2Signer;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * The String result type is never used to carry data: doInBackground always returns null, and
 * outcomes reach the caller only through notifyTagReadSucceeded or notifyTagReadFailed.
 */
public class NdefReaderTask extends AsyncTask<Tag, Void, String> {
	
	private static final String TAG = NdefReaderTask.class.toString();

	static {
		// Runs once when the class is loaded, so every later algorithm lookup, such as
		// MessageDigest.getInstance in verifyDataGroupHashes, can also search the Bouncy Castle
		// provider added at the end of the provider list.
		Security.addProvider(new BouncyCastleProvider());
	}
	
    public static String JPEG_MIME_TYPE = "image/jpeg";
    public static String JP2_MIME_TYPE = "image/jp2";
    public static String JPEG2000_MIME_TYPE = "image/jpeg2000";
    public static String WSQ_MIME_TYPE = "image/x-wsq";
    
    /**
     * These are static, so one read's results stay visible to the next task. doInBackground clears
     * caResult and aaResult at the start of each read, so terminal authentication never receives a
     * CA result from an earlier card.
     */
    private static CAResult caResult = null;
    private static AAResult aaResult = null;
    private static TAResult taResult = null;
    
	/**
	 * Machine-readable-zone values from which doInBackground builds the BACKey; they are fixed for
	 * the life of one task.
	 */
	private String documentNumber = null;
	private String dateOfBirth = null;
	private String dateOfExpiry = null;
	private Activity activity = null;
	
	/**
	 * The activity is used only to post listener callbacks to the UI thread. If it is null, the
	 * read still runs but nothing is reported.
	 */
	public NdefReaderTask(Activity activity, String documentNumber, String dateOfBirth, String dateOfExpiry) {
		this.documentNumber = documentNumber;
		this.dateOfBirth = dateOfBirth;
		this.dateOfExpiry = dateOfExpiry;
		this.activity = activity;
		Log.d(TAG, "Initialized");
	}
	
	/**
	 * Returns null both when the document signer certificate is within its validity period and
	 * when there is no SOD or certificate to check. A non-null value is the exception message, for
	 * example when the certificate has expired or is not yet valid. It depends on
	 * performActiveAuthentication having stored the SOD first.
	 */
	private String validateDocSigner(NorrilinNFCCardDetails cardDetails) {
    	String result = null;
    	try {
            SODFile sod = cardDetails.getSodFile();
        	if(sod == null) {
        		return null;
        	}
	    	X509Certificate docSignerCert = sod.getDocSigningCertificate();
	    	if(docSignerCert == null) {
	    		return null;
	    	}
	    	//validate the certificate
	    	docSignerCert.checkValidity();
    	} catch(CertificateException ce) {
    		// Expiry and not-yet-valid failures are both subclasses of CertificateException, so
    		// both take this path and yield their message instead of an exception.
    		result = ce.getMessage();
    	}
    	return result;
    }
    
    /**
     * Returns true only when the SOD and its signer certificate are present, both the certificate
     * encoding and the encrypted digest are non-null, and checkDocSignature accepts the signature.
     * Every security exception listed below maps to false, so the caller sees no difference
     * between an unsupported algorithm and a bad signature.
     */
    private boolean verifyDocSignature(NorrilinNFCCardDetails cardDetails) {
    	//verify document signature
    	boolean  documentSignatureVerified = false;
    	try {
    		SODFile sod = cardDetails.getSodFile();
        	if(sod == null) {
        		return false;
        	}
	    	X509Certificate docSignerCert = sod.getDocSigningCertificate();
	    	if(docSignerCert == null) {
	    		return false;
	    	}
	    	byte[] sig = sod.getEncryptedDigest();
	    	// getEncoded can throw CertificateEncodingException, a CertificateException subclass,
	    	// which the first catch turns into false.
	    	if(docSignerCert.getEncoded() != null && sig != null) {
	    		// The signer info's own algorithms, over its signed attributes when it has them
	    		documentSignatureVerified = sod.checkDocSignature(docSignerCert);
	    	}
    	} catch(CertificateException ce) {
    		documentSignatureVerified = false;
    	} catch(NoSuchAlgorithmException ne) {
    		documentSignatureVerified = false;
    	} catch(SignatureException se) {
    		documentSignatureVerified = false;
    	} catch(InvalidKeyException ie) {
    		documentSignatureVerified = false;
    	} catch(GeneralSecurityException ge) {
    		documentSignatureVerified = false;
    	}
    	return documentSignatureVerified;
    }
    
    /**
     * Compares each digest stored in the SOD with a fresh digest of the matching raw data group
     * encoding that the read steps saved in cardDetails. It must run after every reader and
     * authentication step has stored its encoding. A null map gives false, while an empty map
     * gives true because the loop never runs.
     */
    private boolean verifyDataGroupHashes(NorrilinNFCCardDetails cardDetails) {

    	// The flag starts as true, so a group is treated as matched unless a computed digest
    	// contradicts it.
    	boolean dataGroupHashesVerified = true;
    	
    	Map<Integer, byte[]> dataGroupHashes = cardDetails.getDataGroupHashes();

    	if(dataGroupHashes == null) {
    		return false;
    	}
    	
    	// The groups checked are exactly the keys listed in the SOD. A data group the SOD does not
    	// list is never hashed here, even if its bytes were read.
    	for(Integer dataGroupNumber : dataGroupHashes.keySet()) {
    		
    		byte[] value = dataGroupHashes.get( dataGroupNumber );

    		byte[] dgDigest;
			try {
				// The digest algorithm comes from the SOD stored by performActiveAuthentication.
				// If that step failed before storing it, the whole check returns false.
				if(cardDetails.getDigestAlgorithm() == null) {
					Log.d("NORRILIN_NFC_TAG", "Digest algorithm is null.Please make sure compile ('com.madgag.spongycastle:prov:1.54.0.0') is added in the build script");
					return false;
				}
				MessageDigest md = MessageDigest.getInstance( cardDetails.getDigestAlgorithm() );
				
				dgDigest = null;

				// When a listed group has no stored encoding, for example because its file was
				// missing or its read failed, dgDigest stays null and the group is skipped. The
				// log below then still reports it as matched.
				if(dataGroupNumber == 1 && cardDetails.getDg1Encoded() != null) {
					dgDigest = md.digest(cardDetails.getDg1Encoded());
				} else if (dataGroupNumber == 2 && cardDetails.getDg2Encoded() != null) {
					dgDigest = md.digest(cardDetails.getDg2Encoded());
				} else if (dataGroupNumber == 3 && cardDetails.getDg3Encoded() != null) {
					dgDigest = md.digest(cardDetails.getDg3Encoded());
				} else if (dataGroupNumber == 4 && cardDetails.getDg4Encoded() != null) {
					dgDigest = md.digest(cardDetails.getDg4Encoded());
				} else if (dataGroupNumber == 5 && cardDetails.getDg5Encoded() != null) {
					dgDigest = md.digest(cardDetails.getDg5Encoded());
				} else if (dataGroupNumber == 6 && cardDetails.getDg6Encoded() != null) {
					dgDigest = md.digest(cardDetails.getDg6Encoded());
				} else if (dataGroupNumber == 7 && cardDetails.getDg7Encoded() != null) {
					dgDigest = md.digest(cardDetails.getDg7Encoded());
				} else if (dataGroupNumber == 8 && cardDetails.getDg8Encoded() != null) {
					dgDigest = md.digest(cardDetails.getDg8Encoded());
				} else if (dataGroupNumber == 9 && cardDetails.getDg9Encoded() != null) {
					dgDigest = md.digest(cardDetails.getDg9Encoded());
				} else if (dataGroupNumber == 10 && cardDetails.getDg10Encoded() != null) {
					dgDigest = md.digest(cardDetails.getDg10Encoded());
				} else if (dataGroupNumber == 11 && cardDetails.getDg11Encoded() != null) {
					dgDigest = md.digest(cardDetails.getDg11Encoded());
				} else if (dataGroupNumber == 12 && cardDetails.getDg12Encoded() != null) {
					dgDigest = md.digest(cardDetails.getDg12Encoded());
				} else if (dataGroupNumber == 13 && cardDetails.getDg13Encoded() != null) {
					dgDigest = md.digest(cardDetails.getDg13Encoded());
				} else if (dataGroupNumber == 14 && cardDetails.getDg14Encoded() != null) {
					dgDigest = md.digest(cardDetails.getDg14Encoded());
				} else if (dataGroupNumber == 15 && cardDetails.getDg15Encoded() != null) {
					dgDigest = md.digest(cardDetails.getDg15Encoded());
				} 
				
				// A digest is compared only when one was computed, so skipped groups never reach
				// the byte comparison.
				if(dgDigest != null && dgDigest.length > 0) {
					
					// A length mismatch is reported as a failed match. For example, a 32-byte
					// SHA-256 digest checked against a 20-byte stored value returns false here,
					// before any byte is compared.
					if(dgDigest.length != value.length) {
						dataGroupHashesVerified = false;
						Log.d("NORRILIN_NFC_TAG", "Hash did not match for key " + dataGroupNumber + "    value :" + value + "    length="+value.length);
						return dataGroupHashesVerified;
					}
					
					// The first differing byte ends the whole check with false, so the remaining
					// groups are not examined.
					for(int i=0; i<dgDigest.length; i++) {
						if(dgDigest[i] != value[i]) {
							dataGroupHashesVerified = false;
							Log.d("NORRILIN_NFC_TAG", "i=" + i+ "    dgDigest=" + dgDigest[i] + "        value=" +value[i]  + "   Hash did not match for key " + dataGroupNumber + "    value :" + value + "    length="+value.length + "   dgDigest="+dgDigest);
							return dataGroupHashesVerified;
						}
					}
				}
				
			} catch (NoSuchAlgorithmException e) {
				Log.d("NORRILIN_NFC_TAG", "Digest algorithm " + cardDetails.getDigestAlgorithm() + " is not available.");
				return false;
			}
    		
            // This message is logged for every listed group that did not fail, including groups
            // skipped for lack of data.
            Log.d("NORRILIN_NFC_TAG", "Hash matched for key " + dataGroupNumber);
    	}

    	return dataGroupHashesVerified;
    }
    
    /**
     * Reads the optional data groups only for their raw encodings, which the hash check needs
     * later. Each reader catches its own failures, so one missing group never stops the others.
     */
    private static void readDataGroups(final PassportService service, final NorrilinNFCCardDetails cardDetails) {
        readDg3(service, cardDetails);
        readDg4(service, cardDetails);
        readDg5(service, cardDetails);
        readDg6(service, cardDetails);
        readDg7(service, cardDetails);
        readDg11(service, cardDetails);
        readDg12(service, cardDetails);
    }
    
    /**
     * The same pattern is used for DG3 through DG12. The file is parsed through LDSFileUtil and
     * re-encoded, and the bytes are stored only when non-empty, so an absent or failed group
     * leaves its encoding null. Any card or I/O error is swallowed.
     */
    private static void readDg3(final PassportService service, final NorrilinNFCCardDetails cardDetails) {
    	InputStream in = null;
        try {
            in = service.getInputStream(PassportService.EF_DG3);
            DG3File dg3File = (DG3File)LDSFileUtil.getLDSFile(PassportService.EF_DG3, in);
            byte[] encoded = dg3File.getEncoded();
            if(encoded != null && encoded.length > 0) {
            	cardDetails.setDg3Encoded(encoded);
            }
        } catch (CardServiceException cse) {
            // Failure
        } catch (FileNotFoundException fnfe) {
            // Failure
        } catch (IOException ioe) {
            // Failure
        } finally {
            // The stream is closed even when parsing fails. A failure to close is ignored because
            // the data is already stored or already lost.
            if (in != null) { try { in.close(); } catch (IOException ioe) { /* ignored */ } }
        }
    }
    
    private static void readDg4(final PassportService service, final NorrilinNFCCardDetails cardDetails) {
    	InputStream in = null;
        try {
            in = service.getInputStream(PassportService.EF_DG4);
            DG4File dg4File = (DG4File)LDSFileUtil.getLDSFile(PassportService.EF_DG4, in);
            byte[] encoded = dg4File.getEncoded();
            if(encoded != null && encoded.length > 0) {
            	cardDetails.setDg4Encoded(encoded);
            }
        } catch (CardServiceException cse) {
            // Failure
        } catch (FileNotFoundException fnfe) {
            // Failure
        } catch (IOException ioe) {
            // Failure
        } finally {
            if (in != null) { try { in.close(); } catch (IOException ioe) { /* ignored */ } }
        }
    }
    
    private static void readDg5(final PassportService service, final NorrilinNFCCardDetails cardDetails) {
    	InputStream in = null;
        try {
            in = service.getInputStream(PassportService.EF_DG5);
            DG5File dg5File = (DG5File)LDSFileUtil.getLDSFile(PassportService.EF_DG5, in);
            byte[] encoded = dg5File.getEncoded();
            if(encoded != null && encoded.length > 0) {
            	cardDetails.setDg5Encoded(encoded);
            }
        } catch (CardServiceException cse) {
            // Failure
        } catch (FileNotFoundException fnfe) {
            // Failure
        } catch (IOException ioe) {
            // Failure
        } finally {
            if (in != null) { try { in.close(); } catch (IOException ioe) { /* ignored */ } }
        }
    }
    
    private static void readDg6(final PassportService service, final NorrilinNFCCardDetails cardDetails) {
    	InputStream in = null;
        try {
            in = service.getInputStream(PassportService.EF_DG6);
            DG6File dg6File = (DG6File)LDSFileUtil.getLDSFile(PassportService.EF_DG6, in);
            byte[] encoded = dg6File.getEncoded();
            if(encoded != null && encoded.length > 0) {
            	cardDetails.setDg6Encoded(encoded);
            }
        } catch (CardServiceException cse) {
            // Failure
        } catch (FileNotFoundException fnfe) {
            // Failure
        } catch (IOException ioe) {
            // Failure
        } finally {
            if (in != null) { try { in.close(); } catch (IOException ioe) { /* ignored */ } }
        }
    }
    
    /**
     * DG7 is also read by readDisplayedImage, which decodes its images but stores nothing. Only
     * this reader sets the DG7 encoding used by the hash check.
     */
    private static void readDg7(final PassportService service, final NorrilinNFCCardDetails cardDetails) {
    	InputStream in = null;
        try {
            in = service.getInputStream(PassportService.EF_DG7);
            DG7File dg7File = (DG7File)LDSFileUtil.getLDSFile(PassportService.EF_DG7, in);
            byte[] encoded = dg7File.getEncoded();
            if(encoded != null && encoded.length > 0) {
            	cardDetails.setDg7Encoded(encoded);
            }
		} catch (CardServiceException cse) {
            // Failure
        } catch (FileNotFoundException fnfe) {
            // Failure
        } catch (IOException ioe) {
            // Failure
        } finally {
            if (in != null) { try { in.close(); } catch (IOException ioe) { /* ignored */ } }
        }
    }
    
    private static void readDg11(final PassportService service, final NorrilinNFCCardDetails cardDetails) {
    	InputStream in = null;
        try {
            in = service.getInputStream(PassportService.EF_DG11);
            DG11File dg11File = (DG11File)LDSFileUtil.getLDSFile(PassportService.EF_DG11, in);
            byte[] encoded = dg11File.getEncoded();
            if(encoded != null && encoded.length > 0) {
            	cardDetails.setDg11Encoded(encoded);
            }
		} catch (CardServiceException cse) {
            // Failure
        } catch (FileNotFoundException fnfe) {
            // Failure
        } catch (IOException ioe) {
            // Failure
        } finally {
            if (in != null) { try { in.close(); } catch (IOException ioe) { /* ignored */ } }
        }
    }
    
    private static void readDg12(final PassportService service, final NorrilinNFCCardDetails cardDetails) {
    	InputStream in = null;
        try {
            in = service.getInputStream(PassportService.EF_DG12);
            DG12File dg12File = (DG12File)LDSFileUtil.getLDSFile(PassportService.EF_DG12, in);
            byte[] encoded = dg12File.getEncoded();
            if(encoded != null && encoded.length > 0) {
            	cardDetails.setDg12Encoded(encoded);
            }
        } catch (CardServiceException cse) {
            // Failure
        } catch (FileNotFoundException fnfe) {
            // Failure
        } catch (IOException ioe) {
            // Failure
        } finally {
            if (in != null) { try { in.close(); } catch (IOException ioe) { /* ignored */ } }
        }
    }

    /**
     * Stores the DG2 encoding before decoding any image, so the hash check has DG2 even if image
     * extraction then fails. It returns the bitmap of the last face image, null when DG2 holds
     * none, or null on any card or I/O error.
     */
    private static Bitmap readFaceImage(final PassportService service, final NorrilinNFCCardDetails cardDetails) {
    	InputStream in = null;
        try {
            in = service.getInputStream(PassportService.EF_DG2);
            DG2File dg2File = (DG2File)LDSFileUtil.getLDSFile(PassportService.EF_DG2, in);
            byte[] encoded = dg2File.getEncoded();
            // Unlike the DG3 to DG12 readers, this stores the encoding without checking it for
            // null or emptiness.
            cardDetails.setDg2Encoded(encoded);
            Bitmap bitmap = null;
            List<FaceInfo> faceInfos = dg2File.getFaceInfos();
            // Each image is read in full into a buffer of exactly its declared length. A stream
            // shorter than that length makes readFully throw, which ends up in the IOException
            // catch and returns null.
            for (FaceInfo faceInfo: faceInfos) {
                List<FaceImageInfo> faceImageInfos = faceInfo.getFaceImageInfos();
                for (FaceImageInfo faceImageInfo: faceImageInfos) {
                    int imageLength = faceImageInfo.getImageLength();
                    DataInputStream dataInputStream = new DataInputStream(faceImageInfo.getImageInputStream());
                    byte[] buffer = new byte[imageLength];
                    dataInputStream.readFully(buffer, 0, imageLength);
                    // the last decoded image is kept
                    bitmap = NFCUtils.decodeImage(buffer, imageLength, faceImageInfo.getMimeType());
                }
            }
            return bitmap;
        } catch (CardServiceException cse) {
            // Failure
        } catch (IOException ioe) {
            // Failure
        } finally {
            if (in != null) { try { in.close(); } catch (IOException ioe) { /* ignored */ } }
        }
        return null;
    }
    
    /**
     * Decodes the images in DG7 and returns the last one, or null when there are none or the read
     * fails. It does not touch cardDetails.
     */
    private static Bitmap readDisplayedImage(final PassportService service) {
    	InputStream in = null;
        try {
            in = service.getInputStream(PassportService.EF_DG7);
            DG7File dg7File = (DG7File)LDSFileUtil.getLDSFile(PassportService.EF_DG7, in);
            
            Bitmap bitmap = null;
            for(DisplayedImageInfo dii : dg7File.getImages()) {
                int imageLength = dii.getImageLength();
                DataInputStream dataInputStream = new DataInputStream(dii.getImageInputStream());
                byte[] buffer = new byte[imageLength];
                dataInputStream.readFully(buffer, 0, imageLength);
                // the last decoded image is kept
                bitmap = NFCUtils.decodeImage(buffer, imageLength, dii.getMimeType());
            }
            return bitmap;
        } catch (CardServiceException cse) {
            // Failure
        } catch (IOException ioe) {
            // Failure
        } finally {
            if (in != null) { try { in.close(); } catch (IOException ioe) { /* ignored */ } }
        }
        return null;
    }
    
    /**
     * Reads DG14, stores its encoding, and runs chip authentication with the first public key
     * entry DG14 lists. On success the result goes into the static caResult, which doInBackground
     * then passes to terminal authentication. Any file, I/O or card failure marks CA as
     * unsupported and returns false.
     */
    private static boolean performChipAuthentication(final PassportService service, final NorrilinNFCCardDetails cardDetails) {

    	boolean isChipAuthenticationSucceeded = false;
    	InputStream in = null;
        try {
            in = service.getInputStream(PassportService.EF_DG14);
            DG14File dg14File = (DG14File)LDSFileUtil.getLDSFile(PassportService.EF_DG14, in);
            byte[] encoded = dg14File.getEncoded();
            cardDetails.setDg14Encoded(encoded);
            // Only the first key in the map's iteration order is used. An empty map throws
            // NoSuchElementException, which is not caught here, so doInBackground reports the
            // whole read as failed.
            Map.Entry<BigInteger, PublicKey> pukInfo = dg14File.getChipAuthenticationPublicKeyInfos().entrySet().iterator().next();

            //start Chip Auth
            Log.i("EMRTD", "Chip Authentication starting");
            caResult = service.doCA(pukInfo.getKey(), pukInfo.getValue());
            Log.i("EMRTD", "Chip authentnication succeeded");
            cardDetails.setCaSupported(true);
            //end chip auth
            isChipAuthenticationSucceeded = true;
        } catch (FileNotFoundException fnfe) {
            cardDetails.setCaSupported(false);
            Log.e(TAG, fnfe.getLocalizedMessage());
        } catch (IOException ioe) {
            cardDetails.setCaSupported(false);
            Log.e(TAG, ioe.getLocalizedMessage());
        } catch (CardServiceException cse) {
            cardDetails.setCaSupported(false);
            Log.e(TAG, cse.getLocalizedMessage());
        } finally {
            if (in != null) { try { in.close(); } catch (IOException ioe) { /* ignored */ } }
        }
        
        return isChipAuthenticationSucceeded;
    }
    
    /**
     * Besides running active authentication, this is the only place the SOD is read. It stores the
     * SOD, its encoding, LDS version, algorithms and data group hashes before touching DG15, so
     * the later hash and signature checks still have the SOD when DG15 is absent.
     */
    private static boolean performActiveAuthentication(final PassportService service, final NorrilinNFCCardDetails cardDetails) {
    	
    	boolean isActiveAuthenticationSucceeded = false;
    	InputStream in = null;
    	InputStream dg15In = null;
        try {
            in = service.getInputStream(PassportService.EF_SOD);
            SODFile sodFile = (SODFile)LDSFileUtil.getLDSFile(PassportService.EF_SOD, in);
            cardDetails.setSodFile(sodFile);
            cardDetails.setSODEncoded(sodFile.getEncoded());
            cardDetails.setLdsVersion(sodFile.getLDSVersion());
            cardDetails.setDigestAlgorithm(sodFile.getDigestAlgorithm());
            cardDetails.setSignatureAlgorithm(sodFile.getSignerInfoDigestAlgorithm());
            // From this point on, a missing or unreadable DG15 marks AA as unsupported, but the
            // SOD fields set above remain in cardDetails.
            cardDetails.setDataGroupHashes(sodFile.getDataGroupHashes());

            //Active Authentication Starting

            dg15In = service.getInputStream(PassportService.EF_DG15);
            DG15File dg15File = (DG15File)LDSFileUtil.getLDSFile(PassportService.EF_DG15, dg15In);
            cardDetails.setDg15Encoded(dg15File.getEncoded());
            PublicKey pubKey = dg15File.getPublicKey();
            String digestAlgorithm = sodFile.getDigestAlgorithm();
            String signerInfoDigestAlgorithm = sodFile.getSignerInfoDigestAlgorithm();

            // The empty array makes the loop condition true on entry, so at least one challenge is
            // always requested.
            byte[] challenge = new byte[0];

            // request challenges until an 8-byte one arrives, at least three times
            int i=0;
            // The loop ends only once i has reached 3 and the latest challenge is 8 bytes long. If
            // the first three replies are all 8 bytes, exactly three are requested and the third
            // is used. If the third is 5 bytes, requests continue until one of 8 bytes arrives.
            for (; (challenge.length != 8) || (i < 3); i++) {
                challenge = service.sendGetChallenge();
            }

            // The service is closed and reopened between taking the challenge and calling doAA,
            // and the challenge passed to doAA is the one obtained before the reopen.
            service.close();
            service.open();
            aaResult = service.doAA(pubKey, digestAlgorithm, signerInfoDigestAlgorithm, challenge);

            // Supported is set as soon as doAA returns, so a signature that later fails to verify
            // leaves AA supported but not authenticated.
            cardDetails.setAaSupported(true);

            //Active Authentication Succeeded only when the chip's answer is an ISO 9796-2 signature
            //(trailer 0xBC: SHA-1) of the challenge under the DG15 key
            if (pubKey instanceof RSAPublicKey) {
                // For an RSA key, the message recovered from the response is combined with the
                // challenge and checked against the same response. For any other key type, the
                // success flag stays false even though doAA completed.
                ISO9796d2Signer verifier = new ISO9796d2Signer(new RSAEngine(), new SHA1Digest(), true);
                verifier.init(false, new RSAKeyParameters(false, ((RSAPublicKey) pubKey).getModulus(), ((RSAPublicKey) pubKey).getPublicExponent()));
                verifier.updateWithRecoveredMessage(aaResult.getResponse());
                verifier.update(challenge, 0, challenge.length);
                isActiveAuthenticationSucceeded = verifier.verifySignature(aaResult.getResponse());
            }
        } catch (InvalidCipherTextException | RuntimeCryptoException | IllegalStateException ve) {
            // A verification error is logged only. It does not clear the supported flag, and the
            // method returns false.
            Log.e(TAG, "Active authentication answer not verified: " + ve.getMessage());
        } catch (FileNotFoundException fnfe) {
            cardDetails.setAaSupported(false);
            Log.e(TAG, fnfe.getLocalizedMessage());
        } catch (IOException ioe) {
            cardDetails.setAaSupported(false);
            Log.e(TAG, ioe.getLocalizedMessage());
        } catch (CardServiceException cse) {
            cardDetails.setAaSupported(false);
            Log.e(TAG, cse.getLocalizedMessage());
        } finally {
            if (in != null) { try { in.close(); } catch (IOException ioe) { /* ignored */ } }
            if (dg15In != null) { try { dg15In.close(); } catch (IOException ioe) { /* ignored */ } }
        }
        
        return isActiveAuthenticationSucceeded;
    }

    /**
     * Runs terminal authentication with the CA reference from the CVCA file, the chip
     * authentication result and the document number, storing the outcome in the static taResult.
     * Success means only that doTA returned without an exception. When chip authentication failed
     * earlier, the caResult passed in is null.
     */
    private static boolean performTerminalAuthentication(final PassportService service,
    		final CAResult caResult, final String documentNumber, final NorrilinNFCCardDetails cardDetails) {
        InputStream in = null;
        InputStream dg14In = null;
        try {
            in = service.getInputStream(PassportService.EF_CVCA);
            CVCAFile cvcaFile = (CVCAFile)LDSFileUtil.getLDSFile(PassportService.EF_CVCA, in);
            dg14In = service.getInputStream(PassportService.EF_DG14);
            DG14File dg14File = (DG14File)LDSFileUtil.getLDSFile(PassportService.EF_DG14, dg14In);

            CVCPrincipal caReference = cvcaFile.getCAReference();
            // The three null arguments mean no terminal certificates or terminal key are supplied
            // to doTA.
            taResult = service.doTA(caReference, null, null, null, caResult, documentNumber);
            cardDetails.setTaSupported(true);
            return true;
        } catch (FileNotFoundException fnfe) {
            cardDetails.setTaSupported(false);
            Log.e(TAG, fnfe.getLocalizedMessage());
        } catch (IOException ioe) {
            cardDetails.setTaSupported(false);
            Log.e(TAG, ioe.getLocalizedMessage());
        } catch (CardServiceException cse) {
            Log.e(TAG, cse.getLocalizedMessage());
            cardDetails.setTaSupported(false);
        } finally {
            if (in != null) { try { in.close(); } catch (IOException ioe) { /* ignored */ } }
            if (dg14In != null) { try { dg14In.close(); } catch (IOException ioe) { /* ignored */ } }
        }
        return false;
    }
    
    /**
     * Hands the finished details and both bitmaps to the controller's listener on the UI thread.
     * The controller and listener are looked up when the runnable runs, not when it is posted, and
     * if either is null the result is dropped silently.
     */
    public void notifyTagReadSucceeded(final NorrilinNFCCardDetails details, final Bitmap faceBitmap, final Bitmap displayBitmap){
        if(activity != null) {
        	activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
                    // The singleton is fetched again on each access, so a listener that is
                    // replaced between the checks and the call could be the one invoked.
                    if(NorrilinAndroidMobileSDKController.getInstance() != null) {
                        if (NorrilinAndroidMobileSDKController.getInstance().getNorrilinTagReadingListener() != null) {
                            NorrilinAndroidMobileSDKController.getInstance().getNorrilinTagReadingListener().tagReadSucceeded(details, faceBitmap, displayBitmap);
                        }
                    }
				}
			});
        	
        }
    }
    
    /**
     * Posts the failure message to the listener on the UI thread with the same null checks as the
     * success path. The message may itself be null when the exception had none.
     */
    public void notifyTagReadFailed(final String errorMessage) {
    	if(activity != null) {
        	activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
                    if(NorrilinAndroidMobileSDKController.getInstance() != null) {
                        if (NorrilinAndroidMobileSDKController.getInstance().getNorrilinTagReadingListener() != null) {
                            NorrilinAndroidMobileSDKController.getInstance().getNorrilinTagReadingListener().tagReadFailed(errorMessage);
                        }
                    }
				}
			});
        }
    }

	/**
	 * Runs the whole read on the background thread and always returns null. Only params[0] is
	 * used, and an empty array throws ArrayIndexOutOfBoundsException, which the generic catch
	 * below reports as a failure.
	 */
	@Override
	protected String doInBackground(Tag... params) {
		
		Log.d(TAG, "Reading NFC");

        // Raises the priority of the current worker thread, which belongs to the AsyncTask
        // executor, not only to this read.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// taResult is not cleared here. It keeps the previous value until
		// performTerminalAuthentication assigns it again.
		aaResult = null;
		caResult = null;
		
		CardService cs = null;
        PassportService service = null;
        InputStream dg1In = null;
        

        try {
            // The key is built before the tag is examined, so bad MRZ input that makes BACKey
            // throw is reported as a failure before the chip is contacted.
            BACKey bacKey = new BACKey(documentNumber, dateOfBirth, dateOfExpiry);

            Tag tag = params[0];

            // A tag without ISO-DEP support is rejected with a message listing its technologies.
            // For example, techs {"android.nfc.tech.NfcA", "android.nfc.tech.MifareUltralight"}
            // gives "The e-Chip (android.nfc.tech.NfcA android.nfc.tech.MifareUltralight) is not
            // supported".
            IsoDep isoDep = IsoDep.get(tag);
            if(isoDep == null) {
            	String techList = "";
            	String[] techs = tag.getTechList();
            	if(techs != null && techs.length > 0) {
                	for(int i=0; i<techs.length; i++) {
                		techList += techs[i] + " ";
                	}
                	techList = techList.trim();
                }
            	if(techList == null || techList.length() == 0) {
            		techList = "The e-Chip is not supported";
            		notifyTagReadFailed(techList);
            	} else {
            		notifyTagReadFailed("The e-Chip (" + techList + ") is not supported");
            	}
            	return null;
            }
            // Sets a 5000 ms transceive timeout, so a card that stops answering fails the current
            // command instead of blocking the thread indefinitely.
            isoDep.setTimeout(5000);
            cs = CardService.getInstance(isoDep);
            service = new PassportService(cs);
            service.open();
            // The applet is selected and BAC completed before any file is read. Without BAC, the
            // DG1 read below fails and the whole read is reported as failed.
            service.sendSelectApplet(false);
            service.doBAC(bacKey);

            DG1File dg1File = null;
            dg1In = service.getInputStream(PassportService.EF_DG1);
            dg1File = (DG1File)LDSFileUtil.getLDSFile(PassportService.EF_DG1, dg1In);

            // DG1 is the only group whose failure aborts the read. Everything after it degrades to
            // false flags or null bitmaps instead.
            NorrilinNFCCardDetails details = new NorrilinNFCCardDetails(dg1File);
            details.setDg1Encoded(dg1File.getEncoded());
            // All three authentication types start as supported, and each perform method sets its
            // own flag to false only when its files or card commands fail.
            details.setCaSupported(true);
            details.setTaSupported(true);
            details.setAaSupported(true);
            // Images are read before the other groups and before chip authentication, so a DG2 or
            // DG7 failure does not stop the rest of the read.
            Bitmap faceBitmap = readFaceImage(service, details);
            Bitmap displayBitmap = readDisplayedImage(service);

            readDataGroups(service, details);
            // Chip authentication must run before terminal authentication, because terminal
            // authentication consumes the caResult it sets.
            boolean isChipAuthSuccess = performChipAuthentication(service, details);
            details.setCaAunthenticated(isChipAuthSuccess);
            // This call must precede the hash and signature checks, because it is what stores the
            // SOD and the data group hashes they verify.
            boolean isActiveAuthSuccess = performActiveAuthentication(service, details);
            details.setAaAunthenticated(isActiveAuthSuccess);
            // The static caResult is passed explicitly. It is null when chip authentication
            // failed, because doInBackground cleared it at the start of this read.
            boolean isTerminalAuthSuccess = performTerminalAuthentication(service, caResult, documentNumber, details);
            details.setTaAunthenticated(isTerminalAuthSuccess);
            // Runs last among the reads, so every encoding stored above, including DG14 from chip
            // authentication and DG15 from active authentication, is available for comparison.
            boolean dataGroupHashesVerified = verifyDataGroupHashes(details);
            details.setAuthenticDataGroupHashes(dataGroupHashesVerified);
            // A null validity string can mean either a valid certificate or no certificate at all.
            // authenticDocSignature, set next, is what distinguishes the two.
            String docSignerValidity = validateDocSigner(details);
            details.setDocSignerValidity(docSignerValidity);
            boolean docSignatureVerified = verifyDocSignature(details);
            details.setAuthenticDocSignature(docSignatureVerified);
            notifyTagReadSucceeded(details, faceBitmap, displayBitmap);
            
        } catch (IOException e) {
            // Any failure after BAC, including unchecked exceptions caught by the generic branch,
            // is reported as one failure message, and no partial details are delivered.
            notifyTagReadFailed(e.getMessage());
        } catch (CardServiceException cse) {
            notifyTagReadFailed(cse.getMessage());
        } catch (Exception e1) {
        	notifyTagReadFailed(e1.getMessage());
        } finally {
			// dg1In is closed before the service so the stream is released while the connection
			// still exists. Both closes share one try, so if closing the stream throws, the
			// service close is skipped and only a log line records it.
			try{
				if(dg1In != null) {
					dg1In.close();
				}
				if(service != null) {
					service.close();
				}
			 }catch(Exception e1){
				 // The read has already been reported; a failed close does not change it.
				 Log.e(TAG, "close failed: " + e1.getMessage());
			 }
		}
        
		// The null return is discarded, because onPostExecute does nothing and results were
		// already posted through the listener.
		return null;
	}
    
    /**
     * Deliberately empty: success and failure were already delivered by the notify methods from
     * inside doInBackground.
     */
    @Override
	protected void onPostExecute(String result) {}
}
