/*
 * A RecyclerView adapter base over an ArrayList of D that derives the item count and a
 * bounds-checked lookup from that list and passes each position's element to the subclass binder.
 * Holders are inflated from the subclass's layout id, always wired for clicks with the listener
 * current at creation, and made clickable per position on bind. The constructor keeps the given
 * list itself, while setData and addData work on a copy.
 */
package com.melleria.and.common.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BaseRecyclerListAdapter<D, H extends BaseViewHolder> extends RecyclerView.Adapter<H> {
    protected Context mContext;
    protected ArrayList<D> mDataSet;
    protected BaseViewHolder.OnItemClickListener mOnItemClickListener;

    public Context getContext() {
        return this.mContext;
    }

    public BaseRecyclerListAdapter(Context context, ArrayList<D> arrayList) {
        this.mContext = context;
        this.mDataSet = arrayList;
    }

    public H onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        H viewHolderInstance = getViewHolderInstance(getView(viewGroup, viewType), viewType);
        viewHolderInstance.setOnClickListener();
        if (this.mOnItemClickListener != null) {
            viewHolderInstance.setOnItemClickListener(this.mOnItemClickListener);
        }
        return viewHolderInstance;
    }

    protected View getView(ViewGroup viewGroup, int viewType) {
        return LayoutInflater.from(viewGroup.getContext()).inflate(getLayoutId(viewType), viewGroup, false);
    }

    public void onBindViewHolder(H holder, int position) {
        // With the default areAllItemsEnabled returning true, every row is clickable and isEnabled
        // is not consulted.
        holder.setEnabled(areAllItemsEnabled() || isEnabled(position));
        // getItemAt returns null for an out-of-range position instead of throwing, so the binder
        // may receive null.
        onBindViewHolder(holder, getItemAt(position), position, getItemViewType(position));
    }

    public int getItemCount() {
        // A null list counts as zero rows.
        return this.mDataSet != null ? this.mDataSet.size() : 0;
    }

    public D getItemAt(int position) {
        // For a list of size 3, positions -1 and 3 both yield null.
        if (this.mDataSet == null || position < 0 || position >= this.mDataSet.size()) {
            return null;
        }
        return this.mDataSet.get(position);
    }

    public void setData(List<D> list) {
        // The copy keeps later changes to the caller's list from reaching the adapter; a null
        // argument throws NullPointerException.
        this.mDataSet = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    // Appends the items, replacing any equal ones already present
    public void addData(List<D> list) {
        if (this.mDataSet == null) {
            this.mDataSet = new ArrayList<>(list);
        } else {
            // removeAll matches by equals and drops every equal element, so existing [A, B, C]
            // plus [B, D] becomes [A, C, B, D], with B moved to the end.
            this.mDataSet.removeAll(list);
            this.mDataSet.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        if (this.mDataSet != null) {
            // Clears in place, so if this is still the list passed to the constructor, the
            // caller's list is emptied too.
            this.mDataSet.clear();
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(BaseViewHolder.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public boolean hasItems() {
        return this.mDataSet != null && !this.mDataSet.isEmpty();
    }

    public void sort(Comparator<D> comparator) {
        // Sorts in place without notifying the adapter, so the displayed rows keep their old order
        // until a notify call; with no list set this throws NullPointerException.
        Collections.sort(this.mDataSet, comparator);
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    protected abstract int getLayoutId(int viewType);

    protected abstract H getViewHolderInstance(View view, int viewType);

    protected abstract void onBindViewHolder(H holder, D item, int position, int viewType);
}
