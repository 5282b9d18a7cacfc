/*
 * Hosts two tabs, a message list and a matches list, in a ViewPager tied to a TabLayout.
 * onViewCreated builds the pager adapter on the child fragment manager, and the tab strip takes
 * its titles from getPageTitle. Views come from an id-keyed cache that is cleared in
 * onDestroyView.
 */
package com.ralvenix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralvenix.ViewIdResources;

import java.util.HashMap;

public final class MessagesFragment extends BaseFragment {

    private HashMap viewCache;

    private final void setupViewPager() {
        // The child manager makes the tab fragments belong to this fragment, so they are removed
        // together with it.
        FragmentManager fm = getChildFragmentManager();

        MessagesPagerAdapter pagerAdapter = new MessagesPagerAdapter(fm);

        ViewPager pager = ((ViewPager) findCachedView(ViewIdResources.pager));

        pager.setAdapter(pagerAdapter);

        // With the limit equal to the page count (two), both tab fragments stay alive while
        // switching instead of being recreated.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        ((TabLayout) findCachedView(ViewIdResources.tabLayout)).setupWithViewPager(((ViewPager) findCachedView(ViewIdResources.pager)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.NL4Better.R.layout.frag_messages, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViewPager();
    }

    /**
     * This memoises views by id for the current view and returns null when there is no view; ids
     * not found are looked up again on each call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    private final class MessagesPagerAdapter extends FragmentPagerAdapter {

        /**
         * The order of the titles must match the cases in getItem; the array length also sets the
         * tab count.
         */
        private final String[] tabTitles = {"Messages", "Matches"};

        public MessagesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return this.tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // Position 0 maps to MessageListFragment and position 1 to MatchesFragment.
            // FragmentPagerAdapter asks for a position only when the manager holds no fragment for
            // it.
            switch ( position ) {

                case 0:
                    fragment = new MessageListFragment();
                    break;

                case 1:
                    fragment = new MatchesFragment();
                    break;

                default:
                    break;
            }

            fragment.setArguments(fragment.getArguments());

            return fragment;
        }
    }
}
