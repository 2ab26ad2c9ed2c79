/*
 * Binds SolutionBean items to list rows that show the author, the challenge name, the description
 * with mentioned users, vote and comment counts, and either a square image or a video. Videos play
 * through the app's HttpProxyCacheServer so that playback fills a local cache. One set of click
 * listeners serves every row: each listener finds its row through the tag of the clicked view,
 * which is either the row position or the row's ViewHolder. Vote and delete taps change the local
 * data first and then start NetworkService with an action, the solution id, the subclass's
 * getTag() value and the current user id.
 */
package com.solbelix.jericho.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.solbelix.jericho.JerichoApplication;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.challenge.CommentsActivity;
import com.solbelix.jericho.activities.profile.MyProfileActivity;
import com.solbelix.jericho.activities.profile.ProfileActivity;
import com.solbelix.jericho.network.beans.response.SolutionBean;
import com.solbelix.jericho.network.beans.response.UserBean;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.utils.BeanUtils;
import com.solbelix.jericho.utils.CommonUtils;
import com.solbelix.jericho.utils.InputValidator;
import com.solbelix.jericho.utils.TimeUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.util.List;

/**
 * Subclasses only have to supply getTag(); the adapter sends that value as the "tag" extra in
 * every NetworkService request it starts.
 */
public abstract class SolutionListAdapter extends SimplifiedBaseArrayAdapter<SolutionBean> {

    public static final String TAG = "SolutionListAdapter";

    /**
     * Caches one row's child views and is stored as the row view's tag, so a recycled row finds
     * its views without calling findViewById again. The fields below the views hold per-row state
     * that getView rewrites on every bind.
     */
    private class ViewHolder {
        LinearLayout mSolution;
        VideoView mVideo;
        ProgressBar mProgress;
        ImageView mImage;
        ImageView mPlay;

        ImageView mProfileImage;
        TextView mName;
        LinearLayout mProfile;
        ImageButton mDelete;

        TextView mTime;
        TextView mPrivate;

        TextView mChallengeName;
        TextView mDescription;

        LinearLayout mVoteUpLayout;
        LinearLayout mVoteDownLayout;
        LinearLayout mCommentsLayout;
        TextView mVoteUpDrawable;
        TextView mVoteDownDrawable;
        TextView mCommentsDrawable;
        LinearLayout mShare;

        /**
         * True when the session user wrote this solution; setVote and both vote listeners read it
         * to block voting on one's own solution.
         */
        boolean mIsMySolution;
        /**
         * Holds one of VOTED_DOWN, UNVOTED or VOTED_UP. The vote listeners read it to decide
         * whether a tap adds, moves or removes a vote.
         */
        int mVote;
        /**
         * The adapter index this row was last bound to. Listeners that receive the holder as a tag
         * call getItem with it, so it must be refreshed on every bind.
         */
        int position;

        /**
         * The listener currently registered with the proxy for this row's video, kept so it can be
         * unregistered when the row is rebound.
         */
        CacheListener mCacheListener;
    }

    /**
     * Side length in pixels of the square image and video area: the screen width minus a padding
     * amount that init computes.
     */
    private int preferredSize;
    private DisplayImageOptions mProfileImageOptions;

    public SolutionListAdapter(Context context) {
        super(context);
        init();
    }

    public SolutionListAdapter(Context context, SolutionBean[] objects) {
        super(context, objects);
        init();
    }

    public SolutionListAdapter(Context context, List<SolutionBean> objects) {
        super(context, objects);
        init();
    }

