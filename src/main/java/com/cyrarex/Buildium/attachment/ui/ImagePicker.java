/*
 * Contract for pickers that launch an activity with start, receive its reply through handleResult,
 * and report a chosen file or a failure to Callback.
 */
package com.cyrarex.Buildium.attachment.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

public interface ImagePicker
{
	public void saveState(Bundle state);
	public void restoreState(Bundle state);
	public void start(Activity ctx);
	public void handleResult(Activity ctx, int requestCode, int resultCode, Intent data);

	public interface Callback
	{
		public void onImageSelected(File image);
		public void onError();
	}
}
