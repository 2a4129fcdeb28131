/*
 * Shows a horizontal row of featured users with a see-all button, and places a welcome overlay on
 * the activity's search view while the ExploreFragment is on top. Users may arrive before the view
 * exists: setUsers stores them in mUsers, and onViewCreated replays that list into the adapter
 * once it is built. Pending alerts are processed on resume and after each setUsers that reaches
 * the adapter, which can route an overlay alert into canProcessOverlayAlert. setLoading and
 * hasUsers dereference views and the adapter created in onViewCreated, so they need the view to
 * exist.
 */
package com.melleria.and.ui.home.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melleria.and.R;
import com.melleria.and.common.BaseFragment;
import com.melleria.and.helpers.Utils;
import com.melleria.and.models.User;
import com.melleria.and.models.YonAlert;
import com.melleria.and.ui.home.adapter.FeaturedUsersAdapter;
import com.melleria.and.ui.registration.FeaturedUsersActivity;

import java.util.Collections;
import java.util.List;

public class FeaturedUserListFragment extends BaseFragment implements View.OnClickListener {

    private RecyclerView mRecyclerView;
    private FeaturedUsersAdapter mAdapter;
    /**
     * Starts as an empty list so onViewCreated always has something to replay, even if setUsers
     * was never called.
     */
    private List<User> mUsers = Collections.emptyList();
    private View mLoader;
    private View mSeeAllButton;

    public static FeaturedUserListFragment newInstance() {
        return new FeaturedUserListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_featured_users, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoader = view.findViewById(R.id.loader);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mAdapter = new FeaturedUsersAdapter(requireActivity(), null);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mRecyclerView.setAdapter(mAdapter);

        // Hands the adapter's receiver to Utils for user follow actions, so follow changes made
        // elsewhere can reach this list.
        Utils.registerUserFollowAction(getContext(), mAdapter.getReceiver());

        mSeeAllButton = view.findViewById(R.id.see_all_button);
        mSeeAllButton.setOnClickListener(this);

        // Replays users stored by an earlier setUsers call, made while mAdapter was still null.
        setUsers(mUsers);
    }

    @Override
    public void onResume() {
        super.onResume();
        getAlertManager().processAlerts();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.see_all_button) {
            FeaturedUsersActivity.start(v.getContext(), false);
        }
    }

    @Override
    public boolean canProcessOverlayAlert(YonAlert alert) {
        // Looked up in the activity rather than this fragment's view, because the overlay
        // highlights the search view, which lives outside this layout.
        View target = requireActivity().findViewById(R.id.search);

        if (isDisplayedFragment() &&
                target != null &&
                alert.is("WELCOME_SEARCH_USER_AND_TOPIC_OVERLAY")) {

            // The cast binds before the multiply, so the fraction is dropped first: a padding of
            // 10.5 gives 10 * 3 = 30 horizontally and -(10) * 5 = -50 vertically.
            float padding = getResources().getDimension(R.dimen.default_padding);
            getAlertManager()
                    .getOverlayBuilder(alert)
                    .setTarget(target)
                    .withOvalShape()
                    .setShapePadding((int) padding * 3, - (int) padding * 5);

            return true;
        }

        // Any other alert, or this alert while the fragment is not on top or the search view is
        // absent, falls back to the base handling.
        return super.canProcessOverlayAlert(alert);
    }

    public void setUsers(List<User> users) {
        mUsers = users;

        // Before onViewCreated there is no adapter, so the list is only stored and alerts are not
        // processed yet.
        if(mAdapter != null) {
            mAdapter.setUsers(users);
            getAlertManager().processAlerts();
        }
    }

    private boolean isDisplayedFragment() {
        boolean isDisplayed = false;
        FragmentActivity activity = getActivity();
        if (activity != null){
            List<Fragment> list = getActivity().getSupportFragmentManager().getFragments();
            if (!list.isEmpty()){
                // Only the topmost fragment in the activity's manager counts, and only if it is
                // the ExploreFragment. With no activity or no fragments the result is false.
                isDisplayed = list.get(list.size() - 1) instanceof ExploreFragment;
            }
        }
        return  isDisplayed;
    }

    protected void setLoading(boolean loading) {
        // The list and button become INVISIBLE rather than GONE, so they keep their space and the
        // row does not jump when loading ends.
        mLoader.setVisibility(loading ? View.VISIBLE : View.GONE);
        mRecyclerView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        mSeeAllButton.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    public boolean hasUsers() {
        // Reads the adapter's item count, not mUsers, so it reflects what is actually displayed.
        return mAdapter.getItemCount() > 0;
    }
}
