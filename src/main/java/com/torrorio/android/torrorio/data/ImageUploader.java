/*
 * Uploads one file to the configured CDN upload URL as a multipart/form-data POST, running each
 * upload on its own new thread. The body is a preamble with a random boundary, the raw file bytes
 * and a closing boundary, and its exact length is computed first for fixed-length streaming.
 * Results go through ImageUploaderCallBack: the total length once, cumulative progress after each
 * write, then either the response body or a FailureCode. All callbacks run on the upload thread,
 * not on the caller's.
 */
package com.torrorio.android.torrorio.data;

import android.util.Log;

import com.torrorio.android.torrorio.Config;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class ImageUploader {

	public static enum FailureCode {
		CONNECTION,
		SERVER,
		FILE_NOT_FOUND,

		;
	}

	private static final String TAG = "ImageUploader";
	
	private static final String CONTENT_TYPE = "multipart/form-data";

	private static final int readTimeOut = 30 * 1000; 
	
	private static final int connectTimeout = 30 * 1000;

	private static final String PREFIX = "--";
	private static final String LINE_END = "\r\n";
	
	 public static void upload(final String filePath,
			final ImageUploaderCallBack callBack) {
		File file = null;

		try {
			// Only a null path makes the File constructor throw; a path to a missing file passes
			// here and later surfaces as an IOException reported as CONNECTION.
			file = new File(filePath);
		} catch (Exception e) {
			callBack.onFailure(FailureCode.FILE_NOT_FOUND);
			return;
		}

		uploadFile(file, callBack);

	}
	 
	 private static void uploadFile(final File file,
	   final ImageUploaderCallBack callBack) {
	  // A new unpooled thread per call, so several uploads can run at once.
	  new Thread(new Runnable() {
	   
	   @Override
	   public void run() {
	    doUpload(file, callBack);
	   }
	  }).start();
	 }
	 
	 private static void doUpload(File file,
	   final ImageUploaderCallBack callBack) 
	 {	  
		 Config config = Config.getInstance();
			HttpURLConnection conn = null;

			try {
				// A random UUID makes it unlikely that the boundary text also appears inside the
				// file bytes.
				String BOUNDARY = UUID.randomUUID().toString();
	            String filename = ""; 
	            StringBuffer paramsBuilder = new StringBuffer(); 
	            filename = file.getName(); 
	            paramsBuilder.append(PREFIX);
	            paramsBuilder.append(BOUNDARY);
	            paramsBuilder.append(LINE_END);
	            paramsBuilder.append("Content-Disposition:form-data; name=\"image\"; filename=\"");       
	            paramsBuilder.append(filename);
	            paramsBuilder.append("\"");
	            paramsBuilder.append(LINE_END);
	            paramsBuilder.append("Content-Type:image/jpeg"); 
	            paramsBuilder.append(LINE_END); 
	            paramsBuilder.append(LINE_END);
	            
	            byte[] startData = paramsBuilder.toString().getBytes();
	            // Closing delimiter: CRLF, then "--" + boundary + "--", then CRLF; with a
	            // 36-character UUID this is 44 bytes.
	            byte[] endData = (LINE_END+PREFIX+BOUNDARY+PREFIX+LINE_END).getBytes(); 

	            String host = config.getCdnUploadUrl();
	            URL url = new URL(host); 
				conn = (HttpURLConnection) url.openConnection();

				conn.setReadTimeout(readTimeOut);
				conn.setConnectTimeout(connectTimeout);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				conn.setRequestMethod("POST");
				
				conn.setRequestProperty("Proxy-Connection", "keep-alive");
				conn.setRequestProperty("Connection", "keep-alive");
				
				conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";"
						+ "boundary=" + BOUNDARY);

	            // Fixed-length streaming needs the exact byte count, for example a 150-byte
	            // preamble plus a 10,000-byte file plus the 44-byte trailer gives 10,194. If the
	            // bytes written differ from this, because the file changes size meanwhile, the
	            // stream write fails.
	            final long contentLength = startData.length + file.length() + endData.length; 
	            conn.setFixedLengthStreamingMode(contentLength);

	            callBack.initUpload((int)contentLength);

	            DataOutputStream dos = new DataOutputStream(conn.getOutputStream()); 
	            int writtenLen = 0;
	            dos.write(startData); 
	            dos.flush();
	            writtenLen += startData.length;
	            // Progress is the cumulative byte count and ends equal to contentLength.
	            callBack.progressChanged(writtenLen);

	            InputStream is = new FileInputStream(file); 
	            try {
	            int len   = 0; 
	            // The file is sent in 20 KB chunks, with one progress report after each chunk.
	            byte[] bytes = new byte[1024*20]; 
	            while ((len = is.read(bytes)) != -1) { 
	                dos.write(bytes, 0, len);        
	                dos.flush();
	                writtenLen += len;

	                callBack.progressChanged(writtenLen);
	            } 
	            } finally {
	            is.close(); 
	            }
	            dos.write(endData); 
	            writtenLen += endData.length;
	            dos.flush();
	            dos.close();
	            callBack.progressChanged(writtenLen);

				// Reading the response code completes the request, so it must come after the
				// stream is closed.
				int res = conn.getResponseCode();
				Log.e(TAG, "response code:" + res);
				// Only exactly 200 counts as success; any other code, such as 201 or 204, is
				// reported as SERVER.
				if (res == 200) {
					Log.e(TAG, "request success");
					InputStream input = conn.getInputStream();
					StringBuilder response = new StringBuilder();
					int nextByte;
					while ((nextByte = input.read()) != -1) {
						// Each byte is cast straight to a char, so multi-byte UTF-8 characters in
						// the body come out as several separate chars.
						response.append((char) nextByte);
					}
					String result = response.toString();
					callBack.onSuccess(result);
				}
				else {
					Log.e(TAG, "request error");
					callBack.onFailure(FailureCode.SERVER);
				}
			}
			catch (MalformedURLException e) {
				// MalformedURLException is a subclass of IOException, so it must be caught first
				// to be reported as SERVER instead of CONNECTION.
				callBack.onFailure(FailureCode.SERVER);
				Log.d("JSONException", e.toString());
			}
			catch (IOException e) {
				callBack.onFailure(FailureCode.CONNECTION);
				Log.d("JSONException", e.toString());
			}
			finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
	}


	 /**
	  * initUpload gets the full body length once before any data is written; progressChanged then
	  * reports running totals up to that length.
	  */
	 public interface ImageUploaderCallBack {

		 public abstract void initUpload(int maxLength);
		 public abstract void progressChanged(int uploadSize);
		 public abstract void onSuccess(String result);
		 public abstract void onFailure(FailureCode error);
	}
}
