/*
 * Stand-in for Snapchat Creative Kit's com.snapchat.kit.sdk.creative.media.SnapMediaFactory. Only the member the
 * app calls: getSnapStickerFromFile(File), which refuses a file over the kit's sticker limit (1 MB) with
 * SnapStickerSizeException.
 */
package com.snapchat.kit.sdk.creative.media;

import com.snapchat.kit.sdk.creative.exceptions.SnapStickerSizeException;

import java.io.File;

public class SnapMediaFactory {
    private static final long MAX_STICKER_BYTES = 1024 * 1024;

    public SnapSticker getSnapStickerFromFile(File file) throws SnapStickerSizeException {
        if (file.length() > MAX_STICKER_BYTES) {
            throw new SnapStickerSizeException("Sticker file is " + file.length() + " bytes, over the limit of "
                    + MAX_STICKER_BYTES);
        }
        return new SnapSticker(file);
    }
}
