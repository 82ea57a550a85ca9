package com.cyrarex.Buildium.payments.messages;

import com.cyrarex.Buildium.utils.ApiError;

/**
 * Interface containing the message needed to describe various error messages encountered by the
 * payment saving processes.
 */
public interface PaymentMessages {
    String getEvictionMessage();

    String getAccountsErrorMessage(ApiError error);

    String getLeaseMessage();

    String getPhotoUploadErrorMessage(ApiError error);

    String getSaveErrorMessage(ApiError error);
}
