/*
 * Turns one Challenge into the texts, spans and flags a feed card shows, reading localized strings
 * from the held Context. Every method reads the challenge property when it is called, so callers
 * must assign it first, and reassigning it changes every later result. Most methods branch on the
 * personalised status, mapping groups of statuses to an answer, an emoji text or which bottom rows
 * appear. The others combine the global status, end timestamp, contest position or bet price with
 * string resources.
 */
package com.melleria.and.ui.feeds.utils

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.style.ForegroundColorSpan

import com.melleria.and.R
import com.melleria.and.helpers.NumberHelper
import com.melleria.and.helpers.SettingsHelper
import com.melleria.and.io.SessionManager
import com.melleria.and.models.Challenge
import com.melleria.and.models.Challenge.PersonalizedStatus
import com.melleria.and.models.Challenge.PersonalizedStatus.AWAITING_RESPONSE
import com.melleria.and.models.Challenge.PersonalizedStatus.AWAITING_RESPONSE_BET
import com.melleria.and.models.Challenge.PersonalizedStatus.AWAITING_RESPONSE_MINE
import com.melleria.and.models.Challenge.PersonalizedStatus.CANCELLED_MINE
import com.melleria.and.models.Challenge.PersonalizedStatus.COMPLETED
import com.melleria.and.models.Challenge.PersonalizedStatus.COMPLETED_BET_LOSS
import com.melleria.and.models.Challenge.PersonalizedStatus.COMPLETED_BET_WIN
import com.melleria.and.models.Challenge.PersonalizedStatus.COMPLETED_MINE
import com.melleria.and.models.Challenge.PersonalizedStatus.IN_PROGRESS_BET
import com.melleria.and.models.Challenge.Status

import java.util.ArrayList
import java.util.Locale

