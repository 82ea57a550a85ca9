package com.cyrarex.Buildium.payments.save;

import de.greenrobot.event.EventBus;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyrarex.Buildium.api.PaymentRequests;
import com.cyrarex.Buildium.payments.dtos.Payment;
import com.cyrarex.Buildium.upload.cache.TempFileStore;
import com.cyrarex.Buildium.upload.cache.UploadCache;
import com.cyrarex.Buildium.upload.model.UploadedFile;
import com.cyrarex.Buildium.utils.ApiError;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.FailedTaskInfo;
import com.cyrarex.Buildium.utils.QueuedTaskType;
import com.cyrarex.Buildium.utils.TaskTypeCount;
import com.cyrarex.Buildium.utils.TaskTypeTally;

import java.io.File;
import java.util.List;

/**
 * Controller for coordinating the saving process for {@link Payment Payments}.
 * Manages the actual saving of the payment as well as the saving and upload of an image for
 * payment.
 */
public class PaymentSaveControllerImpl implements PaymentSaveController {
    private final PaymentRequests paymentService;
    private final TempFileStore imageStore;
    private final UploadCache uploader;
    private final EventBus eventBus;

    private int uploadId = -1;
    private int imageId = -1;
    private TaskTypeTally pendingUpload = null;
    private Payment payment = null;
    private String pendingPath = null;

    private final AnalyticsTracker analytics;

    public PaymentSaveControllerImpl(AnalyticsTracker analytics,
                                     TempFileStore imageStore,
                                     UploadCache uploader,
                                     PaymentRequests paymentService,
                                     EventBus eventBus,
                                     int uploadId,
                                     int imageId) {
        this.analytics = analytics;
        this.imageStore = imageStore;
        this.uploader = uploader;
        this.paymentService = paymentService;
        this.eventBus = eventBus;

        this.uploadId = uploadId;
        this.imageId = imageId;
    }

    @Override
    public void register() {
        eventBus.registerSticky(this);
    }

    @Override
    public void unregister() {
        eventBus.unregister(this);
    }

    @Override
    public void savePayment(Payment payment) {
        eventBus.postSticky(new TaskTypeTally(QueuedTaskType.PAYMENT, 0));

        if (imageId >= 0) {
            // store and upload the image; the payment is saved once the upload completes
            List<File> files = uploader.getFiles(imageId);

            uploadId = uploader.store(new File[]{files.get(0)});

            uploader.upload(uploadId);

            this.payment = payment;
        } else {
            if (pendingUpload != null) {
                this.payment = payment;
            } else {
                if (pendingPath != null) {
                    payment.setAttachmentPath(pendingPath);
                }
                submitPayment(payment);
            }
        }
    }

    @Override
    public int getUploadId() {
        return uploadId;
    }

    @Override
    public int getImageId() {
        return imageId;
    }

    @Override
    public void setIds(int uploadId, int imageId) {
        this.uploadId = uploadId;
        this.imageId = imageId;
    }

    @Override
    public void reset() {
        deleteImages();

        uploadId = -1;
        imageId = -1;
    }

    /**
     * Handles new {@link TaskTypeTally TaskTypeTally} objects from the event bus to identify when
     * the upload of the payment image begins.
     *
     * @param tally The new {@link TaskTypeTally TaskTypeTally} event.
     */
    public void onEventMainThread(TaskTypeTally tally) {
        if (tally.getType() == QueuedTaskType.UPLOAD_IMAGE && tally.getCount() == uploadId) {
            // We know about the upload, so we need to hold on to the progress of it
            pendingUpload = tally;
        }
    }

    /**
     * Handles {@link FailedTaskInfo FailedTaskInfo} events from the event bus. A failed image
     * upload means the payment cannot be saved.
     *
     * @param info The new {@link FailedTaskInfo FailedTaskInfo} event.
     */
    public void onEventMainThread(FailedTaskInfo info) {
        eventBus.removeStickyEvent(info);

        // failure of the pending image upload
        if (info.getType() == QueuedTaskType.UPLOAD_IMAGE && info.getCount() == uploadId) {
            // the stored upload becomes the image to use next time
            imageId = uploadId;

            if (payment != null) {
                // report the payment as failed
                eventBus.postSticky(new FailedTaskInfo(QueuedTaskType.PAYMENT, info.getError(), 1));
            }

            if (pendingUpload != null) {
                // drop the pending upload event
                eventBus.removeStickyEvent(pendingUpload);
                pendingUpload = null;
            }
        }
    }

    /**
     * Monitor the event bus for successful image uploads that will ultimately trigger saving the
     * payment.
     *
     * @param tally The new {@link TaskTypeCount TaskTypeCount} event.
     */
    public void onEventMainThread(TaskTypeCount tally) {
        eventBus.removeStickyEvent(tally);

        // check for upload completions
        if (tally.getType() == QueuedTaskType.UPLOAD_IMAGE && tally.getCount() == uploadId) {
            // we can delete the images now since we uploaded them
            deleteImages();
            imageId = -1;

            // we can save the payment now that we have the returned path
            List<UploadedFile> files = uploader.getUploadedFiles(uploadId);

            if (!files.isEmpty()) {
                String path = files.get(0).getPhysicalFileName();

                if (payment != null) {
                    payment.setAttachmentPath(path);
                    submitPayment(payment);
                } else {
                    pendingPath = path;
                }

                if (pendingUpload != null) {
                    // drop the pending upload event
                    eventBus.removeStickyEvent(pendingUpload);
                    pendingUpload = null;
                }
            }
        }
    }

    private void submitPayment(Payment payment) {
        paymentService.createPayment(payment,
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void aVoid) {
                        analytics.logEvent(AnalyticsTracker.AnalyticsEvent.PaymentSaved, "");
                        eventBus.postSticky(new TaskTypeCount(QueuedTaskType.PAYMENT, 0));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        eventBus.postSticky(new FailedTaskInfo(QueuedTaskType.PAYMENT, ApiError.fromThrowable(volleyError), 0));
                    }
                }).enqueue();
    }

    private void deleteImages() {
        List<File> images = uploader.getFiles(uploadId);

        if (!images.isEmpty()) {
            imageStore.deleteFiles(images.toArray(new File[images.size()]));
        }
    }
}
