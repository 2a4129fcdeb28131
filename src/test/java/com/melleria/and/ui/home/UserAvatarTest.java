/*
 * Checks that tapping another user's picture on their profile opens UserAvatarActivity. A 60 by 60
 * PNG is uploaded to bob's path in storage, then alice signs up and opens bob's profile through
 * Explore's search. The started activity is built from the captured intent. The test then waits
 * until the loaded bitmap is square and as wide as the ImageView. A tap on the image finishes the
 * viewer.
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

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.storage.FirebaseStorage;
import com.melleria.and.AppHost;
import com.melleria.and.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import standin.server.YonServer;

/** J20: the full-screen avatar of another user. */
@RunWith(RobolectricTestRunner.class)
public class UserAvatarTest {

    @Test
    public void tappingAnotherUsersPictureShowsItFullScreen() {
        AppHost.startServer();
        String bob = YonServer.registerUser("+33600000002", "bob");
        Bitmap picture = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored; the bytes are the picture that
        // gets uploaded.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The bucket name is project_id plus "-app". The picture is stored under users/<bob's id>
        // with no metadata, which is where the profile looks for bob's picture.
        FirebaseStorage.getInstance("gs://" + RuntimeEnvironment.getApplication().getString(R.string.project_id) + "-app")
                .getReference("users").child(bob).putStream(new ByteArrayInputStream(png.toByteArray()), null);
        AppHost.signUp("+33600000001", "alice");
        FragmentActivity home = (FragmentActivity) AppHost.launch(new Intent(Intent.ACTION_MAIN));

        Screen.profileOf(home, "bob").findViewById(R.id.user_image).performClick();
        Intent[] next = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(UserAvatarActivity.class.getName(), next[0].getComponent().getClassName());
        // Robolectric only records the start, so the viewer is built and set up from the intent
        // that was captured.
        Activity viewer = Robolectric.buildActivity(UserAvatarActivity.class, next[0]).setup().get();
        ImageView image = viewer.findViewById(R.id.user_image);
        // The square picture, fitted inside the screen (Picasso hands its pictures over in batches,
        // a moment later), in place of the 48 px placeholder.
        assertTrue(AppHost.waitFor(() -> {
            // Each poll moves the main looper on by 250 ms, which lets delayed posts, such as the
            // batched image delivery, run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // Both sides are compared with the view's width. This requires a square bitmap fitted
            // to the screen width, not the small placeholder.
            return image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == image.getWidth()
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == image.getWidth();
        }));

        // A tap goes back.
        image.performClick();
        // The tap must finish the viewer, which is how it goes back.
        assertTrue(viewer.isFinishing());
    }
}
