/*
 * Launches the app without signing up and checks that the introduction has three pages, starting
 * with the first step's title. It then jumps to the last page, taps Start, and checks that the
 * introduction finishes and that the next activity is PhoneNumberActivity.
 */
package com.melleria.and.ui.introduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.melleria.and.AppHost;
import com.melleria.and.R;
import com.melleria.and.ui.registration.PhoneNumberActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: the introduction's three pages, then Start opens the phone number entry. */
@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest {

    @Test
    public void slidesThroughThePagesThenStarts() {
        AppHost.startServer();
        Activity intro = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        ViewPager pager = intro.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(AppHost.texts(intro).contains(intro.getString(R.string.intro_step_one_title)));

        // Index 2 is the third and last page; false skips the smooth scroll, so idling is enough
        // to settle it.
        pager.setCurrentItem(2, false);
        AppHost.idle();
        assertEquals(2, pager.getCurrentItem());

        intro.findViewById(R.id.start_button).performClick();
        assertTrue(intro.isFinishing());
        // AppHost.follow gives the activity the introduction started, which must be the phone
        // number entry.
        assertEquals(PhoneNumberActivity.class, AppHost.follow(intro).getClass());
    }
}
