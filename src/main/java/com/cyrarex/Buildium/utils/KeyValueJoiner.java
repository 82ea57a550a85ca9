/*
 * Combines a key and a value into one string; the format is left to the implementations.
 */
package com.cyrarex.Buildium.utils;

public interface KeyValueJoiner {
    String join(String key, String value);
}
