/*
 * Shows one challenge solution: its image or video, texts, vote and comment counts, and a private
 * marker. The solution comes either from an intent extra or, given only an id, from a
 * "get_solution" request to NetworkService whose reply reaches receive(). mSolution is the shared
 * state: setSolution fills the views from it, voting edits its counts and vote in place before
 * sending a request, and onSaveInstanceState keeps it across recreation. initUI must run before
 * setSolution or any handler, because every view field is assigned there.
 */
package com.solbelix.jericho.activities.challenge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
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
import com.solbelix.jericho.activities.SocialActivity;
import com.solbelix.jericho.network.beans.response.SolutionBean;
import com.solbelix.jericho.notifications.NotificationReceiver;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.service.ServiceHelper;
import com.solbelix.jericho.utils.BeanUtils;
import com.solbelix.jericho.utils.CommonUtils;
import com.solbelix.jericho.utils.InputValidator;
import com.solbelix.jericho.utils.ShareUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SolutionActivity extends SocialActivity {

	/**
	 * Besides naming the screen, TAG followed by the solution id forms the tag sent with vote
	 * requests, which receive compares to decide whether a vote reply belongs here.
	 */
	public static final String TAG = "SolutionActivity";
	public static final String SOLUTION = "solution";
	public static final String SOLUTION_ID = "solution_id";

	/**
	 * Same encoding as mSolution.vote; setVote treats any value other than 1 or -1 as not voted.
	 */
	private static final int VOTED_UP = 1;
	private static final int VOTED_DOWN = -1;
	private static final int UNVOTED = 0;

	/**
	 * 0 means no id was passed; receive compares get_solution replies against this value.
	 */
	private int mSolutionId;
	private SolutionBean mSolution;
	private ImageView mImage;
	private VideoView mVideo;
	private ImageView mPlay;
	private ProgressBar mProgress;
	private ImageView mPrivate;
	private TextView mShortDescription;
	private TextView mBigDescription;
	private LinearLayout mVoteUpLayout;
	private LinearLayout mVoteDownLayout;
	private TextView mVoteUpText;
	private TextView mVoteDownText;
	private TextView mCommentsText;
	/**
	 * The current user's vote as shown on screen, kept equal to mSolution.vote by setVote, voteUp
	 * and voteDown.
	 */
	private int mVote;
	private PhotoViewAttacher mAttacher;
	/**
	 * At most one listener is kept on the shared video proxy; it is unregistered when replaced and
	 * in onDestroy.
	 */
	private CacheListener mCacheListener;

	private LinearLayout mDescription;
	private FrameLayout mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_solution);

		if (getIntent() != null) {

			// A passed solution is shown directly; the id alone triggers a fetch further down.
			mSolutionId = getIntent().getIntExtra(SOLUTION_ID, 0);
			mSolution = getIntent().getParcelableExtra(SOLUTION);
		}

		initUI();
		// These names are the actions receive switches on.
		register("post_vote_up", "delete_vote_up", "post_vote_down", "delete_vote_down",
				"get_solution");
		String action = getIntent().getAction();
		int notificationId = getIntent().getIntExtra("notification_app_id", 0);
		// Notification bookkeeping runs only when the screen was opened through that action with a
		// non-zero notification id.
		if (action != null && action.equals("com.solbelix.jericho.DELETE_PREFS") && notificationId != 0) {
			NotificationReceiver.clearPrefs(getBaseContext(), notificationId);
		}
		String notificationServerId = getIntent().getStringExtra("notification_server_id");
		if (notificationServerId != null) {
			NotificationReceiver.readNotification(getBaseContext(), notificationServerId);
		}

		// On a fresh start a passed solution wins, an id alone shows the loading overlay and
		// fetches, and with neither the screen is left.
		if (savedInstanceState == null) {
			if (mSolution != null)
				setSolution();
			else if (mSolutionId != 0) {
				mProgressBar.setVisibility(View.VISIBLE);
				getSolution();
			} else
				super.onBackPressed();
		} else {
			// Saved visibilities are applied after setSolution so they override the video and play
			// states it chooses.
			mSolution = savedInstanceState.getParcelable("mSolution");
			if (mSolution != null)
				setSolution();
			mDescription.setVisibility(savedInstanceState.getInt("mDescription", View.GONE));
			mPlay.setVisibility(savedInstanceState.getInt("mPlay", View.GONE));
			mVideo.setVisibility(savedInstanceState.getInt("mVideo", View.GONE));
		}
	}

	private void initUI() {
		mImage = (ImageView) findViewById(R.id.image);
		mVideo = (VideoView) findViewById(R.id.video);
		mPlay = (ImageView) findViewById(R.id.play);
		mProgress = (ProgressBar) findViewById(R.id.progress_bar);
		mPrivate = (ImageView) findViewById(R.id.isPrivate);
		mShortDescription = (TextView) findViewById(R.id.short_description);
		mBigDescription = (TextView) findViewById(R.id.big_description);
		mVoteUpText = (TextView) findViewById(R.id.vote_up);
		mVoteDownText = (TextView) findViewById(R.id.vote_down);
		mCommentsText = (TextView) findViewById(R.id.comments);
		mVoteUpLayout = (LinearLayout) findViewById(R.id.vote_up_layout);
		mVoteDownLayout = (LinearLayout) findViewById(R.id.vote_down_layout);
		mDescription = (LinearLayout) findViewById(R.id.description);
		mProgressBar = (FrameLayout) findViewById(R.id.loading_progressBar);

		// Image and video are square at screen width, e.g. a 1080 px wide display gives 1080 x
		// 1080.
		int width = getBaseContext().getResources().getDisplayMetrics().widthPixels;
		mImage.setLayoutParams(new RelativeLayout.LayoutParams(width, width));
		mVideo.setLayoutParams(new RelativeLayout.LayoutParams(width, width));
	}

	private void getSolution() {

		// The reply arrives in receive as "get_solution" with "response", "error" and "id" extras.
		Intent intent = new Intent(getBaseContext(), NetworkService.class);
		intent.setAction("get_solution");
		intent.putExtra("id", mSolutionId);
		startService(intent);
	}

	/**
	 * Needs mSolution with non-null challenge and user; it may run again when a fetched solution
	 * arrives.
	 */
	private void setSolution() {

		mShortDescription.setText(mSolution.challenge.name);
		mBigDescription.setText(mSolution.solutionText);
		CommonUtils.processMentionedUsers(getBaseContext(), mBigDescription, mSolution.mentionedUsers, mSolution.solutionText);
		mVoteUpText.setText(Integer.toString(mSolution.solutionVotesUpNo));
		mVoteDownText.setText(Integer.toString(mSolution.solutionVotesDownNo));
		mCommentsText.setText(Integer.toString(mSolution.solutionCommentsNo));
		
		// The dare-zone flag applies only to non-system challenges; with a non-public challenge it
		// shows the private icon below.
		boolean isDareZone = mSolution.challenge.isDareZone == 1 && mSolution.challenge.isSystem == 0;
		boolean isPublic = mSolution.challenge.isPublic == 1;

		setVote(mSolution.vote);

		if (InputValidator.isValidText(mSolution.solutionText)) {
			mBigDescription.setVisibility(View.VISIBLE);
		} else {
			mBigDescription.setVisibility(View.GONE);
		}

		String image = null;
		// For images the solution URL is loaded into mImage; for videos the thumbnail is loaded
		// there while the video streams through the caching proxy URL.
		if (mSolution.challenge.type == BeanUtils.TYPE_IMAGE) {
			image = mSolution.solutionImageUrl;
			mVideo.setVisibility(View.GONE);
			mPlay.setVisibility(View.GONE);
		} else if (mSolution.challenge.type == BeanUtils.TYPE_VIDEO) {
			image = mSolution.thumbnail;
			HttpProxyCacheServer proxy = JerichoApplication.getProxy(getBaseContext());
			mVideo.setVideoPath(proxy.getProxyUrl(mSolution.solutionVideo));
			// The auto-play setting decides whether the video starts at once or waits behind the
			// play button.
			boolean isAutoPlay = SessionManager.getInstance(getBaseContext()).getIsAutoPlay();
			if (isAutoPlay) {
				mVideo.setVisibility(View.VISIBLE);
				mPlay.setVisibility(View.GONE);
				mVideo.requestFocus();
				mVideo.start();
			} else {
				mVideo.setVisibility(View.GONE);
				mPlay.setVisibility(View.VISIBLE);
			}
			// A listener registered by an earlier setSolution is replaced.
			if (mCacheListener != null) {
				proxy.unregisterCacheListener(mCacheListener);
			}
			mCacheListener = new CacheListener() {
				@Override
				public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
					// At 100 percent the cached file's URI is stored on mSolution.cachedVideo and
					// the progress bar hidden; below that the bar shows the percentage.
					if (percentsAvailable == 100) {
						mSolution.cachedVideo = Uri.fromFile(cacheFile);
						mProgress.setVisibility(View.GONE);
					} else {
						mProgress.setVisibility(View.VISIBLE);
						mProgress.setProgress(percentsAvailable);
					}
				}
			};
			proxy.registerCacheListener(mCacheListener, mSolution.solutionVideo);

			mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// After playback the play button returns and the video view is hidden so the
					// thumbnail shows again.
					mPlay.setVisibility(View.VISIBLE);
					mVideo.setVisibility(View.GONE);
				}
			});
		}

		ImageAware imageAware = new ImageViewAware(mImage, false);

		ImageLoader.getInstance().displayImage(image, imageAware, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				// crop image solutions to a centered square
				if (mSolution.challenge.type == BeanUtils.TYPE_IMAGE && loadedImage != null) {
					int width = loadedImage.getWidth();
					int height = loadedImage.getHeight();
					int x = 0, y = 0;

					// For 1200 x 800 the offset is x = 200 and the crop 800 x 800; for 800 x 1200
					// it is y = 200; a square image keeps x = y = 0.
					if (width > height) {
						x = (width - height) / 2;
						width = height;
					} else {
						y = (height - width) / 2;
						height = width;
					}

					Bitmap bitmap = Bitmap.createBitmap(loadedImage, x, y, width, height);

					mImage.setImageBitmap(bitmap);
					// The attacher enables zooming on the cropped bitmap, and a tap toggles the
					// description through onClickImage.
					mAttacher = new PhotoViewAttacher(mImage);
					mAttacher.update();
					mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
						@Override
						public void onViewTap(View view, float x, float y) {
							onClickImage(view);
						}
					});
				}
			}
		});

		// A non-null thumbnail marks a video solution; the "play" extra starts it immediately.
		if (mSolution.thumbnail != null) {
			boolean autoPlay = getIntent().getBooleanExtra("play", false);
			if (autoPlay) {
				play();
			}
		}

		mPrivate.setVisibility(isDareZone && !isPublic ? View.VISIBLE : View.GONE);
	}

	/**
	 * Own solutions get disabled icons and non-clickable vote areas; otherwise the icons reflect
	 * the vote. mVote is updated in both cases.
	 */
	private void setVote(int vote) {

		if (mSolution.user.id != null && mSolution.user.id.equals(SessionManager.getInstance(getBaseContext()).getUserID())) {
			mVoteUpText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_up_disabled, 0, 0, 0);
			mVoteDownText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_down_disabled, 0, 0, 0);
			mVoteUpLayout.setClickable(false);
			mVoteDownLayout.setClickable(false);
		} else {
			if (vote == VOTED_UP) {
				mVoteUpText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_up_green, 0, 0, 0);
				mVoteDownText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_down_white, 0, 0, 0);
			} else if (vote == VOTED_DOWN) {
				mVoteUpText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_up_white, 0, 0, 0);
				mVoteDownText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_down_green, 0, 0, 0);
			} else {
				mVoteUpText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_up_white, 0, 0, 0);
				mVoteDownText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_down_white, 0, 0, 0);
			}
			mVoteUpLayout.setClickable(true);
			mVoteDownLayout.setClickable(true);
		}
		mVote = vote;
	}

	@Override
	protected void onDestroy() {
		if (mCacheListener != null) {
			JerichoApplication.getProxy(getBaseContext()).unregisterCacheListener(mCacheListener);
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// The whole solution is saved so a restored screen needs no new fetch.
		outState.putParcelable("mSolution", mSolution);
		outState.putInt("mDescription", mDescription.getVisibility());
		outState.putInt("mPlay", mPlay.getVisibility());
		outState.putInt("mVideo", mVideo.getVisibility());
		super.onSaveInstanceState(outState);
	}

	public void onClickImage(View view) {

		// Toggles between VISIBLE and INVISIBLE, so the layout space is kept; a GONE state counts
		// as hidden and becomes VISIBLE.
		if (mDescription.getVisibility() == View.VISIBLE)
			mDescription.setVisibility(View.INVISIBLE);
		else
			mDescription.setVisibility(View.VISIBLE);
	}

	public void onClickPlay(View view) {

		play();
	}

	private void play() {
		// Only video solutions play; the description is hidden so it does not cover the video.
		if (mSolution.thumbnail != null) {
			if (mDescription.getVisibility() == View.VISIBLE) {
				mDescription.setVisibility(View.INVISIBLE);
			}
			mPlay.setVisibility(View.GONE);
			mVideo.setVisibility(View.VISIBLE);
			mVideo.requestFocus();
			mVideo.start();
		}
	}

	public void shortDescription(View view) {

		// Opens the solution's challenge, request code 1.
		Intent intent = new Intent(getBaseContext(), ChallengeActivity.class);
		intent.putExtra("challenge_id", mSolution.challenge.id);
		startActivityForResult(intent, 1);
	}

	/**
	 * Counts change locally before the request is sent. With 5 up, 3 down and a down vote, tapping
	 * gives 6 up, 2 down and sends post_vote_up; tapping again gives 5 up and sends
	 * delete_vote_up. The down icon is reset to white either way, since at most one direction is
	 * active.
	 */
	public void voteUp(View view) {

		if (mVote == VOTED_UP) {
			mSolution.solutionVotesUpNo--;
			mVoteUpText.setText(Integer.toString(mSolution.solutionVotesUpNo));
			mVoteUpText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_up_white, 0, 0, 0);
			mVote = UNVOTED;
			mSolution.vote = UNVOTED;
			vote("delete_vote_up");
		} else {
			mSolution.solutionVotesUpNo++;
			mVoteUpText.setText(Integer.toString(mSolution.solutionVotesUpNo));
			if (mVote == VOTED_DOWN) {
				mSolution.solutionVotesDownNo--;
				mVoteDownText.setText(Integer.toString(mSolution.solutionVotesDownNo));
			}
			mVoteUpText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_up_green, 0, 0, 0);
			mVote = VOTED_UP;
			mSolution.vote = VOTED_UP;
			vote("post_vote_up");
		}
		mVoteDownText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_down_white, 0, 0, 0);
	}

	/**
	 * Mirrors voteUp: from an up vote with 6 up and 2 down, tapping gives 5 up, 3 down and sends
	 * post_vote_down; tapping again removes the down vote.
	 */
	public void voteDown(View view) {

		if (mVote == VOTED_DOWN) {
			mSolution.solutionVotesDownNo--;
			mVoteDownText.setText(Integer.toString(mSolution.solutionVotesDownNo));
			mVoteDownText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_down_white, 0, 0, 0);
			mVote = UNVOTED;
			mSolution.vote = UNVOTED;
			vote("delete_vote_down");
		} else {
			mSolution.solutionVotesDownNo++;
			mVoteDownText.setText(Integer.toString(mSolution.solutionVotesDownNo));
			if (mVote == VOTED_UP) {
				mSolution.solutionVotesUpNo--;
				mVoteUpText.setText(Integer.toString(mSolution.solutionVotesUpNo));
			}
			mVoteDownText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_down_green, 0, 0, 0);
			mVote = VOTED_DOWN;
			mSolution.vote = VOTED_DOWN;
			vote("post_vote_down");
		}
		mVoteUpText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.item_vote_up_white, 0, 0, 0);
	}

	public void comments(View view) {

		// Hands the solution id, its comment and comment count to the comments screen, request
		// code 1.
		Intent intent = new Intent(getBaseContext(), CommentsActivity.class);
		intent.putExtra("solution_id", mSolution.id);
		intent.putExtra("comment", mSolution.comment);
		intent.putExtra("comments_no", mSolution.solutionCommentsNo);
		startActivityForResult(intent, 1);
	}

	public void share(View view) {

		// The owner shares the solution as such; others share it by media type, image or video.
		SessionManager sessionManager = SessionManager.getInstance(getBaseContext());
		if (mSolution.user.id.equals(sessionManager.getUserID())) {
			show(ShareUtils.getSolution(mSolution));
		} else {
			boolean isImage = mSolution.challenge.type == BeanUtils.TYPE_IMAGE;
			if (isImage) {
				show(ShareUtils.getSolutionImage(mSolution));
			} else {
				show(ShareUtils.getSolutionVideo(mSolution));
			}
		}
	}

	/**
	 * Sends the solution id, the tag TAG plus that id, and the current user's id; the reply comes
	 * back to receive under the same action.
	 */
	private void vote(String action) {

		String myId = SessionManager.getInstance(getBaseContext()).getUserID();

		Intent intent = new Intent(getBaseContext(), NetworkService.class);
		intent.setAction(action);
		intent.putExtra("id", mSolution.id);
		intent.putExtra("tag", TAG + mSolution.id);
		intent.putExtra("data", myId);
		startService(intent);
	}

	@Override
	public void receive(Context context, Intent intent) {

		// Replies without an action are dropped.
		String action = intent.getAction();

		if (action == null)
			return;

		switch (action) {
		case "get_solution":

			// The loading overlay is hidden on any get_solution reply, success or not.
			if (mProgressBar != null)
				mProgressBar.setVisibility(View.GONE);

			SolutionBean solution = intent.getParcelableExtra("response");
			// Only the solution this screen asked for is shown. A null response is only treated
			// as fatal when its id matches that id; failures for other ids are ignored.
			int errorCode = intent.getIntExtra("error", 0);
			int solutionId = intent.getIntExtra("id", 0);

			// A response for another id falls to the next check, which only acts when the reply's
			// id extra equals this screen's id.
			if (solution != null && solution.id == mSolutionId) {
				mSolution = solution;
				setSolution();
			} else if (mSolutionId == solutionId) {
				ErrorCodes.showToast(context, errorCode);
				finish();
			}
			break;
		case "post_vote_up":
		case "post_vote_down":
			// Before its solution has arrived, this screen has sent no vote.
			if (mSolution == null)
				break;

			// ERROR_VOTING is the code used when the reply carries no error extra.
			errorCode = intent.getIntExtra("error", ErrorCodes.ERROR_VOTING);
			String tag = intent.getStringExtra("tag");
			// Matching the tag keeps replies for votes on other solutions from being toasted here.
			String myTag = TAG + mSolution.id;

			// Any code except SUCCESS is toasted, including the default used when the response carries
			// no error extra.
			if (errorCode != ServiceHelper.SUCCESS && myTag.equals(tag)) {
				ErrorCodes.showToast(context, errorCode);
			}
			break;
		case "delete_vote_up":
		case "delete_vote_down":
			if (mSolution == null)
				break;

			// ERROR_UNVOTING is the code used when the reply carries no error extra; the tag check
			// is the same as for posted votes.
			errorCode = intent.getIntExtra("error", ErrorCodes.ERROR_UNVOTING);
			tag = intent.getStringExtra("tag");
			myTag = TAG + mSolution.id;

			if (errorCode != ServiceHelper.SUCCESS && myTag.equals(tag)) {
				ErrorCodes.showToast(context, errorCode);
			}
			break;
		}
	}
}
