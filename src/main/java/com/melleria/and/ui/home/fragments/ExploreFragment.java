/*
 * Runs the explore screen: one search field switches between a details list (featured users and
 * themes, with pull to refresh) and tabbed search results in a ViewPager. Each text change goes
 * through afterTextChanged to updateQuery, which toggles the two layouts and hands the query to
 * the search adapter. The adapter reports results back through OnResultsReceivedInterface to
 * redraw. Content comes from outside through setContent, is kept in mContent and is applied again
 * on each resume. Pull to refresh is handed to the RefreshListener, and setContent stops the
 * spinner. Back first clears a non-empty query, and the featured users row can host a welcome
 * overlay.
 */
package com.melleria.and.ui.home.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.melleria.and.R;
import com.melleria.and.common.BaseFragment;
import com.melleria.and.helpers.Utils;
import com.melleria.and.models.ChallengeList;
import com.melleria.and.models.Contest;
import com.melleria.and.models.User;
import com.melleria.and.models.YonAlert;
import com.melleria.and.ui.home.adapter.ChallengeListAdapter;
import com.melleria.and.ui.home.adapter.ExploreSearchAdapter;
import com.melleria.and.ui.home.utils.PastilleListener;
import com.melleria.and.ui.home.utils.RefreshListener;
import com.google.android.material.tabs.TabLayout;

import java.util.Collections;
import java.util.List;

public class ExploreFragment extends BaseFragment implements TextWatcher {

    /**
     * Adds bottom space under the last item only, e.g. with 5 items only position 4 gets
     * spaceHeight below it.
     */
    static class MarginItemDecoration extends RecyclerView.ItemDecoration {

        private final int spaceHeight;

        MarginItemDecoration(int spaceHeight) {
            this.spaceHeight = spaceHeight;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            RecyclerView.Adapter<?> adapter = parent.getAdapter();
            int pos = parent.getChildAdapterPosition(view);

            if (adapter != null && pos == adapter.getItemCount() - 1) {
                outRect.bottom = spaceHeight;
            }
        }
    }

    /**
     * Null lists become empty ones, so setContent can pass them to the adapter directly.
     */
    public static class Content {

        List<User> users;
        List<Contest> contests;
        List<ChallengeList> themes;

        /**
         * Used for mContent before any content is pushed in, so onResume always has something to
         * apply.
         */
        Content() {
            this.users = Collections.emptyList();
            this.contests = Collections.emptyList();
            this.themes = Collections.emptyList();
        }

        public Content(List<User> users, List<Contest> contests, List<ChallengeList> themes) {
            this.users = users == null ? Collections.emptyList() : users;
            this.contests = contests == null ? Collections.emptyList() : contests;
            this.themes = themes == null ? Collections.emptyList() : themes;
        }
    }

    /**
     * An inner class so it can reach mSearchAdapter. The null check covers results that arrive
     * before onViewCreated assigns it.
     */
    public class OnResultsReceivedInterface {
        void onResultsReceived() {
            if (mSearchAdapter != null)
                mSearchAdapter.notifyDataSetChanged();
        }
    }

    private EditText mEditText;
    private RecyclerView mRecyclerView;
    private RefreshListener mRefreshListener;

    private View mDetailsLayout;
    private View mSearchLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mBackButton;

    private View mLoader;
    private Content mContent = new Content();

    /**
     * Built with the fragment at construction. Its context and activity are set in each
     * onViewCreated.
     */
    private final ChallengeListAdapter mDetailsAdapter = new ChallengeListAdapter(this);
    private ExploreSearchAdapter mSearchAdapter;


    /**
     * Needs the views from onViewCreated. An empty query shows the explore details, and any other
     * text shows the search tabs. The hidden tabs stay laid out (INVISIBLE), so their pages exist
     * when the first query comes.
     */
    private void updateQuery(String newQuery) {
        boolean isEmptyQuery = TextUtils.isEmpty(newQuery);
        mDetailsLayout.setVisibility(isEmptyQuery ? View.VISIBLE : View.GONE);
        mSearchLayout.setVisibility(isEmptyQuery ? View.INVISIBLE : View.VISIBLE);

        // Kept so back presses can tell whether a search is active.
        mQuery = newQuery;
        mSearchAdapter.setQuery(newQuery);
    }

    private String mQuery;

