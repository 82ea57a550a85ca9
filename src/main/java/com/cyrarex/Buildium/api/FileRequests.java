/*
 * Builds requests for the file endpoints: listing the files attached to a property, unit or
 * person, uploading local files as one multipart POST, and handing a server file to the Android
 * DownloadManager. Listing goes through BuildiumApi.jsonRequest and unwraps the reply with
 * JsonUtils.getDataObject before File.listFromJson. Uploading returns a MultipartUploadRequest
 * that the caller must enqueue, and upload parse failures reach the ErrorListener as Volley
 * ParseErrors.
 */
package com.cyrarex.Buildium.api;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.data.File;
import com.cyrarex.Buildium.data.Property;
import com.cyrarex.Buildium.data.ResultList;
import com.cyrarex.Buildium.data.Unit;
import com.cyrarex.Buildium.upload.model.UploadedFile;
import com.cyrarex.Buildium.utils.JsonUtils;
import com.cyrarex.Buildium.utils.RequestHeaders;

import java.util.List;
import java.util.Locale;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class FileRequests {

	

	public static com.android.volley.Request<?> getFileList(long typeCode, final long entityId, final Listener<ResultList<File>> listener, ErrorListener errorListener)	{

		// A null listener is rejected here with NullPointerException, before any request is built.
		if (listener == null) {
			throw new NullPointerException("Listener can't be null");
		}
		
		String host = BuildiumApi.getHostUrl();
		String filePath;
		
		// The type code picks the collection: property codes are checked first, then unit codes,
		// and anything else is treated as a person.
		if(Property.isValidTypeCode(typeCode)) {
			filePath = "/Manager/DataServices/Public/Property.svc/Properties(%s)/Files?$format=JSON";
		} else if(Unit.isUnitTypeCode(typeCode)) {
			filePath = "/Manager/DataServices/Public/Property.svc/Units(%s)/Files?$format=JSON";
		} else {
			// assume if not a property or unit, that it is a person of some sort
			filePath = "/Manager/DataServices/Public/People.svc/People(%s)/Files?$format=JSON";
		}
		
		filePath = host + filePath;
		
		// The host is joined first and then the single %s is filled, so property 42 becomes
		// .../Properties(42)/Files?$format=JSON. Locale.US keeps the digits ASCII.
		String url = String.format(Locale.US, filePath, entityId);
		return BuildiumApi.jsonRequest(Request.Method.GET, url, null, new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject json) {
						json = JsonUtils.getDataObject(json);
						ResultList<File> fileList = File.listFromJson(json);
						listener.onResponse(fileList);
					}
			
		}, errorListener);
	}

	/**
	 * Returns the request unsent; call enqueue on the result.
	 */
	public static ApiRequest uploadFiles(final Listener<FileListResult> listener, final ErrorListener errorListener, final java.io.File ...files) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.setBoundary("**********----**********");
        
        // Each file becomes its own part, named file0, file1 and so on, and is sent as image/jpg
        // under its own file name.
        for(int i = 0; i < files.length;i++) {
        	builder.addBinaryBody("file" + i, files[i], ContentType.create("image/jpg"), files[i].getName());
        }
        
        String url = BuildiumApi.buildUri("/Manager/Upload/Public/UploadHandler.ashx").build().toString();
		
		return new MultipartUploadRequest(url, builder.build(), 
				new Listener<String>() {

					@Override
					public void onResponse(String responseStr) {
						try {
							// The body must be a JSON object with a "files" array; anything else
							// raises JSONException and reaches errorListener as a ParseError.
							JSONObject responseJson = new JSONObject(responseStr);
							listener.onResponse(FileListResult.fromJson(responseJson));
						} catch (JSONException ex) {
							errorListener.onErrorResponse(new com.android.volley.ParseError(ex));
						}
					}
			
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(com.android.volley.VolleyError cause) {
				errorListener.onErrorResponse(cause);
			}
			
		});
	}
	
	public static class FileListResult {
		public static FileListResult fromJson(JSONObject json) throws JSONException {
			return new FileListResult(UploadedFile.listFromJson(json.getJSONArray("files")));
		}
		
		public FileListResult(List<UploadedFile> files) {
			this.files = files;
		}
		
		private final List<UploadedFile> files;

		public List<UploadedFile> getFiles() { return files; }
		
		
	}
	
	/**
	 * Returns true once the download is queued, not when it finishes. When external storage is not
	 * mounted, nothing is queued and false is returned.
	 */
	public static boolean downloadFile(String serverFileName, String originalFileName) {
		boolean downloadStarted = false;
		
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			DownloadManager.Request request = new DownloadManager.Request(
					Uri.parse(BuildiumApi.getHostUrl() + "/Manager/Upload/StreamFile.ashx?fileName=" + serverFileName + "&cache=1"));
			request.setTitle(originalFileName);
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			// The file is saved in the public Downloads folder with a buildium_ prefix, so
			// report.pdf becomes buildium_report.pdf.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,"buildium_" + originalFileName);
			request.addRequestHeader("User-Agent", RequestHeaders.userAgent());
			DownloadManager dm = (DownloadManager) BuildiumApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
			dm.enqueue(request);
			downloadStarted = true;
		}
		
		return downloadStarted;
	}


	
}
