package com.melleria.and.ui.registration;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.melleria.and.AppHost;
import com.melleria.and.R;
import com.melleria.and.ui.registration.models.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3: a country, a number formatted as typed, Next only for a valid number, then verification. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberActivityTest {

    @Test
    public void onlyAValidNumberIsSentForVerification() {
        AppHost.startServer();
        Activity screen = AppHost.startFrom(caller -> PhoneNumberActivity.start(caller, null));
        Spinner country = screen.findViewById(R.id.country);
        EditText phone = screen.findViewById(R.id.phone_number);
        // The device's country (en-US here) is chosen once the countries are listed.
        assertTrue(AppHost.waitFor(() -> country.getSelectedItem() != null));
        assertEquals("US", ((Country) country.getSelectedItem()).getCountryCode());

        phone.setText("650253000");
        assertFalse(screen.findViewById(R.id.next_button).isEnabled());
        phone.setText("6502530000");
        assertEquals("(650) 253-0000", phone.getText().toString());
        assertTrue(screen.findViewById(R.id.next_button).isEnabled());

        screen.findViewById(R.id.next_button).performClick();
        // The user looks away (another app over the screen) while the number is sent.
        getInstrumentation().callActivityOnPause(screen);
        getInstrumentation().callActivityOnResume(screen);
        Activity code = AppHost.follow(screen);
        assertEquals(PhoneCodeActivity.class, code.getClass());
        // The number went to verification in its international form: its code was "sent".
        assertNotNull(AppHost.smsCode("+1 650-253-0000"));
        assertTrue(AppHost.texts(code).toString().contains("+1 650-253-0000"));
    }
}
