/*
 * Hosts two tabs in a ViewPager, today's challenge at position 0 and the dare zone at 1, under a
 * PagerSlidingTabStrip with custom tab views. onCreate reads an optional "tag" argument and the
 * saved dialog flag. onActivityCreated builds the adapter once the views exist, shows the
 * dare-zone explanation the first time that page is selected, and then switches to the tab that
 * the tag names. share forwards to the dare-zone page when it is the current one.
 */
package com.solbelix.jericho.fragments.challenges;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.solbelix.jericho.R;
import com.solbelix.jericho.dialogs.ExplanationDialog;

public class ChallengesFragment extends Fragment {

    public static final String TAG = "ChallengesFragment";

    /**
     * A tab to open, from the "tag" argument; it is used once by setFragmentByTag and then
     * cleared.
     */
    private String mTag;
    private TabsPagerAdapter mAdapter;
    private ViewPager mViewPager;
    private PagerSlidingTabStrip mSlidingTabs;

    /* Explanation Dialog */
    private DialogFragment mExplanationDialog;
    /**
     * True once this fragment has shown the dare-zone explanation; it is saved in the Bundle so a
     * recreated fragment does not show the dialog again, in addition to the check in
     * ExplanationDialog.
     */
    private boolean mIsShowing;

    /**
     * Returns a new fragment on every call.
     */
    public static ChallengesFragment newInstance() {
        return new ChallengesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mViewPager and mSlidingTabs are set here and first used in onActivityCreated, which runs
        // after this.
        View rootView = inflater.inflate(R.layout.fragment_tabs, container, false);
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        mSlidingTabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mTag = args.getString("tag");
        }

        if (savedInstanceState != null) {
            // restore whether the explanation dialog was shown
            mIsShowing = savedInstanceState.getBoolean("isShowing", false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The child fragment manager nests the page fragments inside this one.
        mAdapter = new TabsPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 1 is the dare-zone tab; each selection checks both the local flag and
                // ExplanationDialog's stored state.
                if (position == 1) {
                    // show explanation if needed
                    if (!mIsShowing && !ExplanationDialog.isExplanationShown(DareZoneFragment.TAG, getContext())) {
                        // show explanation dialog
                        mExplanationDialog = ExplanationDialog.newInstance(DareZoneFragment.TAG,
                                Html.fromHtml(getResources().getString(R.string.explanation_darezone))
                        );
                        // The dialog is attached to the parent fragment manager, not the child one
                        // used by the pages.
                        mExplanationDialog.show(getFragmentManager(), "ExplanationDialog");
                        mIsShowing = true;
                    }
                }
            }

        });
        // The strip reads its tabs from the pager's adapter, so the adapter must be set first.
        mSlidingTabs.setViewPager(mViewPager);

        if (mTag != null) {
            setFragmentByTag();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isShowing", mIsShowing);
        super.onSaveInstanceState(outState);
    }

    public void share(View view) {
        int position = mViewPager.getCurrentItem();
        // Only the dare-zone page handles sharing; position 0 does nothing.
        switch (position) {
            case 1:
                try {
                    // The page the pager shows, found under the tag FragmentPagerAdapter gives
                    // it; getItem would make a new fragment that is not attached.
                    DareZoneFragment fragment = (DareZoneFragment) getChildFragmentManager()
                            .findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + position);
                    if (fragment != null) {
                        fragment.share(view);
                    }
                } catch (ClassCastException e) {
                    // Rethrown with a message naming the expected page type.
                    throw new ClassCastException("Unable to get DareZoneFragment instance.");
                }
                break;
        }
    }

    /**
     * An inner class, because the titles come from the fragment's getString and the fragment must
     * be attached when it is built; the two titles also fix getCount at 2.
     */
    public class TabsPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {
        private final String[] tabs = new String[]{
                getString(R.string.tab_today_challenge),
                getString(R.string.tab_dare_zone)
        };

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // Positions other than 0 and 1 yield null, and getCount keeps the pager from asking
            // for them.
            Fragment fragment = null;
            switch (index) {
                case 0:
                    fragment = TodayFragment.newInstance();
                    break;
                case 1:
                    fragment = DareZoneFragment.newInstance();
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
            // Each tab is inflated from pager_item, with its title set from tabs by position.
            LinearLayout customLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.pager_item, container, false);
            TextView textView = (TextView) customLayout.findViewById(R.id.item);
            textView.setText(tabs[position]);
            return customLayout;
        }

        @Override
        public void tabSelected(View tab) {
        }

        @Override
        public void tabUnselected(View tab) {
        }
    }

    /**
     * Unknown or null tags select no tab; mTag is cleared either way, so a later call on the same
     * instance does nothing.
     */
    public void setFragmentByTag() {
        if (TodayFragment.TAG.equals(mTag)) {
            if (mViewPager != null) {
                mViewPager.setCurrentItem(0);
            }
        } else if (DareZoneFragment.TAG.equals(mTag)) {
            if (mViewPager != null) {
                mViewPager.setCurrentItem(1);
            }
        }
        mTag = null;
    }
}
