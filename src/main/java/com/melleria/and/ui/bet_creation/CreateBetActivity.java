/*
 * First step of creating a bet: the user types or picks a hashtag topic from a list. Typed text
 * goes into mTopicPublisher and is debounced, then either starts a server search or falls back to
 * the popular list. Every resulting list flows through mPublisher into HashTagsListAdapter.
 * Picking an item, or receiving a hashtag in EXTRA_HASHTAG, opens CreateBetDetailsActivity. An OK
 * result from that screen is passed back to this activity's caller, and this activity then
 * finishes. The searching flag and the popular list are shared between the debounce handler, the
 * featured-topic load and the adapter updates.
 */
package com.melleria.and.ui.bet_creation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.melleria.and.R;
import com.melleria.and.common.YonBaseActivity;
import com.melleria.and.helpers.HashtagHelper;
import com.melleria.and.helpers.SettingsHelper;
import com.melleria.and.helpers.TrackingManager;
import com.melleria.and.helpers.Utils;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.HashTag;
import com.melleria.and.models.YonAlert;
import com.melleria.and.ui.bet_creation.adapters.HashTagsListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.subjects.PublishSubject;

public class CreateBetActivity extends YonBaseActivity implements AdapterView.OnItemClickListener, TextWatcher {

    /**
     * onActivityResult reacts only to this code, which is used for both ways of opening the
     * details screen.
     */
    public static final int REQUEST_CODE_DETAILS = 42;
    public static final String EXTRA_ORIGIN = "EXTRA_ORIGIN";
    public static final String EXTRA_HASHTAG = "EXTRA_HASHTAG";
    public static final String EXTRA_LINK = "EXTRA_LINK";

    /**
     * The count shown in the footer starts from this value, minus the typed length.
     */
    public static final int MAX_CHARACTERS = 21;

    private final HashtagHelper mHashtagHelper = new HashtagHelper(this);

    /**
     * With no hashtag, onResume shows the topic list instead of jumping straight to the details
     * screen.
     */
    public static void startForResult(Activity context, int requestCode, String origin) {
        startForResult(context, null, requestCode, origin);
    }

    public static void startForResult(Activity context, String hashtag, int requestCode, String origin) {
        Intent intent = new Intent(context, CreateBetActivity.class);
        intent.putExtra(EXTRA_ORIGIN, origin);
        intent.putExtra(EXTRA_HASHTAG, hashtag);
        context.startActivityForResult(intent, requestCode);
    }

    private AppCompatEditText mTopicEditText;
    private View mListContainer;
    private HashTagsListAdapter mHashTagsListAdapter;

    /**
     * True when the last debounced text was non-empty. It decides whether the list shows search
     * results or popular topics, sets the top padding, and stops requestFeaturedTopics from
     * overwriting search results.
     */
    private boolean searching = false;

