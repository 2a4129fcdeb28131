/*
 * Drives a two-page search pager: page 0 lists hashtags and page 1 lists users, each as a fragment
 * wired to the same results callback. The adapter keeps a reference to each page fragment, whether
 * getItem made it or the manager kept it through instantiateItem. setQuery uses these references
 * to forward a new search name to each page, and getPageTitle uses them to add each page's result
 * total to its tab title.
 */
package com.melleria.and.ui.home.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.melleria.and.R;
import com.melleria.and.ui.home.fragments.ExploreFragment;
import com.melleria.and.ui.home.fragments.HashtagsListFragment;
import com.melleria.and.ui.home.fragments.UserListFragment;

public class ExploreSearchAdapter extends FragmentPagerAdapter {

    private final Context mContext;
    private final ExploreFragment.OnResultsReceivedInterface mOnResultReceivedInterface;
    private HashtagsListFragment mHashtagsFragment;
    private UserListFragment mUserFragment;

    /**
     * Last query forwarded; setQuery skips values equal to it.
     */
    private String mQuery;

    public ExploreSearchAdapter(FragmentManager fm, Context context, ExploreFragment.OnResultsReceivedInterface onResultReceivedInterface) {
        super(fm);
        mContext = context;
        mOnResultReceivedInterface = onResultReceivedInterface;
    }

    @Override
    @NonNull
    public Fragment getItem(int position) {

        Fragment result;
        // References to created fragments are kept so setQuery and getPageTitle can reach them.
        // A page the manager still holds is not made again here: instantiateItem keeps it.
        switch (position) {

            // Position 1 is users; any other position, 0 included, gets the hashtags page.
            case 1:
                mUserFragment = (UserListFragment) UserListFragment.newInstance();
                mUserFragment.setOnResultsReceivedListener(mOnResultReceivedInterface);
                result = mUserFragment;
                break;
            default:
                mHashtagsFragment = (HashtagsListFragment) HashtagsListFragment.newInstance();
                mHashtagsFragment.setOnResultsReceivedListener(mOnResultReceivedInterface);
                result = mHashtagsFragment;
        }
        return result;
    }

    /**
     * The pager calls getItem only for a page its manager does not hold yet. A page it holds (the
     * view was made again, or the screen restored) is kept here, with the listener it needs.
     */
    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (item instanceof UserListFragment) {
            mUserFragment = (UserListFragment) item;
            mUserFragment.setOnResultsReceivedListener(mOnResultReceivedInterface);
        } else if (item instanceof HashtagsListFragment) {
            mHashtagsFragment = (HashtagsListFragment) item;
            mHashtagsFragment.setOnResultsReceivedListener(mOnResultReceivedInterface);
        }
        return item;
    }

    public void setQuery(String query) {
        // TextUtils.equals treats two nulls as equal, so a repeated query, null or not, is not
        // sent again.
        if (!TextUtils.equals(mQuery, query)) {
            mQuery = query;
            // A page not yet made is skipped and gets no query from here.
            if (mUserFragment != null)
                mUserFragment.setName(query);
            if (mHashtagsFragment != null)
                mHashtagsFragment.setName(query);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        switch (position) {
            case 1:
                title = mContext.getString(R.string.explore_search_tab_users);
                // Example: a users page reporting a total of 12 reads as the users tab string
                // followed by " (12)".
                if (mUserFragment != null)
                    title += " (" + mUserFragment.getTotal() + ")";
                break;
            case 0:
                title = mContext.getString(R.string.explore_search_tab_hashtags);
                if (mHashtagsFragment != null)
                    title += " (" + mHashtagsFragment.getTotal() + ")";
                break;
            default:
                // Only two pages exist, so this branch is reached only for positions out of range.
                return super.getPageTitle(position);
        }

        return title;
    }

    @Override
    public int getCount() {
        return 2;
    }

}
