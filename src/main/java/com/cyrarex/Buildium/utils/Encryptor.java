/*
 * Contract for reversible string encryption, a check of whether it is supported, and a one-way
 * hash of a string.
 */
package com.cyrarex.Buildium.utils;

public interface Encryptor {
    String decrypt(String input);

    boolean isSupported();

    String encrypt(String input);

    String hash(String password);
}
