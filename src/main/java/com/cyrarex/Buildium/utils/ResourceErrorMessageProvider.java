/*
 * Maps each ApiError.ErrorType to a user-facing message from the app's string resources, with one
 * resource per type.
 */
package com.cyrarex.Buildium.utils;

import android.content.Context;

import com.cyrarex.Buildium.R;

public class ResourceErrorMessageProvider implements ErrorMessageResolver {

    private final Context context;

    public ResourceErrorMessageProvider(Context context) {
        this.context = context;
    }

    /**
     * Only the type selects the text; any server message an ApiError carries plays no part here.
     */
    @Override
    public String getMessage(ApiError.ErrorType type) {
        String message;

        // A null type throws NullPointerException here, since a switch on an enum reads its
        // ordinal.
        switch (type) {
            case AUTHENTICATION:
                message = context.getString(R.string.buildium_error_authentication);
                break;
            case PERMISSION:
                message = context.getString(R.string.buildium_error_permission);
                break;
            case DATA_SYNC:
                message = context.getString(R.string.buildium_error_data_sync);
            break;
            case SERVER_SIDE:
                message = context.getString(R.string.buildium_error_server_side);
                break;
            case CLIENT_SIDE:
                message = context.getString(R.string.buildium_error_client_side);
                break;
            case PARSING:
                message = context.getString(R.string.buildium_error_parsing);
                break;
            case TIMEOUT:
                message = context.getString(R.string.buildium_error_timeout);
                break;
            case NETWORK:
                message = context.getString(R.string.buildium_error_network);
                break;
            case NO_CONNECTION:
                message = context.getString(R.string.buildium_error_no_connection);
                break;
            // UNKNOWN and the default share one text. The default only matters for a constant that
            // has no case of its own.
            case UNKNOWN:
                message = context.getString(R.string.buildium_error_unknown);
                break;
            default:
                message = context.getString(R.string.buildium_error_unknown);
                break;
        }

        return message;
    }
}
