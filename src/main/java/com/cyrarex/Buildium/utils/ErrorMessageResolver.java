/*
 * Turns an ApiError.ErrorType into a message string.
 */
package com.cyrarex.Buildium.utils;

public interface ErrorMessageResolver {
    String getMessage(ApiError.ErrorType type);
}
