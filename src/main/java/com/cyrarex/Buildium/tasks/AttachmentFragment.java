/*
 * Shows one attachment as a name, a size and a preview image, and offers a download action for
 * remote attachments. The attachment is either a remote TaskUpdate.Attachment or a local File. It
 * goes in through the fragment arguments from one of the two factories. onViewCreated reads it
 * back into the attachment field, and that field then decides the preview branch, the size text
 * and whether the download item is visible. Downloading follows a storage permission flow: check
 * the permission, show a rationale if needed, then request with code 0. onRequestPermissionsResult
 * calls downloadAttachment again on a grant, or shows a dialog that points to the app settings.
 */
package com.cyrarex.Buildium.tasks;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.api.FileRequests;
import com.cyrarex.Buildium.api.ImageApi;
import com.cyrarex.Buildium.data.TaskUpdate;
import com.cyrarex.Buildium.utils.AppSettings;
import com.cyrarex.Buildium.utils.DebugLog;
import com.cyrarex.Buildium.utils.PermissionUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

public class AttachmentFragment extends Fragment {

    /**
     * Holds either a TaskUpdate.Attachment or a File, read from the arguments in onViewCreated.
     * Every later branch chooses its behaviour with instanceof on this value, so any other type
     * gets no preview, no size and no download.
     */
    private Serializable attachment;

    /**
     * Both factories store under the same "attachment" key, so onViewCreated reads one key
     * whatever the source was.
     */
    public static AttachmentFragment newInstance(TaskUpdate.Attachment attachment) {
        AttachmentFragment fragment = new AttachmentFragment();
        Bundle args = new Bundle();
        args.putSerializable("attachment", attachment);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Local-file variant; onCreateOptionsMenu hides the download item for it, and
     * downloadAttachment ignores it.
     */
    public static AttachmentFragment newInstance(File attachment) {
        AttachmentFragment fragment = new AttachmentFragment();
        Bundle args = new Bundle();
        args.putSerializable("attachment", attachment);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, so the download item could never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_attachment_file, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        attachment = getArguments().getSerializable("attachment");
        final View progress = view.findViewById(android.R.id.progress);
        final ImageView icon = (ImageView)view.findViewById(android.R.id.icon);

        // Progress starts visible, and each branch hides it once its preview is settled. Remote
        // images hide it in the thumbnail callback, other remote types hide it at once, and local
        // files hide it after decoding.
        progress.setVisibility(View.VISIBLE);
        TextView text1 = (TextView)view.findViewById(android.R.id.text1);

        if (attachment instanceof TaskUpdate.Attachment) {
            TaskUpdate.Attachment remote = (TaskUpdate.Attachment)attachment;
            text1.setText(remote.getOriginalFileName());

            // Only a type of exactly "Image" gets a thumbnail fetch. Other remote types set no
            // icon here, so the icon the layout defines stays.
            if ("Image".equals(remote.getType())) {
                icon.setImageResource(R.drawable.icon_doc_image_large);
                // Progress is hidden only inside this listener. A null bitmap leaves the generic
                // image icon in place and only logs a warning.
                ImageApi.loadThumbnail(remote.getPhysicalFileName(), new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        progress.setVisibility(View.GONE);
                        if (response != null) {
                            icon.setImageBitmap(response);
                        } else {
                            DebugLog.warn("image", "Failed to download image");
                        }
                    }
                });
            } else {
                progress.setVisibility(View.GONE);
            }
        } else if (attachment instanceof File) {
            text1.setText(((File)attachment).getName());

            // The placeholder is set before decoding so that it stays whenever any step below
            // fails.
            icon.setImageResource(R.drawable.icon_doc_image_large);
            try{
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 stores 2 bytes per pixel instead of the 4 of the default ARGB_8888,
                // which halves the memory of the decoded bitmap.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // decodeFile returns null for a file it cannot decode. bMap.getHeight() then
                // throws, and the generic catch keeps the placeholder. For the scaling below, a
                // 2048x1536 image gives 512 x (1536*512/2048) = 512x384, using integer division.
                Bitmap bMap = BitmapFactory.decodeFile(((File)attachment).getAbsolutePath(), options);
                // Scale the preview to 512 px wide, keeping the aspect ratio
                Bitmap scaled = Bitmap.createScaledBitmap(bMap, 512, bMap.getHeight() * 512 / bMap.getWidth(), true);
                icon.setImageBitmap(scaled);
            }
            catch (OutOfMemoryError e){
                icon.setImageResource(R.drawable.icon_doc_image_large);
            }
            catch (Exception e){
                icon.setImageResource(R.drawable.icon_doc_image_large);
            }
            progress.setVisibility(View.GONE);
        }

