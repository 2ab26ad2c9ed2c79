/*
 * Hosts the Hot, Trending and Fresh feeds as tabs in a ViewPager with a sliding tab strip.
 * onCreateView only finds the pager and the strip. The pager adapter is built in onActivityCreated
 * on the child fragment manager, and each tab index maps to a feed's static singleton. share
 * passes a click to the feed on the current page, so the view's tag must be a position in that
 * feed's list.
 */
package com.solbelix.jericho.fragments.feeds;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.solbelix.jericho.R;

public class WorldFragment extends Fragment {

    public final static String TAG = "WorldFragment";

    private static WorldFragment instance;

    private TabsPagerAdapter mAdapter;
    private ViewPager mViewPager;

    private PagerSlidingTabStrip mSlidingTabs;

    /**
     * Returns one static instance, creating it on the first call.
     */
    public static WorldFragment newInstance() {
        if (instance == null) {
            instance = new WorldFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_tabs, container, false);

        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        mSlidingTabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onCreateView because the adapter reads tab titles with
        // getString when it is constructed.
        mAdapter = new TabsPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mSlidingTabs.setViewPager(mViewPager);
    }

    public void share(View view) {
        int position = mViewPager.getCurrentItem();

        // Indexes 0 to 2 must match getItem's order: Hot, Trending, Fresh. Any other index does
        // nothing.
        switch (position) {
            case 0:
                try {
                    // getItem returns the same singleton that the pager shows, so sharing acts on
                    // the visible feed's list.
                    HotFragment fragment = (HotFragment) mAdapter.getItem(position);

                    if (fragment != null)
                        fragment.share(view);
                } catch (ClassCastException e) {
                    // Rethrows with a message that names the expected feed type.
                    throw new ClassCastException("Unable to get HotFragment instance.");
                }
                break;
            case 1:
                try {
                    TrendingFragment fragment = (TrendingFragment) mAdapter.getItem(position);

                    if (fragment != null)
                        fragment.share(view);
                } catch (ClassCastException e) {
                    throw new ClassCastException("Unable to get TrendingFragment instance.");
                }
                break;
            case 2:
                try {
                    FreshFragment fragment = (FreshFragment) mAdapter.getItem(position);

                    if (fragment != null)
                        fragment.share(view);
                } catch (ClassCastException e) {
                    throw new ClassCastException("Unable to get FreshFragment instance.");
                }
                break;
        }
    }

    public class TabsPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {

        /**
         * The titles are read once, when the adapter is built, and their count gives getCount 3.
         */
        private final String[] tabs = {
                getString(R.string.tab_hot),
                getString(R.string.tab_trending),
                getString(R.string.tab_fresh)
        };

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // Indexes outside 0 to 2 return null.
            Fragment fragment = null;
            switch (index) {
                case 0:
                    fragment = HotFragment.newInstance();
                    break;
                case 1:
                    fragment = TrendingFragment.newInstance();
                    break;
                case 2:
                    fragment = FreshFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public View getCustomTabView(ViewGroup container, int position) {
            // Each tab is a pager_item layout whose item text is the title at that position.
            LinearLayout customLayout = (LinearLayout) LayoutInflater.from(getContext())
                    .inflate(R.layout.pager_item, container, false);

            TextView text = (TextView) customLayout.findViewById(R.id.item);
            text.setText(tabs[position]);

            return customLayout;
        }

        @Override
        public void tabSelected(View tab) {}

        @Override
        public void tabUnselected(View tab) {}
    }
}
