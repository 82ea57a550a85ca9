/*
 * Fetches images from the server as bitmaps, keeps a small on-disk cache of them in the
 * application's cache directory, and sends image uploads and caption updates. loadBitmap and
 * loadThumbnail both go through fetchBitmap. Its background task first trims the cache if it has
 * grown too large. It then returns a fresh cached PNG, or downloads the image, writes both a
 * full-size and a thumbnail copy, and hands the requested one to the listener on the main thread.
 * Freshness and trim order both rest on file modification times, which writeBitmap resets on every
 * write.
 */
package com.cyrarex.Buildium.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.properties.dtos.PropertyImage;
import com.cyrarex.Buildium.utils.DebugLog;
import com.cyrarex.Buildium.utils.PhotoUtils;
import com.cyrarex.Buildium.utils.RequestHeaders;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

/**
 * The size limit (5 * 1024 * 1024 = 5,242,880 bytes) and the trim amount (a quarter of it,
 * 1,310,720 bytes) apply to every regular file directly in the app cache directory, not only the
 * images written here.
 */
public class ImageApi {
    // 5 MB max
    private static final long MAX_CACHE_SIZE_BYTES = 5 * 1024 * 1024;
    // amount of space to free when the cache is trimmed
    private static final long CACHE_TRIM_SIZE_BYTES =
            MAX_CACHE_SIZE_BYTES / 4;

    /**
     * isCacheFresh converts this to milliseconds, so a cached file stays fresh for 3,600,000 ms
     * after its last write.
     */
    private static final long CACHE_EXPIRE_AFTER_SECONDS = 60 * 60; // 1 hr

