/*
 * Stand-in for Snapchat Creative Kit's com.snapchat.kit.sdk.creative.exceptions.SnapStickerSizeException: thrown
 * by SnapMediaFactory.getSnapStickerFromFile for a sticker file over the size limit.
 */
package com.snapchat.kit.sdk.creative.exceptions;

public class SnapStickerSizeException extends Exception {
    public SnapStickerSizeException(String message) {
        super(message);
    }
}
