/*
 * Stand-in for Snapchat Creative Kit's com.snapchat.kit.sdk.creative.api.SnapCreativeKitApi. Only the member the
 * app calls: send(SnapContent), which hands the content on to the Snapchat app (package com.snapchat.android) as
 * an ACTION_SEND intent whose extras carry the attachment URL and the sticker (file path, size, position,
 * rotation). Snapchat is not installed here: when no activity takes the intent, send logs it and returns.
 */
package com.snapchat.kit.sdk.creative.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.snapchat.kit.sdk.creative.models.SnapContent;

public class SnapCreativeKitApi {
    private static final String TAG = "SnapCreativeKitApi";
    private static final String SNAPCHAT_PACKAGE = "com.snapchat.android";

    private final Context context;

    public SnapCreativeKitApi(Context context) {
        this.context = context;
    }

    public void send(SnapContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(SNAPCHAT_PACKAGE).setType("image/png");
        content.putExtras(intent);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Snapchat is not installed", e);
        }
    }
}
