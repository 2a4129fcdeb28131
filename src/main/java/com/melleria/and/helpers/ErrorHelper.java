/*
 * Logs a throwable and, for unknownError, also shows a long toast with a generic localized error
 * message.
 */
package com.melleria.and.helpers;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.melleria.and.R;

public class ErrorHelper {

    public static void unknownError(Context context, Throwable error) {
        logguedError(error);
        Toast.makeText(context, context.getString(R.string.global_error_placeholder), Toast.LENGTH_LONG).show();
    }

    public static void logguedError(Throwable error) {
        // A null error is accepted: the log gets a placeholder message and no stack trace is
        // printed.
        String message = error != null ? error.getMessage() : "No given error";
        Log.e("ErrorHelper", "unknownError: " + message, error);
        if(error != null) {
            error.printStackTrace();
        }
    }


}
