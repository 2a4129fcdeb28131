/*
 * Opens a picker that offers image documents plus every installed camera app, then turns the
 * activity result into a Uri and a rotated Bitmap. changeProfileImage first requests storage
 * permissions and starts the chooser for a result only if they are granted. Camera apps write into
 * a fixed temporary file on external storage. onPickFileActivityResult either returns the picked
 * document's Uri or renames that temporary file to a timestamped name, and obtainBitmapFromUri
 * then decodes the Uri and applies the EXIF rotation.
 */
package com.melleria.and.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.exifinterface.media.ExifInterface;

import com.melleria.and.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Deprecated
public class AvatarHelper {

    private static final String CAMERA_FILE_EXTENSION = ".jpg";
    private static final String CAMERA_VIDEO_FILE_EXTENSION = ".mp4";
    private static final String PROJECT_FOLDER_NAME = "YESorNO";

    /**
     * Both permissions are requested before the chooser opens; a false grant flag ends the flow
     * silently.
     */
    private static final String[] externalStorage =
            {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Fixed path that every camera intent writes to; onPickFileActivityResult renames it away
     * after a capture, so the same name can be reused by the next capture.
     */
    private static final File
            TMP_PICTURE_FILE = new File(Environment.getExternalStorageDirectory() + File.separator +
            PROJECT_FOLDER_NAME + File.separator + "picture_tmp" + CAMERA_FILE_EXTENSION);

    private static final File
            TMP_VIDEO_FILE = new File(Environment.getExternalStorageDirectory() + File.separator +
            PROJECT_FOLDER_NAME + File.separator + "tmp_video" + CAMERA_FILE_EXTENSION);

    public static void changeProfileImage(Activity activity, int requestCode) {
        PermissionsHelper.getInstance().requestPermissions(activity, externalStorage, (permission, isGranted) -> {
            if (isGranted)
                doStartGetPicture(activity, requestCode);
        });
    }

    /**
     * Starting from the fragment delivers the result to the fragment's onActivityResult instead of
     * the activity's.
     */
    public static void changeProfileImage(AppCompatDialogFragment fragment, int requestCode) {
        PermissionsHelper.getInstance().requestPermissions(fragment.requireActivity(), externalStorage, (permission, isGranted) -> {
            if (isGranted)
                doStartGetPicture(fragment, requestCode);
        });
    }

    private static void doStartGetPicture(Activity activity, int requestCode) {
        Intent chooserIntent = createIntent(activity);
        activity.startActivityForResult(chooserIntent, requestCode);
    }

    private static void doStartGetPicture(AppCompatDialogFragment fragment, int requestCode) {
        Intent chooserIntent = createIntent(fragment.requireContext());
        fragment.startActivityForResult(chooserIntent, requestCode);
    }

    /**
     * Builds a chooser whose main entry is an ACTION_OPEN_DOCUMENT picker limited to openable
     * single images, with one explicit capture intent per camera activity added alongside it, each
     * told through EXTRA_OUTPUT to write TMP_PICTURE_FILE.
     */
    @SuppressWarnings("MissingPermission")
    private static Intent createIntent(Context context) {
        Intent documentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        documentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        documentIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        documentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        documentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        documentIntent.setType("image/*");

        String title = context.getString(R.string.sign_up_picture_prompt);

        Intent chooserIntent = Intent.createChooser(documentIntent, title);

        // Makes sure the project folder exists before any camera app is asked to write into it;
        // mkdir creates only this one level.
        if (TMP_PICTURE_FILE.getParent() != null) {
            File root = new File(TMP_PICTURE_FILE.getParent());
            if (!root.exists()) {
                root.mkdir();
            }
        }

        // Add camera intent
        List<Intent> intentList = new ArrayList<>();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Each activity able to handle image capture gets its own explicit intent, so the chooser
        // lists every camera app separately.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(cameraIntent, 0);
        for (ResolveInfo resInfo : list) {
            String packageName = resInfo.activityInfo.packageName;
            Intent intent = new Intent(cameraIntent);
            intent.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(TMP_PICTURE_FILE));

            intentList.add(intent);
        }

        // EXTRA_INITIAL_INTENTS shows the camera entries ahead of the targets of the document
        // picker.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));

        return Intent.createChooser(chooserIntent, title);
    }

