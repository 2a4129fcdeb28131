/*
 * Runs an avatar pick for one activity. After a batch permission check it opens a chooser offering
 * image documents and every camera app, with camera output sent to a fresh file exposed through a
 * FileProvider. The activity must pass its onActivityResult arguments to getFileFromResult or
 * getUriFromResult on this same instance, because the camera path depends on the file remembered
 * in mPhotoFile. Camera photos are compressed to a square file, while gallery picks are decoded,
 * rotated from EXIF and squared.
 */
package com.melleria.and.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.melleria.and.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AvatarHelper2 {

    /**
     * Only REQUEST_CHOOSER_INTENT is passed to startActivityForResult; this code and the next are
     * labels that the result methods map a chooser result onto.
     */
    private static final int REQUEST_TAKE_PHOTO = 991;
    private static final int REQUEST_GALLERY_PHOTO = 992;
    public static final int REQUEST_CHOOSER_INTENT = 990;

    private final Activity mActivity;
    private final FileCompressor mCompressor;

    /**
     * Held only in memory on this instance; set when the chooser opens and replaced by the
     * compressed copy after each camera result is read.
     */
    private File mPhotoFile;

    public AvatarHelper2(Activity activity) {
        mActivity = activity;
        mCompressor = new FileCompressor(mActivity);
    }

    /**
     * Opens the chooser only when all four permissions are granted, and offers a settings dialog
     * when any was permanently denied. Rationale prompts are skipped by continuing the request at
     * once, and onSameThread delivers the callbacks on the calling thread.
     */
    public void requestStoragePermission() {
        Dexter.withActivity(mActivity)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            dispatchIntent();
                        }

                        if (report.isAnyPermissionPermanentlyDenied()) {
                            showSettingsDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).withErrorListener(error -> Toast.makeText(mActivity.getApplicationContext(), "Error occurred! ", Toast.LENGTH_SHORT).show())
                .onSameThread()
                .check();
    }

    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Need Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", (dialog, which) -> {
            dialog.cancel();
            openSettings();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();

    }

    private void openSettings() {
        // Opens this app's details page in system settings, where its permissions can be switched
        // on.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
        intent.setData(uri);
        mActivity.startActivity(intent);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "JPEG_" + String.valueOf(System.currentTimeMillis()) + "_";
        // getExternalFilesDir may return null, in which case createTempFile falls back to the
        // system temp directory.
        File storageDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // createTempFile adds a unique part between prefix and suffix, giving names like
        // JPEG_<millis>_<unique>.jpg.
        return File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir
        );
    }

    /**
     * The chooser opens only when the temp file could be created; if creation throws, the error is
     * printed and nothing is shown.
     */
    @SuppressWarnings("MissingPermission")
    private void dispatchIntent() {
        Intent documentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        documentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        documentIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        documentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        documentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        documentIntent.setType("image/*");

        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (photoFile != null) {
            // Camera apps get a content Uri from the FileProvider instead of a file Uri, and this
            // authority string has to match the provider's declaration.
            Uri photoURI = FileProvider.getUriForFile(mActivity, "com.melleria.and.fileprovider", photoFile);

            // Remembered because a camera result is recognized only by having no data Uri, so the
            // result methods must find the photo here.
            mPhotoFile = photoFile;

            String title = mActivity.getString(R.string.sign_up_picture_prompt);

            Intent chooserIntent = Intent.createChooser(documentIntent, title);

            // Add camera intent
            List<Intent> intentList = new ArrayList<>();
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            PackageManager pm = mActivity.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(cameraIntent, 0);
            for (ResolveInfo resInfo : list) {
                String packageName = resInfo.activityInfo.packageName;
                Intent intent = new Intent(cameraIntent);
                intent.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                intentList.add(intent);
            }
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));

            mActivity.startActivityForResult(Intent.createChooser(chooserIntent, title), REQUEST_CHOOSER_INTENT);
        }
    }

    /**
     * Returns a stream over the chosen image, or null when the result is not OK or the code is
     * unknown. A chooser result becomes a gallery pick when it has a data Uri and a camera capture
     * otherwise; for example 990 with a data Uri becomes 992. Camera photos are compressed to a
     * square file before opening; gallery picks are decoded, rotated, squared and resized into a
     * stream.
     */
    public InputStream getFileFromResult(int requestCode, int resultCode, Intent data) throws FileNotFoundException {
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == REQUEST_CHOOSER_INTENT) {
                requestCode = data != null && data.getData() != null ? REQUEST_GALLERY_PHOTO : REQUEST_TAKE_PHOTO;
            }

            if (requestCode == REQUEST_TAKE_PHOTO) {
                try {
                    mPhotoFile = mCompressor.compressToSquareFile(mPhotoFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If compression throws, mPhotoFile is left unchanged and the uncompressed photo
                // is opened instead.
                return new FileInputStream(mPhotoFile);
            } else if (requestCode == REQUEST_GALLERY_PHOTO) {
                return Utils.resizeBitmapToStream(obtainBitmapFromUri(data.getData()));
            }
        }
        return null;
    }

    /**
     * Same dispatch as getFileFromResult, but camera results yield a file Uri of the compressed
     * photo and gallery results yield the picked Uri unchanged, without decoding, rotation or
     * squaring. Each camera call compresses the current mPhotoFile again and stores the new file.
     */
    public Uri getUriFromResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == REQUEST_CHOOSER_INTENT) {
                requestCode = data != null && data.getData() != null ? REQUEST_GALLERY_PHOTO : REQUEST_TAKE_PHOTO;
            }

            if (requestCode == REQUEST_TAKE_PHOTO) {
                try {
                    mPhotoFile = mCompressor.compressToSquareFile(mPhotoFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return Uri.fromFile(mPhotoFile);
            } else if (requestCode == REQUEST_GALLERY_PHOTO) {
                return data.getData() ;
            }
        }
        return null;
    }

    /**
     * Decodes the Uri, applies EXIF rotation on API 24 and later, and passes every decoded result
     * through ImageHelper.squareImage; an IOException is printed and null is returned.
     */
    public Bitmap obtainBitmapFromUri(Uri resultUri) {
        Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), resultUri);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                InputStream inputStream = mActivity.getContentResolver().openInputStream(resultUri);
                // When the second stream cannot be opened, orientation is skipped and the bitmap
                // is squared as decoded.
                if(inputStream == null)
                    return ImageHelper.squareImage(bitmap);

                ExifInterface ei = new ExifInterface(inputStream);
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                // As in AvatarHelper, only the three rotation tags rotate the bitmap; every other
                // orientation leaves it as decoded.
                switch(orientation) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bitmap = ImageHelper.rotateImage(bitmap, 90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bitmap = ImageHelper.rotateImage(bitmap, 180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmap = ImageHelper.rotateImage(bitmap, 270);
                        break;

                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        break;
                }
            }

            return ImageHelper.squareImage(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
