/*
 * Renders one challenge card. Assigning `challenge` gives the model to a ChallengeHelper and calls
 * bind, which sets texts, visibility, colors and the positions of the yes/no buttons.
 * onChallengeResume starts the live counters: bets and personalised reward only for in-progress
 * challenges, plus the comment count and the remaining-time ticker. onChallengePause stops them,
 * so a host must pair the two calls; every counter update goes through bindValues. A yes/no tap
 * goes to onAnswerButtonClick, which animates the buttons through updateAnswer and then runs the
 * answer or bet action. The ShareSlideLayout child gets its left and right slide views from
 * updateShareBetSocials and reports a completed slide back through onShareValidated.
 */
package com.melleria.and.ui.feeds

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.AttributeSet
import android.util.Log
import android.util.Pair
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.animation.doOnEnd
import androidx.core.content.ContextCompat

import com.melleria.and.R
import com.melleria.and.common.fragments.PopupDialogFragment
import com.melleria.and.helpers.DialogHelper
import com.melleria.and.helpers.HashtagHelper
import com.melleria.and.helpers.SettingsHelper
import com.melleria.and.helpers.StickerHelper
import com.melleria.and.helpers.Utils
import com.melleria.and.helpers.YonAlertManager
import com.melleria.and.io.ApiManager
import com.melleria.and.io.RetrofitRx
import com.melleria.and.io.SessionManager
import com.melleria.and.models.Challenge
import com.melleria.and.models.ChallengeMetadata
import com.melleria.and.models.User
import com.melleria.and.models.YonAlert
import com.melleria.and.services.ChallengeService
import com.melleria.and.services.UserService
import com.melleria.and.ui.feeds.utils.ChallengeHelper
import com.melleria.and.ui.feeds.views.FacebookShareSlideView
import com.melleria.and.ui.feeds.views.InstagramShareSlideView
import com.melleria.and.ui.feeds.views.ShareSlideLayout
import com.melleria.and.ui.feeds.views.SnapshatShareSlideView
import com.melleria.and.ui.feeds.views.YonCommentsSlideView
import com.melleria.and.ui.home.fragments.ProfileFragment
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Date
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription

class ChallengeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr), ProfileFragment.Listener, ShareSlideLayout.ShareListener<Challenge>
{
    companion object
    {
        private const val TAG = "ChallengeView"

        // Host callbacks. The interface extends the share slide listener, so setChallengeListener
        // can pass the same object to the ShareSlideLayout.
        interface ChallengeViewListener : ShareSlideLayout.ShareSlideListener
        {
            fun onChallengeBet(challenge: Challenge)

            // Called only after the bet animation has finished and ChallengeBetAction has run. It
            // receives this view's current challenge.
            fun onChallengeResult(challenge: Challenge)

            // Called when a share slide bounce ends while the card is attached, and also when
            // onChallengePause cancels a running bounce.
            fun onChallengeBounced()
        }
    }

    /**
     * Assigning this field directly does not reach the share slide layout. setChallengeListener
     * sets both.
     */
    var mListener: ChallengeViewListener? = null

    /**
     * Cached in init right after inflation. Several methods still look the same view up by id.
     */
    private var mShareSlideLayout: ShareSlideLayout<Challenge>? = null
    /**
     * Once-per-second ticker for the remaining-time label. onChallengeResume starts it only while
     * the end timestamp is still in the future.
     */
    private var mRemainingSubscription: Subscription? = null

    /**
     * Live metadata stream, used only for in-progress challenges. It is released before each
     * resume re-subscribes, and again on pause.
     */
    private var mMetadataValueSubscription: Subscription? = null
    private var mCommentCountValueSubscription: Subscription? = null

    /**
     * Networks for the left and right slides. onShareValidated reads first for LEFT and second for
     * RIGHT; a null second makes the right slide open comments.
     */
    private var mShareStorySocial: Pair<StickerHelper.Network?, StickerHelper.Network?>? = null

    /**
     * Most taps are handed to this service. While it is null, taps on the avatar, hashtag, options
     * and hint icons do nothing.
     */
    var challengeService: ChallengeService? = null

    var userService: UserService? = null

    /**
     * helper.challenge is set only by the challenge setter. The property initializer below does
     * not run that setter.
     */
    private val helper = ChallengeHelper(context)

    /**
     * The helper is updated before bind runs, because bind reads almost every value through the
     * helper.
     */
    var challenge: Challenge = Challenge()
        set(value)
        {
            field = value
            helper.challenge = value

            bind()
        }

    /**
     * resize uses this to choose between the small, long and default scaling.
     */
    private val appResources = com.melleria.and.Resources(context)

