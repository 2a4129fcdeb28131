/*
 * Each permission result goes first to PermissionsHelper, and only results it declines reach the
 * default AppCompatActivity handling; unexpected errors go to ErrorHelper with this activity as
 * the context.
 */
package com.melleria.and.common;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.melleria.and.helpers.ErrorHelper;
import com.melleria.and.helpers.PermissionsHelper;

/**
 * Base of every app activity: routes permission results to PermissionsHelper and reports
 * unexpected errors.
 */
public class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        // A true return means PermissionsHelper consumed this request code, so super is skipped.
        if (!PermissionsHelper.getInstance().onPermissionsResult(this, requestCode, permissions)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void unknownError(Throwable e) {
        ErrorHelper.unknownError(this, e);
    }
}