    /**
     * Builds but does not enqueue the upload, so the caller must add the returned request to a
     * queue. On success the raw response text is wrapped in a PropertyImage together with -1L, an
     * empty string and VideoProvider.NONE.
     */
    public static ApiRequest uploadImage(
            long entityId, long entityTypeId, File file,
            final com.android.volley.Response.Listener<PropertyImage> listener,
            com.android.volley.Response.ErrorListener errorListener) {

        String url = BuildiumApi.getHostUrl() + "/Manager/Upload/Public/Upload.ashx";

        final MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
        multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        multipartEntity.setBoundary("**********----**********");

        // TODO - caption is empty?
        multipartEntity.addTextBody("caption", "");
        multipartEntity.addTextBody("entityId", String.valueOf(entityId));
        multipartEntity.addTextBody("entityTypeId", String.valueOf(entityTypeId));
        multipartEntity.addBinaryBody("file", file, ContentType.create("image/jpg"), file.getName());
        return new MultipartUploadRequest(url, multipartEntity.build(),
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.onResponse(new PropertyImage(-1L, "", response, PropertyImage.VideoProvider.NONE));
                    }
                }, errorListener);
    }

    public static void loadBitmap(String imageId, com.android.volley.Response.Listener<Bitmap> listener) {
        fetchBitmap(imageId, true, listener);
    }

    public static void loadThumbnail(String imageId, com.android.volley.Response.Listener<Bitmap> listener) {
        fetchBitmap(imageId, false, listener);
    }

    /**
     * Tasks run on AsyncTask.SERIAL_EXECUTOR, which runs them one at a time, so the size checks,
     * trims and writes of different loads never interleave. The listener is called on the main
     * thread and receives null when the download, scaling or decoding fails.
     */
    private static void fetchBitmap(final String imageId, final boolean thumbnail, final com.android.volley.Response.Listener<Bitmap> listener) {
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                deliverResult(result);
            }

            protected Bitmap loadInBackground(Void... params) {
                File cacheDir = BuildiumApplication.getInstance().getCacheDir();

                File bitmapFile = getImageFile(cacheDir, imageId);
                File thumbFile = getThumbFile(cacheDir, imageId);
                // The size check runs before every load, even a cache hit. This image's own two
                // files are exempt from trimming, so a fresh copy is not deleted just before it is
                // read.
                final long cacheSize = getCacheSize(cacheDir);
                if (cacheSize > MAX_CACHE_SIZE_BYTES) {
                    trimCache(cacheDir, CACHE_TRIM_SIZE_BYTES, Arrays.asList(bitmapFile, thumbFile));
                }

                // Only the requested size is checked, so a fresh thumbnail is still a hit even
                // when the full-size copy has expired.
                if (!thumbnail) {
                    if (isCacheFresh(bitmapFile)) {
                        return BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
                    }
                } else {
                    if (isCacheFresh(thumbFile)) {
                        return BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
                    }
                }
                // Here the cache is missing or expired
                Bitmap bitmap = downloadBitmap(imageId);
                if (bitmap == null) {
                    return null;
                }
                // Both sizes come from one download and both are written, so a later request for
                // the other size is served from the cache.
                Bitmap scaledBitmap = PhotoUtils.scaleBitmap(512, 2048, bitmap);
                Bitmap thumbBitmap = PhotoUtils.scaleBitmap(96, 2048, bitmap);

                // If either scaled copy is null, nothing is written and the listener gets null,
                // even when the requested size scaled fine.
                if (thumbBitmap == null || scaledBitmap == null) {
                    return null;
                }
                writeBitmap(scaledBitmap, bitmapFile);
                writeBitmap(thumbBitmap, thumbFile);
                return thumbnail ? thumbBitmap : scaledBitmap;
            }

            protected void deliverResult(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                listener.onResponse(bitmap);
            }

        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * The image id is sent as the fileName query parameter. Returns null on an IOException, which
     * is logged, and also when BitmapFactory cannot decode the stream.
     */
    private static Bitmap downloadBitmap(String fileName) {
        Bitmap bitmap;
        try {
            Uri uri = BuildiumApi.buildUri("/Manager/Upload/StreamFile.ashx")
                    .appendQueryParameter("fileName", fileName)
                    .appendQueryParameter("cache", "1")
                    .build();
            String url = uri.toString();
            URL imageUrl = new URL(url);
            URLConnection urlConnection = imageUrl.openConnection();
            urlConnection.addRequestProperty("User-Agent", RequestHeaders.userAgent());

            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            BuildiumApplication.getCrashlyticsLogger().logException(e);
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Unlike uploadImage, this adds the request to the application request queue itself instead of
     * returning it.
     */
    public static void updateCaption(long photoId, long entityTypeId, String caption,
                                     com.android.volley.Response.Listener<String> listener,
                                     com.android.volley.Response.ErrorListener errorListener) {

        Map<String, Object> params = new HashMap<>();
        params.put("id", photoId);
        params.put("associatedEntityTypeId", entityTypeId);
        params.put("captionText", caption);

        JSONObject object = new JSONObject(params);

        String payload = object.toString();
        DebugLog.debug("save-caption", payload);

        String url = BuildiumApi.getHostUrl()
                + "/Manager/Api/Public/Communication.svc/JSON/UpdateFileAsset";
        com.android.volley.toolbox.JsonRequest<String> request = BuildiumApi.stringRequest(Request.Method.POST, url,
                payload, listener, errorListener);
        BuildiumApplication.getRequestQueue().add(request);
    }


    private static File getImageFile(File cacheDir, String imageId) {
        return buildCacheFile(cacheDir, "buildium_image_", imageId);
    }

    private static File getThumbFile(File cacheDir, String imageId) {
        return buildCacheFile(cacheDir, "buildium_thumb_image_", imageId);
    }

    private static File buildCacheFile(File cacheDir, String prefix, String imageId) {
        return new File(cacheDir, prefix + imageId + ".png");
    }

    private static boolean isCacheFresh(File f) {
        if (!f.exists()) {
            return false;
        }
        // Math.abs treats a modification time in the future like one in the past. For example, a
        // file written 59 minutes ago (3,540,000 ms) is fresh, and one written 61 minutes ago is
        // not.
        long age = Math.abs(System.currentTimeMillis() - f.lastModified());
        return age < CACHE_EXPIRE_AFTER_SECONDS * 1000;
    }

    /**
     * Deletes files oldest first until at least reduceToSize bytes are freed or no files remain; a
     * failed delete frees nothing. File.equals compares paths, and both lists are built from the
     * same directory, so the exempt files match.
     */
    private static void trimCache(File dir, long reduceToSize, List<File> exceptFiles) {
        File[] files = listCacheFiles(dir);
        sortByAge(files);
        long sizeRemoved = 0;
        for (File file : files) {
            if (exceptFiles.contains(file)) {
                continue;
            }
            long fileSize = file.length();
            if (file.delete()) {
                sizeRemoved += fileSize;
            }
            // The check runs after each deletion, so the total freed can overshoot the target by
            // up to one file's size.
            if (sizeRemoved >= reduceToSize) {
                return;
            }
        }
    }

    private static long getCacheSize(File dir) {
        long totalSize = 0;
        File[] files = listCacheFiles(dir);
        for (File file : files) {
            totalSize += file.length();
        }
        return totalSize;
    }

    /**
     * Lists only regular files directly inside dir, so subdirectories and their contents are
     * neither counted nor deleted.
     */
    private static File[] listCacheFiles(File dir) {
        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        });
    }

    private static void sortByAge(File[] files) {
        Arrays.sort(files, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {

                return compareByAge((File) o1, (File) o2);
            }

            public int compareByAge(File f1, File f2) {
                return (Long.valueOf(f1.lastModified())).compareTo(f2.lastModified());
            }
        });
    }

    private static boolean saveBitmap(Bitmap bitmap, File file) {
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            bos.close();
            return ok;
        } catch (IOException e) {
            BuildiumApplication.getCrashlyticsLogger().logException(e);
            return false;
        }
    }

    private static void writeBitmap(Bitmap bitmap, File imageFile) {
        // If we aren't able to save the file, we can't save the file.
        // don't blow up though.
        if (!saveBitmap(bitmap, imageFile)) {
            imageFile.delete();
        }
        // Resetting the timestamp restarts the one-hour freshness window and moves the file to the
        // end of the trim order.
        imageFile.setLastModified(System.currentTimeMillis());
    }
}
