/*
 * Static Android helpers for a few separate jobs. Follow/unfollow events travel over a local
 * broadcast channel: sendUserFollowActionBroadcast packs a user id and a flag into an intent, and
 * OnUserFollowActionReceiver reads the same extras and passes them to a subclass callback. The
 * other helpers pad views for the status bar using getStatusBarHeight, show or hide the soft
 * keyboard through InputMethodManager, fill an empty-results view's labels and action button, and
 * shrink a bitmap to at most 512 px wide before JPEG encoding. A receiver registered through
 * registerUserFollowAction stays registered until it is passed to unregisterReceiver.
 */
package com.melleria.and.helpers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melleria.and.R;
import com.melleria.and.common.YonBaseActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

public class Utils {

    /**
     * The sender and the receiver share this action string and these two extra keys. If one side
     * changes alone, receivers either miss the event or read the defaults: a null id and false.
     */
    private static final String USER_FOLLOW_ACTION = "USER_FOLLOW_ACTION";
    private static final String USER_ID = "UserID";
    private static final String IS_FOLLOWED = "IsFollowed";
    private static final String USER_DISPLAY_NAME_FORMAT = "@%s";

    public static void sendUserFollowActionBroadcast(Context context, String userId, boolean isFollowed) {
        Intent intent = new Intent(USER_FOLLOW_ACTION);
        intent.putExtra(USER_ID, userId);
        intent.putExtra(IS_FOLLOWED, isFollowed);
        // LocalBroadcastManager delivers only to receivers registered on its own in-process
        // instance. Listeners therefore have to register through registerUserFollowAction, not
        // through Context.registerReceiver.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void registerUserFollowAction(Context context, OnUserFollowActionReceiver onUserFollowActionReceiver) {
        // A null receiver is skipped silently instead of being registered.
        if (onUserFollowActionReceiver != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(onUserFollowActionReceiver, new IntentFilter(USER_FOLLOW_ACTION));
        }
    }

