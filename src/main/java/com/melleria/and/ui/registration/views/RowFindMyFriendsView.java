/*
 * A base row for a find-friends step that moves through three states shown by a ViewFlipper.
 * Uncompleted shows child 0 and is clickable, loading shows child 1, and completed shows child 2
 * with an optional count of friends found. onClick does nothing here and the state setters are
 * protected, so only subclasses can move the row between states. Subclasses can also use
 * getActivity and isPackageAvailable.
 */
package com.melleria.and.ui.registration.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melleria.and.R;

import java.util.List;

public class RowFindMyFriendsView extends LinearLayout implements View.OnClickListener
{

    public interface OnCompletedListener
    {
        void onCompleted(View view);
    }

    protected TextView mText;
    protected TextView mResult;
    protected ImageView mImage;
    /**
     * True only after setCompleted; both other state setters clear it.
     */
    protected boolean mOnCompleted;
    protected OnCompletedListener mOnCompleteListener;

    private ViewFlipper mViewFlipper;

    public RowFindMyFriendsView(Context context)
    {
        super(context);

        // In the layout editor preview init is skipped, so the child view fields stay null there.
        if (!isInEditMode())
        {
            init(context, null);
        }
    }

    public RowFindMyFriendsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (!isInEditMode())
        {
            init(context, attrs);
        }
    }

    public RowFindMyFriendsView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode())
        {
            init(context, attrs);
        }
    }

    public RowFindMyFriendsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        if (!isInEditMode())
        {
            init(context, attrs);
        }
    }

    protected void init(Context context, AttributeSet attrs)
    {
        setOrientation(LinearLayout.HORIZONTAL);

        LayoutInflater.from(context).inflate(R.layout.view_row_find_my_friends, this, true);

        // The whole row is the click target, and the state setters turn this on and off through
        // setClickable.
        setOnClickListener(this);

        mText = findViewById(R.id.text);
        mImage = findViewById(R.id.icon);
        mViewFlipper = findViewById(R.id.view_flipper);
        mResult = findViewById(R.id.result);
    }

    public void setOnCompleteListener(OnCompletedListener onCompleteListener)
    {
        mOnCompleteListener = onCompleteListener;
    }

    protected void setUncompleted()
    {
        mOnCompleted = false;
        mViewFlipper.setDisplayedChild(0);
        // Going back to uncompleted hides any result text left by an earlier completion.
        mResult.setVisibility(GONE);
        setClickable(true);
    }

    protected void setLoading()
    {
        mOnCompleted = false;
        mViewFlipper.setDisplayedChild(1);
        // Loading leaves mResult as it is.
        setClickable(false);
    }

    protected void setCompleted(int result)
    {
        mOnCompleted = true;
        mViewFlipper.setDisplayedChild(2);
        setClickable(false);

        // The listener runs before the result text is updated, so at that moment it still sees the
        // previous text.
        if (mOnCompleteListener != null)
        {
            mOnCompleteListener.onCompleted(this);
        }

        // A result of zero or less hides the text. For example, 3 picks the plural form for 3 and
        // formats 3 into it.
        if (result > 0)
        {
            mResult.setVisibility(VISIBLE);
            final String resultFormat = getResources().getQuantityString(R.plurals.friend_found, result);
            mResult.setText(String.format(resultFormat, result));
        } else
        {
            mResult.setVisibility(GONE);
            mResult.setText(null);
        }
    }

    /**
     * Returns null when the context is not an Activity, for example a wrapped context, so callers
     * must check for null.
     */
    protected Activity getActivity()
    {
        if (getContext() instanceof Activity)
        {
            return (Activity) getContext();
        }

        return null;
    }

    @Override
    public void onClick(View v)
    {

    }

    /**
     * Returns true only when the package has a launch intent and at least one activity resolves
     * that intent with MATCH_DEFAULT_ONLY. A package with no launch intent returns false before
     * the query runs.
     */
    protected boolean isPackageAvailable(String packageName)
    {
        final PackageManager packageManager = getContext().getPackageManager();
        Intent i = packageManager.getLaunchIntentForPackage(packageName);
        if (i == null)
        {
            return false;
        }
        List<ResolveInfo> list = packageManager
                .queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

        return list.size() > 0;
    }
}