        TextView size = (TextView)view.findViewById(android.R.id.text2);

        // The size is shown in thousands of bytes with integer division, so 2500 bytes shows "(2
        // Kb)". For remote attachments a null or unparsable size string is swallowed and leaves 0,
        // shown as "(0 Kb)".
        if (attachment instanceof TaskUpdate.Attachment) {
            long sizeVal = 0;

            try {
                sizeVal = Long.parseLong(((TaskUpdate.Attachment)attachment).getFileSize());
            } catch (Exception e) {
            }

            size.setText(String.format(Locale.US, "(%s Kb)", sizeVal / 1000));
        } else if (attachment instanceof File) {
            // File.length() returns 0 for a missing file, which gives "(0 Kb)".
            size.setText(String.format(Locale.US, "(%d Kb)", ((File)attachment).length() / 1000));
        }
    }

    private boolean isRemoteAttachment() {
        return attachment instanceof TaskUpdate.Attachment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_attachment, menu);
        // isRemoteAttachment reads the attachment field, which stays null until onViewCreated;
        // until then the download item is hidden.
        menu.findItem(R.id.action_download).setVisible(isRemoteAttachment());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Only the download item is handled here; any other item goes to the superclass, and its
        // result is returned.
        switch (item.getItemId()) {
            case R.id.action_download:
                downloadAttachment();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 0 is the one requestStoragePermission uses; results for other codes are ignored.
        switch (requestCode) {
            case 0:
                handlePermissionResult(permissions, grantResults);
                break;
        }
    }

    /**
     * Used both for the menu action and for the retry after a grant. A local File attachment does
     * nothing here.
     */
    private void downloadAttachment() {
        if (attachment instanceof TaskUpdate.Attachment) {
            if (hasStoragePermission()) {
                // If we already have permission, just download the file
                boolean started = FileRequests.downloadFile(((TaskUpdate.Attachment)attachment).getPhysicalFileName(), ((TaskUpdate.Attachment)attachment).getOriginalFileName());

                // downloadFile reports whether the download began; false shows the failure toast
                // that mentions storage.
                if (started) {
                    Toast.makeText(getActivity(), R.string.downloading_file, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.failed_downloading_file_no_storage, Toast.LENGTH_SHORT).show();
                }
            } else if (shouldShowPermissionRationale()) {
                // Display a message explaining why the permission is required, then request the permission when the user taps ok
                buildRationaleDialog().show();
            } else {
                // Request
                requestStoragePermission();
            }
        }
    }

    private boolean hasStoragePermission() {
        return android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private boolean shouldShowPermissionRationale() {
        // True when the user has denied this permission before without choosing not to be asked
        // again, so an explanation comes before the next system prompt.
        return android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private android.support.v7.app.AlertDialog buildRationaleDialog() {
        // OK goes on to the system permission request; Cancel only closes the dialog, and nothing
        // further happens.
        return new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.BuildiumAlertDialogStyle)
            .setMessage(R.string.permission_rationale_file_download)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestStoragePermission();
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }

    private android.support.v7.app.AlertDialog buildDeniedDialog() {
        // Shown after a denial; the positive button opens this app's settings screen, where the
        // permission can still be granted by hand.
        return new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.BuildiumAlertDialogStyle)
            .setMessage(R.string.permission_denied_storage)
            .setPositiveButton(R.string.take_me_to_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppSettings.openAppSettings(getActivity());
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }

    private void requestStoragePermission() {
        // The Fragment's own requestPermissions is used, so the result arrives in this fragment's
        // onRequestPermissionsResult with code 0.
        requestPermissions(new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, 0);
    }

    private void handlePermissionResult(String[] permissions, int[] grantResults) {
        // On a grant, downloadAttachment runs again and now passes hasStoragePermission. Every
        // other outcome shows the denied dialog.
        if (PermissionUtils.allGranted(permissions, grantResults, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // User has granted the permission, now download the file
            downloadAttachment();
        } else {
            buildDeniedDialog().show();
        }
    }
}
