/*
 * Checks which screen the launcher ends on for three sign-in states. The states are no user, a
 * signed-in phone whose account is missing on the server, and a signed-up user.
 */
package com.melleria.and;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.melleria.and.io.SessionManager;
import com.melleria.and.ui.home.HomeActivity;
import com.melleria.and.ui.introduction.IntroductionActivity;
import com.melleria.and.ui.registration.ProfileSetUpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the launcher routes by the sign-in state. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        // Runs before each test, so no sign-in, account or singleton carries over from the
        // previous test.
        AppHost.startServer();
    }

    @Test
    public void signedOutOpensTheIntroduction() {
        assertEquals(IntroductionActivity.class, AppHost.launch(new Intent(Intent.ACTION_MAIN)).getClass());
    }

    @Test
    public void signedInWithoutANameOpensTheProfileSetUp() {
        // signIn creates only the sign-in account, and without signUp the server holds no user for
        // it.
        AppHost.signIn("+33611111111");
        assertEquals(ProfileSetUpActivity.class, AppHost.launch(new Intent(Intent.ACTION_MAIN)).getClass());
    }

    @Test
    public void signedInUserIsLoadedAndOpensHome() {
        String uid = AppHost.signUp("+33622222222", "alice");
        assertEquals(HomeActivity.class, AppHost.launch(new Intent(Intent.ACTION_MAIN)).getClass());
        // Launching also loads the user into the session, and its id must match the uid signUp
        // returned.
        assertEquals(uid, SessionManager.getInstance().getUserId());
    }
}
