/*
 * Temporary photo files and photo processing. Temp photos live in a "photos" folder of the app's
 * external cache dir (the internal cache dir when no external storage is mounted); the camera app
 * writes into them through the FileProvider, whose paths cover both roots. Processing decodes a
 * photo, scales it down and writes it as a JPEG on a background thread, then reports on the main
 * thread.
 */
package com.cyrarex.Buildium.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.android.volley.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoUtils
{
    public static final String PHOTO_DIR = "photos";
    private static final String PHOTO_PREFIX = "photo_";
    private static final String PHOTO_SUFFIX = ".jpg";

    public enum ResultCode
    {
        SUCCEEDED,
        FAILED
    }

    public static class PhotoResult
    {
        private final ResultCode code;
        private final File file;

        PhotoResult(ResultCode code, File file)
        {
            this.code = code;
            this.file = file;
        }

        public ResultCode getCode()
        {
            return code;
        }

        public File getFile()
        {
            return file;
        }
    }

    public static class PhotoBatchResult
    {
        private final ResultCode code;
        private final List<File> files;

        PhotoBatchResult(ResultCode code, List<File> files)
        {
            this.code = code;
            this.files = files;
        }

        public ResultCode getCode()
        {
            return code;
        }

        public List<File> getFiles()
        {
            return files;
        }
    }

    private static File getPhotoDir(Context context)
    {
        File root = context.getExternalCacheDir();
        if (root == null)
        {
            root = context.getCacheDir();
        }
        return new File(root, PHOTO_DIR);
    }

    public static File createTempPhotoFile(Context context) throws IOException
    {
        File dir = getPhotoDir(context);
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException("Cannot create " + dir);
        }
        return File.createTempFile(PHOTO_PREFIX, PHOTO_SUFFIX, dir);
    }

    /**
     * Deletes the given files that are temp photos; any other file (a photo picked from the
     * gallery) is left alone.
     */
    public static void deletePhotoFiles(Context context, File... files)
    {
        File dir = getPhotoDir(context).getAbsoluteFile();
        for (File file : files)
        {
            if (file != null && dir.equals(file.getAbsoluteFile().getParentFile()))
            {
                file.delete();
            }
        }
    }

    public static void deleteAllTempPhotos(Context context)
    {
        deletePhotoFiles(context, listTempPhotos(context));
    }

    public static File[] listTempPhotos(Context context)
    {
        File[] files = getPhotoDir(context).listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Scales a bitmap so that its shorter side is size pixels, or less when the longer side would
     * then pass maxSize. A bitmap already within these bounds is returned as it is; null comes
     * back when there is no bitmap or no memory for the copy.
     */
    public static Bitmap scaleBitmap(int size, int maxSize, Bitmap bitmap)
    {
        if (bitmap == null)
        {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = Math.min((float) size / Math.min(width, height),
                (float) maxSize / Math.max(width, height));
        if (scale >= 1f)
        {
            return bitmap;
        }
        try
        {
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        }
        catch (OutOfMemoryError e)
        {
            return null;
        }
    }

    /**
     * Decodes source at 1/sampleSize of its width and height and writes it to destination as a
     * JPEG of the given quality (0-100).
     */
    private static boolean processPhoto(File source, File destination, int sampleSize, int quality)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try
        {
            bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        }
        catch (OutOfMemoryError e)
        {
            return false;
        }
        if (bitmap == null)
        {
            return false;
        }
        OutputStream os = null;
        try
        {
            os = new FileOutputStream(destination);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            bitmap.recycle();
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

    public static void processPhotoAsync(final File source, final File destination,
            final int sampleSize, final int quality, final Response.Listener<PhotoResult> listener)
    {
        new AsyncTask<Void, Void, PhotoResult>()
        {
            @Override
            protected PhotoResult doInBackground(Void... params)
            {
                boolean ok = processPhoto(source, destination, sampleSize, quality);
                return new PhotoResult(ok ? ResultCode.SUCCEEDED : ResultCode.FAILED, destination);
            }

            @Override
            protected void onPostExecute(PhotoResult result)
            {
                listener.onResponse(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Processes sources.get(i) into destinations.get(i) for every i; the batch succeeds only
     * when every photo does.
     */
    public static void processPhotosAsync(final List<File> sources, final List<File> destinations,
            final int sampleSize, final int quality, final Response.Listener<PhotoBatchResult> listener)
    {
        new AsyncTask<Void, Void, PhotoBatchResult>()
        {
            @Override
            protected PhotoBatchResult doInBackground(Void... params)
            {
                List<File> done = new ArrayList<>(sources.size());
                for (int i = 0; i < sources.size(); i++)
                {
                    if (!processPhoto(sources.get(i), destinations.get(i), sampleSize, quality))
                    {
                        return new PhotoBatchResult(ResultCode.FAILED, done);
                    }
                    done.add(destinations.get(i));
                }
                return new PhotoBatchResult(ResultCode.SUCCEEDED, done);
            }

            @Override
            protected void onPostExecute(PhotoBatchResult result)
            {
                listener.onResponse(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