    init
    {
        // Inflates the children into this layout. Every findViewById in this class depends on it,
        // so it must stay first.
        inflate(context, R.layout.view_challenge, this)

        // Multiplies the inflated dimensions once. Calling resize again would compound the
        // factors.
        resize()

        // Click handlers read the challenge property at tap time, so they follow later assignments
        // without being reattached.
        findViewById<CircleImageView>(R.id.avatar).setOnClickListener {
            challengeService?.showUserProfile(challenge, this)
        }
        findViewById<ImageView>(R.id.add_friend).setOnClickListener {
            challengeService?.addFriend(it, challenge)
        }

        findViewById<ImageView>(R.id.user_power).setOnClickListener {
            challengeService?.showPowerHint(findViewById<ImageView>(R.id.user_power))
        }

        findViewById<ImageView>(R.id.user_verified).setOnClickListener {
            challengeService?.showVerifiedHint(findViewById<ImageView>(R.id.user_verified))
        }

        findViewById<View>(R.id.part_contest).setOnClickListener {
            challengeService?.showChallengeContestHint(challenge)
        }
        findViewById<TextView>(R.id.hashtag).setOnClickListener {
            challengeService?.showHashtagFeed(challenge)
        }

        // Yes and no both go through onAnswerButtonClick, which first disables both buttons
        // against double taps.
        findViewById<LinearLayout>(R.id.yes_button).setOnClickListener {
            onAnswerButtonClick(true)
        }
        findViewById<LinearLayout>(R.id.no_button).setOnClickListener {
            onAnswerButtonClick(false)
        }
        findViewById<LinearLayout>(R.id.bettor_count).setOnClickListener {
            challengeService?.showBettors(challenge)
        }
        // Slides to the right position. When no second network is set, updateShareBetSocial puts
        // the comments view there.
        findViewById<LinearLayout>(R.id.comment_count).setOnClickListener {
            findViewById<ShareSlideLayout<Challenge>>(R.id.share_slide_view)
                    .slideTo(ShareSlideLayout.Position.RIGHT)
        }
        findViewById<ImageButton>(R.id.options).setOnClickListener {
            challengeService?.showOptions(challenge)
        }

        mShareSlideLayout = findViewById<ShareSlideLayout<Challenge>>(R.id.share_slide_view)
        mShareSlideLayout?.setShareListener(this)

        // Runs against the initial default challenge. onChallengeResume repeats it for the
        // challenge actually bound.
        updateShareBetSocials()

        // Starting state: the answer button is opaque, and yes/no stay transparent until
        // updateAnswer animates their alpha.
        findViewById<LinearLayout>(R.id.answer_button).alpha = 1f
        findViewById<LinearLayout>(R.id.yes_button).alpha = 0f
        findViewById<LinearLayout>(R.id.no_button).alpha = 0f
    }

    private var metadataValue: ChallengeMetadata? = null
    /**
     * Each metadata change refreshes only the counter and reward views through bindValues, not the
     * whole card.
     */
    private fun setMetadataValue(value: ChallengeMetadata?)
    {
        metadataValue = value

        bindValues()
    }

    /**
     * Null means the count is unknown; bindValues shows it as 0.
     */
    private var commentCountValue: Int? = null
    private fun setCommentCountValue(value: Int?)
    {
        commentCountValue = value

        bindValues()
    }

    /**
     * Starts the live data for the card now on screen. Call it each time the card becomes visible;
     * onChallengePause undoes it.
     */
    fun onChallengeResume()
    {
        Log.v(TAG, "onChallengeResume ${challenge.id}")

        updateShareBetSocials()

        if (challenge.status == Challenge.Status.IN_PROGRESS) {
            // Dropping the previous stream keeps one metadata subscription even if resume is
            // called twice.
            RetrofitRx.releaseSubscription(mMetadataValueSubscription)
            mMetadataValueSubscription = ApiManager.getYonFirebaseService()
                    .observeChallengeMetadataById(challenge.id)
                    .compose(RetrofitRx.prepareForUi())
                    .onErrorReturn { throwable ->
                        Log.e(TAG, "observeChallengeMetadataById", throwable)

                        // On error the stream emits null. That clears the metadata, so bindValues
                        // shows 0 bets and hides the prize.
                        null
                    }
                    .subscribe { metadata -> setMetadataValue(metadata) }
        }
        else {
            // A challenge that is not in progress already holds its final counts, so one metadata
            // value is built from them instead of observed.
            setMetadataValue(ChallengeMetadata(challenge.betsCount, challenge.personalisedReward, challenge.personalisedRewardMessage))
        }

        RetrofitRx.releaseSubscription(mCommentCountValueSubscription)
        // The comment count is observed for every status, using the challenge's messaging thread
        // id.
        mCommentCountValueSubscription = ApiManager.getYonFirebaseService()
                .observeThreadMessageCountById(challenge.messaging.threadId)
                .compose(RetrofitRx.prepareForUi())
                .subscribe {
                    // The emitted count is converted with toInt before it is stored and displayed.
                    setCommentCountValue(it.toInt())
                }

        // A challenge already past its end time gets no ticker, so the remaining label keeps the
        // text bind set.
        if (System.currentTimeMillis() < challenge.endTimestamp)
        {
            mRemainingSubscription =
                    Observable.interval(1, 1, TimeUnit.SECONDS)
                            .compose(RetrofitRx.prepareForUi())
                            .subscribe { timer ->
                                findViewById<TextView?>(R.id.remaining)?.text = helper.getRemainingTime()

                                // Example: the end time passes between two ticks. The next tick
                                // sees now > endTimestamp, stops the ticker, swaps in the awaiting
                                // copy and rebinds.
                                if (System.currentTimeMillis() > challenge.endTimestamp) {
                                    RetrofitRx.releaseSubscription(mRemainingSubscription)

                                    // The setter already calls bind, so the card is bound twice on
                                    // this path.
                                    challenge = challenge.copyWithAwaiting()

                                    bind()
                                }
                            }
        }
    }

    /**
     * Counterpart to onChallengeResume. It stops all three streams, resets both counters to their
     * empty display and cancels any running share bounce.
     */
    fun onChallengePause()
    {
        Log.v(TAG, "onChallengePause ${challenge.id}")

        RetrofitRx.releaseSubscription(mMetadataValueSubscription)
        RetrofitRx.releaseSubscription(mCommentCountValueSubscription)
        RetrofitRx.releaseSubscription(mRemainingSubscription)

        setMetadataValue(null) // clear metadata
        setCommentCountValue(null) // clear comment count

        mShareSlideLayout?.let {
            if (it.isBounceLayout)
            {
                // Cancelling here ends the bounce early, so the host is told with
                // onChallengeBounced directly.
                mShareSlideLayout?.cancelBounceLayout()

                mListener?.onChallengeBounced()
            }
        }
    }

