/*
 * Picks an existing image from a gallery app and resolves the returned content URI to a file path
 * through the MediaStore DATA column. handleResult passes a java.io.File to the Callback only when
 * that path exists and is readable, and calls onError otherwise. No state is kept between start
 * and handleResult.
 */
package com.cyrarex.Buildium.attachment.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.utils.Logger;

import java.io.File;

public class GalleryPicker implements ImagePicker
{
	private static final int REQUEST_GALLERY = 1;
	private final Logger errorReporter = BuildiumApplication.getCrashlyticsLogger();
	private final Callback callback;

	public GalleryPicker(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	public void saveState(Bundle state) { };

	@Override
	public void restoreState(Bundle state) { };

	@Override
	public void start(Activity ctx)
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		// Asks the picker for items already on the device, since the result is read as a local
		// file path.
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		ctx.startActivityForResult(intent, REQUEST_GALLERY);
	}

	@Override
	public void handleResult(Activity ctx, int requestCode, int resultCode, Intent data)
	{
		if (requestCode != REQUEST_GALLERY || resultCode != Activity.RESULT_OK)
			return;

		Uri mediaUri = data.getData();
		String sourcePath = getPathFromUri(ctx, mediaUri);
		File source = sourcePath == null ? null : new File(sourcePath);

		if (source == null || !source.exists() || !source.canRead())
			source = null;

		if (source != null)
			callback.onImageSelected(source);
		else
			callback.onError();
	}

	private String getPathFromUri(Context ctx, Uri uri)
	{
		String path = null;
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = ctx.getContentResolver().query(uri, filePathColumn, null, null, null);

		if (cursor != null)
		{
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// A negative index means the provider has no DATA column, and an empty cursor fails
			// moveToFirst; both leave path null, which leads to onError.
			if (columnIndex >= 0 && cursor.moveToFirst())
				path = cursor.getString(columnIndex);
			cursor.close();
		}

		return path;
	}
}
