/*
 * Resolves payment-method display text from the app's string resources through the supplied
 * Context. Methods without a resource get a formatted fallback.
 */
package com.cyrarex.Buildium.payments.messages;

import android.content.Context;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.payments.dtos.PaymentMethod;

import java.util.Locale;

public class PaymentMethodTextResolver implements PaymentMethodText {
    private final Context context;

    public PaymentMethodTextResolver(Context context) {
        this.context = context;
    }

    @Override
    public String getPaymentMethodText(PaymentMethod paymentMethod) {
        String paymentType;

        // Switching on the enum requires a non-null method; a null one throws a
        // NullPointerException here.
        switch (paymentMethod) {
            case CHECK:
                paymentType = context.getString(R.string.payment_method_text_check);
                break;
            case CASH:
                paymentType = context.getString(R.string.payment_method_text_cash);
                break;
            case MONEY_ORDER:
                paymentType = context.getString(R.string.payment_method_text_money_order);
                break;
            case CASHIERS_CHECK:
                paymentType = context.getString(R.string.payment_method_text_cashiers_check);
                break;
            default:
                // Any other method yields, for a value of 7, "Unknown: 7". Locale.US keeps the
                // digits ASCII whatever the device locale.
                paymentType = String.format(Locale.US, "Unknown: %d", Long.valueOf(paymentMethod.getValue()));
                break;
        }

        return paymentType;
    }
}
