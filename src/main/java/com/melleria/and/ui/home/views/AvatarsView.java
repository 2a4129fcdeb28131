/*
 * Draws up to three avatar images inside an oval: one avatar fills it, two split it at a vertical
 * divider, and three put one on the left and two stacked on the right, with white divider lines
 * between them. With no avatars it draws the placeholder, and only the first three avatars are
 * ever drawn. Images come from drawables, bitmaps, resources or Picasso URL loads. Each URL load
 * first puts the placeholder in its own slot, and its AvatarTarget later swaps the loaded bitmap
 * into that slot. mCurrentLoadingKey is reset by clear and by the set methods, and targets from
 * earlier loads compare against it so their late results are dropped.
 */
package com.melleria.and.ui.home.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melleria.and.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

public class AvatarsView extends View {
    private Context mContext;
    /**
     * Stroke paint for the white divider lines between avatar cells, set up in init as a 1dp
     * anti-aliased stroke.
     */
    private final Paint mPaint = new Paint();
    /**
     * Reused on each onDraw to hold the canvas clip bounds, which every layout below divides into
     * cells.
     */
    private final Rect mRect = new Rect();
    private final Path mClipPath = new Path();
    private final List<Drawable> mAvatars = new ArrayList<>();
    private Drawable mPlaceholder;
    /**
     * Fractions of the width (x) and height (y) where the dividers sit: in a 100x100 area the
     * vertical line is at x=60 and, for three avatars, the horizontal line is at y=50.
     */
    private final PointF mGap = new PointF(0.6f, 0.5f);
    /**
     * Timestamp of the last reset; each AvatarTarget copies it when created and applies its result
     * only while the two values still match.
     */
    private long mCurrentLoadingKey = 0;

    public AvatarsView(Context context) {
        super(context);
        init(context);
    }

