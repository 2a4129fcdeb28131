/*
 * Bottom-sheet panel of share, report and delete buttons for one challenge. init inflates the
 * layout and keeps references to the buttons. setModel then wires a single click listener to all
 * seven buttons and decides which ones are visible from the challenge's sticker state, status,
 * owner and contest id. The listener must tell the buttons apart itself, for example by view id.
 * In the layout editor init is skipped, so the button fields stay null there.
 */
package com.melleria.and.ui.home.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melleria.and.R;
import com.melleria.and.helpers.StickerHelper;
import com.melleria.and.models.Challenge;

public class ChallengeBottomSheetView extends LinearLayout {
    private View mShareSnapchatButton, mShareInstagramButton, mShareFacebookButton, mShareSMSButton, mShareButton, mDeleteButton;
    private TextView mReportButton;

    public ChallengeBottomSheetView(Context context) {
        super(context);
        if (!isInEditMode())
            init(context, null);
    }

    public ChallengeBottomSheetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            init(context, attrs);
    }

    public ChallengeBottomSheetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode())
            init(context, attrs);
    }

    public ChallengeBottomSheetView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!isInEditMode())
            init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        // Vertical orientation stacks the inflated rows; inflating with attachToRoot true adds
        // them directly to this layout.
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_challenge_bottom_sheet, this, true);
        mShareSnapchatButton = findViewById(R.id.share_snapchat);
        mShareInstagramButton = findViewById(R.id.share_instagram);
        mShareFacebookButton = findViewById(R.id.share_facebook);
        mShareSMSButton = findViewById(R.id.share_sms);
        mShareButton = findViewById(R.id.share_default);
        mReportButton = findViewById(R.id.report);
        mDeleteButton = findViewById(R.id.delete);
    }

    /**
     * Must be called after construction outside edit mode, and model must not be null.
     */
    public void setModel(Challenge model, View.OnClickListener onClickListener) {
        mShareSnapchatButton.setOnClickListener(onClickListener);
        mShareInstagramButton.setOnClickListener(onClickListener);
        mShareFacebookButton.setOnClickListener(onClickListener);
        mShareSMSButton.setOnClickListener(onClickListener);
        mShareButton.setOnClickListener(onClickListener);
        mReportButton.setOnClickListener(onClickListener);
        mDeleteButton.setOnClickListener(onClickListener);

        // When sharing is possible, each network button shows only if StickerHelper finds that
        // app, while the SMS and generic share buttons always show.
        if (model.getStickerState() != Challenge.StickerState.SHARE_UNAVAILABLE) {
            Context context = getContext();
            boolean snapchatFound = StickerHelper.isAppFound(context, StickerHelper.Network.SNAPSHAT);
            mShareSnapchatButton.setVisibility(snapchatFound ? View.VISIBLE : View.GONE);

            boolean instagramFound = StickerHelper.isAppFound(context, StickerHelper.Network.INSTAGRAM);
            mShareInstagramButton.setVisibility(instagramFound ? View.VISIBLE : View.GONE);

            boolean facebookFound = StickerHelper.isAppFound(context, StickerHelper.Network.FACEBOOK);
            mShareFacebookButton.setVisibility(facebookFound ? View.VISIBLE : View.GONE);

            mShareSMSButton.setVisibility(View.VISIBLE);
            mShareButton.setVisibility(View.VISIBLE);
        } else {
            mShareSnapchatButton.setVisibility(View.GONE);
            mShareInstagramButton.setVisibility(View.GONE);
            mShareFacebookButton.setVisibility(View.GONE);
            mShareSMSButton.setVisibility(View.GONE);
            mShareButton.setVisibility(View.GONE);
        }

        // Only the report label depends on status: completed challenges use
        // comments_report_completed.
        if (model.getStatus() == Challenge.Status.COMPLETED) {
            mReportButton.setText(R.string.comments_report_completed);
        } else {
            mReportButton.setText(R.string.comments_report);
        }

        // Own challenges and challenges with a contest id show neither button, and any other
        // challenge shows report only, so delete is hidden in all three cases.
        if (model.isMine()) {
            mReportButton.setVisibility(GONE);
            mDeleteButton.setVisibility(GONE);
        } else if (model.getContestId() != null) {
            mReportButton.setVisibility(GONE);
            mDeleteButton.setVisibility(GONE);
        } else {
            mReportButton.setVisibility(VISIBLE);
            mDeleteButton.setVisibility(GONE);
        }
    }
}
