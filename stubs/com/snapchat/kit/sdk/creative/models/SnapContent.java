/*
 * Stand-in for Snapchat Creative Kit's com.snapchat.kit.sdk.creative.models.SnapContent, the content that
 * SnapCreativeKitApi.send hands to Snapchat: an attachment URL and a sticker.
 */
package com.snapchat.kit.sdk.creative.models;

import android.content.Intent;

import com.snapchat.kit.sdk.creative.media.SnapSticker;

public abstract class SnapContent {
    private String attachmentUrl;
    private SnapSticker snapSticker;

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public void setSnapSticker(SnapSticker snapSticker) {
        this.snapSticker = snapSticker;
    }

    /** The content as intent extras (stand-in only: used by SnapCreativeKitApi.send). */
    public void putExtras(Intent intent) {
        intent.putExtra("attachment_url", attachmentUrl);
        if (snapSticker != null) {
            snapSticker.putExtras(intent);
        }
    }
}
