/*
 * Backs a paged, vertically scrolled list with the items plus one trailing slot, which shows a
 * loading view while more pages are expected and an end view otherwise. View creation and binding
 * are delegated to a Manager. Callers replace the data with setLoading, setData or setUniqueData,
 * or append a page with addData; each call resets or advances the page counter and decides whether
 * more pages follow. While binding, it records which item each item view shows, so getView can
 * later find the view that displays a given item.
 */
package com.melleria.and.ui.feeds.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

// Skeleton to implement a continuous feed with vertical scrolling. It can be paginated, and ends with a loading view or an end-of-feed view.
public class FeedPagerAdapter<T, V extends View> extends RecyclerView.Adapter<FeedPagerAdapter.ViewHolder<T, V>> {

    private static final int FIRST_PAGE = 0;
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_LOADING = 1;
    private static final int VIEW_TYPE_END_OF_FEED = 2;

    private final Manager<T, V> mManager;

    private List<T> mData = new ArrayList<>();
    /**
     * Maps each bound item view to the item it shows; lookups compare items by identity, and every
     * mutator clears it because notifyDataSetChanged rebinds all pages.
     */
    private final HashMap<View, T> mViews = new HashMap<>();
    /**
     * Set by the first onCreateViewHolder; until then getView returns null.
     */
    private ViewGroup mParent;
    /**
     * Index of the last page loaded: 0 after any reset, plus one for each addData.
     */
    private int mPage = FIRST_PAGE;
    private boolean paginable;
    private boolean endable;
    private boolean morePages;

    public FeedPagerAdapter(Manager<T, V> manager) {
        mManager = manager;
    }

    public boolean isDataEmpty() {
        return mData == null || mData.size() == 0;
    }

    public int getFirstPage() {
        return FIRST_PAGE;
    }

    public int getNextPage() {
        return mPage + 1;
    }

    public boolean isPaginable() {
        return paginable;
    }

    public void setPaginable(boolean paginable) {
        this.paginable = paginable;
        mViews.clear();
        notifyDataSetChanged();
    }

    public void setEndable(boolean endable) {
        this.endable = endable;
        mViews.clear();
        notifyDataSetChanged();
    }

    public boolean hasMorePages() {
        return morePages;
    }

    public List<T> getData() {
        return mData;
    }

    public void setLoading() {
        mData = new ArrayList<>();
        mPage = FIRST_PAGE;
        morePages = true;
        mViews.clear();
        notifyDataSetChanged();
    }

    public void setData(List<T> data) {
        mData = new ArrayList<>(data);
        mPage = FIRST_PAGE;
        // An empty first page means no more pages; a feed that is not paginable has no more.
        morePages = paginable && data.size() > 0;
        mViews.clear();
        notifyDataSetChanged();
    }

    public void setUniqueData(List<T> data) {
        mData = new ArrayList<>(data);
        mPage = FIRST_PAGE;
        morePages = false;
        mViews.clear();
        notifyDataSetChanged();
    }

    public void addData(List<T> data) {
        mData.addAll(data);
        mPage++;
        // Any non-empty page implies another may follow; an empty page ends pagination, so the
        // trailing slot becomes the end view when the feed is endable.
        morePages = data.size() > 0;
        mViews.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder<T, V> onCreateViewHolder(ViewGroup parent, int viewType) {
        mParent = parent;
        View view;
        switch (viewType) {
            case VIEW_TYPE_LOADING:
                view = mManager.instanciateLoadingView(parent);
                return new ViewHolder<>(view);

            case VIEW_TYPE_END_OF_FEED:
                view = mManager.instanciateEndOfFeedView(parent);
                return new ViewHolder<>(view);

            default:
                V itemView = mManager.instanciateItemView(parent);
                return new ItemViewHolder<>(itemView, mManager);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder<T, V> holder, int position) {
        if (holder instanceof ItemViewHolder) {
            T item = mData.get(position);
            ItemViewHolder<T, V> itemHolder = (ItemViewHolder<T, V>) holder;
            // Iterates over a copy of the keys so entries can be removed inside the loop; a
            // recycled holder keeps its view, so the put below replaces that view's previous item.
            for (View view : mViews.keySet().toArray(new View[0])) {
                if (mViews.get(view) == item) {
                    // The item was bound to another view, forget that one
                    mViews.remove(view);
                }
            }
            mViews.put(itemHolder.mItemView, item);
            itemHolder.bind(item);
        }
    }

    @Override
    public int getItemCount() {
        // The extra slot holds the loading or end view. Example: 5 items with morePages or endable
        // give 6 slots; an empty feed that is neither endable nor expecting pages still gives 1
        // slot, which getItemViewType turns into the end view.
        return (morePages || endable) ? mData.size() + 1 : Math.max(mData.size(), 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the data map to the trailing slot; setLoading empties the data and sets
        // morePages, so position 0 then shows the loading view.
        if (position < mData.size())
            return VIEW_TYPE_ITEM;
        else if (morePages)
            return VIEW_TYPE_LOADING;
        else
            return VIEW_TYPE_END_OF_FEED;
    }

    public int getIndexOf(T item) {
        return mData != null ? mData.indexOf(item) : -1;
    }

    public T getItemAt(int index) {
        return (mData != null && index >= 0 && index < mData.size()) ? mData.get(index) : null;
    }

    /**
     * Removes the first equal item without notifying the adapter; FeedFragment calls
     * notifyDataSetChanged itself once the scroll has settled.
     */
    public boolean removeItem(T item) {
        if (mData.indexOf(item) >= 0) {
            mData.remove(item);
            return true;
        }
        return false;
    }

    /**
     * Returns the view recorded for this exact item instance, or null when no view currently shows
     * it.
     */
    public View getView(T item) {
        if (mParent != null) {
            for (View view : mViews.keySet()) {
                if (mViews.get(view) == item) {
                    return view;
                }
            }
        }
        return null;
    }

    // T is the data structure, V is the view structure.
    // There can be multiple view for the same item, but there should be only one active at the same moment
    public interface Manager<T, V extends View> {
        V instanciateItemView(ViewGroup parent);

        View instanciateLoadingView(ViewGroup parent);

        View instanciateEndOfFeedView(ViewGroup parent);

        /**
         * Called from ItemViewHolder.bind on every bind, including when a recycled view receives a
         * different item.
         */
        void bindItemView(V item, T bean);
    }

    public static class ViewHolder<T, V extends View> extends RecyclerView.ViewHolder {

        final View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }

    /**
     * Only holders of this class are bound in onBindViewHolder, so loading and end views are
     * created without ever receiving data.
     */
    public static class ItemViewHolder<T, V extends View> extends ViewHolder<T, V> {

        final V mItemView;
        final Manager<T, V> mManager;

        ItemViewHolder(V itemView, Manager<T, V> manager) {
            super(itemView);
            mItemView = itemView;
            mManager = manager;
        }

        public void bind(T bean) {
            mManager.bindItemView(mItemView, bean);
        }
    }
}
