package com.melleria.and.ui.home;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melleria.and.AppHost;
import com.melleria.and.R;

import java.lang.reflect.Field;

/** What the tests of these screens do as the user: find a shown text, tap it, pull a list. */
final class Screen {

    private Screen() {
    }

    /** The shown view whose text is exactly this one (not a text being typed), or null. */
    static TextView text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && !(root instanceof EditText) && text.equals(((TextView) root).getText().toString().trim())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text (or the clickable view holding it). */
    static void tap(View root, String text) {
        View view = text(root, text);
        if (view == null) {
            throw new AssertionError("Not shown: " + text);
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The window of the dialog fragment shown under this tag. */
    static View dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null || fragment.getDialog() == null ? null : fragment.getDialog().getWindow().getDecorView();
    }

    /** A finger pulling the list down from its top; the spinner then tells the list's listener. */
    static void pull(SwipeRefreshLayout view) throws ReflectiveOperationException {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 1, 0));
        for (int y = 10; y <= 800; y += 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 800, 0));
        if (!view.isRefreshing()) {
            throw new AssertionError("The pull did not start a refresh");
        }
        // The spinner's animation, run by drawn frames (none here), ends by calling the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
    }

    /** Finds the user in Explore's search, taps them and returns their profile dialog. */
    static View profileOf(FragmentActivity home, String name) {
        View screen = home.getWindow().getDecorView();
        home.findViewById(R.id.explore_button).performClick();
        AppHost.idle();
        ((EditText) home.findViewById(R.id.search)).setText(name);
        if (!AppHost.waitFor(() -> shows(screen, "Players (1)") && shows(screen, name))) {
            throw new AssertionError("Not found: " + name);
        }
        tap(screen, name);
        if (!AppHost.waitFor(() -> dialog(home, "UserProfile") != null && shows(dialog(home, "UserProfile"), name))) {
            throw new AssertionError("No profile: " + name);
        }
        return dialog(home, "UserProfile");
    }

    static boolean shows(View root, String text) {
        return text(root, text) != null;
    }
}
