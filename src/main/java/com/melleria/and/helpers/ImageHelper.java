package com.melleria.and.helpers;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageHelper {

    /**
     * Crops the centre square, e.g. 400x300 keeps the 300x300 middle. A square bitmap is returned
     * as the same object.
     */
    public static Bitmap squareImage(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        if (source.getWidth() == size && source.getHeight() == size) {
            return source;
        }
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        return Bitmap.createBitmap(source, x, y, size, size);
    }

    /**
     * Rotating by 90 or 270 swaps the dimensions, e.g. 400x300 becomes 300x400. The filter flag
     * smooths the resampled pixels.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }
}
