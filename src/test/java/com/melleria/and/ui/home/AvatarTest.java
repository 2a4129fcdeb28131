/*
 * Checks that a picture picked from the profile dialog is uploaded and shown as the avatar.
 * HomeActivity is rebuilt with an ActivityController from the intent that the launch queued, so
 * the test can drive its lifecycle. The test then taps the avatar and grants the permission
 * request through the activity that request starts. It answers the picker with a generated PNG,
 * pauses and resumes mid-upload, and polls both Firebase Storage and the ImageView.
 */
package com.melleria.and.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.storage.FirebaseStorage;
import com.melleria.and.AppHost;
import com.melleria.and.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** J19: changing one's own avatar from the profile dialog. */
@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

    @Test
    public void pickedPictureBecomesTheAvatar() throws Exception {
        AppHost.startServer();
        String alice = AppHost.signUp("+33600000001", "alice");
        // Under Robolectric, starting an activity only records the intent; the controller below
        // builds HomeActivity from it so pause and resume can be called later.
        HomeActivity.start(AppHost.launch(new Intent(Intent.ACTION_MAIN)));
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        FragmentActivity home = controller.get();
        home.findViewById(R.id.profile_button).performClick();
        assertTrue(AppHost.waitFor(() -> Screen.dialog(home, HomeActivity.MAIN_FRAGMENT) != null
                && Screen.shows(Screen.dialog(home, HomeActivity.MAIN_FRAGMENT), "alice")));
        ImageView avatar = Screen.dialog(home, HomeActivity.MAIN_FRAGMENT).findViewById(R.id.user_image);
        avatar.performClick();

        // The permission screen asks; the user allows.
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand out the intent it captured; the first started
        // activity after the tap is the permission screen.
        assertTrue(AppHost.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        // The permission activity's class is loaded by the name in the intent and set up so its
        // recorded permission request can be read.
        Activity permissions = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is answered as granted.
        int[] granted = new int[request.requestedPermissions.length];
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        AppHost.idle();

        // The picker answers with a picture.
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        // The picker must be started for result with request code 990; receiveResult routes the
        // answer back through the recorded intent.
        assertEquals(990, picker.requestCode);
        File picture = File.createTempFile("picked", ".png");
        // A 40 by 30 bitmap is written as a PNG to a temp file, whose file Uri is the data of the
        // picker's answer.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The user leaves the app before the upload ends, and comes back.
        controller.pause().resume();

        assertTrue(AppHost.waitFor(() -> FirebaseStorage.getInstance("gs://" + home.getString(R.string.project_id) + "-app")
                .getReference("users").child(alice).getBytes(1 << 20).isSuccessful()));
        // The profile shows it, fitted to the avatar (Picasso hands it over a moment later).
        assertTrue(AppHost.waitFor(() -> {
            // Each poll advances the main looper 250 ms so delayed image delivery can run;
            // matching the bitmap width to the view width shows the image was fitted rather than
            // left at 40 pixels.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return avatar.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == avatar.getWidth();
        }));
    }
}
