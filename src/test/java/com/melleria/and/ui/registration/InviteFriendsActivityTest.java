/*
 * Tests the invite screen in its two modes. A shared setUp starts the server, signs up bob and
 * puts Alice and Carol in the address book. The select helper grants the contacts permission,
 * waits for the list and ticks rows by their displayed name. In inviting mode, the header button
 * opens a popup that asks for a sender name, and confirming sends one server invitation covering
 * every ticked number, then Home opens. In sharing mode, the same button hands off to the SMS app
 * through ACTION_SENDTO, and no server invitation is made.
 */
package com.melleria.and.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.AppHost;
import com.melleria.and.R;
import com.melleria.and.TestContacts;
import com.melleria.and.ui.home.HomeActivity;
import com.melleria.and.ui.registration.views.InviteContactListItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.server.YonServer;

/** J8: invite contacts by SMS through the server, or share with them through the SMS app. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsActivityTest {

    /**
     * Bob's uid from sign-up, used to read his invitations back from the server.
     */
    private String mBob;

    @Before
    public void setUp() {
        AppHost.startServer();
        mBob = AppHost.signUp("+33666666660", "bob");
        AppHost.loadUser();
        TestContacts.fill(new String[]{"Alice", "+33 6 66 66 66 61"}, new String[]{"Carol", "+33 6 66 66 66 62"});
    }

    /** The contacts, once the user allowed reading them; then the named ones ticked. */
    private static void select(Activity screen, String... names) {
        AppHost.grantRequestedPermissions(screen);
        RecyclerView list = screen.findViewById(R.id.activity_invite_friends_recycler_view);
        // Four children for two contacts: the list also holds rows of other kinds, which is why
        // the loop below checks each row's type.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 4));
        for (String name : names) {
            // A name that matches no row ticks nothing and fails nothing here; only the assertions
            // later reveal it.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (row instanceof InviteContactListItemView
                        && name.equals(((TextView) row.findViewById(R.id.list_item_view_invite_contact_name)).getText().toString())) {
                    row.findViewById(R.id.list_item_view_invite_contact_click_area).performClick();
                    AppHost.idle();
                    // Stops at the first matching row so each name ticks one contact; idle lets
                    // the tick take effect before the next name is searched.
                    break;
                }
            }
        }
    }

    @Test
    public void invitingSendsOneInvitationForTheSelectedContacts() {
        Activity screen = AppHost.startFrom(InviteFriendsActivity::startInviting);
        select(screen, "Alice", "Carol");
        screen.findViewById(R.id.activity_invite_friends_header_skip_bt).performClick();
        AppHost.idle();
        // The sender-name popup is the fragment tagged popup; requireView throws if it has no view
        // yet.
        View popup = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("popup").requireView();
        ((EditText) popup.findViewById(R.id.edit_text)).setText("Bob");
        popup.findViewById(R.id.button_1).performClick();

        assertTrue(AppHost.waitFor(screen::isFinishing));
        AppHost.settle(1_000);
        List<String> invitations = YonServer.invitations(mBob);
        assertEquals(1, invitations.size());
        // The single invitation must carry both numbers in compact form plus the sender name typed
        // in the popup.
        assertTrue(invitations.get(0), invitations.get(0).contains("+33666666661") && invitations.get(0).contains("+33666666662")
                && invitations.get(0).contains("Bob"));
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, ShadowToast.shownToastCount());
        assertEquals(screen.getString(R.string.invite_friends_success), ShadowToast.getTextOfLatestToast());
        // Besides the toast, a finished invite leads to Home.
        assertEquals(HomeActivity.class, AppHost.follow(screen).getClass());
    }

    @Test
    public void sharingOpensTheSmsAppForTheSelectedContacts() {
        // A bare activity serves as the caller because startSharing needs one to start from;
        // follow then returns the screen it opened.
        Activity caller = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        InviteFriendsActivity.startSharing(caller, "Play with me", "https://yon.test/x", 7);
        Activity screen = AppHost.follow(caller);
        select(screen, "Carol");
        screen.findViewById(R.id.activity_invite_friends_header_skip_bt).performClick();
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Only Carol is ticked, and her number reaches the SMS URI exactly as stored in contacts,
        // spaces kept.
        assertEquals("smsto:+33 6 66 66 66 62", sms.getData().toString());
        // The SMS body is the message text, a newline, then the link.
        assertEquals("Play with me\nhttps://yon.test/x", sms.getStringExtra("sms_body"));
        assertTrue(YonServer.invitations(mBob).isEmpty());
    }
}
