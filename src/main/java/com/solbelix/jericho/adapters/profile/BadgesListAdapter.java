/*
 * Feeds a list with one row per badge, showing the badge's name and an image that Universal Image
 * Loader fetches from the badge's image value. The adapter keeps its own list, a shallow copy of
 * the one passed to the constructor, and addData and setData change that list and then refresh the
 * view. Taps on a row's image or name reach the adapter's onClick, which passes them on to the
 * listener set through setItemOnClickListener. The tapped view's tag holds the BadgeBean bound to
 * that row.
 */
package com.solbelix.jericho.adapters.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbelix.jericho.R;
import com.solbelix.jericho.network.beans.response.BadgeBean;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;

/**
 * Badges adapter which shows the badge image and name
 */
public class BadgesListAdapter extends BaseAdapter implements View.OnClickListener{
    private static String TAG = BadgesListAdapter.class.getSimpleName();

    private Context mContext;
    private ArrayList<BadgeBean> mBadges;
    private LayoutInflater mLayoutInflater;
    /**
     * Listener supplied by the owner through setItemOnClickListener; while it is null, taps are
     * dropped.
     */
    private View.OnClickListener activityOnClickListener;

    @Override
    public void onClick(View v) {
        // The tapped view's tag is the BadgeBean set at the end of getView, so the outer listener
        // can read which badge was chosen.
        if (activityOnClickListener != null) {
            activityOnClickListener.onClick(v);
        }
    }

    public BadgesListAdapter(Context context, ArrayList<BadgeBean> badges) {
        mContext = context;
        // clone gives the adapter its own ArrayList, so later addData or setData calls leave the
        // caller's list unchanged, though the BadgeBean objects are shared; a null badges argument
        // throws here.
        mBadges = (ArrayList<BadgeBean>)(badges.clone());
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mBadges.size();
    }

    @Override
    public Object getItem(int position) {
        return mBadges.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // Inflating and wiring the listeners happen only for a new row; a recycled convertView
        // already carries its ViewHolder in its tag and its listeners on its children.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.activity_badges_item, parent, false);

            holder = new ViewHolder();
            holder.mBadgeImage = (ImageView) convertView.findViewById(R.id.badge_image);
            holder.mBadgeText = (TextView) convertView.findViewById(R.id.badge_text);

            holder.mBadgeImage.setOnClickListener(this);
            holder.mBadgeImage.setTag(position);

            holder.mBadgeText.setOnClickListener(this);
            holder.mBadgeText.setTag(position);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BadgeBean badge = mBadges.get(position);
        // The name is set on every bind, so a recycled row never shows the previous badge's name
        // while the image loads or after it fails.
        holder.mBadgeText.setText(badge.name);
        ImageAware imageAware = new ImageViewAware(holder.mBadgeImage, false);
        ImageLoader.getInstance().displayImage(badge.image, imageAware);


        // Replaces the position tag set at inflation with the BadgeBean on every bind, so a click
        // on a recycled row reports the badge it shows now, not the one it first held.
        holder.mBadgeImage.setTag(badge);
        holder.mBadgeText.setTag(badge);
        return convertView;
    }

    public void addData(ArrayList<BadgeBean> badges) {
        // Appends without checking for duplicates.
        mBadges.addAll(badges);
        notifyDataSetChanged();
    }

    public void setData(ArrayList<BadgeBean> badges) {
        mBadges.clear();
        mBadges.addAll(badges);
        notifyDataSetChanged();
    }

    public ArrayList<BadgeBean> getData() {
        // Returns the adapter's own list, not a copy; changing it directly without
        // notifyDataSetChanged leaves the view out of date.
        return mBadges;
    }

    public void setItemOnClickListener(View.OnClickListener onClickListener) {
        this.activityOnClickListener = onClickListener;
    }

    class ViewHolder {
        ImageView mBadgeImage;
        TextView mBadgeText;
    }
}
