/*
 * Draws solid dividers of one color and thickness between RecyclerView rows. getItemOffsets
 * reserves mSize pixels above every row except the first and below the last, and onDraw paints a
 * band of that height beneath each visible child, optionally skipping the adapter's first item.
 */
package com.melleria.and.common.recycler;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerDecorator extends RecyclerView.ItemDecoration {
    private final boolean mSkipFirst;
    private final int mSize;
    private final Paint mPaint;

    public DividerDecorator(int color, int size) {
        this(color, size, false);
    }

    public DividerDecorator(int color, int size, boolean skipFirst) {
        this.mSkipFirst = skipFirst;
        this.mSize = size;
        this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mPaint.setColor(color);
    }

    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        super.getItemOffsets(rect, view, recyclerView, state);
        int childAdapterPosition = recyclerView.getChildAdapterPosition(view);
        // With mSize 2 and three items, item 0 gets no top offset, items 1 and 2 get top 2, and
        // item 2 also gets bottom 2; with a single item, position 0 is also the last and gets only
        // bottom 2.
        if (childAdapterPosition > 0) {
            rect.top = this.mSize;
        }
        if (childAdapterPosition == recyclerView.getAdapter().getItemCount() - 1) {
            rect.bottom = this.mSize;
        }
    }

    public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        int paddingLeft = recyclerView.getPaddingLeft();
        // The band spans the width between the left and right padding.
        int right = recyclerView.getWidth() - recyclerView.getPaddingRight();
        int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // skipFirst skips the divider under the adapter's first item only, wherever it is.
            if (!(this.mSkipFirst && recyclerView.getChildAdapterPosition(recyclerView.getChildAt(i)) == 0)) {
                View child = recyclerView.getChildAt(i);
                // The band starts below the child's bottom margin, so a child bottom of 100 with
                // margin 4 and size 2 draws from y 104 to 106; without margins it fills the top
                // offset reserved for the next row, or the bottom offset under the last row.
                int bottom = ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin + child.getBottom();
                canvas.drawRect(paddingLeft, bottom, right, this.mSize + bottom, this.mPaint);
            }
        }
    }
}
