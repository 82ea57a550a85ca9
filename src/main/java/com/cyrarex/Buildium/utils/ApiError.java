/*
 * Turns failures from Volley requests into an ApiError holding one ErrorType and an optional
 * server message, and offers checks on that type. fromThrowable first reads the HTTP status and
 * JSON body of the response when there is one, then falls back to the Volley error subclass.
 * Anything that is not a VolleyError becomes UNKNOWN with no message. Instances cannot change once
 * built.
 */
package com.cyrarex.Buildium.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiError {
    public enum ErrorType {
        AUTHENTICATION,
        PERMISSION,
        DATA_SYNC,
        SERVER_SIDE,
        CLIENT_SIDE,
        PARSING,
        TIMEOUT,
        NETWORK,
        NO_CONNECTION,
        UNKNOWN,
    }

    public static ApiError fromThrowable(Throwable throwable) {
        ApiError.ErrorType type = ApiError.ErrorType.UNKNOWN;
        String message = null;
        if (throwable instanceof VolleyError) {
            VolleyError error = (VolleyError) throwable;
            if (error.networkResponse != null) {
                // Expecting a _Body_ such as {"Message":"The folder does not exist."}
                if (error.networkResponse.data != null) {
                    try {
                        // The body is decoded with the platform's default charset. optString
                        // yields an empty string when "Message" is absent, so hasMessage then
                        // reports false.
                        JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                        String bodyMessage = jsonObject.optString("Message");
                        message = bodyMessage;
                    } catch (JSONException ignored) {
                        // body is not a JSON object
                    }
                }
                // Only these five statuses return here, and 500 drops the body message. Any other
                // status keeps the parsed message and is classified by the subclass checks below.
                switch (error.networkResponse.statusCode) {
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        return new ApiError(ApiError.ErrorType.AUTHENTICATION, message);
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        return new ApiError(ApiError.ErrorType.PERMISSION, message);
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        return new ApiError(ApiError.ErrorType.DATA_SYNC, message);
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ApiError(ApiError.ErrorType.SERVER_SIDE, null);
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        return new ApiError(ApiError.ErrorType.CLIENT_SIDE, message);
                    default:
                        break;
                }
            }
            // Runs only when no status above matched. A VolleyError of none of these subclasses
            // stays UNKNOWN.
            if ((error instanceof AuthFailureError)) {
                type = ErrorType.AUTHENTICATION;
            } else if ((error instanceof ServerError)) {
                type = ErrorType.SERVER_SIDE;
                // Server errors never carry the body message, the same as the 500 case above.
                message = null;
            } else if ((error instanceof ParseError)) {
                type = ErrorType.PARSING;
            } else if ((error instanceof TimeoutError)) {
                type = ErrorType.TIMEOUT;
            } else if ((error instanceof NoConnectionError)) {
                // Tested before NetworkError because Volley's NoConnectionError extends
                // NetworkError; in the other order it would come out as NETWORK.
                type = ErrorType.NO_CONNECTION;
            } else if ((error instanceof NetworkError)) {
                type = ErrorType.NETWORK;
            }
        }
        return new ApiError(type, message);
    }

    private final ApiError.ErrorType type;
    private final String message;

    public ApiError(ApiError.ErrorType type) {
        this(type,null);
    }

    public ApiError(ApiError.ErrorType type, String message) {
        this.type = type;
        this.message = message;
    }

    public boolean isNetworkError() {
        return isOneOf(ErrorType.NETWORK, ErrorType.NO_CONNECTION);
    }

    /**
     * True when the type is among the given ones; with no arguments the result is false.
     */
    public boolean isOneOf(ErrorType ... types) {
        return Arrays.asList(types).contains(type);
    }

    public ErrorType getType() {
        return type;
    }

    /**
     * An empty message, such as one from a body without "Message", counts as no message.
     */
    public boolean hasMessage() {
        return (message != null) && !message.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Produces text such as "TIMEOUT no message", or the type followed by the server message.
        return String.format("%s %s", type, hasMessage() ? getMessage(): "no message");
    }
}