    public static ExploreFragment newInstance() {
        return new ExploreFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_explore, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDetailsAdapter.setContext(view.getContext());
        mDetailsAdapter.setFragmentActivity(getYonBaseActivity());
        // Built on the child fragment manager, so the search pages are nested fragments of this
        // one.
        mSearchAdapter = new ExploreSearchAdapter(getChildFragmentManager(), view.getContext(), new OnResultsReceivedInterface());

        mBackButton = view.findViewById(R.id.back_button);
        mBackButton.setOnClickListener(v -> requireActivity().onBackPressed());
        mEditText = view.findViewById(R.id.search);
        mEditText.addTextChangedListener(this);

        mDetailsLayout = view.findViewById(R.id.details_frame);
        mSearchLayout = view.findViewById(R.id.search_frame);
        // Starts hidden. updateQuery("") at the end of this method switches it to INVISIBLE.
        mSearchLayout.setVisibility(View.GONE);

        mLoader = view.findViewById(R.id.loader_view);

        // Pixel size of default_padding, used as the bottom margin after the last list item.
        final int spaceInPixel = Math.round(getResources().getDimension(R.dimen.default_padding));

        mSwipeRefreshLayout = view.findViewById(R.id.recyclerContainer);
        // The spinner stays on until setLoading(false) or setContent stops it.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            if (mRefreshListener != null)
                mRefreshListener.onRefresh();
        });
        mRecyclerView = view.findViewById(R.id.recyclerView);

        mRecyclerView.addItemDecoration(new MarginItemDecoration(spaceInPixel));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mDetailsAdapter);

        ViewPager viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(mSearchAdapter);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        int color = ContextCompat.getColor(view.getContext(), R.color.coral);
        // Selected and unselected text share one color, so only the indicator marks the active
        // tab.
        tabLayout.setTabTextColors(color, color);
        tabLayout.setSelectedTabIndicatorColor(color);

        // Must run after all the views and mSearchAdapter are assigned, because updateQuery uses
        // them.
        updateQuery("");
        Utils.setPaddingStatusBar(getContext(), view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the stored content again, rebinding the adapter and stopping any spinner.
        setContent(mContent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Remove the nested featured users fragment
        Fragment fragment = getChildFragmentManager().findFragmentByTag("FeaturedUserListFragment");
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Consumed only when this fragment is on top and a query is active. Clearing the text
        // fires afterTextChanged, which calls updateQuery("") and brings the details back.
        if (isDisplayedFragment() && !TextUtils.isEmpty(mQuery)) {
            Utils.hideKeyboard(requireActivity());
            mEditText.setText(null);
            mEditText.clearFocus();
            return true;
        }
        return super.onFragmentBackPressed();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty Editable is passed as "", which updateQuery treats as an empty query.
        updateQuery((s.length() > 0) ? s.toString() : "");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public void setLoading(boolean isLoading) {
        // Only turns the spinner off. Passing true does nothing, since the SwipeRefreshLayout
        // shows it itself on a pull.
        if (mSwipeRefreshLayout != null && !isLoading) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    public void setContent(Content content) {
        this.mContent = content;
        mDetailsAdapter.setFeaturedUsers(content.users);
        // content.contests is never shown. The adapter always gets an empty contest list.
        mDetailsAdapter.setContests(Collections.emptyList());
        mDetailsAdapter.setThemes(content.themes);
        setLoading(false);
    }


    public void setRefreshListener(RefreshListener refreshListener) {
        mRefreshListener = refreshListener;
    }

    public void setPastilleListener(PastilleListener listener) {
        mDetailsAdapter.setPastilleListener(listener);
    }

    /**
     * True only when this fragment is the last one in the activity's support fragment manager. It
     * is false when there is no activity or no fragment.
     */
    private boolean isDisplayedFragment() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
            if (!fragments.isEmpty()) {
                return fragments.get(fragments.size() - 1) instanceof ExploreFragment;
            }
        }
        return false;
    }

    /**
     * Alert
     */

    @Override
    public boolean canProcessOverlayAlert(YonAlert alert) {
        // Null while the featured users row is not laid out in the list, and in that case the
        // alert goes to the base class.
        View view = mRecyclerView.findViewById(R.id.featured_users_container);
        if (isDisplayedFragment() && view != null && alert.is("WELCOME_FEATURED_USER_OVERLAY")) {
            // The oval padding is twice default_padding, e.g. 16 px gives 32 px. The decor view is
            // passed along with the target.
            int padding = (int) getResources().getDimension(R.dimen.default_padding);
            getAlertManager()
                    .getOverlayBuilder(alert)
                    .setTarget(view, getYonBaseActivity().getWindow().getDecorView())
                    .withOvalShape()
                    .setShapePadding(2 * padding);
            return true;
        } else {
            return super.canProcessOverlayAlert(alert);
        }
    }

}
