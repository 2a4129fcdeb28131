/*
 * Builds the screen where a user writes a challenge for one hashtag, picks its color and, except
 * for story hashtags, its duration, then posts it. A pager backed by ChallengeEditAdapter holds
 * the editable challenges; for story hashtags it also holds placeholder challenges from settings
 * and wraps around when swiped. Page changes, text edits, unlocked color taps and duration taps
 * all end in updateColor, most of them through selectColor, which keeps the swatches, the loader
 * tint and the button tints in step with the current page. Showing the keyboard switches to a
 * fullscreen editing layout, and a successful create opens the sharing screen, whose return
 * finishes this screen with RESULT_OK.
 */
package com.melleria.and.ui.bet_creation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.melleria.and.R;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.common.views.BetColorView;
import com.melleria.and.helpers.DialogHelper;
import com.melleria.and.helpers.DrawableHelper;
import com.melleria.and.helpers.DurationHelper;
import com.melleria.and.helpers.HashtagHelper;
import com.melleria.and.helpers.SettingsHelper;
import com.melleria.and.helpers.SharedPreferencesHelper;
import com.melleria.and.helpers.SharingActivity;
import com.melleria.and.helpers.TrackingManager;
import com.melleria.and.helpers.Utils;
import com.melleria.and.helpers.ZoomOutPageTransformer;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.io.SessionManager;
import com.melleria.and.models.ApiError;
import com.melleria.and.models.HashTag;
import com.melleria.and.models.User;
import com.melleria.and.models.YonAlert;
import com.melleria.and.models.YonColor;
import com.melleria.and.ui.bet_creation.adapters.ChallengeEditAdapter;
import com.melleria.and.ui.bet_creation.fragments.ChallengeEditFragment;

import java.util.HashMap;

import rx.Subscription;

/**
 * Acts as listener for the edit fragments, the color swatches and its own pager, so all three
 * kinds of event are handled on this one instance and share its fields.
 */
public class CreateBetDetailsActivity extends YonBaseActivity implements ChallengeEditFragment.OnFragmentListener, BetColorView.OnColorSelectedListener, ViewPager.OnPageChangeListener
{
    public static final String EXTRA_HASHTAG = "EXTRA_HASHTAG";
    public static final String EXTRA_ORIGIN = "EXTRA_ORIGIN";
    /**
     * Request code for the sharing screen opened after a challenge is created; any result for it
     * ends this screen with RESULT_OK.
     */
    public static final int REQUEST_CODE_SHARING = 822;
    /**
     * Request code for the SMS sharing screen used to unlock extended colors; only a RESULT_OK
     * answer leads to the unlock request.
     */
    private static final int REQUEST_CODE_SHARE_UNLOCK_COLORS = 821;

    /**
     * Opens this screen with the hashtag and origin in the intent extras; the caller gets
     * RESULT_OK on requestCode once a created challenge has gone through the sharing screen.
     */
    public static void startForResult(Activity activity, HashTag hashtag, String origin, int requestCode)
    {
        Intent intent = new Intent(activity, CreateBetDetailsActivity.class);
        intent.putExtra(EXTRA_HASHTAG, hashtag);
        intent.putExtra(EXTRA_ORIGIN, origin);

        activity.startActivityForResult(intent, requestCode);
    }

    private final HashtagHelper mHashtagHelper = new HashtagHelper(this);

    private View mBaseLayout;
    private View mHeaderLayout;
    private TextView mTitle;
    private View mLoaderLayout;
    private ProgressBar mLoader;
    private ViewPager mQuestionPager;

    private View mPopularLayout;
    private TextView mPopularCount;

    private View mOptionsLayout;
    private View mValidateButton;
    private LinearLayout mLinearColors;

    private View mDurationDecButton;
    private View mDurationDecButtonZone;
    private TextView mDurationText;
    private View mDurationIncButton;
    private View mDurationIncButtonZone;

    private LayoutInflater mLayoutInflater;

    private Subscription mSubscription;
    /**
     * Made in each onResume and released in each onPause, so at most one user observer is live at
     * a time.
     */
    private Subscription mUserSubscription;

