/*
 * Builds an AlertDialog that offers photo sources and passes each choice back to the host. The
 * host must be both a Context and a PhotoSourceListener, so one argument serves as the dialog's
 * context and receives the callbacks. Take-photo is on the positive button and choose-photo on the
 * neutral one. A remove-photo button is added on the negative side only when isPhoto is true, and
 * the same flag switches the title between edit and add wording. Cancelling the dialog is reported
 * through a separate callback.
 */
package com.cyrarex.Buildium.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.cyrarex.Buildium.R;

/**
 * Helper class for building a dialog for choosing a photo source
 */
public class PhotoSourceDialog {

    /**
     * The caller keeps the returned dialog and must show it itself, because create() only builds
     * it.
     */
    public static <T extends Context & PhotoSourceListener> AlertDialog buildPhotoSourceDialog(
            final T host, boolean isPhoto) {

        AlertDialog.Builder builder = new AlertDialog.Builder(host, R.style.BuildiumAlertDialogStyle)
                .setTitle(isPhoto ? R.string.photo_source_dialog_edit
                        : R.string.photo_source_dialog_add)
                .setPositiveButton(R.string.photo_source_dialog_take_photo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each callback gets the DialogInterface that fired it, so the host can
                        // act on that dialog without keeping its own reference.
                        host.onTakePhoto(dialog);
                    }
                }).setNeutralButton(R.string.photo_source_dialog_choose_photo,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        host.onChoosePhoto(dialog);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        host.onPhotoSourceCancelled(dialog);
                    }
                });

        if (isPhoto) { // removing is only offered for an existing photo
            builder.setNegativeButton(R.string.photo_source_dialog_remove_photo,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            host.onRemovePhoto(dialog);
                        }
                    });
        }
        return builder.create();
    }

    /**
     * An interface for controllers who are showing a photo source dialog
     */
    public interface PhotoSourceListener {
        /**
         * The button callbacks run from the dialog's click listeners, and onPhotoSourceCancelled
         * runs only from its cancel listener.
         */
        void onTakePhoto(DialogInterface dialog);

        void onChoosePhoto(DialogInterface dialog);

        void onRemovePhoto(DialogInterface dialog);

        void onPhotoSourceCancelled(DialogInterface dialog);
    }
}
