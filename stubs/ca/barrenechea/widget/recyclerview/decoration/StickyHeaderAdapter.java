/*
 * Stand-in for header-decor's ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter (the library is
 * not on Maven Central): the adapter side of StickyHeaderDecoration. getHeaderId gives the group of a position
 * (-1: no header); consecutive positions with the same id form one group under one header.
 */
package ca.barrenechea.widget.recyclerview.decoration;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder> {
    long getHeaderId(int position);

    T onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(T viewholder, int position);
}
