/*
 * Runs runtime permission requests and reports the outcome to one callback. init must be called
 * before getInstance. requestPermissions either answers at once, when everything is already
 * granted, or stores the listener and asks the system. The hosting activity must forward its
 * permission result to onPermissionsResult, which re-checks the grants, notifies the listener and
 * clears it.
 */
package com.melleria.and.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class PermissionsHelper {

    public interface OnPermissionsResultListener {
        void onPermissionsResult(String[] permissions, boolean granted);
    }

    /**
     * Lets onPermissionsResult tell its own requests apart from other requests the activity makes.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 986;

    // Instance
    private static PermissionsHelper sInstance;

    private PermissionsHelper() {
    }

    public static void init() {
        sInstance = new PermissionsHelper();
    }

    public static PermissionsHelper getInstance() {
        if (sInstance == null) {
            // Calling getInstance before init throws instead of creating the instance lazily.
            throw new IllegalArgumentException("please call init first");
        }
        return sInstance;
    }

    private OnPermissionsResultListener mResultListener;

    public void requestPermissions(Activity activity, String[] permissions, OnPermissionsResultListener resultListener) {
        // When all permissions are granted, the listener is called synchronously with true and is
        // not stored.
        if (areAllPermissionsGranted(activity, permissions)) {
            resultListener.onPermissionsResult(permissions, true);
        } else {
            // Only one listener is kept, so a second request made before the first result arrives
            // replaces the first listener.
            mResultListener = resultListener;
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_PERMISSIONS);
        }
    }

    public boolean areAllPermissionsGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Returns false at the first permission not granted; an empty array yields true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean onPermissionsResult(Context context, int requestCode, String[] permissions) {
        if (requestCode != REQUEST_CODE_PERMISSIONS) {
            return false;
        }

        if (mResultListener != null) {
            // Grant state is read again from the context, not from the system's result arrays. The
            // listener is then cleared, so it fires at most once.
            mResultListener.onPermissionsResult(permissions, areAllPermissionsGranted(context, permissions));
            mResultListener = null;
        }
        // True means the request code matched, even when no listener was waiting.
        return true;
    }
}
