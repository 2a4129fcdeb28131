/*
 * Stand-in for Snapchat Creative Kit's com.snapchat.kit.sdk.SnapCreative (the kit is not on Maven Central).
 * Only the members the app calls: getApi(Context) and getMediaFactory(Context).
 */
package com.snapchat.kit.sdk;

import android.content.Context;

import com.snapchat.kit.sdk.creative.api.SnapCreativeKitApi;
import com.snapchat.kit.sdk.creative.media.SnapMediaFactory;

public final class SnapCreative {
    private SnapCreative() {
    }

    public static SnapCreativeKitApi getApi(Context context) {
        return new SnapCreativeKitApi(context);
    }

    public static SnapMediaFactory getMediaFactory(Context context) {
        return new SnapMediaFactory();
    }
}
