/*
 * A search box row that passes every edit of its text field to a listener as a plain string. The
 * listener can be set at any time, and edits made while none is set are dropped.
 */
package com.melleria.and.ui.registration.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatEditText;

import com.melleria.and.R;

public class InviteSearchListItemView extends FrameLayout implements TextWatcher
{

	protected Listener mListener;
	AppCompatEditText mInput;

	public InviteSearchListItemView(Context context)
	{
		super(context);
		init();
	}

	public InviteSearchListItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public InviteSearchListItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	protected void init()
	{
		LayoutInflater.from(getContext())
				.inflate(R.layout.list_item_view_invite_search, this, true);

        setBackgroundResource(R.color.coral);
		mInput = findViewById(R.id.list_item_view_invite_search_input);
		// The view registers itself as the watcher, so its own onTextChanged receives every edit
		// of the field.
		mInput.addTextChangedListener(this);
	}

	public void setListener(Listener listener)
	{
		this.mListener = listener;
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count)
	{
		if (mListener != null)
		{
			// Called on every change, deletions included, so clearing the field reports an empty
			// pattern.
			mListener.onSearchPatternChanged(text.toString());
		}
	}

	/**
	 * Only onTextChanged reports; TextWatcher requires these two callbacks, and they do nothing.
	 */
	@Override
	public void afterTextChanged(Editable s)
	{

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	public interface Listener
	{
		void onSearchPatternChanged(String pattern);
	}

}
