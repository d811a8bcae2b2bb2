/*
 * Runs the manual-mode capture screen: it starts the base activity in MANUAL mode. When a picture
 * arrives, it tells the client listener and then crops the image data in a CroppingTaskManual. Its
 * lifecycle overrides only pass through to the base class.
 */
package com.norrilin.mobilesdk.detect;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.task.CroppingTaskManual;

import zallenix.zcard.ZCard;

public class CameraCardDetectManual extends CameraCardDetectActivityBase {

	@Override
	@SuppressLint("MissingSuperCall")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, Mode.MANUAL);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();	
	}

	@Override
	protected void onStop() {
		super.onStop();	
	}
	
	@Override
	public void processPictureTaken(byte[] data, int width, int height, int format) 
	{
		//callback to client
		if(NorrilinAndroidMobileSDKController.getInstance() != null && NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null)	NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCardImageCaptured();

		//cropping
    	if(NorrilinAndroidMobileSDKController.getInstance() != null) 
    	{
    		// On HONEYCOMB and later the task runs on the thread pool executor, so it can run in
    		// parallel with other AsyncTasks. Both calls pass the same arguments, including the
    		// negation of isBackSide.
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
    		{
    			new CroppingTaskManual(this, data, NorrilinAndroidMobileSDKController.getInstance().getWidth(), width, height, cardType, !isBackSide, format).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
			
    		}else 
    		{
    			new CroppingTaskManual(this, data, NorrilinAndroidMobileSDKController.getInstance().getWidth(), width, height, cardType, !isBackSide, format).execute(new String[]{});
    		}
    	}
	}

	/**
	 * Does nothing, so manual mode ignores detection frames.
	 */
	public void processDetected(int[] argb, byte[] nv21, ZCard zcard) 
	{
	}
}
