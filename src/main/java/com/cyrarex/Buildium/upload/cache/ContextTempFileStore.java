/*
 * TempFileStore backed by the PhotoUtils helpers. Each operation passes the stored Context to the
 * matching PhotoUtils call, so where the files live and how they are named is decided there.
 */
package com.cyrarex.Buildium.upload.cache;

import android.content.Context;

import com.cyrarex.Buildium.utils.PhotoUtils;

import java.io.File;
import java.io.IOException;

public class ContextTempFileStore implements TempFileStore
{
	private final Context context;

	public ContextTempFileStore(Context context)
	{
		this.context = context;
	}

	@Override
	public File createTempFile() throws IOException
	{
		return PhotoUtils.createTempPhotoFile(context);
	}

	@Override
	public void deleteFiles(File... files)
	{
		PhotoUtils.deletePhotoFiles(context, files);
	}

	@Override
	public void clearAll()
	{
		PhotoUtils.deleteAllTempPhotos(context);
	}

	@Override
	public File[] listFiles()
	{
		return PhotoUtils.listTempPhotos(context);
	}
}
