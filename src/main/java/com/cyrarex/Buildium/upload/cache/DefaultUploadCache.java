/*
 * Keeps batches of local photo files under integer ids, then processes and uploads a batch on
 * request, recording the server's copies under the same id. upload creates one temporary file per
 * pending file and has PhotoUtils process the originals into them asynchronously. It then sends
 * the result through FileRequests and deletes the temporary or sent files once an outcome arrives.
 * Progress is reported only through sticky EventBus events: TaskTypeTally at the start, then
 * TaskTypeCount on success or FailedTaskInfo on failure, each tagged with the batch id.
 */
package com.cyrarex.Buildium.upload.cache;

import android.content.Context;

import de.greenrobot.event.EventBus;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyrarex.Buildium.api.FileRequests;
import com.cyrarex.Buildium.upload.model.UploadedFile;
import com.cyrarex.Buildium.utils.ApiError;
import com.cyrarex.Buildium.utils.FailedTaskInfo;
import com.cyrarex.Buildium.utils.Logger;
import com.cyrarex.Buildium.utils.PhotoUtils;
import com.cyrarex.Buildium.utils.QueuedTaskType;
import com.cyrarex.Buildium.utils.TaskTypeCount;
import com.cyrarex.Buildium.utils.TaskTypeTally;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultUploadCache implements UploadCache
{
	/**
	 * Ids start at 0 and grow by one with each store call, so they are unique within one cache
	 * instance.
	 */
	private int nextId = 0;
	private final Map<Integer, List<UploadedFile>> uploadedFiles = new HashMap<>();
	private final Map<Integer, List<File>> pendingFiles = new HashMap<>();
	private final Context context;
	private final TempFileStore tempFileStore;
	private final Logger errorReporter;

	public DefaultUploadCache(Context context, TempFileStore tempFileStore, Logger errorReporter)
	{
		this.context = context;
		this.tempFileStore = tempFileStore;
		this.errorReporter = errorReporter;
	}

	@Override
	public int store(File... files)
	{
		int id = nextId++;
		// Arrays.asList gives a fixed-size list backed by the caller's array.
		pendingFiles.put(id, Arrays.asList(files));
		return id;
	}

	@Override
	public void upload(final int id)
	{
		final List<File> pending = getFiles(id);
		if (pending.isEmpty())
			return;

		final List<File> tempFiles = createTempFiles(pending.size());
		// createTempFiles returns an empty list on any failure, so with at least one pending file
		// the sizes differ and upload stops before any event is posted. Example: with 3 pending
		// files, the second creation throws, the first temp file is deleted, and 0 != 3.
		if (tempFiles.size() != pending.size())
			return;

		//Notify start of file processing
		EventBus.getDefault().postSticky(new TaskTypeTally(QueuedTaskType.UPLOAD_IMAGE, id));

		PhotoUtils.processPhotosAsync(pending, tempFiles, 2, 70, new Response.Listener<PhotoUtils.PhotoBatchResult>() {
			@Override
			public void onResponse(PhotoUtils.PhotoBatchResult result)
			{
				if (result.getCode() == PhotoUtils.ResultCode.SUCCEEDED)
					uploadFilesToServer(id, result.getFiles());
				else
					onUploadFailed(id, tempFiles);
			}
		});
	}

	@Override
	public List<UploadedFile> getUploadedFiles(int id)
	{
		// Null until onUploadSuccess has stored the server list, so callers see an empty list for
		// unknown or unfinished ids.
		List<UploadedFile> uploads = this.uploadedFiles.get(id);
		return uploads == null ? Collections.<UploadedFile> emptyList() : uploads;
	}

	@Override
	public List<File> getFiles(int id)
	{
		List<File> files = this.pendingFiles.get(id);
		return files == null ? Collections.<File> emptyList() : files;
	}

	private List<File> createTempFiles(int count)
	{
		List<File> tempFiles = new ArrayList<>(count);

		for (int i = 0; i < count; ++i)
		{
			try
			{
				File photoFile = tempFileStore.createTempFile();
				tempFiles.add(photoFile);
			}
			catch (IOException e)
			{
				errorReporter.logException(e);
				tempFileStore.deleteFiles(tempFiles.toArray(new File[tempFiles.size()]));
				return Collections.emptyList();
			}
		}

		return tempFiles;
	}

	private void uploadFilesToServer(final int id, List<File> processedFiles)
	{
		final File[] fileArray = processedFiles.toArray(new File[processedFiles.size()]);

		FileRequests.uploadFiles(
			new Response.Listener<FileRequests.FileListResult>() {
				@Override
				public void onResponse(FileRequests.FileListResult response)
				{
					onUploadSuccess(id, fileArray, response);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error)
				{
					onUploadError(id, fileArray, error);
				}
			},
			fileArray
		).enqueue();
	}

	private void onUploadFailed(int id, List<File> tempFiles)
	{
		tempFileStore.deleteFiles(tempFiles.toArray(new File[tempFiles.size()]));

		// The processing result carries no exception, so the error is built from null.
		ApiError e = ApiError.fromThrowable((Throwable) null);
		EventBus.getDefault().postSticky(new FailedTaskInfo(QueuedTaskType.UPLOAD_IMAGE, e, id));
	}

	private void onUploadSuccess(int id, File[] fileArray, FileRequests.FileListResult result)
	{
		tempFileStore.deleteFiles(fileArray);
		// Overwrites any earlier server list for this id if the batch is uploaded again.
		uploadedFiles.put(id, result.getFiles());
		EventBus.getDefault().postSticky(new TaskTypeCount(QueuedTaskType.UPLOAD_IMAGE, id));
	}

	private void onUploadError(int id, File[] fileArray, VolleyError error)
	{
		tempFileStore.deleteFiles(fileArray);

		ApiError e = ApiError.fromThrowable(error);
		EventBus.getDefault().postSticky(new FailedTaskInfo(QueuedTaskType.UPLOAD_IMAGE, e, id));
	}
}
