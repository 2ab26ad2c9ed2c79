package com.solbelix.jericho.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solbelix.jericho.R;
import com.solbelix.jericho.network.beans.User;
import com.solbelix.jericho.network.beans.response.UserBean;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.utils.BeanUtils;
import com.solbelix.jericho.widget.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * User rows with picture, name and a follow / following button. The button starts the follow or
 * unfollow request itself, tagged with getTag() so that only the hosting screen shows its errors.
 * Taps on the picture or the name go to the listener given in setOnItemClickListener, with the
 * item position as the view's tag.
 */
public abstract class FollowerListAdapter extends SimplifiedBaseArrayAdapter<UserBean> {

    private DisplayImageOptions mProfileImageOptions;
    private View.OnClickListener mOnItemClickListener;

    public FollowerListAdapter(Context context) {
        super(context);
        init();
    }

    /**
     * The tag sent with follow and unfollow requests and echoed in their replies.
     */
    public abstract String getTag();

    private void init() {
        mProfileImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.profile_picture)
                .showImageOnFail(R.drawable.profile_picture)
                .showImageForEmptyUri(R.drawable.profile_picture)
                .build();
    }

    public void setOnItemClickListener(View.OnClickListener l) {
        mOnItemClickListener = l;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserBean user = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_follower_item, parent, false);

            holder = new ViewHolder();
            holder.mProfileImage = (RoundedImageView) convertView.findViewById(R.id.profileImage);
            holder.mProfileName = (TextView) convertView.findViewById(R.id.profileName);
            holder.mFollow = (TextView) convertView.findViewById(R.id.follow);

            holder.mProfileImage.setOnClickListener(mItemClickListener);
            holder.mProfileName.setOnClickListener(mItemClickListener);
            holder.mFollow.setOnClickListener(mFollowClickListener);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Tags are set on every bind because recycled views still hold their previous position.
        holder.mProfileImage.setTag(Integer.valueOf(position));
        holder.mProfileName.setTag(Integer.valueOf(position));
        holder.mFollow.setTag(Integer.valueOf(position));

        holder.mProfileName.setText(BeanUtils.getName(user));

        // The signed-in user cannot follow themself; the button keeps its space.
        boolean isMe = SessionManager.getInstance(mContext).getUserID().equals(user.id);
        holder.mFollow.setVisibility(isMe ? View.INVISIBLE : View.VISIBLE);
        setFollowButton(holder.mFollow, isFollowing(user));

        // Clears the bitmap so a recycled row does not keep the previous user's picture.
        holder.mProfileImage.setImageBitmap(null);
        ImageAware profileImageAware = new ImageViewAware(holder.mProfileImage, false);
        ImageLoader.getInstance().displayImage(user.profilePicture, profileImageAware, mProfileImageOptions);

        return convertView;
    }

    /**
     * As in ProfileActivity, "0" means not following; a missing value counts as not following.
     */
    private static boolean isFollowing(UserBean user) {
        return user.follow != null && !"0".equals(user.follow);
    }

    private void setFollowButton(TextView follow, boolean isFollowing) {
        if (isFollowing) {
            follow.setText(R.string.button_following);
            follow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.following_dark, 0, 0, 0);
            follow.setBackgroundColor(getColor(R.color.white));
            follow.setTextColor(getColor(R.color.letters_black));
        } else {
            follow.setText(R.string.button_follow);
            follow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.follow_white, 0, 0, 0);
            follow.setBackgroundColor(getColor(R.color.green_light));
            follow.setTextColor(getColor(R.color.letters_white));
        }
    }

    private int getColor(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return mContext.getResources().getColor(id, mContext.getTheme());
        } else {
            return mContext.getResources().getColor(id);
        }
    }

    View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onClick(v);
            }
        }
    };

    /**
     * Flips the row's state at once and sends the request; a failed request shows a toast in the
     * hosting screen, as on the profile screen. Follow sends a User holding only the id, unfollow
     * the bare id string, both under "follower_id" (see ProfileRequests).
     */
    View.OnClickListener mFollowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null || v.getTag() == null) {
                return;
            }
            int position = (Integer) v.getTag();
            UserBean user = getItem(position);
            boolean isFollowing = isFollowing(user);

            Intent intent = new Intent(mContext, NetworkService.class);
            if (!isFollowing) {
                User followed = new User();
                followed.setId(user.id);

                intent.setAction("post_following");
                intent.putExtra("follower_id", followed);
                user.follow = "1";
            } else {
                intent.setAction("delete_following");
                intent.putExtra("follower_id", user.id);
                user.follow = "0";
            }
            intent.putExtra("tag", getTag());
            mContext.startService(intent);

            setFollowButton((TextView) v, !isFollowing);
        }
    };

    private class ViewHolder {
        RoundedImageView mProfileImage;
        TextView mProfileName;
        TextView mFollow;
    }
}
