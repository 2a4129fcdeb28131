/*
 * Gives dialog fragments a shared link to the host activity's alert manager. The fragment
 * registers as an alert listener in onResume and unregisters in onPause, so it receives alerts
 * only while resumed. It accepts bubble and popup alerts and declines overlay alerts, and
 * subclasses may override these checks. Permission results go to PermissionsHelper first and reach
 * the framework only when the helper does not handle them.
 */
package com.melleria.and.ui.home.fragments;

import android.util.Log;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melleria.and.R;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.common.YonFlutterActivity;
import com.melleria.and.helpers.PermissionsHelper;
import com.melleria.and.helpers.YonAlertManager;
import com.melleria.and.models.YonAlert;

import java.util.List;

public abstract class BaseAppCompatDialogFragment extends AppCompatDialogFragment
    implements YonAlertManager.Listener {

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        // getAlertManager throws IllegalStateException unless the host is a YonBaseActivity or
        // YonFlutterActivity, so this dialog fails at resume under any other host.
        getAlertManager().addActivityListener(this);
    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();
        getAlertManager().removeActivityListener(this);
    }

    @CallSuper
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        // The framework's handling runs only when onPermissionsResult returns false.
        if (!PermissionsHelper.getInstance()
            .onPermissionsResult(getContext(), requestCode, permissions)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void unknownError(Throwable e) {
        // The throwable's message goes only to the log, and a null throwable logs the fallback
        // text; the user sees the generic placeholder string either way.
        Log.e(getClass().getCanonicalName(), "unknownError: " + (e != null ? e.getMessage() : "No given error"), e);
        String errorPlaceHolder = getString(R.string.global_error_placeholder);
        Toast.makeText(getContext(), errorPlaceHolder, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean canProcessBubbleAlert(YonAlert elementAlert) {
        return true;
    }

    @Override
    public boolean canProcessOverlayAlert(YonAlert elementAlert) {
        return false;
    }

    @Override
    public boolean canProcessPopupAlert(YonAlert elementAlert) {
        return true;
    }

    /**
     * Return an {@link YonAlertManager} to process alerts
     * @throws IllegalStateException if the associated Activity doesn't have an AlertManager
     */
    @NonNull
    protected YonAlertManager getAlertManager() {
        // requireActivity throws if the fragment is detached, so this lookup is valid only between
        // attach and detach.
        if (requireActivity() instanceof YonBaseActivity) {
            return ((YonBaseActivity) requireActivity()).getAlertManager();
        } else if (requireActivity() instanceof YonFlutterActivity) {
            return ((YonFlutterActivity) requireActivity()).getAlertManager();
        }
        final String name = getActivity() != null ? getActivity().getClass().getSimpleName() : "null";
        throw new IllegalStateException(name + " doesn't have an AlertManager");
    }

    protected final void processAlerts() {
        getAlertManager().processAlerts();
    }

    protected final void processAlerts(List<YonAlert> elementAlerts) {
        getAlertManager().processAlerts(elementAlerts);
    }
}
