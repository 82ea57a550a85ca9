package com.cyrarex.Buildium.payments.save;

import com.cyrarex.Buildium.payments.dtos.Payment;

/**
 * Interface for controllers that can save {@link Payment payments} and handle events for that
 * save to indicate that the payment was saved, etc.
 */
public interface PaymentSaveController {
    void register();

    void unregister();

    void savePayment(Payment payment);

    int getUploadId();

    int getImageId();

    void setIds(int uploadId, int imageId);

    void reset();
}
