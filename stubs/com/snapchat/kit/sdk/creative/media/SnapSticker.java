/*
 * Stand-in for Snapchat Creative Kit's com.snapchat.kit.sdk.creative.media.SnapSticker: a sticker file with the
 * size, position and rotation the app sets.
 */
package com.snapchat.kit.sdk.creative.media;

import java.io.File;

public class SnapSticker {
    private final File file;
    private float width;
    private float height;
    private float posX;
    private float posY;
    private float rotationDegreesClockwise;

    SnapSticker(File file) {
        this.file = file;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }

    public void setRotationDegreesClockwise(float rotationDegreesClockwise) {
        this.rotationDegreesClockwise = rotationDegreesClockwise;
    }

    /** The sticker as intent extras (stand-in only: used by SnapCreativeKitApi.send). */
    public void putExtras(android.content.Intent intent) {
        intent.putExtra("sticker_path", file.getAbsolutePath())
                .putExtra("sticker_width", width)
                .putExtra("sticker_height", height)
                .putExtra("sticker_pos_x", posX)
                .putExtra("sticker_pos_y", posY)
                .putExtra("sticker_rotation", rotationDegreesClockwise);
    }
}
