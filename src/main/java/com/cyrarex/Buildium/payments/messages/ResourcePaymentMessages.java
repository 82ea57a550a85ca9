/*
 * Supplies the payment screens' error texts from string resources. The three methods that take an
 * error insert one detail into a format resource. That detail is the ApiError's own message when
 * it has one, and otherwise a text looked up by the error's type.
 */
package com.cyrarex.Buildium.payments.messages;

import android.content.Context;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.utils.ApiError;
import com.cyrarex.Buildium.utils.ErrorMessageResolver;
import com.cyrarex.Buildium.utils.ResourceErrorMessageProvider;

/**
 * Implementation of the {@link PaymentMessages PaymentMessages} that derives its values from string
 * resources available on the device
 */
public class ResourcePaymentMessages implements PaymentMessages {
    private final Context context;
    /**
     * Built from the same context, this provides the type-based fallback text when an ApiError
     * carries no message.
     */
    private final ErrorMessageResolver errorFormatter;

    public ResourcePaymentMessages(Context context) {
        this.context = context;
        this.errorFormatter = new ResourceErrorMessageProvider(this.context);
    }

    @Override
    public String getEvictionMessage() {
        // The eviction and lease messages take no argument, so their resources are returned as
        // stored.
        return context.getString(R.string.dialog_error_preparing_payment_detail_eviction);
    }

    @Override
    public String getLeaseMessage() {
        return context.getString(R.string.dialog_error_preparing_payment_detail_lease);
    }

    @Override
    public String getAccountsErrorMessage(ApiError error) {
        // The chosen detail is the resource's only format argument, so an error with its own
        // message shows that text instead of the type-based one.
        return context.getString(R.string.dialog_error_preparing_payment_detail_accounts,
                error.hasMessage() ? error.getMessage() : errorFormatter.getMessage(error.getType()));
    }

    @Override
    public String getPhotoUploadErrorMessage(ApiError error) {
        return context.getString(R.string.dialog_error_preparing_payment_detail_photo_upload,
                error.hasMessage() ? error.getMessage() : errorFormatter.getMessage(error.getType()));
    }

    @Override
    public String getSaveErrorMessage(ApiError error) {
        return context.getString(R.string.dialog_error_saving_payment_detail,
                error.hasMessage() ? error.getMessage() : errorFormatter.getMessage(error.getType()));
    }
}
