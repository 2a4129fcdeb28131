/*
 * Shows one editable challenge card: a formatted hashtag above a coloured question box whose text
 * is limited to 49 characters. The hashtag, text and colour arrive through newInstance arguments
 * and can be changed later through setters. The setters store the value and touch views only after
 * onCreateView has bound them, and onCreateView then replays the stored values. The host activity
 * must implement OnFragmentListener. It receives text edits from the active card, and a validate
 * call when the user presses Done or the fullscreen back view.
 */
package com.melleria.and.ui.bet_creation.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melleria.and.R;
import com.melleria.and.helpers.DrawableHelper;
import com.melleria.and.helpers.HashtagHelper;
import com.melleria.and.helpers.Utils;
import com.melleria.and.models.HashTag;
import com.melleria.and.models.YonColor;

import java.util.ArrayList;
import java.util.Arrays;

public class ChallengeEditFragment extends Fragment implements TextWatcher {
    /**
     * Enforced by the length filter; the remaining-characters label also never shows more than one
     * less than this.
     */
    private static final int MAX_CHARACTERS = 49;

    private static final String ARG_HASHTAG = "ARG_HASHTAG";
    private static final String ARG_TEXT = "ARG_TEXT";
    private static final String ARG_COLOR = "ARG_COLOR";

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnFragmentListener mListener;

    private View mBaseLayout;
    private TextView mHashTagText;
    private View mQuestionLayout;
    private EditText mQuestionEditText;
    private View mFullscreenBack;
    private TextView mRemainingChars;

    private HashtagHelper mHashtagHelper;

    private HashTag mHashTag;
    private String mText;
    private YonColor mColor;
    /**
     * Only the active card reports text changes to the listener; the pager adapter sets this per
     * page.
     */
    private boolean mActive;

    /**
     * Kept so that a call made before the view exists is applied when onCreateView runs.
     */
    private boolean mFullscreen;
    private boolean mCompressed;

    public interface OnFragmentListener {
        void onChallengeEditUpdate(String text);
        void onChallengeEditValidate();
    }

    public static ChallengeEditFragment newInstance(HashTag hashTag, String text, YonColor color) {
        ChallengeEditFragment fragment = new ChallengeEditFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_HASHTAG, hashTag);
        args.putString(ARG_TEXT, text);
        args.putParcelable(ARG_COLOR, color);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHashtagHelper = new HashtagHelper(getContext());

        if (getArguments() != null) {
            mHashTag = getArguments().getParcelable(ARG_HASHTAG);
            mText = getArguments().getString(ARG_TEXT);
            mColor = getArguments().getParcelable(ARG_COLOR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_challenge_edit, container, false);
        mBaseLayout = view;
        mHashTagText = view.findViewById(R.id.challenge_topic);
        mQuestionLayout = view.findViewById(R.id.challenge_question_layout);
        mQuestionEditText = view.findViewById(R.id.subtitle);
        mRemainingChars = view.findViewById(R.id.remaining_chars);
        mFullscreenBack = view.findViewById(R.id.fullcreen_back);

        mFullscreenBack.setOnClickListener(clickedView -> {
            // Acts only in fullscreen mode, the only mode in which this view is shown.
            if (mListener != null && mFullscreen) {
                mListener.onChallengeEditValidate();
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Utils.toggleKeyboard(activity);
                }
            }
        });

        mQuestionEditText.addTextChangedListener(this);
        // Single-line mode makes the keyboard send an editor action instead of a newline; four
        // lines with horizontal scrolling off still let the text wrap on screen.
        mQuestionEditText.setSingleLine(true);
        mQuestionEditText.setLines(4);
        mQuestionEditText.setHorizontallyScrolling(false);

