package com.melleria.and.ui.registration;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.melleria.and.AppHost;
import com.melleria.and.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import standin.server.YonServer;

/** J5: a nickname (and the picture picked) creates the account (an empty one is refused), then the friends step. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSetUpActivityTest {

    @Test
    public void anEmptyNicknameIsRefusedANicknameCreatesTheAccount() throws Exception {
        AppHost.startServer();
        String uid = AppHost.signIn("+33633333333");
        Activity profile = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(ProfileSetUpActivity.class, profile.getClass());
        EditText name = profile.findViewById(R.id.user_name);
        View next = profile.findViewById(R.id.next_button);

        // Nothing typed, or only what the nickname filter drops: no Next, and Done sends nothing.
        name.setText(" !");
        assertEquals("", name.getText().toString());
        assertEquals(View.GONE, next.getVisibility());
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.settle(500);
        assertFalse(profile.isFinishing());
        // No account on the server yet.
        assertThrows(IllegalStateException.class, () -> YonServer.call(uid, "GET", "/app/users/user/" + uid, null));

        // The picker answers with a picture.
        File picture = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ((ProfileSetUpActivity) profile).onActivityResult(990, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        name.setText("bob_7");
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        // The user looks away (another app over the screen) while the account is created.
        getInstrumentation().callActivityOnPause(profile);
        getInstrumentation().callActivityOnResume(profile);
        assertEquals(FindMyFriendsActivity.class, AppHost.follow(profile).getClass());
        assertTrue(YonServer.call(uid, "GET", "/app/users/user/" + uid, null).contains("\"username\":\"bob_7\""));
        assertEquals("bob_7", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertTrue(FirebaseStorage.getInstance("gs://" + profile.getString(R.string.project_id) + "-app")
                .getReference("users").child(uid).getBytes(1 << 20).isSuccessful());
    }
}
