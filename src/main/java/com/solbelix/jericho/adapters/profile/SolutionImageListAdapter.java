/*
 * Shows solved challenges as square image tiles, sized so that R.integer.num_columns tiles fill
 * the screen width less a padding. setAdapter must run before the view asks for rows, because it
 * also creates the inflater that getView uses. addMore appends to the list and clear empties it.
 * Rows are cached per solution id instead of being recycled from convertView. Each bind picks the
 * picture by challenge type: type 1 shows the solution image with the play icon hidden, and type 2
 * shows the thumbnail with the play icon visible.
 */
package com.solbelix.jericho.adapters.profile;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solbelix.jericho.R;
import com.solbelix.jericho.network.beans.response.SolutionBean;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * List adapter which shows the solution images of the solved challenges
 */
public class SolutionImageListAdapter extends BaseAdapter {
    private static String TAG = "ListAdapter";

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<SolutionBean> mSolvedChallenges = new ArrayList<>();
    /**
     * Cache of row views keyed by solution id as a string. It belongs to this adapter and is used
     * in place of convertView, so each solution keeps one view for as long as the adapter lives.
     */
    private Map<String, View> mViewHashMap = new HashMap<>();
    /**
     * Screen width in pixels minus a scaled padding, computed once in init; each tile's side is
     * this value divided by the column count.
     */
    private int preferredSize;

    public SolutionImageListAdapter(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        preferredSize = mContext.getResources().getDisplayMetrics().widthPixels;
        float padding = mContext.getResources().getDimension(R.dimen.padding);
        DisplayMetrics displaymetrics = mContext.getResources().getDisplayMetrics();
        // Scales the padding by densityDpi/160 and truncates it to an int; for example, 16 at 320
        // dpi gives 32, so a 1080-pixel-wide screen leaves preferredSize at 1048.
        int paddingDpi = (int) (padding * (displaymetrics.densityDpi / 160f));
        preferredSize -= paddingDpi;
    }

    public void setAdapter(ArrayList<SolutionBean> solvedChallenges) {
        // Stores the given list itself rather than a copy, so a later addMore also grows the
        // caller's list.
        mSolvedChallenges = solvedChallenges;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addMore(ArrayList<SolutionBean> solvedChallenges) {
        // Called before setAdapter, this appends to the initial empty list, which setAdapter then
        // replaces.
        mSolvedChallenges.addAll(solvedChallenges);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSolvedChallenges.size();
    }

    @Override
    public Object getItem(int position) {
        return mSolvedChallenges.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SolutionBean challengeSolution = mSolvedChallenges.get(position);
        // The cache key is the solution id, so any positions that share an id get the same View,
        // and convertView is never used.
        View myView = mViewHashMap.get(Integer.toString(challengeSolution.id));

        ViewHolder viewHolder = null;
        if (myView == null) {
            myView = mLayoutInflater.inflate(R.layout.list_solution_image_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mImage = (ImageView) myView.findViewById(R.id.image);
            viewHolder.mPlay = (ImageView) myView.findViewById(R.id.play);
            viewHolder.mImageLayout = (RelativeLayout) myView.findViewById(R.id.image_layout);
            myView.setTag(viewHolder);
            mViewHashMap.put(Integer.toString(challengeSolution.id), myView);
        } else {
            viewHolder = (ViewHolder) myView.getTag();
        }


        // For example, a preferredSize of 1048 with 3 columns gives tiles 349 pixels square,
        // because integer division drops the remainder; the size is set again on every bind,
        // including for cached rows.
        int numColumns = mContext.getResources().getInteger(R.integer.num_columns);
        viewHolder.mImageLayout.setLayoutParams(
                new LinearLayout.LayoutParams(
                        preferredSize / numColumns,
                        preferredSize / numColumns));

        // For any type other than 1 or 2, the image stays null and the play icon keeps whatever
        // visibility it had before.
        String image = null;
        if (1 == challengeSolution.challenge.type) {
            image = challengeSolution.solutionImageUrl;
            viewHolder.mPlay.setVisibility(View.GONE);
        } else if (2 == challengeSolution.challenge.type) {
            image = challengeSolution.thumbnail;
            viewHolder.mPlay.setVisibility(View.VISIBLE);
        }

        ImageAware imageAware = new ImageViewAware(viewHolder.mImage, false);
        ImageLoader.getInstance().displayImage(image, imageAware);
        return myView;
    }

    public void clear() {
        // The list is null only if setAdapter was given null; the view cache is not cleared, so
        // solutions shown again reuse their earlier rows.
        if (mSolvedChallenges != null) {
            mSolvedChallenges.clear();
            notifyDataSetChanged();
        }
    }

    class ViewHolder {
        ImageView mImage;
        ImageView mPlay;
        RelativeLayout mImageLayout;
    }
}
