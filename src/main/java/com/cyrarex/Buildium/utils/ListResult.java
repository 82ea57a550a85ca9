/*
 * Outcome of a list request: either a value or an ApiError, chosen by which constructor is used,
 * with the other field left null. A null error means the value constructor was used.
 */
package com.cyrarex.Buildium.utils;

public class ListResult<T>
{
        final T value;
        final ApiError error;

        public ListResult(ApiError error)
        {
            this.value = null;
            this.error = error;
        }

        public ListResult(T value)
        {
            this.value = value;
            this.error = null;
        }

        public T getValue()
        {
            return value;
        }

        public ApiError getError()
        {
            return error;
        }
    }
