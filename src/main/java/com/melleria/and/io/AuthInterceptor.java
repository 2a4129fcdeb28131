package com.melleria.and.io;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melleria.and.R;
import com.melleria.and.YonApplication;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network interceptor that adds the API token in the
 * HTTP headers if we have one.
 * If a request is rejected (401 or 403), it will then refresh the token
 * and send the request one more time.
 * If it is rejected again, it will sign out the user.
 */
public class AuthInterceptor implements Interceptor {
    private final static String TAG = "AuthInterceptor";
    private final String mUserAgent;
    private final String mLanguageCode;

    private final Context mApplicationContext;

    /**
     * Keeps only the application context, since the interceptor lives as long as the HTTP client.
     * The language code is read once here, so later locale changes do not reach the headers.
     */
    public AuthInterceptor(Context context) {
        mApplicationContext = context.getApplicationContext();
        mLanguageCode = mApplicationContext.getString(R.string.language_code);

        mUserAgent = "Android; packagename:com.melleria.and; version:1.2.5; build:108";
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response;
        //Add auth header to the request if we can

        //If we are before sign-in
        // or if the current session token expired
        SessionManager sessionManager = SessionManager.getInstance();
        // Blocks this network thread until the refresh finishes. A failed refresh stores "", so
        // while it keeps failing every request triggers another refresh.
        if (TextUtils.isEmpty(sessionManager.getSessionToken())) {
            //Synchronously get current session token
            sessionManager.refreshSessionToken();
        }

        //Send request
        response = chain.proceed(formatRequest(chain.request()));
        //Log if there are errors
        if (response.code() >= 400) {
            Log.e(TAG, chain.request().method() + " " + chain.request().url().toString() + " -> " + response.code());
        } else {
            Log.i(TAG, chain.request().method() + " " + chain.request().url().toString() + " -> " + response.code());
        }

        //Retry request if we are 401 or 403 and a refreshed token is available
        if ((response.code() == 401 || response.code() == 403) && !TextUtils.isEmpty(sessionManager.refreshSessionToken())) {
            response.close();
            //Retry the request
            response = chain.proceed(formatRequest(chain.request()));
        }

        // Checks whichever response came last, so the user is logged out both when the retry is
        // rejected and when no new token was obtained. The rejected response is still returned to
        // the caller.
        if (response.code() == 401 || response.code() == 403) {
            //Logout user
            YonApplication.logout(mApplicationContext);
        }

        return response;
    }

    /**
     * Always built from the untouched chain request, so a retry carries the refreshed token and
     * does not collect a second Authorization header.
     */
    private Request formatRequest(Request originalRequest) {
        SessionManager sessionManager = SessionManager.getInstance();
        Request.Builder builder = originalRequest.newBuilder();
        builder.addHeader("X-YESorNO-Version", "2.0.0");
        builder.addHeader("Accept-Language", mLanguageCode);
        builder.addHeader("User-Agent", mUserAgent);
        if (!TextUtils.isEmpty(sessionManager.getSessionToken())) {
            builder.addHeader("Authorization", "Bearer " + sessionManager.getSessionToken());
        }

        return builder.build();
    }
}
