/*
 * Stand-in for Snapchat Creative Kit's com.snapchat.kit.sdk.creative.models.SnapLiveCameraContent: content that
 * opens Snapchat's camera with the attachment URL and sticker set on it (see SnapContent).
 */
package com.snapchat.kit.sdk.creative.models;

public class SnapLiveCameraContent extends SnapContent {
}