@Suppress("PropertyName", "DEPRECATION")
class ChallengeHelper(
    private val context: Context
){

    /**
     * Starts as an empty Challenge; callers replace it to reuse one helper for several challenges.
     */
    var challenge: Challenge = Challenge()

    fun canAddFriend(): Boolean{
        // True only when a user is attached, is not yet followed and is not the session's own
        // user.
        return !(challenge.user == null || challenge.user.isFollowed || challenge.getUserId() == SessionManager.getInstance().userId)
    }

    fun getRemainingTime(): String{
        if(challenge.getStatus() == Status.AWAITING_RESPONSE) return context.getString(R.string.challenge_remaining_waiting)
        // Goes negative once the end timestamp has passed. For example, 3723000 ms gives 0 days, 1
        // hour, 2 minutes and 3 seconds.
        var millis = challenge.getEndTimestamp() - System.currentTimeMillis()
        val seconds: Int = (millis / 1000).toInt() % 60
        val minutes: Int = (millis / (1000 * 60)).toInt() % 60
        val hours: Int = (millis / (1000 * 60 * 60)).toInt() % 24
        val days: Int = (millis / (1000 * 60 * 60 * 24)).toInt()

        // The days format wins whenever a full day remains. Negative millis give zero or negative
        // days, so they fall through to the ended text.
        return if (days >= 1) {
            val str = context.getString(R.string.challenge_remaining_days)
            String.format(str, days)
        } else if (millis > 0) {
            val str = context.getString(R.string.challenge_remaining)
            String.format(str, hours, minutes, seconds)
        } else {
            context.getString(R.string.challenge_remaining_ended)
        }
    }
    fun getBettorsText(): CharSequence? {
        // Null when the list is null or empty, so the caller gets nothing to show.
        return if (challenge.getFollowingBettersIds() == null || challenge.getFollowingBettersIds().size == 0) {
            null
        } else {
            val bettorsCount: Int = challenge.getFollowingBettersIds().size
            val params = ArrayList<String>()
            val str: String
            val anonymous: String = context.getString(R.string.global_anonymous)
            // One or two bettors are named; with three or more, only the first is named and the
            // total count is passed as a string.
            when (bettorsCount) {
                1 -> {
                    str = context.getResources().getString(R.string.challenge_friend_has_answered)
                    // The localized anonymous label is handed to getUsername.
                    params.add(challenge.getFollowingBettersIds().get(0)!!.getUsername(anonymous))
                }
                2 -> {
                    str = context.getResources().getString(R.string.challenge_friends_have_answered)
                    params.add(challenge.getFollowingBettersIds().get(0)!!.getUsername(anonymous))
                    params.add(challenge.getFollowingBettersIds().get(1)!!.getUsername(anonymous))
                }
                else -> {
                    str = context.getResources().getString(R.string.challenge_many_friends_have_answered)
                    params.add(challenge.getFollowingBettersIds().get(0)!!.getUsername(anonymous))
                    params.add("" + challenge.getFollowingBettersIds().size)
                }
            }
            // The params array is spread into the template's format arguments, in the same order
            // they were added.
            val text = String.format(str, *params.toTypedArray())
            val ss = SpannableString(text)
            // Highlight every inserted value in the formatted text
            for (param in params) {
                // indexOf finds only the first occurrence, so a value that also appears earlier in
                // the template text highlights that earlier spot.
                val start: Int = text.indexOf(param)
                if (start >= 0) {
                    ss.setSpan(ForegroundColorSpan(Color.WHITE), start, start + param.length, 0)
                }
            }
            ss
        }
    }
    fun getAnswer(): Boolean? {
        // For the user's own completed challenge this is the result; for any bet status it is the
        // user's bet; otherwise null.
        return when (challenge.getPersonalisedStatus()) {
            COMPLETED_MINE -> challenge.getResult()
            AWAITING_RESPONSE_BET, IN_PROGRESS_BET, COMPLETED_BET_WIN, COMPLETED_BET_LOSS -> challenge.getBet()
            else -> null
        }
    }

    fun getBottomEmojiText(): String? {
        return when (challenge.getPersonalisedStatus()) {
            AWAITING_RESPONSE, COMPLETED -> context.getResources().getString(R.string.challenge_bottom_emoji_crying)
            AWAITING_RESPONSE_MINE -> context.getResources().getString(R.string.challenge_bottom_emoji_thinking)
            else -> null
        }
    }

    fun hasOptions(): Boolean {
        // Options are hidden only for the user's own cancelled challenge.
        return challenge.getPersonalisedStatus() != CANCELLED_MINE
    }

    fun getContestIndexText() : String?{
        if(challenge.getContest() != null){
            val index = challenge.getContest().position
            val total = challenge.getContest().contest.total
            // Joined as position/total, for example position 3 of 10 gives "3/10" after
            // NumberHelper formatting.
            return NumberHelper.format(index) + "/" +NumberHelper.format(total)
        }
        return null
    }

    fun getContestChoiceText() : String?{
        return if(challenge.isChoice()) context.getString(R.string.display_bet_yon_choice) else null
    }

    fun getContestSpecialText() : String?{
        val defaultBetPrice = SettingsHelper.getInstance().getDefaultBetPrice()
        // Only a price strictly above the default counts as special; an equal price returns null.
        return if(challenge.getBetPrice() > defaultBetPrice) context.getString(R.string.challenge_special_bet_price, NumberHelper.format(challenge.getBetPrice())) else null
    }

    fun showBottomHigh() : Boolean{
        return when(challenge.getPersonalisedStatus()){
            // IN_PROGRESS_BET also appears in showBottomLow, so both bottom rows show for that
            // status.
            IN_PROGRESS_BET, AWAITING_RESPONSE_BET, COMPLETED_BET_LOSS, COMPLETED_BET_WIN, COMPLETED_MINE-> true
            else -> false
        }
    }

    fun showBottomLow() : Boolean{
        return when(challenge.getPersonalisedStatus()){
            IN_PROGRESS_BET, AWAITING_RESPONSE_MINE, AWAITING_RESPONSE, COMPLETED-> true
            else -> false
        }
    }

    fun getPercentValue(answer: Boolean): String?{
        // Percentages appear only once the challenge is globally completed and the personalised
        // status is not plain COMPLETED; otherwise the result is null.
        if (challenge.getStatus() == Status.COMPLETED && challenge.getPersonalisedStatus() != PersonalizedStatus.COMPLETED) {
            return if (answer) {
                val text = context.getString(R.string.user_list_yes)
                // "%%" prints a literal percent sign, so 62 becomes "62%" followed by a newline
                // and the yes label.
                String.format(Locale.getDefault(), "%d%%", challenge.computePercentYes())+"\n"+text
            } else {
                val text = context.getString(R.string.user_list_no)
                String.format(Locale.getDefault(), "%d%%", challenge.computePercentNo())+"\n"+text;
            }
        }
        return null
    }

}