    public static abstract class OnUserFollowActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String userId = intent.getStringExtra(USER_ID);
            // If the flag extra is missing it reads as false; a missing id reads as null.
            boolean isFollowed = intent.getBooleanExtra(IS_FOLLOWED, false);
            onUserFollowActionReceived(userId, isFollowed);
        }

        public abstract void onUserFollowActionReceived(String userId, boolean isFollowed);
    }

    /**
     * Builds a Custom Tab with the coral toolbar colour, the page title shown and fade start
     * animations. Any exception thrown while building or launching it is swallowed, so the caller
     * gets no sign that nothing opened.
     */
    public static void startWebView(Activity context, String url) {
        int colorInt = ContextCompat.getColor(context, R.color.coral);

        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(colorInt);
            builder.setShowTitle(true);
            builder.setStartAnimations(context, R.anim.fade_in, R.anim.fade_out);

            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(context, Uri.parse(url));
        } catch (Exception ex) {
        }
    }

    /**
     * Exceptions are ignored here, so teardown code can call this without first checking whether
     * the receiver was registered.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver broadcastReceiver) {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the top padding, so repeated calls leave it equal to the status bar height.
     * addPaddingStatusBar instead adds on top of the existing padding, so each call grows it: with
     * a height of 72, a top of 16 becomes 88, then 160.
     */
    public static void setPaddingStatusBar(Context context, View subjectView) {
        int statusBarHeigth = getStatusBarHeight(context);
        subjectView.setPadding(subjectView.getPaddingLeft(), statusBarHeigth, subjectView.getPaddingRight(), subjectView.getPaddingBottom());
    }

    public static void addPaddingStatusBar(Context context, View subjectView) {
        int statusBarHeigth = getStatusBarHeight(context);
        subjectView.setPadding(subjectView.getPaddingLeft(), subjectView.getPaddingTop() + statusBarHeigth, subjectView.getPaddingRight(), subjectView.getPaddingBottom());
    }

    /**
     * Sets the top padding to 0 rather than subtracting the status bar height, so any top padding
     * the view had before addPaddingStatusBar is lost as well.
     */
    public static void removePaddingStatusBar(Context context, View subjectView) {
        subjectView.setPadding(subjectView.getPaddingLeft(), 0, subjectView.getPaddingRight(), subjectView.getPaddingBottom());
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when it
     * is absent, and then the result stays 0, so the padding helpers add nothing.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * When nothing has focus, a fresh View that is not attached to any window is used, so its
     * window token is null. The method returns true whether or not a keyboard was open.
     */
    public static boolean hideKeyboard(Activity context) {
        View view = context.getCurrentFocus();
        if (view == null) {
            view = new View(context);
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return true;
    }

    /**
     * toggleSoftInput flips the current state: the keyboard is shown if hidden and hidden if
     * shown.
     */
    public static void toggleKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboardOn(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Looks for TextViews with the ids title and subtitle inside emptyView. A null or empty string
     * leaves the existing text as it is rather than clearing it.
     */
    public static void setNoResultsLabels(View emptyView, String title, String subTitle) {
        if (emptyView != null) {
            TextView titleTv = emptyView.findViewById(R.id.title);
            TextView subtitleTv = emptyView.findViewById(R.id.subtitle);

            if (titleTv != null && !TextUtils.isEmpty(title)) {
                titleTv.setText(title);
            }
            if (subtitleTv != null && !TextUtils.isEmpty(subTitle)) {
                subtitleTv.setText(subTitle);
            }
        }
    }

    /**
     * A resource id of 0 means the label is left unchanged.
     */
    public static void setNoResultsLabels(View emptyView, int titleId, int subTitleId) {
        if (emptyView != null) {
            TextView titleTv = emptyView.findViewById(R.id.title);
            TextView subtitleTv = emptyView.findViewById(R.id.subtitle);

            if (titleTv != null && titleId != 0) {
                titleTv.setText(titleId);
            }
            if (subtitleTv != null && subTitleId != 0) {
                subtitleTv.setText(subTitleId);
            }
        }
    }

    /**
     * The button is wired and made visible only for a non-empty deeplink, which a click routes
     * through the activity's deeplink service. Otherwise the button is hidden, so the empty state
     * offers no action.
     */
    public static void setNoResultsButton(YonBaseActivity context, View emptyView, String deeplink) {
        if (emptyView != null) {
            View button = emptyView.findViewById(R.id.btn_empty_result_action);
            if (button != null && !TextUtils.isEmpty(deeplink)) {
                button.setOnClickListener((view) -> context.getDeeplinkService().handle(deeplink));
                button.setVisibility(View.VISIBLE);
            } else if (button != null) {
                button.setVisibility(View.GONE);
            }
        }
    }

    public static String getUserDisplayName(String userUsername) {
        String displayName = null;
        if (!TextUtils.isEmpty(userUsername)) {
            displayName = String.format(USER_DISPLAY_NAME_FORMAT, userUsername);
        }
        return displayName;
    }

    /**
     * The JPEG is encoded at quality 90 entirely into memory, and the returned stream reads those
     * bytes. A null bitmap yields null.
     */
    public static InputStream resizeBitmapToStream(Bitmap srcBmp) {
        srcBmp = resizeBitmap(srcBmp);
        if (srcBmp != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            srcBmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            return new ByteArrayInputStream(bos.toByteArray());
        } else {
            return null;
        }
    }

    /**
     * The height is computed in float and truncated. For example, 1024x768 becomes 512x384, and
     * 1000x333 gives 512 * 0.333 = 170.496, so 170. A bitmap 512 px wide or narrower is returned
     * as the same instance. Passing false turns off bilinear filtering while scaling.
     */
    public static Bitmap resizeBitmap(Bitmap src) {
        if (src == null) {
            return null;
        }
        // Scale down to a width of 512 px, keeping the aspect ratio
        return src.getWidth() > 512
                ? Bitmap.createScaledBitmap(src,
                512,
                (int) (512.0f * (1.0f * src.getHeight() / (src.getWidth() * 1.0f))),
                false)
                : src;
    }

    /**
     * Entries with a null value are skipped, so an existing mapping for that key is left
     * untouched.
     */
    public static <K, V> void mapPutIfNotNull(Map<K, V> map, K key, V value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