    /**
     * Rewrites layout params and text sizes in place by multiplying their current values, so it
     * assumes the raw inflated values and must run only once. Small screens scale paddings by 0.6
     * and sizes by 0.7 or 0.9. Long screens enlarge the answer buttons by 1.2 and add 40dp
     * margins. Other screens only add 20dp above the content.
     */
    private fun resize()
    {
        if (appResources.isSmall())
        {
            (findViewById<View>(R.id.part_content).layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                // Example: a 50px bottom margin becomes 50 × 0.6 / 2 = 15px.
                it.bottomMargin = (it.bottomMargin * 0.6f / 2).toInt()
            }
            findViewById<TextView>(R.id.hashtag).setPadding(
                    (findViewById<TextView>(R.id.hashtag).paddingLeft * 0.6f).toInt(),
                    (findViewById<TextView>(R.id.hashtag).paddingTop * 0.6f).toInt(),
                    (findViewById<TextView>(R.id.hashtag).paddingRight * 0.6f).toInt(),
                    (findViewById<TextView>(R.id.hashtag).paddingBottom * 0.6f).toInt()
            )
            // Only the vertical padding of the prize shrinks; the left and right padding stay
            // unchanged.
            findViewById<TextView>(R.id.prize).setPadding(
                    findViewById<TextView>(R.id.prize).paddingLeft,
                    (findViewById<TextView>(R.id.prize).paddingTop * 0.6f).toInt(),
                    findViewById<TextView>(R.id.prize).paddingRight,
                    (findViewById<TextView>(R.id.prize).paddingBottom * 0.6f).toInt()
            )
            findViewById<TextView>(R.id.prize).layoutParams.height = (findViewById<TextView>(R.id.prize).layoutParams.height * 0.7f).toInt()
            (findViewById<View>(R.id.content_container).layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.bottomMargin = (it.bottomMargin * 0.7f).toInt()
            }
            (findViewById<View>(R.id.bottom_view_high).layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.bottomMargin = (it.bottomMargin * 0.7f).toInt()
            }
            (findViewById<View>(R.id.bottom_view_low).layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.bottomMargin = (it.bottomMargin * 0.7f).toInt()
            }
            // textSize is in pixels, so it is set back with COMPLEX_UNIT_PX; a scaled unit would
            // apply the density a second time.
            findViewById<TextView>(R.id.title).setTextSize(TypedValue.COMPLEX_UNIT_PX, findViewById<TextView>(R.id.title).textSize * 0.9f)
            findViewById<TextView>(R.id.bottom_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, findViewById<TextView>(R.id.bottom_text).textSize * 0.9f)
            findViewById<TextView>(R.id.answer_button_text).setPadding(
                    (findViewById<TextView>(R.id.answer_button_text).paddingLeft * 0.6f).toInt(),
                    (findViewById<TextView>(R.id.answer_button_text).paddingTop * 0.6f).toInt(),
                    (findViewById<TextView>(R.id.answer_button_text).paddingRight * 0.6f).toInt(),
                    (findViewById<TextView>(R.id.answer_button_text).paddingBottom * 0.6f).toInt()
            )
            // Example: a 200px-wide answer button becomes 140px.
            findViewById<LinearLayout>(R.id.answer_button).layoutParams.width = (findViewById<LinearLayout>(R.id.answer_button).layoutParams.width * 0.7f).toInt()
            findViewById<LinearLayout>(R.id.answer_button).layoutParams.height = (findViewById<LinearLayout>(R.id.answer_button).layoutParams.height * 0.7f).toInt()
            findViewById<TextView>(R.id.answer_button_pretext).setTextSize(TypedValue.COMPLEX_UNIT_PX, findViewById<TextView>(R.id.answer_button_pretext).textSize * 0.7f)
            findViewById<TextView>(R.id.answer_button_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, findViewById<TextView>(R.id.answer_button_text).textSize * 0.7f)
            findViewById<TextView>(R.id.no_button_text).setPadding(
                    (findViewById<TextView>(R.id.no_button_text).paddingLeft * 0.6f).toInt(),
                    (findViewById<TextView>(R.id.no_button_text).paddingTop * 0.6f).toInt(),
                    (findViewById<TextView>(R.id.no_button_text).paddingRight * 0.6f).toInt(),
                    (findViewById<TextView>(R.id.no_button_text).paddingBottom * 0.6f).toInt()
            )
            findViewById<LinearLayout>(R.id.no_button).layoutParams.width = (findViewById<LinearLayout>(R.id.no_button).layoutParams.width * 0.7f).toInt()
            findViewById<LinearLayout>(R.id.no_button).layoutParams.height = (findViewById<LinearLayout>(R.id.no_button).layoutParams.height * 0.7f).toInt()
            findViewById<TextView>(R.id.no_button_text).setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    findViewById<TextView>(R.id.no_button_text).textSize * 0.7f
            )
            findViewById<TextView>(R.id.yes_button_text).setPadding(
                    (findViewById<TextView>(R.id.yes_button_text).paddingLeft * 0.6f).toInt(),
                    (findViewById<TextView>(R.id.yes_button_text).paddingTop * 0.6f).toInt(),
                    (findViewById<TextView>(R.id.yes_button_text).paddingRight * 0.6f).toInt(),
                    (findViewById<TextView>(R.id.yes_button_text).paddingBottom * 0.6f).toInt()
            )
            findViewById<LinearLayout>(R.id.yes_button).layoutParams.width = (findViewById<LinearLayout>(R.id.yes_button).layoutParams.width * 0.7f).toInt()
            findViewById<LinearLayout>(R.id.yes_button).layoutParams.height = (findViewById<LinearLayout>(R.id.yes_button).layoutParams.height * 0.7f).toInt()
            findViewById<TextView>(R.id.yes_button_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, findViewById<TextView>(R.id.yes_button_text).textSize * 0.7f)
            findViewById<View>(R.id.answer_container).layoutParams.height = (findViewById<View>(R.id.answer_container).layoutParams.height * 0.7f).toInt()
            (findViewById<View>(R.id.bottom_view_high).layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                // bottom_view_high also had its bottom margin scaled above, so both of its
                // vertical margins shrink by 0.7.
                it.topMargin = (it.topMargin * 0.7f).toInt()
            }
        }
        else if (appResources.isLong())
        {
            // Example: with dpScale 3, 40dp is 120px, added to each margin below.
            val dpMargin = (appResources.dpScale * 40f).toInt()

            findViewById<LinearLayout>(R.id.answer_button).layoutParams.width = (findViewById<LinearLayout>(R.id.answer_button).layoutParams.width * 1.2f).toInt()
            findViewById<LinearLayout>(R.id.answer_button).layoutParams.height = (findViewById<LinearLayout>(R.id.answer_button).layoutParams.height * 1.2f).toInt()
            findViewById<TextView>(R.id.answer_button_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, findViewById<TextView>(R.id.answer_button_text).textSize * 1.2f)
            findViewById<LinearLayout>(R.id.yes_button).layoutParams.width = (findViewById<LinearLayout>(R.id.yes_button).layoutParams.width * 1.2f).toInt()
            findViewById<LinearLayout>(R.id.yes_button).layoutParams.height = (findViewById<LinearLayout>(R.id.yes_button).layoutParams.height * 1.2f).toInt()
            findViewById<TextView>(R.id.yes_button_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, findViewById<TextView>(R.id.yes_button_text).textSize * 1.2f)
            findViewById<LinearLayout>(R.id.no_button).layoutParams.width = (findViewById<LinearLayout>(R.id.no_button).layoutParams.width * 1.2f).toInt()
            findViewById<LinearLayout>(R.id.no_button).layoutParams.height = (findViewById<LinearLayout>(R.id.no_button).layoutParams.height * 1.2f).toInt()
            findViewById<TextView>(R.id.no_button_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, findViewById<TextView>(R.id.no_button_text).textSize * 1.2f)
            findViewById<View>(R.id.answer_container).layoutParams.height = (findViewById<View>(R.id.answer_container).layoutParams.height * 1.2f).toInt()
            (findViewById<View>(R.id.bottom_view_high).layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = (it.topMargin * 1.2f).toInt()
            }

            (findViewById<View>(R.id.content_container).layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                // Adds the same extra margin above and below the content container.
                it.topMargin = it.topMargin + dpMargin
                it.bottomMargin = it.bottomMargin + dpMargin
            }

            (findViewById<View>(R.id.bottom_view_high).layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.bottomMargin = it.bottomMargin + dpMargin
            }

            (findViewById<View>(R.id.bottom_view_low).layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.bottomMargin = it.bottomMargin + dpMargin
            }

            (findViewById<TextView>(R.id.prize).layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.bottomMargin = it.bottomMargin + dpMargin
            }
        }
        else
        {
            // Default-sized screens only get 20dp of extra space above the content container.
            val dpMargin = (appResources.dpScale * 20f).toInt()

            (findViewById<View>(R.id.content_container).layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = it.topMargin + dpMargin
            }
        }
    }

    /**
     * Reads counts from live metadata only while the challenge is in progress; any other status
     * uses the model's final values. Example: an in-progress challenge with no metadata yet shows
     * 0 bets, a null message and reward 0, so the emoji and the prize are hidden.
     */
    private fun bindValues()
    {
        val betCount = when (challenge.status) {
            Challenge.Status.IN_PROGRESS -> {
                metadataValue?.betCount ?: 0
            }
            else -> challenge.betsCount
        }
        val personalisedReward = when (challenge.status) {
            Challenge.Status.IN_PROGRESS -> {
                metadataValue?.personalisedReward ?: 0L
            }
            else -> challenge.personalisedReward
        }
        val personalisedRewardMessage = when (challenge.status) {
            Challenge.Status.IN_PROGRESS -> {
                metadataValue?.personalisedRewardMessage
            }
            else -> challenge.personalisedRewardMessage
        }
        // Counts from the comment stream, or 0 before the first emission and after a pause.
        val commentCount = commentCountValue ?: 0

        findViewById<TextView>(R.id.bettor_count_text).text =
                String.format("%d", betCount)
        findViewById<TextView>(R.id.comment_count_text).text =
                String.format("%d", commentCount)
        findViewById<TextView>(R.id.bottom_text_emoji).text = helper.getBottomEmojiText()
        // The emoji hides when the message is null or empty, but as INVISIBLE it keeps its space.
        findViewById<TextView>(R.id.bottom_text_emoji).visibility = if (TextUtils.isEmpty(personalisedRewardMessage)) View.INVISIBLE else View.VISIBLE
        findViewById<TextView>(R.id.bottom_text).text = personalisedRewardMessage
        findViewById<TextView>(R.id.prize).text = context.getString(R.string.challenge_prize, personalisedReward)
        // The prize text is still formatted when the reward is 0; it is only hidden.
        findViewById<TextView>(R.id.prize).visibility = if (personalisedReward == 0L) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Rebinds every view from the current challenge and helper. It also points the share layout at
     * the same challenge, and finally places the answer buttons. The avatar loads asynchronously
     * and falls back to the default picture on error.
     */
    internal fun bind()
    {
        val hashtagHelper = HashtagHelper(context)

        // Gives the slide layout this challenge; onShareValidated later receives it back as its
        // parameter.
        mShareSlideLayout?.setData(challenge)

        // bind user info
        ApiManager.getYonFirebaseService()
                .getUserPictureUrl(challenge.userId)
                .compose(RetrofitRx.prepareSingleForUi())
                .subscribe({
                    // success
                    Picasso.get().load(it).placeholder(R.drawable.ic_profile_default).fit().centerCrop().noFade().into(findViewById<CircleImageView>(R.id.avatar))
                }, {
                    // error
                    findViewById<CircleImageView>(R.id.avatar).setImageResource(R.drawable.ic_profile_default)
                })

        // The lookups here and below use safe calls, so a layout without these views does not
        // fail.
        findViewById<TextView>(R.id.username)?.text = challenge.getUser().username
        findViewById<ImageView>(R.id.add_friend)?.let {
            it.visibility = if (this.helper.canAddFriend()) View.VISIBLE else View.GONE
        }
        // Enabled follows the visibility just set, so a hidden add-friend icon cannot take taps.
        findViewById<ImageView>(R.id.add_friend)?.let {
            it.isEnabled = findViewById<ImageView>(R.id.add_friend)?.visibility == View.VISIBLE
        }

        val userProfile = challenge.getUser().profile
        findViewById<ImageView>(R.id.user_power)?.let {
            it.visibility = if (userProfile.isPower) View.VISIBLE else View.GONE
        }
        findViewById<ImageView>(R.id.user_power)?.let {
            // The power and verified badges are clickable only when visible, because their click
            // handlers show hints.
            it.isEnabled = userProfile.isPower
        }

        findViewById<ImageView>(R.id.user_verified)?.let {
            it.visibility = if (userProfile.isStar) View.VISIBLE else View.GONE
        }
        findViewById<ImageView>(R.id.user_verified)?.let {
            it.isEnabled = userProfile.isStar
        }

        findViewById<TextView>(R.id.user_ago)?.text = DateUtils.getRelativeTimeSpanString(
                challenge.startTimestamp, Date().getTime(), DateUtils.MINUTE_IN_MILLIS)

        // bind contest
        val contestIndexText = this.helper.getContestIndexText()
        // The contest gift follows the index label's visibility.
        findViewById<TextView>(R.id.contest_index).text = contestIndexText
        findViewById<TextView>(R.id.contest_index).visibility = if (contestIndexText?.isNotEmpty() == true) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.contest_gift).visibility = findViewById<TextView>(R.id.contest_index).visibility

        val contestChoiceText = this.helper.getContestChoiceText()
        findViewById<TextView>(R.id.contest_choice).text = contestChoiceText
        findViewById<TextView>(R.id.contest_choice).visibility = if (contestChoiceText?.isNotEmpty() == true) View.VISIBLE else View.GONE

        val contestSpecialText = this.helper.getContestSpecialText()
        findViewById<TextView>(R.id.contest_special).text = contestSpecialText
        findViewById<TextView>(R.id.contest_special).visibility = if (contestSpecialText?.isNotEmpty() == true) View.VISIBLE else View.GONE

        // part_contest shows when any of the three contest labels has text. The choice and special
        // labels are checked through the texts just set on them.
        if (contestIndexText?.isNotEmpty() == true)
        {
            findViewById<View>(R.id.part_contest).visibility = View.VISIBLE
        }
        else if (findViewById<TextView>(R.id.contest_choice).text?.isNotEmpty() == true)
        {
            findViewById<View>(R.id.part_contest).visibility = View.VISIBLE
        }
        else if (findViewById<TextView>(R.id.contest_special).text?.isNotEmpty() == true)
        {
            findViewById<View>(R.id.part_contest).visibility = View.VISIBLE
        }
        else
        {
            findViewById<View>(R.id.part_contest).visibility = View.GONE
        }

        // bind text
        findViewById<TextView>(R.id.hashtag)?.text = hashtagHelper.format(challenge.hashtag)
        findViewById<TextView>(R.id.title)?.text = challenge.title

        // bind ratio
        findViewById<TextView>(R.id.yes_ratio).text = this.helper.getPercentValue(true)
        findViewById<TextView>(R.id.no_ratio).text = this.helper.getPercentValue(false)
        // The helper decides independently whether each bottom strip is shown.
        findViewById<View>(R.id.bottom_view_low).visibility = if (this.helper.showBottomLow()) View.VISIBLE else View.GONE
        findViewById<View>(R.id.bottom_view_high).visibility = if (this.helper.showBottomHigh()) View.VISIBLE else View.GONE

        // text color
        val white = findViewById<View>(R.id.bottom_view_low).visibility == View.VISIBLE
                || findViewById<View>(R.id.bottom_view_high).visibility == View.VISIBLE
        // The bottom text uses the dark color while either bottom strip is visible, and white
        // otherwise.
        findViewById<TextView?>(R.id.bottom_text)?.setTextColor(ContextCompat.getColor(context, if (white) R.color.challenge_text_dark else R.color.white))

        // Read once for the enabled state and for updateAnswer; the visibility lines below ask the
        // helper again.
        val answer = this.helper.getAnswer()

        // bind myanswer
        if (challenge.hasPersonalisedResult())
        {
            // A personalised result replaces the answer button's texts and colors; otherwise they
            // keep their previous values.
            findViewById<TextView>(R.id.answer_button_pretext).text = challenge.personalisedResultMessage
            findViewById<TextView>(R.id.answer_button_text).text = challenge.personalisedResultResult

            // When the challenge gives no color, the named colors black and white are used;
            // parseColor accepts such names.
            findViewById<TextView>(R.id.answer_button_pretext).setTextColor(ColorStateList.valueOf(Color.parseColor(challenge.personalisedResultColor ?: "black")))
            findViewById<TextView>(R.id.answer_button_text).setTextColor(ColorStateList.valueOf(Color.parseColor(challenge.personalisedResultColor ?: "black")))

            findViewById<LinearLayout>(R.id.answer_button).backgroundTintList = ColorStateList.valueOf(Color.parseColor(challenge.personalisedResultBackground ?: "white"))
        }

        // With an answer, only the answer button shows. Without one, yes and no show, and the
        // answer button stays INVISIBLE so it keeps its space.
        findViewById<LinearLayout>(R.id.answer_button).visibility = if (this.helper.getAnswer() != null) View.VISIBLE else View.INVISIBLE
        findViewById<LinearLayout>(R.id.yes_button).visibility = if (this.helper.getAnswer() != null) View.GONE
            else View.VISIBLE
        findViewById<LinearLayout>(R.id.no_button).visibility = if (this.helper.getAnswer() == null) View.VISIBLE
            else View.GONE
        // The buttons take taps only while there is no answer and answering is not disabled.
        findViewById<LinearLayout>(R.id.yes_button).isEnabled = answer == null && !challenge.isAnswerDisabled
        findViewById<LinearLayout>(R.id.no_button).isEnabled = answer == null && !challenge.isAnswerDisabled

        // bind info
        findViewById<TextView?>(R.id.bettors)?.text = this.helper.getBettorsText()
        // Sets the remaining time once; the ticker from onChallengeResume keeps it current.
        findViewById<TextView?>(R.id.remaining)?.text = this.helper.getRemainingTime()

        // bind options
        findViewById<ImageButton>(R.id.options).visibility = if (this.helper.hasOptions()) View.VISIBLE else View.INVISIBLE
        // Options is enabled only while it is visible.
        findViewById<ImageButton>(R.id.options).isEnabled = findViewById<ImageButton>(R.id.options).visibility == View.VISIBLE

        // bind values
        bindValues()

        // One challenge color tints the card background and every contest and hashtag accent.
        val color = challenge.yonColor.toColorInt()

        setBackgroundColor(color)
        findViewById<ConstraintLayout>(R.id.container).setBackgroundColor(color)

        findViewById<FrameLayout>(R.id.contest_gift).backgroundTintList = ColorStateList.valueOf(color)
        findViewById<ImageView>(R.id.contest_gift_picto).imageTintList = ColorStateList.valueOf(color)
        findViewById<TextView>(R.id.contest_index).setTextColor(color)
        findViewById<TextView>(R.id.contest_choice).setTextColor(color)
        findViewById<TextView>(R.id.contest_special).setTextColor(color)
        findViewById<TextView>(R.id.hashtag).setTextColor(color)

        // A completed personalised status dims the header parts to 0.4 and hides the content
        // container with alpha 0, while it still takes its space.
        val isDisabled = challenge.personalisedStatus == Challenge.PersonalizedStatus.COMPLETED
        findViewById<View>(R.id.part_contest).alpha = if (isDisabled) 0.4f else 1.0f
        findViewById<View>(R.id.content_container).alpha = if (isDisabled) 0.0f else 1.0f

        findViewById<TextView>(R.id.hashtag).alpha = if (isDisabled) 0.4f else 1.0f
        findViewById<TextView>(R.id.title).alpha = if (isDisabled) 0.4f else 1.0f

        // updateAnswer needs measuredWidth to move the buttons by half the card. Before the first
        // layout it is 0, so the call is posted to run after layout.
        if (width > 0)
        {
            updateAnswer(answer)
        }
        else
        {
            post { updateAnswer(answer) }
        }
    }

    /**
     * Places the yes/no buttons and their labels with translationX and alpha. Unanswered: yes sits
     * half the card width to the left, no half to the right, and each label moves by half its own
     * width toward the inner edge. Answered: the chosen button returns to 0 and the other fades
     * out. Example: with w = 1080 and no answer, yes is at -540 and no at +540.
     */
    private fun updateAnswer(answer: Boolean?, animated: Boolean = false, onFinish: () -> Unit = { })
    {
        val w = measuredWidth.toFloat()
        val wYesTextView = findViewById<TextView?>(R.id.yes_button_text)?.measuredWidth?.toFloat() ?: 0f
        val wNoTextView = findViewById<TextView?>(R.id.no_button_text)?.measuredWidth?.toFloat() ?: 0f

        // Labels are centred only while unanswered; once answered they return to 0.
        val yesTextViewX = if (answer == null) wYesTextView / 2 else 0f
        val yesButtonX = if (answer == true) 0f else -w / 2f
        // 0.4 marks answering as disabled; the unchosen side goes to 0.
        val yesAlpha = if (answer == false) 0f else if (challenge.isAnswerDisabled) 0.4f else 1.0f
        val noTextViewX = if (answer == null) -wNoTextView / 2 else 0f
        val noButtonX = if (answer == false) 0f else w / 2f
        val noAlpha = if (answer == true) 0f else if (challenge.isAnswerDisabled) 0.4f else 1.0f

        AnimatorSet().apply {
            this.playTogether(
                    ObjectAnimator.ofFloat(findViewById<TextView?>(R.id.yes_button_text), "translationX", yesTextViewX),
                    ObjectAnimator.ofFloat(findViewById<TextView?>(R.id.no_button_text), "translationX", noTextViewX),
                    ObjectAnimator.ofFloat(findViewById<LinearLayout?>(R.id.yes_button), "translationX", yesButtonX),
                    ObjectAnimator.ofFloat(findViewById<LinearLayout?>(R.id.no_button), "translationX", noButtonX),
                    ObjectAnimator.ofFloat(findViewById<LinearLayout?>(R.id.yes_button), "alpha", yesAlpha),
                    ObjectAnimator.ofFloat(findViewById<LinearLayout?>(R.id.no_button), "alpha", noAlpha))
            // A duration of 0 applies the end values at once; bind relies on this for placement
            // without animation.
            this.duration = if (animated) 300L else 0L
            // onFinish runs from doOnEnd, so callers chain their follow-up after the animation.
            this.doOnEnd { onFinish() }
            this.start()
        }
    }

    /**
     * Handles a yes/no tap. Own challenge: animate, then run the answer action. A challenge not
     * yet bet on: a price above the default first needs popup confirmation, and re-entry passes
     * specialValidated = true to skip it. Any other case: both buttons stay disabled and nothing
     * else runs.
     */
    private fun onAnswerButtonClick(answer: Boolean, specialValidated: Boolean = false)
    {
        // Disable yesno buttons
        findViewById<LinearLayout>(R.id.yes_button).isEnabled = false
        findViewById<LinearLayout>(R.id.no_button).isEnabled = false

        // own challenge
        if (challenge.isMine)
        {
            updateAnswer(answer, true) {
                // After the animated pass, a zero-duration pass applies the final positions again.
                updateAnswer(answer, false) {

                }
                // Runs only after the animation has finished.
                ChallengeAnswerAction(this, answer).invoke()
            }
        }
        // challenge bet
        else if (!challenge.isBet)
        {
            // special popup bet
            val extraBetValue = SettingsHelper.getInstance().defaultBetPrice
            // Example: default price 10 and betPrice 20 show the popup; a betPrice of 10 bets
            // immediately.
            if (challenge.betPrice > extraBetValue && !specialValidated) {
                // The popup content comes from the settings under this activity name.
                val activity = SettingsHelper.getInstance().getActivity("CHALLENGE_SPECIAL_BET_POPUP")
                val dialog = PopupDialogFragment.Builder(activity)
                dialog.listener = (object: PopupDialogFragment.ClickListener
                {
                    override fun onButtonClick(alert: YonAlert, index: Int, value: String?) {
                        // Button index 0 confirms and re-enters without the popup. Any other index
                        // re-enables both buttons so the user can choose again.
                        if (index == 0) {
                            onAnswerButtonClick(answer, true)
                        }
                        else {
                            findViewById<LinearLayout>(R.id.yes_button).isEnabled = true
                            findViewById<LinearLayout>(R.id.no_button).isEnabled = true
                        }
                    }

                })
                DialogHelper.showPopup(context, dialog)
            } else {

                updateAnswer(answer, true) {
                    // Same two-pass pattern as for an own challenge, so the buttons end exactly at
                    // their targets.
                    updateAnswer(answer, false) {

                    }

                    // Both listener calls wait until the animation ends. The bet action tells
                    // the listener, applies the bet to this view's challenge and sends it, so
                    // onChallengeResult receives the challenge carrying the bet.
                    ChallengeBetAction(this, answer).invoke()
                    mListener?.onChallengeResult(challenge)
                }
            }
        }
    }

    /**
     * Changes the user on the current challenge object in place, then rebinds without going
     * through the setter.
     */
    override fun profileUserUpdated(user: User)
    {
        this.challenge.setUser(user)

        bind()
    }

    /**
     * Avatar changes do not rebind this card.
     */
    override fun profileUserChangeAvatar(user: User)
    {
    }

    override fun profileUserDismissed(user: User)
    {
        // nothing to do
    }

    /**
     * Picks the network for each slide position. Left gets the first social app found. Right
     * always gets null here, so it falls back to the comments view. When sharing is unavailable,
     * both get null, which leaves left empty and right as comments.
     */
    private fun updateShareBetSocials()
    {
        if (challenge.getStickerState() !== Challenge.StickerState.SHARE_UNAVAILABLE)
        {
            val network = StickerHelper.firstSocialAppFound(context)
            val secondNetwork: StickerHelper.Network? = null

            updateShareBetSocial(ShareSlideLayout.Position.LEFT, network)
            updateShareBetSocial(ShareSlideLayout.Position.RIGHT, secondNetwork)

            mShareStorySocial = Pair<StickerHelper.Network?, StickerHelper.Network?>(network, secondNetwork)
        }
        else
        {
            updateShareBetSocial(ShareSlideLayout.Position.LEFT, null)
            updateShareBetSocial(ShareSlideLayout.Position.RIGHT, null)

            mShareStorySocial = Pair<StickerHelper.Network?, StickerHelper.Network?>(null, null)
        }

        // Both sides are replaced before the layout is reset.
        findViewById<ShareSlideLayout<Challenge>>(R.id.share_slide_view).resetLayout()
    }

    /**
     * Maps a network to its slide view. A null or other network gives the comments view on the
     * right and no view on the left.
     */
    private fun updateShareBetSocial(position: ShareSlideLayout.Position, network: StickerHelper.Network?)
    {
        if (network === StickerHelper.Network.SNAPSHAT)
        {
            findViewById<ShareSlideLayout<Challenge>>(R.id.share_slide_view).setShareSlideView(position, SnapshatShareSlideView(context))
        }
        else if (network === StickerHelper.Network.INSTAGRAM)
        {
            findViewById<ShareSlideLayout<Challenge>>(R.id.share_slide_view).setShareSlideView(position, InstagramShareSlideView(context))
        }
        else if (network === StickerHelper.Network.FACEBOOK)
        {
            findViewById<ShareSlideLayout<Challenge>>(R.id.share_slide_view).setShareSlideView(position, FacebookShareSlideView(context))
        }
        else if (position === ShareSlideLayout.Position.RIGHT)
        {
            findViewById<ShareSlideLayout<Challenge>>(R.id.share_slide_view).setShareSlideView(position, YonCommentsSlideView(context))
        }
        else
        {
            findViewById<ShareSlideLayout<Challenge>>(R.id.share_slide_view).setShareSlideView(position, null)
        }
    }

    /******************************************************************
     *
     * ShareListener
     ******************************************************************/

    override fun onShareValidated(position: ShareSlideLayout.Position?, challenge: Challenge?)
    {
        // LEFT shares to the first network when one exists. RIGHT shares to the second network, or
        // opens comments when there is none. This `challenge` parameter shadows the property; it
        // is the value bind handed to the slide layout, and when it is null nothing happens.
        when (position)
        {
            ShareSlideLayout.Position.LEFT ->
            {
                if (challenge != null && (mShareStorySocial?.first != null))
                {
                    challengeService?.shareChallenge(challenge, mShareStorySocial?.first)
                }
            }

            ShareSlideLayout.Position.RIGHT ->
            {
                if (challenge != null && (mShareStorySocial?.second != null))
                {
                    challengeService?.shareChallenge(challenge, mShareStorySocial?.second)
                }
                else if (challenge != null && (mShareStorySocial?.second) == null)
                {
                    challengeService?.showComments(challenge)
                }
            }
            // A null position is ignored.
            null -> {}
        }
    }

    override fun onShareSlideBounced()
    {
        // Reported only while attached, so a detached card does not notify the host.
        if (isAttachedToWindow) mListener?.onChallengeBounced()
    }

    fun bounceShareSlideLayout()
    {
        // Starts the bounce 500 ms later on the view's message queue.
        postDelayed({ mShareSlideLayout?.bounceLayout() }, 500)
    }

    /**
     * Moves the status bar padding on this view through the Utils helpers; a shown toolbar takes
     * precedence over the status flag. The container then gets the default top padding unless a
     * toolbar is shown. Nothing changes when the container is missing.
     */
    fun setTopPadding(statusEnabled: Boolean, toolbarEnabled: Boolean)
    {
        findViewById<ConstraintLayout>(R.id.container)?.let {
            if (toolbarEnabled)
            {
                Utils.addPaddingStatusBar(context, this)
            }
            else if (statusEnabled)
            {
                Utils.setPaddingStatusBar(context, this)
            }
            else
            {
                Utils.removePaddingStatusBar(context, this)
            }

            val defaultPadding = resources.getDimension(R.dimen.default_padding).toInt()
            it.setPadding(0, if (toolbarEnabled) 0 else defaultPadding, 0, 0)
        }
    }

    /**
     * Checks alert names in a fixed order. For the first one this card can anchor, it sets the
     * overlay builder's target and shape and returns true; false means the card has no target for
     * that alert.
     */
    fun canProcessOverlayActivity(manager: YonAlertManager, alert: YonAlert): Boolean
    {
        if ((alert.name == "WELCOME_YESNO_OVERLAY") &&
                (challenge.status == Challenge.Status.IN_PROGRESS || challenge.status == Challenge.Status.MODERATED) &&
                !challenge.isBet)
        {
            // The welcome overlay targets the answer area only on another user's challenge that is
            // in progress or moderated and not yet bet on.
            if (challenge.getUserId() != SessionManager.getInstance().userId)
            {
                // Example: a default_padding of 16px gives shape padding values of 160 and -16.
                val defaultOvalIncreaseByRadius = (resources.getDimension(R.dimen.default_padding)).toInt()

                manager.getOverlayBuilder(alert)
                        .setTarget(findViewById<View>(R.id.answer_container))
                        .withOvalShape()
                        .setShapePadding(defaultOvalIncreaseByRadius * 10, -defaultOvalIncreaseByRadius)

                return true
            }
        }

        if ((alert.name == "FIRST_SEEN_CONTEST_CHALLENGE_OVERLAY") && (challenge.contestId != null))
        {
            manager.getOverlayBuilder(alert)
                    .setTarget(findViewById<FrameLayout>(R.id.contest_gift))
                    .withOvalShape()

            return true
        }

        if (alert.name == "POWER_USER_EXPLAIN_OVERLAY" && challenge.user?.profile?.isPower == true)
        {
            manager.getOverlayBuilder(alert)
                    .setTarget(findViewById<ImageView>(R.id.user_power))
                    .withCircleShape()

            return true
        }

        if (alert.name == "STAR_USER_EXPLAIN_OVERLAY" && challenge.user?.profile?.isStar == true)
        {
            manager.getOverlayBuilder(alert)
                    .setTarget(findViewById<ImageView>(R.id.user_verified))
                    .withCircleShape()

            return true
        }

        if ((alert.name == "FIRST_CHALLENGE_SHARING_OVERLAY") && challenge.isMine)
        {
            manager.getOverlayBuilder(alert)
                    .setTarget(findViewById<ImageButton>(R.id.options))
                    .withCircleShape()

            return true
        }

        if ((alert.name == "FIRST_CHALLENGE_CREATED_OVERLAY") && challenge.isMine)
        {
            manager.getOverlayBuilder(alert)
                    .setTarget(findViewById<TextView>(R.id.remaining))
                    .withOvalShape()

            return true
        }

        // The reporting overlay matches any challenge and always targets the options button.
        if (alert.name == "REPORTING_OVERLAY")
        {
            manager.getOverlayBuilder(alert)
                    .setTarget(findViewById<ImageButton>(R.id.options))
                    .withCircleShape()

            return true
        }

        return false
    }

    /**
     * Sets both the host listener and the slide layout's listener, which mShareSlideLayout holds
     * once init has run.
     */
    fun setChallengeListener(listener: ChallengeViewListener?)
    {
        mListener = listener
        mShareSlideLayout?.setShareSlideListener(listener)
    }
}
