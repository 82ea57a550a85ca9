package com.cyrarex.Buildium.utils;

import java.util.List;

public class HttpErrorUtils {

    public static boolean isUnauthorized(Throwable exception) {
        return exception instanceof com.a.a.a_2
            && hasStatusCode((com.a.a.a_2) exception, 401);
    }

    public static boolean isForbidden(Throwable exception) {
        return exception instanceof com.a.a.a_2
                && hasStatusCode((com.a.a.a_2) exception, 403);
    }

    public static boolean isNotFound(Throwable exception) {
        return exception instanceof com.a.a.q
                && hasStatusCode((com.a.a.q) exception, 404);
    }

    public static boolean containsUnauthorized(List<Throwable> exceptions) {
        for (Throwable exception : exceptions) {
            if (exception instanceof com.a.a.a_2 && isUnauthorized((com.a.a.a_2) exception)) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasStatusCode(com.a.a.s error, Integer statusCode) {
        return error.a != null
            && error.a.a == statusCode;
    }
}
