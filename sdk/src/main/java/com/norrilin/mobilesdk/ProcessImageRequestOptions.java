/*
 * Holds image-processing options in one shared instance. getInstance hands it out only after init
 * has reset every field to its default, such as the driver's license card type at 150 DPI.
 */
package com.norrilin.mobilesdk;

public class ProcessImageRequestOptions {
	
	/*
	 * Advanced options for processing the image.
	 */
	public int norrilinCardType;
	public boolean faceDetec;
	public boolean signDetec;
	public int iRegion;
	public int DPI;
	public int stateID;
	public boolean autoDetectState;
	public boolean reformatImage;
	
	public int reformatImageColor;
	
	private int imageSource;
	
	public boolean cropImage;
	
	public boolean logTransaction;
	
	public int imageSettings = -1;
	
	private static ProcessImageRequestOptions instance = new ProcessImageRequestOptions();
	
	/**
	 * Each call runs init on the shared object, so options set through an earlier reference are
	 * overwritten; set options only after the last getInstance call.
	 */
	public static ProcessImageRequestOptions getInstance() {
		if (instance == null) {
			instance = new ProcessImageRequestOptions();
		}
		instance.init();
		return instance;
	}
	
	public void init() {
		norrilinCardType = CardType.DRIVERS_LICENSE;
		faceDetec = true;
		signDetec = true;
		iRegion = 0;
		DPI = 150;
		stateID = -1;
		autoDetectState = true;
		reformatImage = false;
		reformatImageColor = 0;
		imageSource = 101; //Image source set to 101 by default. 
		cropImage = false;
		logTransaction = false;
		imageSettings = -1;
	}
	
	public int getImageSource() {
		return imageSource;
	}
}
