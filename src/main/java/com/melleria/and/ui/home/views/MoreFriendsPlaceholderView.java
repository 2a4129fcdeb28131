/*
 * Shows a centred vertical prompt that invites the user to add friends, built from an inflated
 * layout with a content text and yes and no buttons. Outside the layout editor, construction
 * inflates the layout and makes this view the click handler for both buttons. The no button hides
 * the view itself, while the yes button is passed on to the Listener given through setListener.
 * After construction, setColor and setContentText can change the prompt's colours and wording.
 */
package com.melleria.and.ui.home.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;

import com.melleria.and.R;

public class MoreFriendsPlaceholderView extends LinearLayout implements View.OnClickListener {

    private Listener mListener;
    private TextView contentText;

    public interface Listener {
        void onInviteFriendsRequested();
    }

    public MoreFriendsPlaceholderView(Context context) {
        super(context);
        // In the layout editor preview, inflation and click wiring are skipped.
        if (!isInEditMode()) init(context, null);
    }

    public MoreFriendsPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) init(context, attrs);

    }

    public MoreFriendsPlaceholderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) init(context, attrs);

    }
    
    public MoreFriendsPlaceholderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!isInEditMode()) init(context, attrs);

    }

    protected void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        // Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
        // so findViewById on this view can find them.
        LayoutInflater.from(context).inflate(R.layout.more_friends_placeholder, this, true);
        contentText = findViewById(R.id.content_text);
        contentText.setText(context.getString(R.string.more_friends_placeholder_content_text));
        findViewById(R.id.more_friends_placeholder_yes_bt).setOnClickListener(this);
        findViewById(R.id.more_friends_placeholder_no_bt).setOnClickListener(this);
    }

    /**
     * Any click that is not the no button, which here means the yes button, goes to the listener.
     */
    @Override
    public void onClick(View v) {
        // The no button declines: the placeholder goes and no invite is asked for.
        if (v.getId() == R.id.more_friends_placeholder_no_bt) {
            setVisibility(GONE);
            return;
        }
        // Clicks before a listener is set are dropped.
        if (mListener == null) {
            return;
        }
        mListener.onInviteFriendsRequested();
    }

    public void setColor(@ColorInt int color) {
        // The button tint is applied only on Lollipop and later, where setBackgroundTintList
        // exists; the text colour changes on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.more_friends_placeholder_yes_bt).setBackgroundTintList(ColorStateList.valueOf(color));
        }
        contentText.setTextColor(color);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Replaces the default text set in init.
     */
    public void setContentText(@StringRes int stringId){
        contentText.setText(stringId);
    }
}
