/*
 * Maps a payment method to the text shown for it.
 */
package com.cyrarex.Buildium.payments.messages;

import com.cyrarex.Buildium.payments.dtos.PaymentMethod;

public interface PaymentMethodText {
    String getPaymentMethodText(PaymentMethod method);
}
