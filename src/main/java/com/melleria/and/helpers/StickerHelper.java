/*
 * Builds a branded share sticker image and posts it, with a tracking link, to a Snapchat,
 * Instagram or Facebook story. Each public share method reads the signed-in user id, renders a
 * sticker through one of the generateSticker overloads and builds a link through the matching
 * getShareUrl overload. It then sends both with the send method for the chosen network. Rendering
 * inflates one shared layout, tints it per network, fills its texts and draws it to a bitmap. The
 * bitmap is saved as a PNG in a cache folder that is emptied on every render, so only the newest
 * sticker file stays on disk.
 */
package com.melleria.and.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.melleria.and.R;
import com.melleria.and.io.SessionManager;
import com.melleria.and.models.Badge;
import com.melleria.and.models.Challenge;
import com.melleria.and.models.User;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.ShareStoryContent;
import com.facebook.share.widget.ShareDialog;
import com.snapchat.kit.sdk.SnapCreative;
import com.snapchat.kit.sdk.creative.api.SnapCreativeKitApi;
import com.snapchat.kit.sdk.creative.exceptions.SnapStickerSizeException;
import com.snapchat.kit.sdk.creative.media.SnapMediaFactory;
import com.snapchat.kit.sdk.creative.media.SnapSticker;
import com.snapchat.kit.sdk.creative.models.SnapLiveCameraContent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class StickerHelper {

    /**
     * Log tag shared by every message this helper writes.
     */
    private static final String TAG = "StickerHelper";

    /**
     * Upper bound, in pixels, used by measureSpecFromDimension when the sticker layout asks for
     * MATCH_PARENT (exact size) or WRAP_CONTENT (at most this size).
     */
    private static final int MAX_STICKER_DIMENSION = 1024;

    /**
     * Target networks for sharing; type() gives a lowercase key for each constant.
     */
    public enum Network {
        SNAPSHAT,
        INSTAGRAM,
        FACEBOOK;

        public String type() {
            switch (this) {
                case SNAPSHAT:
                    return "snapchat";
                case INSTAGRAM:
                    return "instagram";
                case FACEBOOK:
                    return "facebook";
            }
            // The language needs a return after the switch, but no enum constant reaches it
            // because each of the three returns inside.
            return null;
        }
    }

    /**
     * Renders a sticker from the challenge's own data and state, then sends it with a link that
     * carries the challenge's link parameters plus colours and the referral user id.
     */
    public static void shareChallengeSticker(Activity activity, Network network, Challenge challenge) {
        String userId = SessionManager.getInstance().getUserId();
        // The sticker is generated before the URL so that a failed file write stops the share
        // before any link is built.
        File stickerFile = generateSticker(activity, network, challenge);
        if (stickerFile == null) {
            // The sticker could not be written: there is nothing to share.
            return;
        }
        String url = getShareUrl(activity, network, challenge, userId);
        Log.i(TAG, "shareSticker to " + network + " with url " + url);
        switch (network) {
            case SNAPSHAT:
                sendStickerToSnapChat(activity, stickerFile, url);
                break;
            case INSTAGRAM:
                sendStickerToInstagram(activity, stickerFile, url);
                break;
            case FACEBOOK:
                sendStickerToFacebook(activity, stickerFile, url);
                break;
        }
    }

    /**
     * Shares a ranking sticker: the ranking string's format arguments get the position, and the
     * text-only sticker layout hides the bet circle and the yes/no bars.
     */
    public static void shareRankingSticker(Activity activity, Network network, String hashtag, int position) {
        String userId = SessionManager.getInstance().getUserId();
        // The same formatted text goes both on the sticker and into the link's title parameter.
        String shareContent = String.format(activity.getString(R.string.sticker_ranking_content), position);
        File stickerFile = generateSticker(activity, network, hashtag, shareContent,
                activity.getString(R.string.sticker_ranking_answer));
        if (stickerFile == null) {
            // The sticker could not be written: there is nothing to share.
            return;
        }
        String url = getShareUrl(activity, network, hashtag, shareContent, userId);
        Log.i(TAG, "shareSticker to " + network + " with url " + url);
        switch (network) {
            case SNAPSHAT:
                sendStickerToSnapChat(activity, stickerFile, url);
                break;
            case INSTAGRAM:
                sendStickerToInstagram(activity, stickerFile, url);
                break;
            case FACEBOOK:
                sendStickerToFacebook(activity, stickerFile, url);
                break;
        }
    }

    /**
     * Shares a badge sticker whose tag is built from the badge name and whose body and answer
     * texts are fixed strings.
     */
    public static void shareBadgeSticker(Activity activity, Badge badge, Network network) {
        String userId = SessionManager.getInstance().getUserId();
        String shareTag = activity.getString(R.string.sticker_badge_tag, badge.getName());
        String shareContent = activity.getString(R.string.sticker_badge_content);
        File stickerFile = generateSticker(activity, network, shareTag, shareContent,
                activity.getString(R.string.sticker_badge_answer));
        if (stickerFile == null) {
            // The sticker could not be written: there is nothing to share.
            return;
        }
        String url = getShareUrl(activity, network, shareTag, shareContent, userId);
        Log.i(TAG, "shareSticker to " + network + " with url " + url);
        switch (network) {
            case SNAPSHAT:
                sendStickerToSnapChat(activity, stickerFile, url);
                break;
            case INSTAGRAM:
                sendStickerToInstagram(activity, stickerFile, url);
                break;
            case FACEBOOK:
                sendStickerToFacebook(activity, stickerFile, url);
                break;
        }
    }

    /**
     * Checks the apps in a fixed order (Instagram, then Snapchat, then Facebook) and returns the
     * first one installed, or null when none of the three is present.
     */
    public static Network firstSocialAppFound(Context context) {
        if (isAppFound(context, Network.INSTAGRAM)) {
            return Network.INSTAGRAM;
        } else if (isAppFound(context, Network.SNAPSHAT)) {
            return Network.SNAPSHAT;
        } else if (isAppFound(context, Network.FACEBOOK)) {
            return Network.FACEBOOK;
        }
        return null;
    }

    /**
     * Detects an installed app by its package name: getPackageInfo throws NameNotFoundException
     * when the package is missing, and that exception is turned into false.
     */
    public static boolean isAppFound(Context context, Network network) {
        PackageManager packageManager = context.getPackageManager();
        try {
            switch (network) {
                case SNAPSHAT:
                    packageManager.getPackageInfo("com.snapchat.android", 0);
                    break;
                case INSTAGRAM:
                    packageManager.getPackageInfo("com.instagram.android", 0);
                    break;
                case FACEBOOK:
                    packageManager.getPackageInfo("com.facebook.katana", 0);
                    break;
            }
            // Reached only when the lookup did not throw, so the app is installed.
            Log.i(TAG, "Network " + network + " found.");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Network " + network + " not found!");
            return false;
        }
    }

    /**
     * Sends the sticker to the Snapchat camera through the Creative Kit, with the share URL
     * attached to the snap.
     */
    private static void sendStickerToSnapChat(@NonNull Context context, @NonNull File stickerFile, String url) {
        try {
            SnapCreativeKitApi snapCreativeKitApi = SnapCreative.getApi(context);
            SnapMediaFactory snapMediaFactory = SnapCreative.getMediaFactory(context);

            SnapLiveCameraContent snapContent = new SnapLiveCameraContent();
            snapContent.setAttachmentUrl(url);

            // This call can throw SnapStickerSizeException for a sticker file the kit rejects; the
            // catch below only logs it, so nothing is sent.
            SnapSticker snapSticker = snapMediaFactory.getSnapStickerFromFile(stickerFile);
            // set size of the sticker
            snapSticker.setWidth(1200);
            snapSticker.setHeight(1200);
            // set position of the sticker, to center horizontally, vertically 5% below middle
            snapSticker.setPosX(0.5f);
            snapSticker.setPosY(0.55f);
            // set rotation in degree
            snapSticker.setRotationDegreesClockwise(0);

            snapContent.setSnapSticker(snapSticker);

            snapCreativeKitApi.send(snapContent);
        } catch (SnapStickerSizeException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "SnapStickerSizeException");
        }
    }

    /**
     * Opens the Instagram "add to story" screen with the sticker as an interactive asset, the
     * share link as content_url and a two-colour background.
     */
    private static void sendStickerToInstagram(@NonNull Activity activity, @NonNull File stickerFile, String url) {
        // The FileProvider authority must match the provider declared for the app, or
        // getUriForFile throws; the URI hides the cache path from the receiving app.
        Uri stickerUri = FileProvider.getUriForFile(activity,
                "com.melleria.and.fileprovider", stickerFile);

        // Instantiate an Intent Instagram will respond to.
        // Add the URI to the Intent Extras.
        // Set the MIME type for the intent
        int backgroundTopColor = ContextCompat.getColor(activity, R.color.instagram_background_top);
        int backgroundBottomColor = ContextCompat.getColor(activity, R.color.instagram_background_bottom);
        Intent instagramIntent = new Intent("com.instagram.share.ADD_TO_STORY");
        instagramIntent.setType("image/*");
        instagramIntent.putExtra("interactive_asset_uri", stickerUri);
        instagramIntent.putExtra("content_url", url);
        // Masking with 0xffffff drops the alpha byte so that only RRGGBB is formatted; for example
        // opaque white 0xFFFFFFFF becomes "#FFFFFF".
        instagramIntent.putExtra("top_background_color", String.format("#%06X", (0xffffff & backgroundTopColor)));
        instagramIntent.putExtra("bottom_background_color", String.format("#%06X", (0xffffff & backgroundBottomColor)));

        // Grant read permissions at the Uri for the package
        activity.grantUriPermission("com.instagram.android", stickerUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Make sure there's an activity on the device to handle the intent
        if (activity.getPackageManager().resolveActivity(instagramIntent, 0) != null) {
            // Request code 0 is passed; the result of the Instagram screen is not handled in this
            // helper.
            activity.startActivityForResult(instagramIntent, 0);
        }
    }

    /**
     * Shares to a Facebook story through the Facebook SDK share dialog: a fixed background image
     * from resources, the sticker as the sticker asset and the link as the attribution link.
     */
    private static void sendStickerToFacebook(@NonNull Activity activity, @NonNull File stickerFile, String url) {
        Uri stickerUri = FileProvider.getUriForFile(activity,
                "com.melleria.and.fileprovider", stickerFile);
        // The background is decoded fresh from a drawable resource on every share rather than
        // cached.
        Bitmap backgroundBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.bg_fb_share_story);
        SharePhoto fbBackgroundAsset = new SharePhoto.Builder()
                .setBitmap(backgroundBitmap)
                .build();
        SharePhoto fbStickerAsset = new SharePhoto.Builder()
                .setImageUrl(stickerUri)
                .build();
        ShareStoryContent fbStoryContent = new ShareStoryContent.Builder()
                .setBackgroundAsset(fbBackgroundAsset)
                .setStickerAsset(fbStickerAsset)
                .setAttributionLink(url)
                .build();
        ShareDialog shareDialog = new ShareDialog(activity);
        // AUTOMATIC lets the dialog choose how to show the share content.
        shareDialog.show(fbStoryContent, ShareDialog.Mode.AUTOMATIC);
    }

    /**
     * Renders the challenge sticker. The outcome depends on the challenge's sticker state:
     * SHARE_RESULT shows the real result and the yes/no percentage bars, SHARE_BET shows the
     * user's own bet with no bars, and any other state hides both.
     */
    private static File generateSticker(Context context, Network net, Challenge challenge) {
        View container = inflateSticker(context, net);

        // Size measured in inflateSticker before any text is set; the final bitmap keeps this size
        // even after the texts change.
        int width = container.getMeasuredWidth();
        int height = container.getMeasuredHeight();

        // Find views
        TextView titleTextView = container.findViewById(R.id.sticker_tag);
        TextView contentTextView = container.findViewById(R.id.sticker_content);
        View yesView = container.findViewById(R.id.sticker_yes_view);
        TextView percentYesLabel = container.findViewById(R.id.sticker_yes_ratio);
        View noView = container.findViewById(R.id.sticker_no_view);
        TextView percentNoLabel = container.findViewById(R.id.sticker_no_ratio);
        TextView answerTextView = container.findViewById(R.id.sticker_answer);
        TextView betTextView = container.findViewById(R.id.sticker_circle);
        // Background of the bet circle, tinted green for yes or red for no below.
        Drawable betCircle = betTextView.getBackground();

        Challenge.StickerState stickerState = challenge.getStickerState();

        // Titles infos
        titleTextView.setText(new HashtagHelper(context).format(challenge.getHashtag()));
        contentTextView.setText(challenge.getTitle());
        if (stickerState == Challenge.StickerState.SHARE_RESULT) {
            answerTextView.setText(R.string.sticker_good_answer);
        } else if (stickerState == Challenge.StickerState.SHARE_BET) {
            answerTextView.setText(R.string.sticker_played_answer);
        } else {
            answerTextView.setText(R.string.sticker_no_answer);
        }

        // Bet and result
        if (stickerState == Challenge.StickerState.SHARE_RESULT) {
            // In the result state the circle shows the challenge outcome; in the bet state below
            // it shows the user's bet instead.
            @StringRes int betStringRes = challenge.getResult() ? R.string.global_bet_yes : R.string.global_bet_no;
            @ColorRes int betColorRes = challenge.getResult() ? R.color.green : R.color.red;
            betTextView.setText(betStringRes);
            betTextView.setVisibility(View.VISIBLE);
            setDrawableColor(betCircle, ContextCompat.getColor(context, betColorRes));
        } else if (stickerState == Challenge.StickerState.SHARE_BET) {
            @StringRes int betStringRes = challenge.getBet() ? R.string.global_bet_yes : R.string.global_bet_no;
            @ColorRes int betColorRes = challenge.getBet() ? R.color.green : R.color.red;
            betTextView.setText(betStringRes);
            betTextView.setVisibility(View.VISIBLE);
            setDrawableColor(betCircle, ContextCompat.getColor(context, betColorRes));
        } else {
            betTextView.setVisibility(View.GONE);
        }

        // Between parts
        if (stickerState == Challenge.StickerState.SHARE_RESULT) {
            yesView.setVisibility(View.VISIBLE);
            noView.setVisibility(View.VISIBLE);

            String ratioFormat = context.getString(R.string.sticker_ratio_label);
            percentYesLabel.setText(String.format(ratioFormat, challenge.computePercentYes()));
            percentNoLabel.setText(String.format(ratioFormat, challenge.computePercentNo()));

            // Each bar gets a minimum of 15% of the sticker width plus its share of the remaining
            // space. For example, with width 1000: minWidth 150, totalWidth 800 - 150 = 650, and
            // 60% yes gives 0.6 * 650 + 150 = 540 px. A 40% no gives 0.4 * 650 + 150 = 410 px.
            int minWidth = Math.round(width * 0.15f);
            int totalWidth = Math.round(width * 0.8f) - minWidth;
            float ratioYes = challenge.computePercentYes() / 100.f;
            float ratioNo = challenge.computePercentNo() / 100.f;

            // The widths are written into the layout params so that the remeasure in
            // getBitmapFromView lays the labels out at these sizes.
            ViewGroup.LayoutParams layoutParams = percentYesLabel.getLayoutParams();
            layoutParams.width = Math.round(ratioYes * totalWidth + minWidth);
            percentYesLabel.setLayoutParams(layoutParams);
            percentYesLabel.measure(layoutParams.width, ViewGroup.LayoutParams.WRAP_CONTENT);

            layoutParams = percentNoLabel.getLayoutParams();
            layoutParams.width = Math.round(ratioNo * totalWidth + minWidth);
            percentNoLabel.setLayoutParams(layoutParams);
            percentNoLabel.measure(layoutParams.width, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            yesView.setVisibility(View.GONE);
            noView.setVisibility(View.GONE);
        }

        // Finally measure sticker with layout values set
        Bitmap bitmap = getBitmapFromView(container, width, height);
        return getTempFileFromBitmap(context, bitmap);
    }

    /**
     * Text-only sticker used by the ranking and badge shares: it fills the tag, body and answer
     * texts and hides the bet circle and both percentage bars.
     */
    private static File generateSticker(Context context, Network net, String challengeHashtag, String challengeContent,
                                        String stickerRightAnswer) {
        View container = inflateSticker(context, net);

        int width = container.getMeasuredWidth();
        int height = container.getMeasuredHeight();

        // Find views
        TextView titleTextView = container.findViewById(R.id.sticker_tag);
        TextView contentTextView = container.findViewById(R.id.sticker_content);
        TextView betTextView = container.findViewById(R.id.sticker_circle);
        View yesView = container.findViewById(R.id.sticker_yes_view);
        View noView = container.findViewById(R.id.sticker_no_view);
        TextView rightAnswerTextView = container.findViewById(R.id.sticker_answer);

        // Fill view with parameters
        titleTextView.setText(challengeHashtag);
        contentTextView.setText(challengeContent);
        betTextView.setVisibility(View.GONE);
        rightAnswerTextView.setText(stickerRightAnswer);
        yesView.setVisibility(View.GONE);
        noView.setVisibility(View.GONE);

        // Finally measure sticker with layout values set
        Bitmap bitmap = getBitmapFromView(container, width, height);
        return getTempFileFromBitmap(context, bitmap);
    }

    /**
     * Inflates the shared sticker layout, measures it so callers can read its size, and tints its
     * title, tag, content line and answer for the given network.
     */
    private static View inflateSticker(Context context, Network net) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            // Without an inflater no sticker can be built, so this fails loudly instead of
            // returning null into the share flow.
            throw new IllegalStateException("LayoutInflater can not be null");
        }

        // A throwaway LinearLayout is passed as parent with attachToRoot false so the root's
        // layout_width and layout_height become real LayoutParams, which the measure below reads;
        // nothing is attached to that parent.
        View container = inflater.inflate(R.layout.share_bet_sticker, new LinearLayout(context), false);

        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        int widthSpec = measureSpecFromDimension(layoutParams.width);
        int heightSpec = measureSpecFromDimension(layoutParams.height);
        // The measure has to happen here because generateSticker reads the measured width and
        // height right after this returns.
        container.measure(widthSpec, heightSpec);

        final Drawable titleBackground = container.findViewById(R.id.sticker_title_view).getBackground();
        final ImageView title = container.findViewById(R.id.sticker_title);

        final Drawable taglineBackground = container.findViewById(R.id.sticker_tag).getBackground();

        final TextView content = container.findViewById(R.id.sticker_content);
        final View contentLine = container.findViewById(R.id.sticker_content_line);

        final Drawable answerBackground = container.findViewById(R.id.sticker_answer_view).getBackground();
        final TextView answer = container.findViewById(R.id.sticker_answer);

        // The Snapchat theme uses yellow backgrounds with gray text. Instagram uses gray
        // backgrounds with white text, and Facebook uses blue backgrounds with white answer text
        // and a gray tag.
        switch (net) {
            case SNAPSHAT:
                setDrawableColor(titleBackground, ContextCompat.getColor(context, R.color.snapshat_yellow));
                title.setColorFilter(ContextCompat.getColor(context, R.color.snapshat_gray));
                setDrawableColor(taglineBackground, ContextCompat.getColor(context, R.color.snapshat_gray));
                content.setTextColor(ContextCompat.getColor(context, R.color.snapshat_gray));
                contentLine.setBackgroundColor(ContextCompat.getColor(context, R.color.snapshat_yellow));
                setDrawableColor(answerBackground, ContextCompat.getColor(context, R.color.snapshat_yellow));
                answer.setTextColor(ContextCompat.getColor(context, R.color.snapshat_gray));
                break;
            case INSTAGRAM:
                setDrawableColor(titleBackground, ContextCompat.getColor(context, R.color.instagram_gray));
                title.setColorFilter(ContextCompat.getColor(context, R.color.white));
                setDrawableColor(taglineBackground, ContextCompat.getColor(context, R.color.instagram_gray));
                content.setTextColor(ContextCompat.getColor(context, R.color.instagram_gray));
                contentLine.setBackgroundColor(ContextCompat.getColor(context, R.color.instagram_gray));
                setDrawableColor(answerBackground, ContextCompat.getColor(context, R.color.instagram_gray));
                answer.setTextColor(ContextCompat.getColor(context, R.color.white));
                break;
            case FACEBOOK:
                setDrawableColor(titleBackground, ContextCompat.getColor(context, R.color.facebook_blue));
                title.setColorFilter(ContextCompat.getColor(context, R.color.white));
                setDrawableColor(taglineBackground, ContextCompat.getColor(context, R.color.facebook_gray));
                content.setTextColor(ContextCompat.getColor(context, R.color.facebook_gray));
                contentLine.setBackgroundColor(ContextCompat.getColor(context, R.color.facebook_blue));
                setDrawableColor(answerBackground, ContextCompat.getColor(context, R.color.facebook_blue));
                answer.setTextColor(ContextCompat.getColor(context, R.color.white));
                break;
        }

        return container;
    }

    /**
     * Recolours a background drawable in place for the three drawable kinds handled here; any
     * other kind is left unchanged without error.
     */
    private static void setDrawableColor(Drawable drawable, int color) {
        if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable).getPaint().setColor(color);
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(color);
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable) drawable).setColor(color);
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of the given size after a fresh measure and a
     * layout at that size.
     */
    private static Bitmap getBitmapFromView(View view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        int widthSpec = measureSpecFromDimension(layoutParams.width);
        int heightSpec = measureSpecFromDimension(layoutParams.height);
        view.measure(widthSpec, heightSpec);

        // Layout uses the size from the first measurement, not the size just measured, so the
        // bitmap size stays the same as the inflated template.
        view.layout(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable backgroundDrawable = view.getBackground();
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(canvas);
        }
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Saves the bitmap as a PNG temp file in the sticker cache folder and returns it. Any
     * exception is logged and gives null, and the share methods treat null as "nothing to share".
     */
    private static File getTempFileFromBitmap(Context context, @NonNull Bitmap bitmap) {
        try {
            // If getShareCacheDir returns null, createTempFile writes to the default temporary
            // directory instead.
            File f = File.createTempFile("shareChallengeSticker-", ".png", getShareCacheDir(context));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 does not reduce image quality.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] bitmapData = bos.toByteArray();

            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(bitmapData);
            fos.flush();
            fos.close();
            return f;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "getTempFileFromBitmap Exception");
            return null;
        }
    }

    /**
     * Returns the "stickers" folder under the external cache, creating it if needed. It deletes
     * every file already in it, so each new sticker replaces the previous ones.
     */
    private static File getShareCacheDir(Context context) {
        File cachePath = context.getExternalCacheDir();
        File shareDir = new File(cachePath, "stickers");
        if (!shareDir.exists()) {
            // A failed mkdir returns null, which sends the temp file to the default temporary
            // directory.
            if (!shareDir.mkdir()) {
                Log.e(TAG, "No folder found");
                return null;
            }
        }

        File[] files = shareDir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Stops at the first file it cannot delete and returns null, leaving the remaining
                // old files in place.
                if (!file.delete()) {
                    Log.w(TAG, "Unable to delete sticker " + file.getName());
                    return null;
                }
            }
        }
        return shareDir;
    }

    /**
     * Turns a layout dimension into a measure spec. MATCH_PARENT becomes exactly
     * MAX_STICKER_DIMENSION, WRAP_CONTENT becomes at most that value, and any fixed pixel size is
     * used exactly.
     */
    private static int measureSpecFromDimension(int layoutDimension) {
        switch (layoutDimension) {
            case ViewGroup.LayoutParams.MATCH_PARENT:
                return View.MeasureSpec.makeMeasureSpec(MAX_STICKER_DIMENSION, View.MeasureSpec.EXACTLY);
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                return View.MeasureSpec.makeMeasureSpec(MAX_STICKER_DIMENSION, View.MeasureSpec.AT_MOST);
            default:
                return View.MeasureSpec.makeMeasureSpec(layoutDimension, View.MeasureSpec.EXACTLY);
        }
    }

    /**
     * Builds the challenge share link: the base URL from resources with its query removed, plus
     * the challenge's own link parameters and per-network colours, text colour and referral user
     * id.
     */
    private static String getShareUrl(Context context, Network net, Challenge challenge, String userId) {
        Uri.Builder builder = Uri.parse(context.getString(R.string.yon_share_url)).buildUpon().clearQuery();

        // White background with black text is kept only if the switch matches no network.
        int backgroundColor = Color.WHITE;
        int textColor = Color.BLACK;
        switch (net) {
            case SNAPSHAT:
                backgroundColor = ContextCompat.getColor(context, R.color.snapshat_yellow);
                textColor = ContextCompat.getColor(context, R.color.black);
                break;
            case INSTAGRAM:
                backgroundColor = ContextCompat.getColor(context, R.color.instagram_background_bottom);
                textColor = ContextCompat.getColor(context, R.color.white);
                break;
            case FACEBOOK:
                backgroundColor = ContextCompat.getColor(context, R.color.facebook_blue);
                textColor = ContextCompat.getColor(context, R.color.white);
                break;
        }

        // The challenge parameters are copied into a new map, so the puts below do not change the
        // challenge's map. Any challenge key named bg_color, text_color or referralUserId is
        // overwritten.
        Map<String, String> queryParams = new HashMap<>(challenge.getLinkUrlParameters());
        queryParams.put("bg_color", String.format("#%06X", (0xffffff & backgroundColor)));
        queryParams.put("text_color", String.format("#%06X", (0xffffff & textColor)));
        queryParams.put("referralUserId", userId);

        // HashMap iteration order is not fixed, so the order of parameters in the URL can vary
        // between builds; appendQueryParameter encodes each key and value.
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        return builder.build().toString();
    }

    /**
     * Builds the link for ranking and badge shares from the signed-in user's id and username, the
     * sticker's tag and text, the network colours and the referral user id.
     */
    private static String getShareUrl(Context context, Network net, String shareTag, String shareContent, String userId) {
        Uri.Builder builder = Uri.parse(context.getString(R.string.yon_share_url)).buildUpon().clearQuery();

        int backgroundColor = Color.WHITE;
        int textColor = Color.BLACK;
        switch (net) {
            case SNAPSHAT:
                backgroundColor = ContextCompat.getColor(context, R.color.snapshat_yellow);
                textColor = ContextCompat.getColor(context, R.color.black);
                break;
            case INSTAGRAM:
                backgroundColor = ContextCompat.getColor(context, R.color.instagram_background_bottom);
                textColor = ContextCompat.getColor(context, R.color.white);
                break;
            case FACEBOOK:
                backgroundColor = ContextCompat.getColor(context, R.color.facebook_blue);
                textColor = ContextCompat.getColor(context, R.color.white);
                break;
        }

        // Reads the current user from the session; getId and getUsername are called on it without
        // a null check.
        User currentUser = SessionManager.getInstance().getUser();
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("userId", currentUser.getId());
        queryParams.put("username", currentUser.getUsername());
        queryParams.put("hashtag", shareTag);
        queryParams.put("title", shareContent);
        queryParams.put("bg_color", String.format("#%06X", (0xffffff & backgroundColor)));
        queryParams.put("text_color", String.format("#%06X", (0xffffff & textColor)));
        queryParams.put("referralUserId", userId);

        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        return builder.build().toString();
    }

}
