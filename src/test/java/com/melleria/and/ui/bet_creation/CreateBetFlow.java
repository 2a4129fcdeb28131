package com.melleria.and.ui.bet_creation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melleria.and.AppHost;
import com.melleria.and.R;
import com.melleria.and.models.HashTag;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The user's steps through the app's bet creation (tab bar New bet, topic, question, publish). */
public final class CreateBetFlow {

    private CreateBetFlow() {
    }

    /** Taps New bet on the home screen; the topic picker that opens. */
    public static CreateBetActivity openFromHome(Activity home) {
        home.findViewById(R.id.new_bet_button).performClick();
        return (CreateBetActivity) AppHost.follow(home);
    }

    /** Types a topic and taps the entry with that tag once the search shows it; the details screen. */
    public static CreateBetDetailsActivity pickTopic(CreateBetActivity picker, String topic) {
        ListView list = picker.findViewById(R.id.list_view);
        int[] position = {-1};
        if (!AppHost.waitFor(() -> indexOf(list, topic) >= 0, 500)) {
            ((EditText) picker.findViewById(R.id.search_edit_text)).setText(topic);
        }
        AppHost.waitFor(() -> (position[0] = indexOf(list, topic)) >= 0);
        list.performItemClick(null, position[0], list.getItemIdAtPosition(position[0]));
        return (CreateBetDetailsActivity) AppHost.follow(picker);
    }

    /** Types the question on the page being shown. */
    public static void typeQuestion(CreateBetDetailsActivity details, String question) {
        question(details).setText(question);
        AppHost.idle();
    }

    /** The question field of the page being shown. */
    public static EditText question(CreateBetDetailsActivity details) {
        AppHost.settle(200);
        ViewPager pager = details.findViewById(R.id.challenge_question_pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.requireView().findViewById(R.id.subtitle);
    }

    /**
     * Taps publish; once the app went on to its share screen (the challenge was created), ends
     * that share as the user would (back) and returns true.
     */
    public static boolean publish(CreateBetDetailsActivity details) {
        while (shadowOf(details).getNextStartedActivityForResult() != null) {
            // earlier screens' starts
        }
        details.findViewById(R.id.validate_button).performClick();
        ShadowActivity.IntentForResult[] share = new ShadowActivity.IntentForResult[1];
        if (!AppHost.waitFor(() -> (share[0] = shadowOf(details).getNextStartedActivityForResult()) != null, 5_000)) {
            return false;
        }
        shadowOf(details).receiveResult(share[0].intent, Activity.RESULT_CANCELED, null);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the share screen, ended above
        }
        AppHost.idle();
        return true;
    }

    private static int indexOf(ListView list, String topic) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof HashTag && topic.equals(((HashTag) item).getTag())) {
                return i;
            }
        }
        return -1;
    }

}