    private HashTag mHashTag;
    private ChallengeEditAdapter mPagerAdapter;
    /**
     * Set by updateValidation from the page it is given; gates the validate button and sets its
     * opacity.
     */
    private boolean mCanCreate = false;
    /**
     * Last fullscreen state passed to setFullscreen; read only by the posted block in onCreate,
     * when it is still false.
     */
    private boolean mFullscreen = false;
    /**
     * Color last applied by selectColor; compared by reference and null until the first page is
     * selected.
     */
    private YonColor mColorSelected;

    /**
     * Starts from the settings default and is sent as "duration" in the create body.
     */
    private DurationHelper mDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_bet_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
        {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(false);
        }

        getWindow().setBackgroundDrawableResource(R.color.grey_lighter);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            int color = ContextCompat.getColor(this, R.color.black_translucent);
            getWindow().setStatusBarColor(color);
        }

        mHashTag = getIntent().getParcelableExtra(EXTRA_HASHTAG);
        mLayoutInflater = LayoutInflater.from(this);

        mCanCreate = false;
        mDuration = new DurationHelper(SettingsHelper.getInstance().getDefaultDuration());

        mBaseLayout = findViewById(R.id.base_layout);
        mHeaderLayout = findViewById(R.id.header_layout);
        mTitle = findViewById(R.id.title);

        mLoaderLayout = findViewById(R.id.loader_layout);
        mLoader = findViewById(R.id.loader);

        mPopularLayout = findViewById(R.id.popular_layout);
        mPopularCount = findViewById(R.id.popular_count);

        mQuestionPager = findViewById(R.id.challenge_question_pager);

        mOptionsLayout = findViewById(R.id.options_layout);
        mLinearColors = findViewById(R.id.colors);

        mDurationDecButton = findViewById(R.id.dec_duration_button);
        mDurationDecButtonZone = findViewById(R.id.dec_duration_button_zone);
        mDurationText = findViewById(R.id.duration_text);
        mDurationIncButton = findViewById(R.id.inc_duration_button);
        mDurationIncButtonZone = findViewById(R.id.inc_duration_button_zone);
        mValidateButton = findViewById(R.id.validate_button);

        // SRC_ATOP keeps the back arrow's shape and replaces its color with the dark text color.
        Drawable drawable = toolbar.getNavigationIcon();
        if (drawable != null)
        {
            int color = ContextCompat.getColor(CreateBetDetailsActivity.this, R.color.text_dark);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        mTitle.setText(mHashtagHelper.format(mHashTag));

        // The adapter is told whether the hashtag is a story; its first challenge has empty text
        // and the default color, and for stories requestPopular below appends the placeholders
        // before the challenge count is used to position the pager.
        mPagerAdapter = new ChallengeEditAdapter(getSupportFragmentManager(), mHashtagHelper.isStory(mHashTag));
        mPagerAdapter.addChallenge(mHashTag, "", SettingsHelper.getInstance().getDefaultColor());
        mQuestionPager.addOnPageChangeListener(this);
        mQuestionPager.setAdapter(mPagerAdapter);

        mDurationDecButtonZone.setOnClickListener(onDecDurationClickListener);
        mDurationIncButtonZone.setOnClickListener(onIncDurationClickListener);
        // Taps do nothing until updateValidation has set mCanCreate.
        mValidateButton.setOnClickListener((clickedView) ->
        {
            if (mCanCreate)
            {
                requestCreateChallenge();
            }
        });

        // Builds the swatches from the session user now; onResume rebuilds them from each user
        // update.
        User user = SessionManager.getInstance().getUser();
        initColors(user);
        updateDuration();

        requestPopular();

        // With a negative page margin, neighboring story pages overlap the current one. The
        // offscreen limit keeps all challenges plus two pages attached on each side, and the pager
        // starts one past the challenge count. The margin set here is replaced by the one
        // setFullscreen sets from the posted block below.
        if (mHashtagHelper.isStory(mHashTag))
        {
            mQuestionPager.setPageTransformer(true, new ZoomOutPageTransformer(true));
            mQuestionPager.setPageMargin((int) -(1.75f * getResources().getDimension(R.dimen.default_padding)));
            mQuestionPager.setOffscreenPageLimit(mPagerAdapter.getChallengesCount() + 2);

            mQuestionPager.setClipChildren(false);
            mQuestionPager.setCurrentItem(mPagerAdapter.getChallengesCount() + 1, false);
        }
        else
        {
            // Non-story pages have no side margins and the pager starts at the challenge count.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mQuestionPager.getLayoutParams();
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(0);
            mQuestionPager.setLayoutParams(layoutParams);
            mQuestionPager.setCurrentItem(mPagerAdapter.getChallengesCount(), false);
        }

        // Stories have no duration controls; other hashtags hide the popular counter.
        if (mHashtagHelper.isStory(mHashTag))
        {
            View durationLayout = findViewById(R.id.duration_layout);
            View durationSeparator = findViewById(R.id.duration_separator);

            durationLayout.setVisibility(View.GONE);
            durationSeparator.setVisibility(View.GONE);
        }
        else
        {
            mPopularLayout.setVisibility(View.GONE);
        }

        // Runs once the pager has been laid out: applies the non-fullscreen layout with no
        // keyboard height, and calls onPageSelected for the current item so color, counter and
        // validation state match that page.
        mQuestionPager.post(() ->
        {
            setFullscreen(mFullscreen, 0);
            onPageSelected(mQuestionPager.getCurrentItem());
        });
    }

    /**
     * Rebuilds the swatches from each user the observer emits; its errors go to unknownError.
     * Keyboard listeners are attached here and detached in onPause.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        mUserSubscription = ApiManager.getYonFirebaseService().observeUser().subscribe(this::initColors,
                (error) -> unknownError(error));
        attachKeyboardListeners();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The user observer is made again on resume. The create request is kept until destroy,
        // so an answer that comes while the screen is paused still ends the loader or opens
        // sharing.
        detachKeyboardListeners();
        RetrofitRx.releaseSubscription(mUserSubscription);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        RetrofitRx.releaseSubscription(mSubscription);
    }

    /**
     * The up arrow hides the keyboard and finishes; the item is still passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            Utils.hideKeyboard(this);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_SHARE_UNLOCK_COLORS:
                if (resultCode == Activity.RESULT_OK)
                {
                    requestUnlockColors();
                }
            break;

            // The result code is ignored: whatever the sharing screen returns, the caller is told
            // RESULT_OK and this screen closes.
            case REQUEST_CODE_SHARING:
                setResult(Activity.RESULT_OK);
                finish();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Swaps the editing content for the loader and hides the action bar, then restores both. After
     * a successful create the loader stays up until the sharing screen returns and finish runs.
     */
    private void setLoading(boolean loading)
    {
        if (loading)
        {
            getSupportActionBar().hide();
            mLoaderLayout.setVisibility(View.VISIBLE);
            mQuestionPager.setVisibility(View.GONE);
            mOptionsLayout.setVisibility(View.GONE);
            mTitle.setVisibility(View.INVISIBLE);
        }
        else
        {
            mLoaderLayout.setVisibility(View.GONE);
            mQuestionPager.setVisibility(View.VISIBLE);
            mOptionsLayout.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.VISIBLE);
            getSupportActionBar().show();
        }
    }

    /**
     * A locked swatch, meaning an extended color on a profile without the extended-colors flag,
     * opens the in-app color popup from settings instead of selecting.
     */
    @Override
    public void onColorSelected(BetColorView betColorView, YonColor color)
    {
        if (betColorView.isLocked())
        {
            DialogHelper.showActivityPopup(this, SettingsHelper.getInstance().getActivity("IN_APP_COLOR_POPUP"));
        }
        else
        {
            selectColor(color);
        }
    }

    /**
     * Stores the edited text on the current page and re-checks validation, which also re-tints the
     * buttons.
     */
    @Override
    public void onChallengeEditUpdate(String text)
    {
        mPagerAdapter.setText(mQuestionPager.getCurrentItem(), text);
        updateValidation(mQuestionPager.getCurrentItem());
    }

    @Override
    public void onChallengeEditValidate()
    {

    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels)
    {

    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        int position = mQuestionPager.getCurrentItem();
        int count = mPagerAdapter.getChallengesCount();

        // Keeps the pager in its middle copy of the challenges so that paging wraps around
        if (state == ViewPager.SCROLL_STATE_IDLE)
        {
            // With 4 challenges the resting position is kept in 4..7: resting at 3 jumps to 7 and
            // resting at 8 jumps to 4, each without animation. With one challenge nothing moves.
            if (count > 1 && position < count)
            {
                mQuestionPager.setCurrentItem(position + count, false);
            }
            else if (count > 1 && position >= count * 2)
            {
                mQuestionPager.setCurrentItem(position - count, false);
            }
        }
        else if (count > 1 && state == ViewPager.SCROLL_STATE_DRAGGING)
        {
            // When a drag begins with more than one challenge, the adapter's cloneStatus is called
            // for the page being left.
            mPagerAdapter.cloneStatus(mQuestionPager.getCurrentItem());
        }
    }

    /**
     * Activates the newly shown page in the adapter, then applies that page's color, counter and
     * validation.
     */
    @Override
    public void onPageSelected(int position)
    {
        mPagerAdapter.activateItem(position);
        updatePage(position);
    }

    private void updatePage(int position)
    {
        selectColor(mPagerAdapter.getColor(position));
        updateCount(position);
        updateValidation(position);
    }

    /**
     * The counter uses the position within one copy: with 4 challenges, position 5 gives 5 % 4 + 1
     * = 2, so the resource string is formatted with 2 and 4.
     */
    private void updateCount(int position)
    {
        int count = mPagerAdapter.getChallengesCount();
        String text = getString(R.string.create_bet_popular_count);

        mPopularCount.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
        mPopularCount.setText(String.format(text, (position % count) + 1, count));
    }

    /**
     * Duration buttons get the page color at full alpha when enabled and 0.5 when disabled; the
     * validate button stays at 0.5 until mCanCreate. The base background is light grey with the
     * keyboard hidden and takes the page color while it is shown.
     */
    private void updateColor(int position)
    {
        int color = mPagerAdapter.getColor(position).toColorInt();
        int background = ContextCompat.getColor(CreateBetDetailsActivity.this, R.color.grey_lighter);

        DrawableHelper.setDrawableColor(mDurationIncButton.getBackground(), color, mDurationIncButton.isEnabled() ? 1f : 0.5f);
        DrawableHelper.setDrawableColor(mDurationDecButton.getBackground(), color, mDurationDecButton.isEnabled() ? 1f : 0.5f);
        DrawableHelper.setDrawableColor(mValidateButton.getBackground(), color, mCanCreate ? 1f : 0.5f);
        DrawableHelper.setDrawableColor(mBaseLayout.getBackground(), !isKeyboardShown() ? background : color);
    }

    private void updateValidation(int position)
    {
        String text = mPagerAdapter.getText(position);
        // Null or empty text fails the first test; 9 characters gives false and 10 gives true.
        mCanCreate = !TextUtils.isEmpty(text) && text.length() >= 10;

        updateColor(position);
    }

    /**
     * Rebuilds every swatch from the settings color list, locking extended colors when the profile
     * lacks the extended-colors flag. The final call passes the already selected color, so
     * selectColor's reference check skips its loop and only updateColor runs.
     */
    private void initColors(User user)
    {
        mLinearColors.removeAllViews();
        boolean warning = !user.getProfile().isExtendedcolors();

        for (YonColor color : SettingsHelper.getInstance().getColors())
        {
            addColor(color, color.isExtended() && warning);
        }

        selectColor(mColorSelected);
    }

    /**
     * The body runs only when the color is a different object from the current one: it stores the
     * color on the current page, tints the loader and marks the swatch whose color equals it.
     * updateColor runs in every case, which is why other methods call this with the unchanged
     * color to refresh button tints.
     */
    private void selectColor(YonColor color)
    {
        if (mColorSelected != color)
        {
            mColorSelected = color;
            mPagerAdapter.setColor(mQuestionPager.getCurrentItem(), color);

            Drawable drawable = mLoader.getIndeterminateDrawable();
            // Multiplying by black removes the spinner's own color and the add term supplies the
            // chosen one, so it is drawn in exactly that color.
            drawable.setColorFilter(new LightingColorFilter(Color.BLACK, color.toColorInt()));

            for (int i = 0; i < mLinearColors.getChildCount(); i++)
            {
                View view = mLinearColors.getChildAt(i);
                if (view instanceof BetColorView)
                {
                    BetColorView colorView = (BetColorView) view;
                    colorView.setSelected(colorView.getColor().equals(color));
                }
            }
        }

        updateColor(mQuestionPager.getCurrentItem());
    }

    /**
     * Each swatch is inflated unattached, starts unselected, and reports taps to this activity.
     */
    private void addColor(YonColor color, boolean locked)
    {
        BetColorView colorView = (BetColorView) mLayoutInflater.inflate(R.layout.item_bet_color, mLinearColors, false);
        colorView.setColor(color);
        colorView.setSelected(false);
        colorView.setLocked(locked);
        colorView.setOnColorSelectedListener(this);

        mLinearColors.addView(colorView);
    }

    /**
     * Redraws the duration text, and the closing selectColor call makes the enabled state just set
     * show up in the button alpha.
     */
    private void updateDuration()
    {
        mDurationText.setText(mDuration.toString());
        // The decrement button is disabled at MIN or below and the increment button at MAX or
        // above. Their click listeners are on the surrounding zones.
        mDurationDecButton.setEnabled(mDuration.getDuration() > DurationHelper.MIN);
        mDurationIncButton.setEnabled(mDuration.getDuration() < DurationHelper.MAX);

        selectColor(mColorSelected);
    }

    private final View.OnClickListener onDecDurationClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            mDuration.decDuration();
            updateDuration();
        }
    };

    private final View.OnClickListener onIncDurationClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            mDuration.incDuration();
            updateDuration();
        }
    };

    /**
     * Passes the keyboard height so setFullscreen can judge the space left above it.
     */
    @Override
    protected void onShowKeyboard(int height)
    {
        super.onShowKeyboard(height);
        setFullscreen(true, height);
    }

    @Override
    protected void onHideKeyboard()
    {
        super.onHideKeyboard();
        setFullscreen(false, 0);
    }

    /**
     * Fullscreen hides the header, the color row, the duration row and the validate button, plus
     * the popular counter for stories, and removes the story pages' side margins. The transformer
     * and page margin are rebuilt for the new state, and the adapter is told both the state and
     * whether space is tight.
     */
    private void setFullscreen(boolean fullscreen, int keyboardHeight)
    {
        mFullscreen = fullscreen;
        mHeaderLayout.setVisibility(fullscreen ? View.GONE : View.VISIBLE);

        if (mHashtagHelper.isStory(mHashTag))
        {
            mPopularLayout.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mQuestionPager.getLayoutParams();
        if (mHashtagHelper.isStory(mHashTag))
        {
            int mediumMargin = (int) getResources().getDimension(R.dimen.default_padding_double);
            layoutParams.setMarginStart(fullscreen ? 0 : mediumMargin);
            layoutParams.setMarginEnd(fullscreen ? 0 : mediumMargin);
        }
        mQuestionPager.setLayoutParams(layoutParams);

        mQuestionPager.setPageTransformer(true, new ZoomOutPageTransformer(!fullscreen));
        // Outside fullscreen, the negative margin makes neighboring pages overlap; fullscreen uses
        // zero.
        int margin = (int) -getResources().getDimension(R.dimen.default_padding_and_half);
        mQuestionPager.setPageMargin(fullscreen ? 0 : margin);
        // Moving back and forth forces the pager to re-apply the transformer and margin
        int i = mQuestionPager.getCurrentItem();
        mQuestionPager.setCurrentItem(i + 1, false);
        mQuestionPager.setCurrentItem(i, false);
        selectColor(mColorSelected);

        View colorsLayout = findViewById(R.id.colors_layout);
        View durationLayout = findViewById(R.id.duration_layout);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Less than 1200px left above the keyboard: use tighter paddings
        int paddingResId = R.dimen.default_padding;
        // A 1920px-tall display with an 800px keyboard leaves 1120px, under 1200, so half padding
        // is used; with no keyboard the same display is not small.
        boolean smallScreen = (metrics.heightPixels - keyboardHeight) < 1200;
        if (fullscreen && smallScreen)
        {
            paddingResId = R.dimen.default_padding_half;
        }

        int padding = getResources().getDimensionPixelSize(paddingResId);

        LinearLayout.LayoutParams colorsLayoutParams = (LinearLayout.LayoutParams) colorsLayout.getLayoutParams();
        colorsLayoutParams.setMargins(colorsLayoutParams.leftMargin, padding, colorsLayoutParams.rightMargin, padding);
        colorsLayout.setLayoutParams(colorsLayoutParams);
        colorsLayout.setVisibility(fullscreen ? View.GONE : View.VISIBLE);

        LinearLayout.LayoutParams durationLayoutParams = (LinearLayout.LayoutParams) durationLayout.getLayoutParams();
        durationLayoutParams.setMargins(durationLayoutParams.leftMargin, padding, durationLayoutParams.rightMargin, padding);
        durationLayout.setLayoutParams(durationLayoutParams);
        // Duration stays hidden for stories in both states.
        durationLayout.setVisibility(fullscreen || mHashtagHelper.isStory(mHashTag) ? View.GONE : View.VISIBLE);

        LinearLayout.LayoutParams validateLayoutParams = (LinearLayout.LayoutParams) mValidateButton.getLayoutParams();
        validateLayoutParams.setMargins(validateLayoutParams.leftMargin, padding, validateLayoutParams.rightMargin, padding);
        mValidateButton.setLayoutParams(validateLayoutParams);
        mValidateButton.setVisibility(fullscreen ? View.GONE : View.VISIBLE);

        mPagerAdapter.setFullscreen(fullscreen, smallScreen);
    }

    /**
     * Opens the sharing screen with the builder's appSms option; a RESULT_OK return under
     * REQUEST_CODE_SHARE_UNLOCK_COLORS triggers requestUnlockColors.
     */
    private void requestInviteFriendsForColor()
    {
        new SharingActivity.Builder(this).appSms().startActivityForResult(this, REQUEST_CODE_SHARE_UNLOCK_COLORS);
    }

    /**
     * Only story hashtags get extra pages: one challenge per settings placeholder, using its title
     * as text and the settings color it names.
     */
    private void requestPopular()
    {
        if (mHashtagHelper.isStory(mHashTag))
        {
            for (SettingsHelper.StoryPlaceholder placeholder : SettingsHelper.getInstance().getPlaceholders())
            {
                mPagerAdapter.addChallenge(mHashTag, placeholder.title, SettingsHelper.getInstance().getColor(placeholder.color));
            }
        }
    }

    /**
     * Posts the current page's text with the selected color's name, the hashtag tag, the duration
     * and the session user's raw metadata. Empty text sends nothing and leaves the loader hidden.
     */
    private void requestCreateChallenge()
    {
        String text = mPagerAdapter.getText(mQuestionPager.getCurrentItem());
        if(!TextUtils.isEmpty(text))
        {
            Utils.hideKeyboard(this);
            setLoading(true);

            User user = SessionManager.getInstance().getUser();

            HashMap<String, Object> body = new HashMap<>();
            body.put("title", text);
            body.put("color", mColorSelected.getName());
            body.put("hashtag", mHashTag.getTag());
            body.put("duration", mDuration.getDuration());
            body.put("metadata", user.getRawMetadata());

            mSubscription = ApiManager.getYonService(this)
                    .createChallenge(body)
                    .compose(RetrofitRx.prepareForUi())
                    .subscribe((challenge) ->
                    {
                        // Saves the created challenge as the last one, then logs one send event
                        // and either a moderate or a publish event from the challenge's moderation
                        // flag, all with tag, color name and duration.
                        SharedPreferencesHelper.setLastCreated(CreateBetDetailsActivity.this, challenge);
                        TrackingManager.getInstance().trackCreateChallengeSend(mHashTag.getTag(), mColorSelected.getName(), mDuration.getDuration());
                        if (challenge.getModerate())
                        {
                            TrackingManager.getInstance().trackCreateChallengeModerate(mHashTag.getTag(), mColorSelected.getName(), mDuration.getDuration());
                        }
                        else
                        {
                            TrackingManager.getInstance().trackCreateChallengePublish(mHashTag.getTag(), mColorSelected.getName(), mDuration.getDuration());
                        }

                        // The sharing screen replaces the loader; its return finishes this screen
                        // through onActivityResult.
                        new SharingActivity.Builder(this).challengeSocial(challenge).withoutReward().startActivityForResult(this, REQUEST_CODE_SHARING);
                    }, (error) ->
                    {
                        // The editor comes back, and the error is parsed as a YonAlert and shown
                        // only when its type is "popup", ignoring case. Other errors show nothing
                        // here.
                        setLoading(false);
                        YonAlert alert = ApiError.from(error, YonAlert.class);
                        if (alert != null)
                        {
                            if ("popup".equalsIgnoreCase(alert.type))
                            {
                                DialogHelper.showActivityPopup(this, alert);
                            }
                        }
                    });
        }
    }

    /**
     * Asks the server to unlock extended colors; errors go to unknownError.
     */
    private void requestUnlockColors()
    {
        ApiManager.getYonService(this)
                .usersUnlockColors()
                .compose(RetrofitRx.prepareForUi())
                .subscribe((response) ->
                {

                },
                (error) -> unknownError(error));
    }

}
