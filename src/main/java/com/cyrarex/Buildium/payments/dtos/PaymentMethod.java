/*
 * Payment methods with the numeric codes the server expects; toString appends the code, as in
 * MONEY_ORDER(4). The codes are not contiguous, so they differ from the ordinals.
 */
package com.cyrarex.Buildium.payments.dtos;

import java.util.Locale;

public enum PaymentMethod {
    CHECK(1),
    CASH(2),
    MONEY_ORDER(4),
    CASHIERS_CHECK(5);

    private final long value;

    PaymentMethod(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s(%d)", super.toString(), getValue());
    }
}
