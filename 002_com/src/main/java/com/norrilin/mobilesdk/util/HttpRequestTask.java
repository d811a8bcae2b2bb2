/*
 * Sends a card's front and back images to the URL passed as the first execute argument and returns
 * the reply to a listener; also declares the NetworkListener callback that the other request tasks
 * use. The constructor or the protected setters supply the bitmaps, card type and licence key.
 * doInBackground checks connectivity and writes both images as JPEG to the cache files File1 and
 * File2. For type 1 it posts them as a two-part multipart body, and for any other type as a
 * chunked stream of the front image, then sets codeError. onPostExecute delivers the result and
 * code on the main thread.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public class HttpRequestTask extends AsyncTask<String, String, String> {
    private Context context;
    private Bitmap sendFrontImage;
    private Bitmap sendBackImage;
    private String key;
    private int type;
    /**
     * Code sent with the result: 200 on success, 0 when no network is up, 4 for other failures and
     * exceptions, and 5 for HTTP 408.
     */
    private int codeError = 200;

    public HttpRequestTask(Context contextParam, Bitmap frontImageParam, Bitmap backImageParam, int cardType, String licenseKeyParam) {
        context = contextParam;
        sendFrontImage = frontImageParam;
        sendBackImage = backImageParam;
        type = cardType;
        key = licenseKeyParam;
    }

    protected void setKey(String key) {
        this.key = key;
    }

    protected void setSendFrontImage(Bitmap sendFrontImage) {
		this.sendFrontImage = sendFrontImage;
	}

	protected void setSendBackImage(Bitmap sendBackImage) {
		this.sendBackImage = sendBackImage;
	}

	protected void setType(int type) {
		this.type = type;
	}

	// Listener
    public NetworkListener _listener;

    protected  void setListener(NetworkListener listener)
    {
        this._listener = listener;
    }

    @Override
    protected String doInBackground(String... uri) {
        if (!isNetworkAvailable(context)) {
        	codeError = 0;
        	return "CSSNProcessingErrorCouldNotReachServer";
        }

        HttpClient httpclient = HttpClientFactory.getThreadSafeClient();
        String responseString = null;
        FileInputStream fis = null;
        try {
            File front = new File(context.getCacheDir(),"File1");
            front.createNewFile();
            ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
            // The front bitmap must be set: unlike the back image, it is compressed without a null
            // check.
            sendFrontImage.compress(Bitmap.CompressFormat.JPEG, 75, bos1);
            byte[] data1 = bos1.toByteArray();
            File back = new File(context.getCacheDir(),"File2");
            back.createNewFile();
            ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
            // Without a back image the buffer stays empty, so File2 is still written, with zero
            // bytes.
            if (sendBackImage != null) sendBackImage.compress(Bitmap.CompressFormat.JPEG, 75, bos2);
            byte[] data2 = bos2.toByteArray();

            FileOutputStream fos1=new FileOutputStream(front);
            // Each stream is closed in its own finally, so a failed write does not leave the file
            // open.
            try { fos1.write(data1); } finally { fos1.close(); }
            FileOutputStream fos2=new FileOutputStream(back);
            try { fos2.write(data2); } finally { fos2.close(); }

            HttpPost httpPost = new HttpPost(uri[0]);

            String authHeader = null;
            if (key != null){
                authHeader = key;
                // Same Authorization form as the other tasks: LicenseKey plus the encoded key,
                // with newlines removed so the header stays on one line.
                authHeader = "LicenseKey " + Encoding.EncodeBase64(authHeader.getBytes());
                authHeader = authHeader.replaceAll("\n", "");
            }
            String headerContentType = "application/octet-stream; charset=utf-8;";
            String headerAccept = "application/json";
            String Accept_Encoding = "gzip, deflate";
            String Accept_Language = "es-es";
            String userAgent =  System.getProperty("http.agent");
            String ua = "idScanGO/".concat(userAgent);

            // The multipart entity of type 1 sets its own content type with its boundary.
            if (type != 1) httpPost.addHeader("Content-Type", headerContentType);
            httpPost.addHeader("Accept", headerAccept);
            httpPost.addHeader("Authorization", authHeader);
            httpPost.addHeader("User-Agent", ua);
            httpPost.addHeader("Accept-Encoding", Accept_Encoding);
            httpPost.addHeader("Accept-Language", Accept_Language);

            // For type 1 both parts are always added, so the server receives data2 even when it is
            // an empty file.
            if (type == 1) {
                MultipartEntity multipartContent = new MultipartEntity();
                FileBody frontData = new FileBody(front, "File1", "image/jpg", "UTF-8");
                FileBody backData = new FileBody(back, "File2", "image/jpg", "UTF-8");
                multipartContent.addPart("data1", frontData);
                multipartContent.addPart("data2", backData);
                httpPost.setEntity(multipartContent);
            }else {
            	// Length -1 marks the size as unknown and chunked transfer sends it anyway; fis
            	// stays open through execute and is closed in finally.
            	fis = new FileInputStream(front);
            	InputStreamEntity entity = new InputStreamEntity(fis, -1);
    			entity.setChunked(true);
    			httpPost.setEntity(entity);
            }

            HttpResponse response = httpclient.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();
            // Every branch drains the body into memory; only a 200 keeps it as the result, while
            // error bodies are only logged.
            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                responseString = out.toString();
                if (fos1 != null) fos1.close();
                if (fos2 != null) fos2.close();
            } else if (statusLine.getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT) {
            	ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
            	Log.d("debug:", "failed: " + out.toString());
            	codeError = 5;
                return "CSSNProcessingErrorTimedOut";
            }
            else{
            	ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
            	Log.d("debug:", "failed: " + out.toString());
            	codeError = 4;
                return "CSSNProcessingErrorUnknown";

            }

        } catch (ClientProtocolException e) {
        	Log.d("debug:", "failed: " + e.getMessage());
			codeError = 4;
            return e.getMessage();
        } catch (IOException e) {
        	Log.d("debug:", "failed: " + e.getMessage());
			codeError = 4;
            return e.getMessage();
        } finally {
            // Close failures are ignored because the result has already been decided.
            if (fis != null) try { fis.close(); } catch (IOException ignored) { }
        }
        return responseString;
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(_listener!=null)
        {
        	_listener.networkRequestCompleted(result,codeError);
        }
    }

    /**
     * Returns true when an active network exists and is connected or connecting; with no active
     * network, getActiveNetworkInfo gives null and this returns false.
     */
    private static boolean isNetworkAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Callback shared by all the request tasks. It runs on the main thread from onPostExecute with
     * the numeric code and the result text, which is the body, an error token or an exception
     * message.
     */
    public interface NetworkListener
    {
        void networkRequestCompleted(String result, int errorCode);
    }

}
