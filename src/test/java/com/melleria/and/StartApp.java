package com.melleria.and;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the stand-in server, launches the app's launcher
 * activity and prints the screen that shows. -Dlink=yesorno://... hands a link to the app as a
 * VIEW intent would; -Dphone=... -Dname=... starts it on a device where that user is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppHost.startServer();
        String phone = System.getProperty("phone", "");
        if (!phone.isEmpty()) {
            AppHost.signUp(phone, System.getProperty("name", "alice"));
        }
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Activity screen = AppHost.launch(intent);
        AppHost.settle(1_000);
        System.out.println("SCREEN " + AppHost.describe(screen));
    }
}
