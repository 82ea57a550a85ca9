/*
 * Creates, lists and deletes temporary files, singly or all at once.
 */
package com.cyrarex.Buildium.upload.cache;

import java.io.File;
import java.io.IOException;

public interface TempFileStore
{
	File createTempFile() throws IOException;

	void deleteFiles(File... files);

	void clearAll();

	File[] listFiles();
}
