package com.melleria.and.helpers;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.melleria.and.common.fragments.PopupDialogFragment;
import com.melleria.and.models.YonAlert;

public class DialogHelper {

    /**
     * Shows the popup with the same tag as YonAlertManager's popups. Nothing happens when the
     * context is not a FragmentActivity (or is null).
     */
    public static void showPopup(Context context, PopupDialogFragment.Builder builder) {
        if (context instanceof FragmentActivity) {
            builder.build().show(((FragmentActivity) context).getSupportFragmentManager(), "popup");
        }
    }

    /**
     * Alerts come from SettingsHelper.getActivity, which gives null until the settings are synced:
     * a null alert shows nothing.
     */
    public static void showActivityPopup(Context context, YonAlert alert) {
        if (alert != null) {
            showPopup(context, new PopupDialogFragment.Builder(alert));
        }
    }

    /**
     * OK runs the listener; Cancel only dismisses.
     */
    public static void showAlertDialog(Context context, @StringRes int messageId, DialogInterface.OnClickListener onPositive) {
        new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, onPositive)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
