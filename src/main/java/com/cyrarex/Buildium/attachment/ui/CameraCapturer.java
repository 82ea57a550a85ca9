package com.cyrarex.Buildium.attachment.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.upload.cache.TempFileStore;
import com.cyrarex.Buildium.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CameraCapturer implements ImagePicker
{
	/**
	 * Request code checked in handleResult; GalleryPicker uses 1, so one host activity can route
	 * results to both pickers.
	 */
	private static final int REQUEST_CAMERA = 0;
	private static final String KEY_URI = "uri";
	private final Callback callback;
	private final TempFileStore tempFileStore = BuildiumApplication.getTempFileStore();
	private final Logger errorReporter = BuildiumApplication.getCrashlyticsLogger();
	private Uri photoUri;

	public CameraCapturer(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	public void saveState(Bundle state)
	{
		// Only the path is stored; restoreState rebuilds a Uri from it, and handleResult turns
		// that path back into a File.
		state.putString(KEY_URI, photoUri == null ? null : photoUri.getPath());
	}

	@Override
	public void restoreState(Bundle state)
	{
		String uri = state.getString(KEY_URI);
		photoUri = uri == null ? null : Uri.parse(uri);
	}

	@Override
	public void start(Activity ctx)
	{
		File photoFile;
		Uri providerUri;

		try
		{
			photoFile = tempFileStore.createTempFile();
			photoUri = Uri.fromFile(photoFile.getAbsoluteFile());
			// The camera writes through this content URI; the authority must match a declared
			// FileProvider, or getUriForFile throws.
			providerUri = FileProvider.getUriForFile(ctx, "com.cyrarex.Buildium.FileProvider", photoFile);
		}
		catch (IOException e)
		{
			errorReporter.logException(e);
			// Cleared so that handleResult reports an error instead of delivering an earlier photo
			// path.
			photoUri = null;
			callback.onError();
			return;
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, providerUri);
		grantUriPermissions(ctx, intent, providerUri);
		ctx.startActivityForResult(intent, REQUEST_CAMERA);
	}

	@Override
	public void handleResult(Activity ctx, int requestCode, int resultCode, Intent data)
	{
		if (requestCode != REQUEST_CAMERA || resultCode != Activity.RESULT_OK)
			return;

		revokePhotoPermission(ctx);

		if (photoUri != null)
			callback.onImageSelected(new File(photoUri.getPath()));
		else
			callback.onError();
	}

	private void grantUriPermissions(Context ctx, Intent intent, Uri uri)
	{
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		// Grants access to every package that resolves the capture intent, so whichever camera app
		// runs can write the photo.
		for (ResolveInfo info : queryActivities(ctx, intent))
			ctx.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	private void revokePhotoPermission(Context ctx)
	{
		if (photoUri != null)
			ctx.revokeUriPermission(photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	private List<ResolveInfo> queryActivities(Context ctx, Intent captureIntent)
	{
		PackageManager pm = ctx.getPackageManager();
		return pm.queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
	}
}
