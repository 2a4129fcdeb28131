/*
 * A clickable header row for a list of selected contacts. setSelection writes a label chosen by
 * how many contacts are selected and points the arrow icon according to the expanded state it is
 * given. A click rotates the icon toward the opposite state and asks the listener to toggle. The
 * expanded flag saved by setSelection is what onClick reads, so setSelection must run before the
 * first click for the rotation direction to be right.
 */
package com.melleria.and.ui.registration.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.melleria.and.R;
import com.melleria.and.helpers.AnimationHelper;
import com.melleria.and.helpers.ContactsHelper;

import java.util.List;

public class InviteHeaderListItemView extends ConstraintLayout implements View.OnClickListener
{

	protected Listener mListener;
	AppCompatTextView mLabel;
	View mIcon;
	private boolean mIsExpanded;

	public InviteHeaderListItemView(Context context)
	{
		super(context);
		init();
	}

	public InviteHeaderListItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public InviteHeaderListItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	protected void init()
	{
		LayoutInflater.from(getContext())
				.inflate(R.layout.list_item_view_invite_header, this, true);

		mLabel = findViewById(R.id.list_item_view_invite_contact_phone);
		mIcon = findViewById(R.id.list_item_view_invite_header_icon);

		setBackgroundResource(R.drawable.bg_ripple_silver);
		setOnClickListener(this);
	}

	public void setSelection(List<ContactsHelper.Contact> selection, boolean isExpanded)
	{
		mIsExpanded = isExpanded;
		Resources r = getResources();

		final String label;
		// Null and empty selections share the empty label and, below, a hidden icon. One contact
		// uses the singular string, and two or more pass the count into the formatted string; for
		// example, 3 contacts gives the plural label filled with 3.
		if (selection == null || selection.isEmpty())
		{
			label = r.getString(R.string.list_item_view_invite_header_label_empty);
		} else if (selection.size() == 1)
		{
			label = r.getString(R.string.list_item_view_invite_header_label_one);
		} else
		{
			label = r.getString(R.string.list_item_view_invite_header_label, selection.size());
		}
		mLabel.setText(label);

		// The icon is set straight to its resting angle with no animation: 90 when expanded, -90
		// when collapsed.
		mIcon.setRotation(isExpanded ? 90 : -90);
		if (selection != null && !selection.isEmpty())
		{
			AnimationHelper.showView(mIcon);
		} else
		{
			AnimationHelper.hideView(mIcon);
		}
	}

	public void setListener(Listener listener)
	{
		this.mListener = listener;
	}

	@Override
	public void onClick(View v)
	{
		if (mListener != null)
		{
			// The rotation runs only when a listener is set. mIsExpanded is not flipped here; it
			// changes only through setSelection, so a second click before that call animates to
			// the same angle again.
			mIcon.animate().rotation(!mIsExpanded ? 90 : -90);
			mListener.onToggleSelectedContactRequested();
		}
	}

	public interface Listener
	{
		void onToggleSelectedContactRequested();
	}

}