    /**
     * Example: with widthPixels 1080, getDimension returning 16 and densityDpi 480, the factor is
     * 480 / 160 = 3, so px = 48 and preferredSize = 1080 - 48 = 1032.
     */
    private void init() {
        preferredSize = mContext.getResources().getDisplayMetrics().widthPixels;
        float padding = mContext.getResources().getDimension(R.dimen.padding);
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int px = (int) (padding * (displayMetrics.densityDpi / 160f));
        preferredSize -= px;
        // The profile placeholder drawable is shown while loading, on failure and for an empty
        // URI, so a row never shows the previous user's picture while the new one loads.
        mProfileImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.profile_picture)
                .showImageOnFail(R.drawable.profile_picture)
                .showImageForEmptyUri(R.drawable.profile_picture).build();
    }

    /**
     * Builds or recycles a row, then rebinds every view and tag from the item at this position.
     * Nothing from an earlier bind may leak into the new row, which is why visibility and
     * clickability are set on both branches of each check.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SolutionBean solutionBean = getItem(position);
        final ViewHolder holder;
        // A null convertView means a fresh row: inflate it without attaching it to the parent,
        // then look up all child views once.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_solution_item, parent, false);
            holder = new ViewHolder();
            holder.mSolution = (LinearLayout) convertView.findViewById(R.id.solution);
            holder.mImage = (ImageView) convertView.findViewById(R.id.image);
            holder.mVideo = (VideoView) convertView.findViewById(R.id.video);
            holder.mPlay = (ImageView) convertView.findViewById(R.id.play);
            holder.mProgress = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            holder.mProfileImage = (ImageView) convertView.findViewById(R.id.profile_image);
            holder.mName = (TextView) convertView.findViewById(R.id.user_name);
            holder.mProfile = (LinearLayout) convertView.findViewById(R.id.profile);
            holder.mDelete = (ImageButton) convertView.findViewById(R.id.delete);
            holder.mTime = (TextView) convertView.findViewById(R.id.time);
            holder.mPrivate = (TextView) convertView.findViewById(R.id.isPrivate);
            holder.mChallengeName = (TextView) convertView.findViewById(R.id.challenge_name);
            holder.mDescription = (TextView) convertView.findViewById(R.id.description);
            holder.mVoteUpLayout = (LinearLayout) convertView.findViewById(R.id.vote_up_layout);
            holder.mVoteDownLayout = (LinearLayout) convertView.findViewById(R.id.vote_down_layout);
            holder.mCommentsLayout = (LinearLayout) convertView.findViewById(R.id.comments_layout);
            holder.mVoteUpDrawable = (TextView) convertView.findViewById(R.id.vote_up_drawable);
            holder.mVoteDownDrawable = (TextView) convertView.findViewById(R.id.vote_down_drawable);
            holder.mCommentsDrawable = (TextView) convertView.findViewById(R.id.comments_drawable);
            holder.mShare = (LinearLayout) convertView.findViewById(R.id.share);

            // Storing the holder as the tag is what lets the else branch below recover it when the
            // list hands back a recycled row.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The layout params are RelativeLayout.LayoutParams, so these two views must sit directly
        // inside a RelativeLayout in list_solution_item.
        holder.mImage.setLayoutParams(new RelativeLayout.LayoutParams(preferredSize, preferredSize));
        holder.mVideo.setLayoutParams(new RelativeLayout.LayoutParams(preferredSize, preferredSize));

        holder.mName.setText(BeanUtils.getName(solutionBean.user));
        holder.mTime.setText(TimeUtils.getInstance(mContext).getTime(solutionBean.time.date));
        holder.mChallengeName.setText(solutionBean.challenge.name);
        CommonUtils.processMentionedUsers(mContext, holder.mDescription, solutionBean.mentionedUsers, solutionBean.solutionText);
        holder.mVoteUpDrawable.setText(Integer.toString(solutionBean.solutionVotesUpNo));
        holder.mVoteDownDrawable.setText(Integer.toString(solutionBean.solutionVotesDownNo));
        holder.mCommentsDrawable.setText(Integer.toString(solutionBean.solutionCommentsNo));
        // This must be set before setVote below, which reads mIsMySolution to choose between
        // disabled and active vote icons.
        holder.mIsMySolution = SessionManager.getInstance(mContext).getUserID().equals(solutionBean.user.id);
        holder.position = position;

        // isDZone is true only when isDareZone is 1 and isSystem is 0. Together with isPublic it
        // decides the private label: for example isDareZone 1, isSystem 0 and isPublic 0 shows it,
        // and any other combination hides it.
        boolean isDZone = solutionBean.challenge.isDareZone == 1 && solutionBean.challenge.isSystem == 0;

        setVote(holder, solutionBean);

        if (InputValidator.isValidText(solutionBean.solutionText)) {
            holder.mDescription.setVisibility(View.VISIBLE);
        } else {
            holder.mDescription.setVisibility(View.GONE);
        }

        boolean isPublic = solutionBean.challenge.isPublic == 1;
        holder.mPrivate.setVisibility(isDZone && !isPublic ? View.VISIBLE : View.GONE);
        // A challenge type of 1 means an image solution and 2 means a video solution; any other
        // type leaves the media views as they are.
        final boolean isImage = 1 == solutionBean.challenge.type;
        boolean isMine = solutionBean.user.id.equals(SessionManager.getInstance(mContext).getUserID());

        // The profile, solution and comments views take the Integer position as their tag, because
        // their listeners only need the item. The delete and vote views take the holder, because
        // their listeners also update this row's views and read its vote state.
        holder.mProfile.setTag(position);
        holder.mDelete.setTag(holder);
        holder.mImage.setTag(isImage ? solutionBean.solutionImageUrl : solutionBean.thumbnail);
        holder.mSolution.setTag(position);
        holder.mVoteUpLayout.setTag(holder);
        holder.mVoteDownLayout.setTag(holder);
        holder.mCommentsLayout.setTag(position);
        holder.mShare.setTag(position);

        // The same listener instances are shared by every row and tell rows apart only by the tags
        // set just above.
        holder.mProfile.setOnClickListener(mProfileOnClickListener);
        holder.mDelete.setOnClickListener(mDeleteOnClickListener);
        holder.mSolution.setOnClickListener(mSolutionClickListener);
        holder.mVoteUpLayout.setOnClickListener(mVoteUpOnClickListener);
        holder.mVoteDownLayout.setOnClickListener(mVoteDownOnClickListener);
        holder.mCommentsLayout.setOnClickListener(mCommentsOnClickListener);

        if (isMine) {
            holder.mDelete.setVisibility(View.VISIBLE);
        } else {
            holder.mDelete.setVisibility(View.GONE);
        }

        ImageAware profileAware = new ImageViewAware(holder.mProfileImage, false);
        ImageLoader.getInstance().displayImage(solutionBean.user.profilePicture, profileAware, mProfileImageOptions);

        ImageAware imageAware = new ImageViewAware(holder.mImage, false);
        if (1 == solutionBean.challenge.type) {
            // For an image solution the video, play button and progress bar are hidden, so only
            // mImage shows.
            ImageLoader.getInstance().displayImage(solutionBean.solutionImageUrl, imageAware);
            holder.mVideo.setVisibility(View.GONE);
            holder.mPlay.setVisibility(View.GONE);
            holder.mProgress.setVisibility(View.GONE);
        } else if (2 == solutionBean.challenge.type) {
            // For a video solution mImage shows the thumbnail while the video view is gone.
            ImageLoader.getInstance().displayImage(solutionBean.thumbnail, imageAware);

            // The play button carries the holder so its listener can reveal and start this row's
            // video.
            holder.mPlay.setTag(holder);
            holder.mPlay.setOnClickListener(mPlayOnClickListener);
            HttpProxyCacheServer proxy = JerichoApplication.getProxy(mContext);
            // getProxyUrl gives VideoView a URL served by the cache proxy, so the video is cached
            // while it streams, and onCacheAvailable below reports the progress.
            holder.mVideo.setVideoPath(proxy.getProxyUrl(solutionBean.solutionVideo));
            // With the auto-play preference on, the video is shown and started at once. With it
            // off, the play button is shown instead and the video starts only when tapped.
            boolean isAutoPlay = SessionManager.getInstance(mContext).getIsAutoPlay();
            if (isAutoPlay) {
                holder.mVideo.setVisibility(View.VISIBLE);
                holder.mPlay.setVisibility(View.GONE);
                holder.mVideo.requestFocus();
                holder.mVideo.start();
            } else {
                holder.mVideo.setVisibility(View.GONE);
                holder.mPlay.setVisibility(View.VISIBLE);
            }

            // The holder keeps its listener, so a recycled row first drops the one of the video it
            // showed before. At 100 percent the cached file is stored on the bean and progress is
            // hidden. Below that, progress shows only while the video view is visible.
            if (holder.mCacheListener != null) {
                proxy.unregisterCacheListener(holder.mCacheListener);
            }
            // The listener captures this bind's final solutionBean and holder. At 100 percent it
            // stores the cached file's Uri in solutionBean.cachedVideo, so the bean itself keeps
            // that location.
            holder.mCacheListener = new CacheListener() {
                @Override
                public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
                    if (percentsAvailable == 100) {
                        solutionBean.cachedVideo = Uri.fromFile(cacheFile);
                        holder.mProgress.setVisibility(View.GONE);
                    } else if (holder.mVideo.getVisibility() == View.VISIBLE) {
                        holder.mProgress.setVisibility(View.VISIBLE);
                        holder.mProgress.setProgress(percentsAvailable);
                    } else {
                        holder.mProgress.setVisibility(View.GONE);
                    }
                }
            };
            // Registered only for this row's video URL, so progress reports for other videos do
            // not reach this row.
            proxy.registerCacheListener(holder.mCacheListener, solutionBean.solutionVideo);

            // When playback ends, the play button comes back and the video is hidden, showing the
            // thumbnail again. A tap on play then restarts the video through mPlayOnClickListener.
            holder.mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    holder.mPlay.setVisibility(View.VISIBLE);
                    holder.mVideo.setVisibility(View.GONE);
                }
            });
        }

        return convertView;
    }

    /**
     * Opens MyProfileActivity with no extras when the row's author is the session user. Otherwise
     * it opens ProfileActivity with the author's id in the "id" extra.
     */
    View.OnClickListener mProfileOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null && v.getTag() != null) {
                int position = (Integer) v.getTag();
                String myId = SessionManager.getInstance(mContext).getUserID();
                if (myId.equals(getItem(position).user.id)) {
                    Intent in = new Intent(mContext, MyProfileActivity.class);
                    mContext.startActivity(in);
                } else {
                    Intent in = new Intent(mContext, ProfileActivity.class);
                    in.putExtra("id", getItem(position).user.id);
                    mContext.startActivity(in);
                }
            }
        }
    };

    /**
     * Asks for confirmation first. On "yes" it reads the holder from the delete button's tag at
     * that moment, sends "delete_solution" to NetworkService, and then removes the item from the
     * adapter without waiting for the service.
     */
    View.OnClickListener mDeleteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.conformation)
                    .setMessage(R.string.deleting_solution)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (v != null && v.getTag() != null) {
                                final ViewHolder holder = (ViewHolder) v.getTag();
                                String myId = SessionManager.getInstance(mContext).getUserID();
                                Intent in = new Intent(mContext, NetworkService.class);
                                in.setAction("delete_solution");
                                // holder.position is read when the dialog is confirmed, so it is
                                // the position from the row's latest bind, not from when the
                                // dialog opened.
                                in.putExtra("id", getItem(holder.position).id);
                                in.putExtra("tag", getTag());
                                in.putExtra("data", myId);
                                mContext.startService(in);
                                remove(mObjects.get(holder.position));
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null);
            builder.show();
        }
    };

    /**
     * Passes the tap on the solution area to the listener set through setOnItemClickListener; the
     * view's tag holds the row position. Without a listener the tap does nothing.
     */
    View.OnClickListener mSolutionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onClick(v);
            }
        }
    };

    /**
     * Updates the bean, the counts and the icons at once, then sends a single request. Example:
     * with 10 up, 3 down and mVote VOTED_DOWN, a tap gives 11 up and 2 down with mVote VOTED_UP
     * and sends only "post_vote_up". A second tap gives 10 up with mVote UNVOTED and sends
     * "delete_vote_up".
     */
    View.OnClickListener mVoteUpOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null && v.getTag() != null) {
                ViewHolder holder = (ViewHolder) v.getTag();
                SolutionBean solution = getItem(holder.position);
                if (!holder.mIsMySolution) {
                    if (holder.mVote == VOTED_UP) {
                        solution.solutionVotesUpNo--;
                        holder.mVoteUpDrawable.setText(Integer.toString(solution.solutionVotesUpNo));
                        holder.mVoteUpDrawable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_up_black, 0, 0, 0);
                        holder.mVote = UNVOTED;
                        solution.vote = UNVOTED;
                        vote("delete_vote_up", holder.position);
                    } else {
                        solution.solutionVotesUpNo++;
                        holder.mVoteUpDrawable.setText(Integer.toString(solution.solutionVotesUpNo));
                        if (holder.mVote == VOTED_DOWN) {
                            solution.solutionVotesDownNo--;
                            holder.mVoteDownDrawable.setText(Integer.toString(solution.solutionVotesDownNo));
                        }
                        holder.mVoteUpDrawable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_up_green, 0, 0, 0);
                        holder.mVote = VOTED_UP;
                        solution.vote = VOTED_UP;
                        vote("post_vote_up", holder.position);
                    }
                    // Whatever the branch, the up vote never leaves a down vote active, so the
                    // down icon always goes back to black.
                    holder.mVoteDownDrawable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_down_black, 0, 0, 0);
                } else {
                    // For one's own solution the tap changes nothing and the layout is made
                    // unclickable, matching what setVote already sets when the row is bound.
                    holder.mVoteUpLayout.setClickable(false);
                }
            }
        }
    };

    /**
     * Mirrors mVoteUpOnClickListener with up and down swapped. Moving from up to down lowers the
     * up count, raises the down count and sends only "post_vote_down".
     */
    View.OnClickListener mVoteDownOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null && v.getTag() != null) {
                ViewHolder holder = (ViewHolder) v.getTag();
                SolutionBean solution = getItem(holder.position);
                if (!holder.mIsMySolution) {
                    if (holder.mVote == VOTED_DOWN) {
                        solution.solutionVotesDownNo--;
                        holder.mVoteDownDrawable.setText(Integer.toString(solution.solutionVotesDownNo));
                        holder.mVoteDownDrawable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_down_black, 0, 0, 0);
                        holder.mVote = UNVOTED;
                        solution.vote = UNVOTED;
                        vote("delete_vote_down", holder.position);
                    } else {
                        solution.solutionVotesDownNo++;
                        holder.mVoteDownDrawable.setText(Integer.toString(solution.solutionVotesDownNo));
                        if (holder.mVote == VOTED_UP) {
                            solution.solutionVotesUpNo--;
                            holder.mVoteUpDrawable.setText(Integer.toString(solution.solutionVotesUpNo));
                        }
                        holder.mVoteDownDrawable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_down_green, 0, 0, 0);
                        holder.mVote = VOTED_DOWN;
                        solution.vote = VOTED_DOWN;
                        vote("post_vote_down", holder.position);
                    }
                    // An active down vote or a removed vote both leave the up icon black.
                    holder.mVoteUpDrawable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_up_black, 0, 0, 0);
                } else {
                    holder.mVoteDownLayout.setClickable(false);
                }
            }
        }
    };

    /**
     * Opens CommentsActivity with the solution id, the item's comment field and its comment count,
     * read from the item at the position in the tag.
     */
    View.OnClickListener mCommentsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null && v.getTag() != null) {
                int position = (Integer) v.getTag();
                Intent intent = new Intent(mContext, CommentsActivity.class);
                intent.putExtra("solution_id", getItem(position).id);
                intent.putExtra("comment", getItem(position).comment);
                intent.putExtra("comments_no", getItem(position).solutionCommentsNo);
                mContext.startActivity(intent);
            }
        }
    };

    /**
     * Hides the play button, shows the video view and starts playback, the same steps getView
     * takes when auto-play is on.
     */
    View.OnClickListener mPlayOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null && v.getTag() != null) {
                ViewHolder holder = (ViewHolder) v.getTag();
                holder.mPlay.setVisibility(View.GONE);
                holder.mVideo.setVisibility(View.VISIBLE);
                holder.mVideo.requestFocus();
                holder.mVideo.start();
            }
        }
    };

    /**
     * These values are stored both in ViewHolder.mVote and in SolutionBean.vote; setVote derives
     * them from the bean's voter lists.
     */
    private final int VOTED_DOWN = -1;
    private final int UNVOTED = 0;
    private final int VOTED_UP = 1;

    /**
     * Sends one vote action for the item at this position. The extras have the same layout as the
     * delete request: "id" is the solution id, "tag" is getTag() and "data" is the session user
     * id.
     */
    private void vote(String action, int position) {
        String myId = SessionManager.getInstance(mContext).getUserID();
        Intent in = new Intent(mContext, NetworkService.class);
        in.setAction(action);
        in.putExtra("id", getItem(position).id);
        in.putExtra("tag", getTag());
        in.putExtra("data", myId);
        mContext.startService(in);
    }

    /**
     * Scans voteDownUsers for an id equal to userId, ignoring case, and stops at the first match.
     * An empty list gives false.
     */
    private boolean isDownvotedByUser(String userId, SolutionBean item) {
        boolean isDownVoted = false;
        for (UserBean u : item.voteDownUsers) {
            if (userId.equalsIgnoreCase(u.id)) {
                isDownVoted = true;
                break;
            }
        }
        return isDownVoted;
    }

    /**
     * Does the same scan as isDownvotedByUser over voteUpUsers.
     */
    private boolean isUpvotedByUser(String userId, SolutionBean item) {
        boolean isUpVoted = false;
        for (UserBean u : item.voteUpUsers) {
            if (userId.equalsIgnoreCase(u.id)) {
                isUpVoted = true;
                break;
            }
        }
        return isUpVoted;
    }

    /**
     * Sets mVote from the bean's voter lists rather than from bean.vote. An up vote wins if the
     * user appears in both lists. Own solutions get disabled icons and unclickable layouts. Other
     * rows are made clickable again explicitly, because a recycled row may have been disabled by
     * an earlier bind.
     */
    private void setVote(ViewHolder holder, SolutionBean item) {
        String myId = SessionManager.getInstance(mContext).getUserID();
        if (isUpvotedByUser(myId, item)) {
            holder.mVote = VOTED_UP;
        } else if (isDownvotedByUser(myId, item)) {
            holder.mVote = VOTED_DOWN;
        } else {
            holder.mVote = UNVOTED;
        }

        if (holder.mIsMySolution) {
            holder.mVoteUpDrawable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_up_disabled, 0, 0, 0);
            holder.mVoteDownDrawable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_down_disabled, 0, 0, 0);

            holder.mVoteUpLayout.setClickable(false);
            holder.mVoteDownLayout.setClickable(false);
        } else {
            if (holder.mVote == VOTED_UP) {
                holder.mVoteUpDrawable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_up_green, 0, 0, 0);
                holder.mVoteDownDrawable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_down_black, 0, 0, 0);
            } else if (holder.mVote == VOTED_DOWN) {
                holder.mVoteUpDrawable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_up_black, 0, 0, 0);
                holder.mVoteDownDrawable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_down_green, 0, 0, 0);
            } else {
                holder.mVoteUpDrawable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_up_black, 0, 0, 0);
                holder.mVoteDownDrawable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_down_black, 0, 0, 0);
            }

            holder.mVoteUpLayout.setClickable(true);
            holder.mVoteDownLayout.setClickable(true);
        }
    }

    /**
     * Receives taps on a row's solution area; it may stay null.
     */
    private View.OnClickListener mOnItemClickListener;

    public void setOnItemClickListener(View.OnClickListener l) {
        mOnItemClickListener = l;
    }

    /**
     * Sent as the "tag" extra with every vote and delete request this adapter passes to
     * NetworkService.
     */
    public abstract String getTag();
}
