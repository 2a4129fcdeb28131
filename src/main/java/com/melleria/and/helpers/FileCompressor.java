package com.melleria.and.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns a camera photo into the square JPEG sent as the profile picture.
 */
public class FileCompressor {

    private final Context mContext;

    public FileCompressor(Context context) {
        mContext = context;
    }

    /**
     * Reads the photo, turns it upright from its EXIF orientation, crops the centre square, scales
     * it down to 512 px and writes it as a JPEG (quality 90) to a new file of the same name in the
     * cache directory. The original file is left as it is.
     */
    public File compressToSquareFile(File imageFile) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("Cannot decode " + imageFile);
        }

        int orientation = new ExifInterface(imageFile.getAbsolutePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = ImageHelper.rotateImage(bitmap, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = ImageHelper.rotateImage(bitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = ImageHelper.rotateImage(bitmap, 270);
                break;
            default:
                break;
        }

        bitmap = Utils.resizeBitmap(ImageHelper.squareImage(bitmap));

        File compressed = new File(mContext.getCacheDir(), imageFile.getName());
        try (FileOutputStream out = new FileOutputStream(compressed)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return compressed;
    }
}