        // The existing filters are kept and the length filter is appended, rather than replacing
        // them.
        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(mQuestionEditText.getFilters()));
        filters.add(new InputFilter.LengthFilter(MAX_CHARACTERS));
        mQuestionEditText.setFilters(filters.toArray(new InputFilter[0]));

        mQuestionEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (mListener != null && actionId == EditorInfo.IME_ACTION_DONE) {
                mListener.onChallengeEditValidate();
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Utils.toggleKeyboard(activity);
                }
                // Returning true consumes the Done action; any other action falls through to the
                // default handling.
                return true;
            }
            return false;
        });

        // Replays state that may have been set through the setters before the view existed;
        // setText here also fires afterTextChanged.
        setHashTag(mHashTag);
        setText(mText);
        setColor(mColor);
        setFullscreen(mFullscreen, mCompressed);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once.
        if (context instanceof OnFragmentListener) {
            mListener = (OnFragmentListener) context;
        } else {
            throw new RuntimeException("You must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public HashTag getHashTag() {
        return mHashTag;
    }

    public void setHashTag(HashTag hashTag) {
        mHashTag = hashTag;

        // Before onCreateView the value is only stored; onCreateView applies it later.
        if (mHashTagText != null) {
            mHashTagText.setText(mHashtagHelper.format(hashTag));
        }
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;

        if (mQuestionEditText != null) {
            // Setting the EditText text runs afterTextChanged, which reassigns mText and, on the
            // active card, notifies the listener.
            mQuestionEditText.setText(text);
            setRemainingCharacters();
        }
    }

    public YonColor getColor() {
        return mColor;
    }

    public void setColor(YonColor color) {
        mColor = color;

        // Change the color
        if (mQuestionLayout != null) {
            // The color must be non-null once the view exists.
            // Mutated so the tint does not spread to other users of the same drawable.
            DrawableHelper.setDrawableColor(mQuestionLayout.getBackground().mutate(), color.toColorInt());
        }
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public void setFullscreen(boolean fullscreen, boolean compressed) {
        mFullscreen = fullscreen;
        mCompressed = compressed;

        // Before the view exists only the flags are kept.
        if (mBaseLayout == null) {
            return;
        }

        int verticalPaddingSmall = (int) getResources().getDimension(R.dimen.default_padding_quarter);
        int verticalPaddingDefault = (int) getResources().getDimension(R.dimen.default_padding);
        int horizontalPadding = (int) getResources().getDimension(R.dimen.default_padding_double);

        if (mFullscreen) {
            // Fullscreen: the card fills its parent, and compression only shrinks the question
            // box's top and bottom padding.
            mBaseLayout.setPadding(0, 0, 0, 0);

            mQuestionLayout.setPadding(
                    verticalPaddingDefault,
                    mCompressed ? verticalPaddingSmall : verticalPaddingDefault,
                    verticalPaddingDefault,
                    mCompressed ? verticalPaddingSmall : verticalPaddingDefault);
            mQuestionLayout.setBackgroundResource(R.drawable.bg_question_full);

            mHashTagText.setVisibility(View.GONE);
            mFullscreenBack.setVisibility(View.VISIBLE);

        } else {
            // Windowed: compression halves the outer vertical padding and changes the question
            // box's vertical padding from the double size to the default.
            mBaseLayout.setPadding(
                    verticalPaddingDefault,
                    mCompressed ? verticalPaddingDefault/2 : verticalPaddingDefault,
                    verticalPaddingDefault,
                    mCompressed ? verticalPaddingDefault/2 : verticalPaddingDefault);

            mQuestionLayout.setPadding(
                    horizontalPadding,
                    mCompressed ? verticalPaddingDefault : horizontalPadding,
                    horizontalPadding,
                    mCompressed ? verticalPaddingDefault : horizontalPadding);
            mQuestionLayout.setBackgroundResource(R.drawable.bg_question);

            mHashTagText.setVisibility(View.VISIBLE);
            mFullscreenBack.setVisibility(View.GONE);
        }

        // setBackgroundResource replaced the tinted background, so the colour must be applied
        // again to the new drawable.
        setColor(mColor);
        mBaseLayout.invalidate();
    }

    private void setRemainingCharacters() {
        int charCount = mQuestionEditText.getText().length();
        // Shows min(48, max(0, 49 - n)) for n characters: 1 character shows 48, 10 show 39, and 49
        // show 0.
        mRemainingChars.setText(getString(R.string.create_bet_characters_left,
                Math.min(MAX_CHARACTERS - 1, Math.max(0, MAX_CHARACTERS - charCount))));

        // Hidden while the field is empty.
        mRemainingChars.setVisibility(charCount < 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Keeps mText in step with typing so getText, which the pager adapter reads to copy edits,
        // sees the current text.
        mText = editable.toString();

        // Inactive copies, such as cover-flow duplicates updated by the adapter, do not notify the
        // listener.
        if (mActive) {
            mListener.onChallengeEditUpdate(mText);
        }

        setRemainingCharacters();
    }
}
