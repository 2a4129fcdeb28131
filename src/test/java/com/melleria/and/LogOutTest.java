/*
 * Drives the settings screen, reached from a launched Home, to log out or delete the account. It
 * confirms through the dialog or popup each one opens, then checks that the app returns to the
 * introduction with no signed-in uid. A third test removes the sign-in account outside the app and
 * checks that the next request signs the user out. Each test starts from a fresh server with one
 * signed-up user.
 */
package com.melleria.and;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.melleria.and.ui.home.HomeActivity;
import com.melleria.and.ui.introduction.IntroductionActivity;
import com.melleria.and.ui.settings.UserSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import standin.server.YonServer;

/** J9: log out and delete the account from the settings; a rejected session logs out by itself. */
@RunWith(RobolectricTestRunner.class)
public class LogOutTest {

    /**
     * The uid from setUp, used to ask the server whether the account still exists.
     */
    private String mUid;

    @Before
    public void setUp() {
        AppHost.startServer();
        mUid = AppHost.signUp("+33677777770", "bob");
    }

    /** The settings as the profile opens them from Home; then the row with that title tapped. */
    private static Activity tapSetting(int title) {
        Activity home = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(HomeActivity.class, home.getClass());
        // Starts settings from a plain activity, as another screen would; follow returns the
        // settings screen itself.
        Activity settings = AppHost.startFrom(UserSettingsActivity::start);
        RecyclerView list = settings.findViewById(R.id.recycler_view);
        // Log out and delete are the last rows.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppHost.idle();
        // Only rows laid out as children are searched, so the wanted row must be on screen after
        // the scroll.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Compares each row's title text with the string resource; rows without a TextView
            // title are skipped.
            if (row.findViewById(R.id.title) instanceof TextView && settings.getString(title).contentEquals(((TextView) row.findViewById(R.id.title)).getText())) {
                row.performClick();
                AppHost.idle();
                return settings;
            }
        }
        // The message lists the screen's visible texts, showing which rows were there.
        throw new AssertionError("No row " + settings.getString(title) + " in " + AppHost.describe(settings));
    }

    @Test
    public void logOutLeadsToTheIntroduction() {
        Activity settings = tapSetting(R.string.settings_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // follow starts the activities the log-out asked for and returns the last one.
        assertEquals(IntroductionActivity.class, AppHost.follow(settings).getClass());
        assertNull(FirebaseAuth.getInstance().getUid());
        // The account stays on the server.
        YonServer.call(mUid, "GET", "/app/users/user/" + mUid, null);
    }

    @Test
    public void deleteAccountDeletesItOnTheServer() {
        Activity settings = tapSetting(R.string.settings_delete_account);
        // Deletion is confirmed in a fragment tagged "popup" rather than an AlertDialog; button_1
        // is the button this test presses to confirm.
        View popup = ((FragmentActivity) settings).getSupportFragmentManager().findFragmentByTag("popup").requireView();
        popup.findViewById(R.id.button_1).performClick();
        assertEquals(IntroductionActivity.class, AppHost.follow(settings).getClass());
        assertNull(FirebaseAuth.getInstance().getUid());
        // Once the account is gone, the server call throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> YonServer.call(mUid, "GET", "/app/users/user/" + mUid, null));
    }

    @Test
    public void aSessionTheServerRejectsLogsOut() {
        Activity home = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        // The sign-in account is removed elsewhere: its token no longer opens the server, and
        // cannot be renewed.
        FirebaseAuth.deleteUser(mUid);
        ((HomeActivity) home).onFeaturedUsersRequested();
        // follow starts whatever screen that request opened.
        Activity screen = AppHost.follow(home);
        // The sign-out caused by the rejected token can come after that screen starts, hence the
        // wait.
        assertTrue(AppHost.waitFor(() -> FirebaseAuth.getInstance().getUid() == null));
        // A second follow picks up the introduction that the sign-out started.
        assertEquals(IntroductionActivity.class, AppHost.follow(screen).getClass());
    }
}
