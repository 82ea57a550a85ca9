package com.cyrarex.Buildium.upload.cache;

import com.cyrarex.Buildium.upload.model.UploadedFile;

import java.io.File;
import java.util.List;

public interface UploadCache
{
	/**
	 * Stores the given array of files for later retrieval and returns a unique identifier.
	 * @return Identifier for this set of files.
	 */
	int store(File... files);

	/**
	 * Begin uploading the files associated with the identifier to the server.
	 */
	void upload(int key);

	/**
	 * Get the list of uploaded files associated with the given identifier.
	 * This will be the server's copies of the files.
	 */
	List<UploadedFile> getUploadedFiles(int key);

	/**
	 * Get the list of pending files associated with the given identifier.
	 */
	List<File> getFiles(int key);
}
