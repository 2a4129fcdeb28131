/*
 * Shows a short message in a bubble popup dropped below an anchor view and shifted left. It closes
 * itself five seconds after it is built. show() is the only entry point, because the constructor
 * is private.
 */
package com.melleria.and.common.views;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melleria.and.R;

public class BubblePopupWindow extends PopupWindow {

    public static void show(View anchor, String message) {
        BubblePopupWindow popup = new BubblePopupWindow(anchor.getContext(), message);
        popup.setFocusable(true);
        Resources resources = anchor.getResources();
        // Negative, so the popup shifts left by 52% of the bubble width. That roughly centres the
        // bubble under the anchor's left edge.
        int xOffset = -(int) (resources.getDimensionPixelOffset(R.dimen.bubble_width) * 0.52f);
        popup.showAsDropDown(anchor, xOffset, 0);
    }

    private BubblePopupWindow(Context context, String message) {
        super(createContentView(context, message), LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A Handler built with no Looper binds to the current thread's Looper, so this must run on
        // a thread that has one, such as the UI thread.
        new Handler().postDelayed(this::dismiss, 5000);
    }

    private static View createContentView(Context context, String message) {
        // Inflating with a null root ignores the layout root's params. The popup's WRAP_CONTENT
        // size then governs.
        View view = LayoutInflater.from(context).inflate(R.layout.popup_window_bubble, null);
        TextView textView = view.findViewById(R.id.bubble_text);
        textView.setText(message);
        return view;
    }

}