    public AvatarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AvatarsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AvatarsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mPlaceholder = ContextCompat.getDrawable(context, R.drawable.ic_profile_default);
        mPaint.setColor(ContextCompat.getColor(context, R.color.white));
        // applyDimension converts 1dp to pixels for this display, so the divider stays one
        // density-independent pixel thick.
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics()));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
    }

    public int size() {
        return mAvatars.size();
    }

    public void clear() {
        mAvatars.clear();
        // A new key makes URL loads started before this call drop their results instead of writing
        // into the emptied list.
        mCurrentLoadingKey = System.currentTimeMillis();
        postInvalidate();
    }

    public void setImageDrawable(Drawable drawable) {
        mAvatars.clear();
        mCurrentLoadingKey = System.currentTimeMillis();
        // addImageDrawable ignores null, so a null drawable leaves the view empty and it draws the
        // placeholder.
        addImageDrawable(drawable);
    }

    public void addImageDrawable(Drawable drawable) {
        if (drawable != null)
            mAvatars.add(drawable);
        // Redraws even when nothing was added; postInvalidate schedules the redraw and may be
        // called from outside the UI thread.
        postInvalidate();
    }

    public void replaceImageDrawable(int position, Drawable drawable) {
        // Positions outside the list are ignored, so a load cannot write past the end of a list
        // that was emptied before it finished.
        if (drawable != null && position >= 0 && position < mAvatars.size())
            mAvatars.set(position, drawable);
        postInvalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        setImageDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
    }

    public void addImageBitmap(Bitmap bitmap) {
        addImageDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
    }

    public void setImageResource(int resource) {
        setImageDrawable(ContextCompat.getDrawable(mContext, resource));
    }

    public void addImageResource(int resource) {
        addImageDrawable(ContextCompat.getDrawable(mContext, resource));
    }

    public void setImageUrls(String[] urls) {
        mAvatars.clear();
        mCurrentLoadingKey = System.currentTimeMillis();
        // Each AvatarTarget adds a placeholder as soon as it is built, so slots follow the order
        // of urls even if downloads finish out of order.
        for (String url : urls) {
            Picasso.get().load(url).into(new AvatarTarget());
        }
    }

    public void setImageUrl(String url) {
        mAvatars.clear();
        mCurrentLoadingKey = System.currentTimeMillis();
        Picasso.get().load(url).into(new AvatarTarget());
    }

    /**
     * Unlike setImageUrl, this keeps the existing avatars and the current key; a null uri still
     * takes a slot, which holds the placeholder.
     */
    public void addImageUrl(Uri uri) {
        if (uri != null)
            Picasso.get().load(uri).into(new AvatarTarget());
        else
            addImageDrawable(mPlaceholder);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The clip bounds are the drawing area, and every layout below is computed from mRect.
        canvas.getClipBounds(mRect);

        mClipPath.reset();
        mClipPath.addOval(mRect.left, mRect.top, mRect.right, mRect.bottom, Path.Direction.CW);
        canvas.clipPath(mClipPath);
        // The save comes after the oval clip, so the restore calls below remove only the per-cell
        // rectangle clips and the divider lines are still clipped to the oval.
        canvas.save();
        if (mAvatars.size() == 0) {
            mPlaceholder.setBounds(mRect);
            mPlaceholder.draw(canvas);
        } else if (mAvatars.size() == 1) {
            mAvatars.get(0).setBounds(generateRect(mAvatars.get(0), mRect.left, mRect.top, mRect.right, mRect.bottom));
            mAvatars.get(0).draw(canvas);
        } else if (mAvatars.size() == 2) {
            // The left avatar gets a box one height wide, shifted so it centres on the left cell:
            // for 100x100 the shift is round((100 - 60) / 2) = 20, giving bounds -20..80 with
            // centre 30, the middle of 0..60.
            mAvatars.get(0).setBounds(generateRect(mAvatars.get(0), mRect.left - Math.round((mRect.height() - mRect.width() * mGap.x) / 2), mRect.top, mRect.right - Math.round((mRect.height() - mRect.width() * mGap.x) / 2), mRect.bottom));
            mAvatars.get(0).draw(canvas);

            mClipPath.reset();
            // Clip to the right cell so the second avatar does not cover the first.
            mClipPath.addRect(mRect.left + mRect.width() * mGap.x, mRect.top, mRect.right, mRect.bottom, Path.Direction.CW);
            canvas.clipPath(mClipPath);
            // Shifting by half the cell's start centres the avatar on the right cell: for width
            // 100 the offset is 30, giving bounds 30..130 with centre 80, the middle of 60..100.
            mAvatars.get(1).setBounds(generateRect(mAvatars.get(1), mRect.left + Math.round(mRect.width() * mGap.x / 2), mRect.top, mRect.right + Math.round(mRect.width() * mGap.x / 2), mRect.bottom));
            mAvatars.get(1).draw(canvas);
            canvas.restore();
            canvas.drawLine(mRect.left + mRect.width() * mGap.x, mRect.top, mRect.left + mRect.width() * mGap.x, mRect.bottom, mPaint);
        } else {
            mAvatars.get(0).setBounds(generateRect(mAvatars.get(0), mRect.left - Math.round((mRect.height() - mRect.width() * mGap.x) / 2), mRect.top, mRect.right - Math.round((mRect.height() - mRect.width() * mGap.x) / 2), mRect.bottom));
            mAvatars.get(0).draw(canvas);

            mClipPath.reset();
            mClipPath.addRect(mRect.left + mRect.width() * mGap.x, mRect.top, mRect.right, mRect.bottom, Path.Direction.CW);
            canvas.clipPath(mClipPath);
            // Top-right cell: in a 100x100 area its box is 60..100 by 0..50.
            mAvatars.get(1).setBounds(generateRect(mAvatars.get(1), mRect.left + Math.round(mRect.width() * mGap.x), mRect.top, mRect.right, mRect.top + Math.round(mRect.height() * mGap.y)));
            mAvatars.get(1).draw(canvas);
            mClipPath.reset();
            // This clip intersects the previous right-column clip, which leaves the bottom-right
            // cell 60..100 by 50..100.
            mClipPath.addRect(mRect.left + mRect.width() * mGap.x, mRect.top + mRect.height() * mGap.y, mRect.right, mRect.bottom, Path.Direction.CW);
            canvas.clipPath(mClipPath);
            mAvatars.get(2).setBounds(generateRect(mAvatars.get(2), mRect.left + Math.round(mRect.width() * mGap.x), mRect.top + Math.round(mRect.height() * mGap.y), mRect.right, mRect.bottom));
            mAvatars.get(2).draw(canvas);
            canvas.restore();
            // The vertical divider runs the full height, and the horizontal divider crosses only
            // the right column.
            canvas.drawLine(mRect.left + mRect.width() * mGap.x, mRect.top, mRect.left + mRect.width() * mGap.x, mRect.bottom, mPaint);
            canvas.drawLine(mRect.left + mRect.width() * mGap.x, mRect.top + mRect.height() * mGap.y, mRect.right, mRect.top + mRect.height() * mGap.y, mPaint);
        }
    }

    /**
     * Returns bounds that cover the destination box while keeping the drawable's aspect ratio,
     * centred on the box so the clip cuts off the overflow. A null drawable or one with zero
     * intrinsic width or height gets the box itself.
     */
    private Rect generateRect(Drawable drawable, int left, int top, int right, int bottom) {
        Rect destRect = new Rect(left, top, right, bottom);

        if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            return destRect;
        }
        Rect srcRect = new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        float destRatio = ((destRect.width() * 1.0f) / destRect.height());
        float srcRatio = ((drawable.getIntrinsicWidth() * 1.0f) / drawable.getIntrinsicHeight());

        // The source is narrower than the box, so it matches the width and grows the height. For a
        // 100x100 box and a 50x100 drawable, the extra height is 100*100/50 - 100 = 100, which
        // gives bounds 0..100 by -50..150.
        if (srcRatio < destRatio) {
            int newWidth = destRect.width();
            int newHeight = destRect.width() * srcRect.height() / srcRect.width() - destRect.height();

            srcRect.left = destRect.left;
            srcRect.right = destRect.left + newWidth;
            srcRect.top = destRect.top - newHeight / 2;
            srcRect.bottom = destRect.bottom + newHeight / 2;
        } else {
            // The source is wider or equal, so it matches the height and grows the width. A
            // 200x100 drawable in a 100x100 box gets 100 extra, which gives bounds -50..150 by
            // 0..100.
            int newWidth = destRect.height() * srcRect.width() / srcRect.height() - destRect.width();
            int newHeight = destRect.height();

            srcRect.top = destRect.top;
            srcRect.bottom = destRect.top + newHeight;
            srcRect.left = destRect.left - newWidth / 2;
            srcRect.right = destRect.right + newWidth / 2;
        }

        // Integer halving drops an odd pixel of the overflow: an extra of 101 adds 50 on each
        // side.
        return srcRect;
    }

    /**
     * Picasso callback that owns one slot of mAvatars.
     */
    private class AvatarTarget implements Target {
        /**
         * Field initialisers run before the constructor body, so position is the index the
         * placeholder below is about to take: with two avatars already in the list it is 2.
         */
        private final int position = mAvatars.size();
        private final long loadingKey = mCurrentLoadingKey;

        AvatarTarget() {
            // Reserves the slot with the placeholder until the bitmap arrives.
            addImageDrawable(mPlaceholder);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Ignore results of loads started before the avatars were reset
            if (mCurrentLoadingKey == loadingKey)
                replaceImageDrawable(position, new BitmapDrawable(mContext.getResources(), bitmap));
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // The slot keeps the placeholder this target added. A stale load is ignored, as above.
            if (mCurrentLoadingKey == loadingKey)
                replaceImageDrawable(position, mPlaceholder);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }
}
