package com.cyrarex.Buildium.utils;

public interface TimeFormatter {
    String format2(long epochMillis);

    String now();
}
