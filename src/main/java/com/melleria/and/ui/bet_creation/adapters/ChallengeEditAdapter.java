/*
 * Pages a list of challenge drafts (hashtag, text, colour) into ChallengeEditFragment pages, and
 * can repeat the list three times for a cover-flow effect. Each page position maps to a draft by
 * taking the position modulo the draft count. Live fragments are kept in a map keyed by page
 * position. Edits can then be copied into the draft list and pushed to every live copy of the same
 * draft. Drafts must be added with addChallenge before any position-based method is called,
 * because each of those methods takes a modulo by the draft count.
 */
package com.melleria.and.ui.bet_creation.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melleria.and.models.HashTag;
import com.melleria.and.models.YonColor;
import com.melleria.and.ui.bet_creation.fragments.ChallengeEditFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class ChallengeEditAdapter extends FragmentStatePagerAdapter {
    /**
     * Keyed by page position, not by draft index, so in cover-flow mode one draft can have up to
     * three entries here.
     */
    private final HashMap<Integer, ChallengeEditFragment> fragments;
    /**
     * Draft state per challenge; getItem builds every new page from it, so edits must be saved
     * here to survive page recreation.
     */
    private final ArrayList<Data> dataArray;

    private final boolean mCoverFlow;

    private boolean mFullscreen;
    private boolean mCompressed;

    public ChallengeEditAdapter(FragmentManager fm, boolean coverFlow) {
        super(fm);
        fragments = new HashMap<>();
        dataArray = new ArrayList<>();

        mCoverFlow = coverFlow;
        mFullscreen = false;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // With 3 drafts in cover-flow mode, position 7 maps to draft 1; an empty list would make
        // this modulo throw, but getCount is then 0.
        int realPosition = position % getChallengesCount();

        Data data = dataArray.get(realPosition);
        ChallengeEditFragment fragment = ChallengeEditFragment.newInstance(data.hashTag, data.text, data.color);

        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        // Cover flow repeats the drafts three times, so 3 drafts give 9 pages.
        return mCoverFlow ? getChallengesCount() * 3 : getChallengesCount();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Only pages in the first and last thirds, or every page without cover flow, are really
        // destroyed and dropped from the map.
        if (!mCoverFlow || position < getChallengesCount() || position >= getChallengesCount() * 2) {
            fragments.remove(position);
            super.destroyItem(container, position, object);

        } else {
            // Middle copy of the cover flow: keep the fragment and propagate its state to the other copies
            int realPosition = position % getChallengesCount();
            ChallengeEditFragment fragment = fragments.get(position);
            if (fragment != null) {
                // The departing middle page's edits are saved to the draft first, so copies
                // recreated later start from them.
                dataArray.get(realPosition).update(fragment.getHashTag(), fragment.getText(), fragment.getColor());
                // Visits r, r+n and r+2n: for draft 1 of 3 that is positions 1, 4 and 7.
                while (realPosition < getCount()) {
                    ChallengeEditFragment otherFragment = fragments.get(realPosition);
                    if (otherFragment != null && otherFragment != fragment) {
                        otherFragment.setHashTag(fragment.getHashTag());
                        otherFragment.setText(fragment.getText());
                        otherFragment.setColor(fragment.getColor());
                    }

                    realPosition += getChallengesCount();
                }
            }
        }
    }

    public void activateItem(int position) {
        // Keys are page positions: every live page is visited, wherever it sits.
        for (int i : fragments.keySet()) {
            ChallengeEditFragment fragment = fragments.get(i);
            if (fragment != null) {
                fragment.setActive(position == i);
            }
        }
    }

    public YonColor getColor(int position) {
        int realPosition = position % getChallengesCount();

        return dataArray.get(realPosition).color;
    }

    /**
     * Updates the draft and recolours every live copy at once; setText below changes only the
     * stored draft.
     */
    public void setColor(int position, YonColor color) {
        int realPosition = position % getChallengesCount();
        dataArray.get(realPosition).color = color;

        while (realPosition < getCount()) {
            ChallengeEditFragment fragment = fragments.get(realPosition);
            if (fragment != null) {
                fragment.setColor(color);
            }

            realPosition += getChallengesCount();
        }
    }

    public String getText(int position) {
        int realPosition = position % getChallengesCount();
        return dataArray.get(realPosition).text;
    }

    public void setText(int position, String text) {
        int realPosition = position % getChallengesCount();
        dataArray.get(realPosition).text = text;
    }

    /**
     * Applied only to fragments currently in the map.
     */
    public void setFullscreen(boolean fullscreen, boolean compressed) {
        mFullscreen = fullscreen;
        mCompressed = compressed;

        for (ChallengeEditFragment fragment : fragments.values()) {
            fragment.setFullscreen(mFullscreen, mCompressed);
        }
    }

    public int getChallengesCount() {
        return dataArray.size();
    }

    public void addChallenge(HashTag hashTag, String text, YonColor color) {
        dataArray.add(new Data(hashTag, text, color));
        notifyDataSetChanged();
    }

    /**
     * Same propagation as the middle-page branch of destroyItem, run on demand; it reads the
     * fragment at this exact page and does nothing if that page has no live fragment.
     */
    public void cloneStatus(int position) {
        int realPosition = position % getChallengesCount();
        ChallengeEditFragment fragment = fragments.get(position);
        if (fragment != null) {
            dataArray.get(realPosition).update(fragment.getHashTag(), fragment.getText(), fragment.getColor());
            while (realPosition < getCount()) {
                ChallengeEditFragment otherFragment = fragments.get(realPosition);
                if (otherFragment != null && otherFragment != fragment) {
                    otherFragment.setHashTag(fragment.getHashTag());
                    otherFragment.setText(fragment.getText());
                    otherFragment.setColor(fragment.getColor());
                }

                realPosition += getChallengesCount();
            }
        }
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as gone makes notifyDataSetChanged rebuild all pages from
        // dataArray, so a newly added draft shows up in each cover-flow third.
        return POSITION_NONE;
    }

    /**
     * Mutable draft record whose fields are overwritten in place by setColor, setText and update.
     */
    private static class Data {
        HashTag hashTag;
        String text;
        YonColor color;

        Data(HashTag hashTag, String text, YonColor color) {
            update(hashTag, text, color);
        }

        void update(HashTag hashTag, String text, YonColor color) {
            this.hashTag = hashTag;
            this.text = text;
            this.color = color;
        }
    }
}
