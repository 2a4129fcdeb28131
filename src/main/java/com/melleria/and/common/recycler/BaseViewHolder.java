/*
 * A ViewHolder that serves as the click listener for its own item view and reports each click to
 * an optional OnItemClickListener along with the holder's adapter position. Clicks reach the
 * listener only after setOnClickListener has hooked the item view.
 */
package com.melleria.and.common.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public BaseViewHolder(View view) {
        this(view, null);
    }

    public BaseViewHolder(View view, OnItemClickListener onItemClickListener) {
        super(view);
        setOnItemClickListener(onItemClickListener);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mListener = onItemClickListener;
    }

    public void setOnClickListener() {
        if (this.itemView != null) {
            this.itemView.setOnClickListener(this);
        }
    }

    /**
     * Changes only clickability; the view's enabled state is left as it is.
     */
    public void setEnabled(boolean enabled) {
        if (this.itemView != null) {
            this.itemView.setClickable(enabled);
        }
    }

    public void onClick(View view) {
        if (this.mListener != null) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1), for example while the
            // holder is being removed, and is passed on unchecked.
            this.mListener.onItemClick(view, getAdapterPosition());
        }
    }
}