    /**
     * Empty until requestFeaturedTopics runs. After that, the empty-text branch of the debounce
     * handler republishes it.
     */
    private List<HashTag> popular = Collections.emptyList();
    private TextView mRemainingChars;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_bet);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        mTopicEditText = findViewById(R.id.search_edit_text);
        mListContainer = findViewById(R.id.list_container);
        ListView listView = findViewById(R.id.list_view);
        mRemainingChars = findViewById(R.id.footer_view);

        mTopicEditText.addTextChangedListener(this);
        listView.setAdapter(mHashTagsListAdapter = new HashTagsListAdapter(this));
        listView.setOnItemClickListener(this);
        listView.setDivider(new ColorDrawable(ContextCompat.getColor(this, R.color.grey_lighter)));
        listView.setDividerHeight(2);

        // Only text that stays unchanged for 500 ms reaches the handler. For example, typing
        // "goal" quickly sends one search for "goal" instead of four.
        mTopicPublisher
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribe(text -> {
                    searching = !text.isEmpty();
                    if (searching) {
                        requestSimilarTopics(text);
                    } else {
                        mPublisher.onNext(popular);
                    }
                }, t -> {
                });

        // Half the search view's height, added as top padding only while search results are shown.
        final int searchPadding = Math.round(getResources().getDimension(R.dimen.search_view_height_half));

        // Each list replaces the adapter's contents and clears its in-progress flag. It passes
        // through RetrofitRx.prepareForUi before it touches any views.
        mPublisher
                .compose(RetrofitRx.prepareForUi())
                .subscribe(list -> {
                    mHashTagsListAdapter.setHashTagList(list, searching);
                    mHashTagsListAdapter.setIsSearching(false);
                    mListContainer.setPadding(0, searching ? searchPadding : 0, 0, 0);
                }, t -> {
                });


        setRemainingCharacters();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The extra is removed so that a later onResume, such as returning from the details
        // screen, does not open the details screen again.
        String hashtagStr = getIntent().getStringExtra(EXTRA_HASHTAG);
        getIntent().removeExtra(EXTRA_HASHTAG);

        if (!TextUtils.isEmpty(hashtagStr)) {
            String origin = getIntent().getStringExtra(EXTRA_ORIGIN);
            CreateBetDetailsActivity.startForResult(this, new HashTag(hashtagStr), origin, REQUEST_CODE_DETAILS);
        } else {
            // Without a preset hashtag, the list is refreshed from the current text: a search when
            // text is present, otherwise the featured topics.
            String topic = getEditTopic();
            if (topic.length() > 0) {
                requestSimilarTopics(topic);
            } else {
                requestFeaturedTopics();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Utils.hideKeyboard(this);
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result finishes this screen and passes OK on, so a cancel leaves the user
        // here to choose another topic.
        if (requestCode == REQUEST_CODE_DETAILS && resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // While the adapter reports a custom hashtag, back clears the text instead of leaving. The
        // clear passes through afterTextChanged, and after the debounce the empty query restores
        // the popular list.
        if (mHashTagsListAdapter.getCustomHashTag() != null) {
            mTopicEditText.setText("");
            return;
        }
        super.onBackPressed();
    }

    private void setRemainingCharacters() {
        // The shown number is clamped to the range 0..20. Empty text gives 21 and hides the
        // footer, "goal" shows 17, and 25 characters show 0.
        int charsRemaining = MAX_CHARACTERS - getEditTopic().length();
        mRemainingChars.setText(getString(R.string.create_bet_characters_left, Math.min(20, Math.max(0, charsRemaining))));
        mRemainingChars.setVisibility(charsRemaining < MAX_CHARACTERS ? View.VISIBLE : View.GONE);
    }

    private String getEditTopic() {
        return mTopicEditText.getText() != null ? mTopicEditText.getText().toString() : "";
    }

    /**
     * Builds a new list with the story entry first, leaving the input list unchanged.
     */
    private List<HashTag> addStoryToList(List<HashTag> list) {
        List<HashTag> topics = new ArrayList<>();
        topics.add(mHashtagHelper.story());
        topics.addAll(list);
        return topics;
    }

    /**
     * Field initializers run before onCreate, so both subjects already exist when onCreate
     * subscribes to them. mTopicPublisher carries raw text and mPublisher carries lists for the
     * adapter.
     */
    private final PublishSubject<String> mTopicPublisher = PublishSubject.create();
    private final PublishSubject<List<HashTag>> mPublisher = PublishSubject.create();

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The Done keyboard action is offered only once the text is longer than one character.
        if (s.length() > 1) {
            mTopicEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            mTopicEditText.setImeOptions(EditorInfo.IME_ACTION_NONE);
        }
        String query = getEditTopic();
        mTopicPublisher.onNext(query);
        setRemainingCharacters();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The origin label used for tracking: "Story" for the story entry, "search" when the tag
        // exactly matches the typed text, and "popular" otherwise.
        HashTag hashTag = (HashTag) adapterView.getItemAtPosition(position);
        if (hashTag != null) {
            final String origin;
            if (mHashtagHelper.isStory(hashTag)) {
                origin = "Story";
            } else if (hashTag.getTag().equals(getEditTopic())) {
                origin = "search";
            } else {
                origin = "popular";
            }
            TrackingManager.getInstance().trackCreateChallengeHashtagSelected(origin, hashTag.getTag());
            CreateBetDetailsActivity.startForResult(this, hashTag, getIntent().getStringExtra(EXTRA_ORIGIN), REQUEST_CODE_DETAILS);
        }
    }

    /**
     * Featured hashtags come from SettingsHelper with the story entry added in front, and they are
     * kept as popular. The adapter is set directly only when no search is active, so search
     * results are not replaced.
     */
    private void requestFeaturedTopics() {
        List<HashTag> featured = addStoryToList(SettingsHelper.getInstance().getFeaturedHashTags());
        popular = featured;
        if (!searching) {
            mHashTagsListAdapter.setHashTagList(featured, false);
        }
        processAlerts();
    }

    /**
     * A successful result is published only while the activity is at least RESUMED, so responses
     * that arrive after a pause are dropped. On failure an empty list is published to clear stale
     * results before the error is reported.
     */
    private void requestSimilarTopics(final String query) {
        ApiManager.getYonService(this).getHashtagsCreate(query)
                .compose(RetrofitRx.prepareForUi())
                .subscribe(hashTagListAndTotal -> {
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        mPublisher.onNext(hashTagListAndTotal.data);
                    }
                }, throwable -> {
                    mPublisher.onNext(Collections.emptyList());
                    unknownError(throwable);
                });
    }

    @Override
    public boolean canProcessOverlayAlert(YonAlert alert) {
        if (alert.name.equals("FIRST_CHALLENGE_HASHTAG_OVERLAY")) {
            int defaultMargin = (int) getResources().getDimension(R.dimen.default_padding);
            getAlertManager().getOverlayBuilder(alert)
                    .setTarget(findViewById(R.id.search_view))
                    .withOvalShape()
                    .setShapePadding(4 * defaultMargin, -4 * defaultMargin);
            return true;
        }
        return super.canProcessOverlayAlert(alert);
    }
}
