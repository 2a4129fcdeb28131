/*
 * A generic RecyclerView adapter base whose data is one object of type D rather than a list;
 * subclasses supply the layout id, the view holder and the binding of a position from that object.
 * Holders are inflated from the layout and, unless externalAdapterClick returns true, wired for
 * clicks and made clickable per position at bind time. The class is abstract and leaves
 * getItemCount undefined, so each subclass must supply it.
 */
package com.melleria.and.common.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseRecyclerAdapter<D, H extends BaseViewHolder> extends RecyclerView.Adapter<H> {
    protected Context mContext;
    protected D mDataSet;
    protected BaseViewHolder.OnItemClickListener mOnItemClickListener;

    public Context getContext() {
        return this.mContext;
    }

    public BaseRecyclerAdapter(Context context, D data) {
        this.mContext = context;
        this.mDataSet = data;
    }

    public H onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The listener is handed to each holder when it is created, so a listener set later
        // reaches only holders created after that call.
        H viewHolderInstance = getViewHolderInstance(getView(viewGroup, viewType), viewType);
        if (!externalAdapterClick()) {
            viewHolderInstance.setOnClickListener();
            if (this.mOnItemClickListener != null) {
                viewHolderInstance.setOnItemClickListener(this.mOnItemClickListener);
            }
        }
        return viewHolderInstance;
    }

    protected View getView(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        return LayoutInflater.from(viewGroup.getContext()).inflate(getLayoutId(viewType), viewGroup, false);
    }

    public void onBindViewHolder(H holder, int position) {
        if (!externalAdapterClick()) {
            // A row is clickable when areAllItemsEnabled is true or isEnabled(position) is true;
            // since areAllItemsEnabled returns true by default, an isEnabled override has effect
            // only if areAllItemsEnabled is also overridden to return false.
            holder.setEnabled(areAllItemsEnabled() || isEnabled(position));
        }
        // The whole data object is passed, not one element, so the subclass picks what belongs at
        // this position.
        onBindViewHolder(holder, this.mDataSet, position, getItemViewType(position));
    }

    public void setData(D data) {
        this.mDataSet = data;
        notifyDataSetChanged();
    }

    public void clear() {
        // Notifies only when data was present, so clearing twice triggers one refresh.
        if (this.mDataSet != null) {
            this.mDataSet = null;
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(BaseViewHolder.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    // When true, click handling and enabled state are left to the subclass
    protected boolean externalAdapterClick() {
        return false;
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    protected abstract int getLayoutId(int viewType);

    protected abstract H getViewHolderInstance(View view, int viewType);

    protected abstract void onBindViewHolder(H holder, D data, int position, int viewType);
}
