/*
 * Dare-zone challenge list: the shared paged list bound to the "get_dare_zone" action, which
 * newInstance hands out as one cached instance.
 */
package com.solbelix.jericho.fragments.challenges;

public class DareZoneFragment extends BaseChallengeFragment {

    public static final String TAG = "DareZoneFragment";
    private static DareZoneFragment instance;

    public DareZoneFragment() {
        super(TAG, "get_dare_zone");
    }

    public static DareZoneFragment newInstance() {
        if (instance == null) {
            instance = new DareZoneFragment();
        }
        return instance;
    }
}
