/*
 * Tests the SMS code screen as the phone number screen opens it. codeScreen waits for the country
 * spinner, enters a US number, taps Next and follows to the code screen. enter types a code,
 * checks that Done is enabled and taps it. The tests check three things: a wrong code leaves the
 * user signed out on an editable screen while the right code leads a new user to profile setup; a
 * registered user goes Home even when paused mid-sign-in; and Back returns to the number screen
 * with the number formatted.
 */
package com.melleria.and.ui.registration;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.melleria.and.AppHost;
import com.melleria.and.R;
import com.melleria.and.ui.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: the code signs in (a wrong one does not), then routes by the account's state. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCodeActivityTest {

    /**
     * The international form of the number that codeScreen types; SMS codes are looked up by this
     * string.
     */
    private static final String NUMBER = "+1 650-253-0000";

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    /** The code screen as the number screen opens it. */
    private static Activity codeScreen() {
        Activity screen = AppHost.startFrom(caller -> PhoneNumberActivity.start(caller, null));
        Spinner country = screen.findViewById(R.id.country);
        // The countries load asynchronously; the result of waitFor is not asserted here.
        AppHost.waitFor(() -> country.getSelectedItem() != null);
        ((EditText) screen.findViewById(R.id.phone_number)).setText("6502530000");
        screen.findViewById(R.id.next_button).performClick();
        Activity code = AppHost.follow(screen);
        assertEquals(PhoneCodeActivity.class, code.getClass());
        return code;
    }

    private static void enter(Activity code, String text) {
        ((EditText) code.findViewById(R.id.code)).setText(text);
        assertTrue(code.findViewById(R.id.done_button).isEnabled());
        code.findViewById(R.id.done_button).performClick();
    }

    @Test
    public void aWrongCodeDoesNotSignInTheRightOneLeadsANewUserToTheProfile() {
        Activity code = codeScreen();
        // Nothing is tried before the user types a code: Done stays off.
        assertFalse(code.findViewById(R.id.done_button).isEnabled());
        String right = AppHost.smsCode(NUMBER);
        // Picks a code certain to be wrong: 654321 if the right code is 123456, otherwise 123456.
        enter(code, right.equals("123456") ? "654321" : "123456");
        AppHost.settle(500);
        // A null uid means Firebase did not sign anyone in.
        assertNull(FirebaseAuth.getInstance().getUid());
        assertFalse(code.isFinishing());
        // After a wrong code the field stays editable so the user can retry.
        assertTrue(((EditText) code.findViewById(R.id.code)).isEnabled());

        enter(code, right);
        assertEquals(ProfileSetUpActivity.class, AppHost.follow(code).getClass());
    }

    @Test
    public void aRegisteredUserGoesHome() {
        AppHost.signUp(NUMBER, "alice");
        // The account exists on the server, but signing out makes the code screen perform a real
        // sign-in.
        FirebaseAuth.getInstance().signOut();
        Activity code = codeScreen();
        enter(code, AppHost.smsCode(NUMBER));
        // The user looks away (another app over the screen) while the sign-in runs.
        getInstrumentation().callActivityOnPause(code);
        getInstrumentation().callActivityOnResume(code);
        // The pause and resume happen after Done is tapped, while the sign-in may still be
        // running.
        assertEquals(HomeActivity.class, AppHost.follow(code).getClass());
    }

    @Test
    public void backReturnsToTheNumberFilledIn() {
        Activity code = codeScreen();
        code.onBackPressed();
        Activity number = AppHost.follow(code);
        assertEquals(PhoneNumberActivity.class, number.getClass());
        // Back restores the number in its national formatted form.
        assertEquals("(650) 253-0000", ((EditText) number.findViewById(R.id.phone_number)).getText().toString());
    }
}