    /**
     * Builds a destination Uri in the project folder, creating the folder tree; a capture at
     * millisecond time 1000 gives IMG_YESORNO_1000.jpg.
     */
    private static Uri getCameraOutputFile() {
        File root = new File(Environment.getExternalStorageDirectory() + File.separator + PROJECT_FOLDER_NAME + File.separator);
        root.mkdirs();
        String fname = String.format(Locale.getDefault(), "IMG_" + PROJECT_FOLDER_NAME.toUpperCase() + "_%d%s", new Date().getTime(), CAMERA_FILE_EXTENSION);
        return Uri.fromFile(new File(root, fname));
    }

    /**
     * Same as the picture variant, with a VID_ prefix and the .mp4 extension.
     */
    private static Uri getCameraVideoOutputFile() {
        File root = new File(Environment.getExternalStorageDirectory() + File.separator + PROJECT_FOLDER_NAME + File.separator);
        root.mkdirs();
        String fname = String.format(Locale.getDefault(), "VID_" + PROJECT_FOLDER_NAME.toUpperCase() + "_%d%s", new Date().getTime(), CAMERA_VIDEO_FILE_EXTENSION);
        return Uri.fromFile(new File(root, fname));
    }

    /**
     * Either obtain uri from result intent or from folder if it was camera action
     *
     * @param data intent
     * @return uri
     */

    public static Uri onPickFileActivityResult(Intent data) {
        // Stays null when a camera result cannot be moved into place.
        Uri resultUri = null;

        // A result counts as a camera capture when there is no intent, when the intent has neither
        // action nor data, or when its action is ACTION_IMAGE_CAPTURE; anything else is a picked
        // document.
        boolean isCamera = (data == null || (data.getAction() == null && data.getData() == null)) ||
                MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction());

        if (isCamera) {
            File file;
            Uri uri;
            // The picture temp file takes priority; only when it is absent are the video temp file
            // and a VID_ name tried.
            if (TMP_PICTURE_FILE.exists()) {
                file = TMP_PICTURE_FILE;
                uri = getCameraOutputFile();
            } else {
                file = TMP_VIDEO_FILE;
                uri = getCameraVideoOutputFile();
            }

            String resultPath = uri.getPath();
            // The Uri is returned only if the temp file exists and the rename succeeds; renameTo
            // moves the file, which frees the fixed temp path for the next capture.
            if (file.exists() && resultPath != null && file.renameTo(new File(resultPath))) {
                resultUri = uri;
            }
        } else {
            // data is non-null here, because a null intent was already classed as a camera result.
            resultUri = data.getData();
        }

        return resultUri;
    }

    /**
     * Decodes the full image through the content resolver, then reads EXIF orientation from a
     * second stream and rotates to match; any IOException is printed and null is returned.
     */
    public static Bitmap obtainBitmapFromUri(Context context, Uri resultUri) {
        Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), resultUri);

            // Below API 24 the bitmap is returned exactly as decoded, without orientation
            // correction.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                InputStream inputStream = context.getContentResolver().openInputStream(resultUri);
                ExifInterface ei = new ExifInterface(inputStream);
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                // Only the three rotation tags change the image; flipped, transposed or unknown
                // orientations fall to default and stay as decoded.
                switch(orientation) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bitmap = rotateImage(bitmap, 90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bitmap = rotateImage(bitmap, 180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmap = rotateImage(bitmap, 270);
                        break;

                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        break;
                }
            }

            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * createBitmap sizes the output to the rotated bounds, so rotating a 400x300 bitmap by 90 or
     * 270 degrees gives 300x400; the true flag turns on filtering.
     */
    private static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }
}
