/*
 * Fills a list of comments, each row showing the author's name and picture, a time, the comment
 * text with mentioned users handled by CommonUtils, and up and down vote views. The rows share
 * click listeners and find their comment through the row position stored as a tag on each
 * clickable view. Clicking the author's name or picture opens the user's own profile screen when
 * the author is the signed-in user, and otherwise opens the author's profile, passing the user id.
 * The context, inflater and item storage come from SimplifiedBaseArrayAdapter.
 */
package com.solbelix.jericho.adapters.challenge;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.profile.MyProfileActivity;
import com.solbelix.jericho.activities.profile.ProfileActivity;
import com.solbelix.jericho.adapters.SimplifiedBaseArrayAdapter;
import com.solbelix.jericho.network.beans.response.CommentBean;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.utils.BeanUtils;
import com.solbelix.jericho.utils.CommonUtils;
import com.solbelix.jericho.utils.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.List;

public class CommentsListAdapter extends SimplifiedBaseArrayAdapter<CommentBean> {
	private static String TAG = "CommentsListAdapter";
	private DisplayImageOptions		mProfileImageOptions;

	public CommentsListAdapter(Context context) {
		super(context);
		init();
	}

	public CommentsListAdapter(Context context, CommentBean[] objects) {
		super(context, objects);
		init();
	}

	public CommentsListAdapter(Context context, List<CommentBean> objects) {
		super(context, objects);
		init();
	}

	/**
	 * Each constructor calls this after super, so the picture options exist before any row is
	 * bound.
	 */
	private void init() {
		mProfileImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.showImageOnLoading(R.drawable.profile_picture)
			.showImageOnFail(R.drawable.profile_picture)
			.showImageForEmptyUri(R.drawable.profile_picture)
			.build();
	}

	/**
	 * One instance serves the picture and the name of every row; the Integer tag set in getView
	 * identifies the comment, and views with no tag are ignored.
	 */
	View.OnClickListener mProfileOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v != null && v.getTag() != null) {
				int position = (Integer)v.getTag();
				String myId = SessionManager.getInstance(mContext).getUserID();
				// The id comes from SessionManager, so the call is made on the session's id and a
				// comment by the current user opens MyProfileActivity with no extras.
				if(myId.equals(getItem(position).user.id)) {
					Intent intent = new Intent(mContext, MyProfileActivity.class);
					mContext.startActivity(intent);
				} else {
					Intent intent = new Intent(mContext, ProfileActivity.class);
					// ProfileActivity gets the author's id under the "id" key.
					intent.putExtra("id", getItem(position).user.id);
					mContext.startActivity(intent);
				}
			}
		}
	};

	/**
	 * Shared by every row, but only writes a debug log and does not use the tag it receives.
	 */
	View.OnClickListener mVoteUpOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "mVoteUpOnClickListener!");
		}
	};

	View.OnClickListener mVoteDownOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "mVoteDownOnClickListener!");
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentBean comment = getItem(position);
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activity_comments_item, parent, false);

			viewHolder = new ViewHolder();

			viewHolder.mProfilePicture = (ImageView) convertView.findViewById(R.id.profile_picture);
			viewHolder.mName = (TextView) convertView.findViewById(R.id.user_name);
			viewHolder.mTime = (TextView) convertView.findViewById(R.id.time);
			viewHolder.mCommentText = (TextView) convertView.findViewById(R.id.comment_text);
			viewHolder.mVoteUp = (TextView) convertView.findViewById(R.id.vote_up);
			viewHolder.mVoteDown = (TextView) convertView.findViewById(R.id.vote_down);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.mName.setText(BeanUtils.getName(comment.user));
		viewHolder.mTime.setText(TimeUtils.getInstance(mContext).getTime(comment.time.date));

		// CommonUtils sets the comment text itself, taking the mentioned users into account, so no
		// separate setText is done here.
		CommonUtils.processMentionedUsers(mContext, viewHolder.mCommentText, comment.mentionedUsers, comment.text);

		// Tags are reset on every bind because recycled rows would otherwise report the position
		// of the comment they showed before; the row's own tag keeps the ViewHolder, so the two
		// kinds of tag never clash.
		viewHolder.mProfilePicture.setTag(Integer.valueOf(position));
		viewHolder.mName.setTag(Integer.valueOf(position));
		viewHolder.mVoteUp.setTag(Integer.valueOf(position));
		viewHolder.mVoteDown.setTag(Integer.valueOf(position));

		viewHolder.mProfilePicture.setOnClickListener(mProfileOnClickListener);
		viewHolder.mName.setOnClickListener(mProfileOnClickListener);
		viewHolder.mVoteUp.setOnClickListener(mVoteUpOnClickListener);
		viewHolder.mVoteDown.setOnClickListener(mVoteDownOnClickListener);

		ImageAware profileImageAware = new ImageViewAware(viewHolder.mProfilePicture, false);

		// The loader fills the picture asynchronously, showing the placeholder while it loads,
		// when it fails or when the URI is empty.
		ImageLoader.getInstance().displayImage(comment.user.profilePicture, profileImageAware, mProfileImageOptions);

		return convertView;
	}

	class ViewHolder {
		ImageView mProfilePicture;
		TextView mName;
		TextView mTime;
		TextView mCommentText;
		TextView mVoteUp;
		TextView mVoteDown;
	}
}
