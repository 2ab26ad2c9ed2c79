/*
 * Shows one challenge, fetched by id from a network service or restored from saved state, and lets
 * the user open profiles, see who solved it, play its media, accept it or share it. onCreate reads
 * the id, builds the views in initUI, then either restores the saved bean or calls loadChallenge.
 * The service's reply reaches receive, which stores it in mChallenge and calls setValues.
 * setValues fills the views from mChallenge and then calls setStyle and setSolvedBy, so all three
 * need initUI to have run and mChallenge to be non-null. The one cache listener this class
 * registers on the shared video proxy is held in mCacheListener and removed in onDestroy.
 */
package com.solbelix.jericho.activities.challenge;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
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
import com.solbelix.jericho.activities.profile.FullScreenImageActivity;
import com.solbelix.jericho.activities.profile.MyProfileActivity;
import com.solbelix.jericho.activities.profile.ProfileActivity;
import com.solbelix.jericho.network.beans.response.ChallengeBean;
import com.solbelix.jericho.network.beans.response.UserBean;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.utils.BeanUtils;
import com.solbelix.jericho.utils.CommonUtils;
import com.solbelix.jericho.utils.ShareUtils;
import com.solbelix.jericho.utils.font.CustomTextConstants;
import com.solbelix.jericho.widget.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;

public class ChallengeActivity extends SocialActivity {
	
	private static String TAG = ChallengeActivity.class.getSimpleName();
	/**
	 * Values of ChallengeBean.difficulty that setDifficulty maps to an icon and a label; any other
	 * value leaves the difficulty view as the layout defines it.
	 */
	private static final int DIFFICULTY_EASY = 1;
	private static final int DIFFICULTY_MEDIUM = 2;
	private static final int DIFFICULTY_HARD = 3;
	
	private LinearLayout mChallengeLayout;
	private RelativeLayout mSolvedRegion;
	private RelativeLayout mDifficultyRegion;
	private View mSplitter;
	private ImageView mImage;
	private VideoView mVideo;
	private ImageView mPlay;
	private ProgressBar mProgress;
	private TextView mHeaderText;
	private TextView mDescription;
	private TextView mCreatedBy;
	private TextView mNominatedBy;	
	private TextView mPublic;
	private TextView mCategories;
	private TextView mDifficulty;
	private RoundedImageView mProfile;
	private TextView mSolvedBy;
	private TextView mAccept;
	private LinearLayout mShare;
	
	/**
	 * Id read from the launching intent; it stays 0 when there are no extras or no challenge_id
	 * key. receive compares replies against it so that answers for other challenges are ignored.
	 */
	private int mChallengeId;
	/**
	 * The challenge currently shown. It is null until a matching reply arrives or saved state is
	 * restored, and every UI method below dereferences it.
	 */
	private ChallengeBean mChallenge;
	
	private DisplayImageOptions mProfileImageOptions;
	/**
	 * Side length in pixels of the square image and video frames, computed once in initUI.
	 */
	private int preferredSize;
	/**
	 * Cache progress listener for the current video. It is kept so it can be unregistered before a
	 * replacement is registered and again in onDestroy.
	 */
	private CacheListener mCacheListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_challenge);
		
		// Set toolbar
		final Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		final ActionBar bar = getSupportActionBar();
		// The getDrawable overload that takes a Theme exists from API 23. From API 18 the overload
		// that takes a resource id is used, and below 18 the default up indicator stays.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			bar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.home_button, getTheme()));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bar.setHomeAsUpIndicator(R.drawable.home_button);
		}
		bar.setHomeButtonEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		
		// Get challenge id from intent
		Bundle args = getIntent().getExtras();
		if (null != args) {
			mChallengeId = args.getInt("challenge_id");
		}
		
		// initUI must run before any path that reaches setValues, because it assigns the view
		// fields and hides the main layout that setValues shows again.
		initUI();
		
		// Set title
		setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(), getString(R.string.activity_challenge)));
		
		// Register network listener
		register("get_challenge");
		
		// Load data from saved instance or from server
		if (null == savedInstanceState) {
			// A fresh start always asks the service for the challenge, and the layout stays hidden
			// until receive gets a reply with the same id.
			loadChallenge(); 
		} else {
			// A restored bean avoids the network round trip. The bean is null when state was saved
			// before any reply arrived, and in that case the challenge is fetched again.
			mChallenge = savedInstanceState.getParcelable("challenge");
			if (mChallenge != null) {
				setValues();
			} else {
				loadChallenge();
			}
		}
	}
	
	private void initUI() {
		mChallengeLayout = (LinearLayout) findViewById(R.id.challenge_layout);
		mSolvedRegion = (RelativeLayout) findViewById(R.id.solvedRegion);
		mDifficultyRegion = (RelativeLayout) findViewById(R.id.difficultyLayout);
		mSplitter = findViewById(R.id.spliter);
		
		mImage = (ImageView) findViewById(R.id.image);
		mVideo = (VideoView) findViewById(R.id.video);
		mPlay = (ImageView) findViewById(R.id.play);
		mProgress = (ProgressBar) findViewById(R.id.progress_bar);

		mHeaderText = (TextView) findViewById(R.id.header_text);
		mShare = (LinearLayout) findViewById(R.id.share);
		mDescription = (TextView) findViewById(R.id.description);
		mCreatedBy = (TextView) findViewById(R.id.created_by);
		mNominatedBy = (TextView) findViewById(R.id.nominated_by);
		mPublic = (TextView) findViewById(R.id.isPublic);
		mCategories = (TextView) findViewById(R.id.categories);
		mDifficulty = (TextView) findViewById(R.id.difficulty);
		mProfile = (RoundedImageView) findViewById(R.id.profile_image);
		mSolvedBy = (TextView) findViewById(R.id.solved_by);
		mAccept = (TextView) findViewById(R.id.accept);
		
		// Set image/video frame size
		preferredSize = getResources().getDisplayMetrics().widthPixels;
		float padding = getResources().getDimension(R.dimen.padding);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The padding is scaled by densityDpi / 160 and truncated to an int before it is
        // subtracted from the screen width. Example: widthPixels 1080, padding 16 and densityDpi
        // 480 give 16 × 3 = 48, so both frames are 1032 × 1032 pixels.
        padding = (int) (padding * (metrics.densityDpi / 160f));
		preferredSize -= padding;
		mImage.setLayoutParams(new RelativeLayout.LayoutParams(preferredSize, preferredSize));
		mVideo.setLayoutParams(new RelativeLayout.LayoutParams(preferredSize, preferredSize));
		
		// Hide main layout until the challenge is loaded
		mChallengeLayout.setVisibility(View.GONE);
		// Options used only for the solver avatar. Images are cached in memory and on disk, and
		// the default profile picture is shown while loading, on failure and when the URI is
		// empty.
		mProfileImageOptions = new DisplayImageOptions.Builder()
									.cacheInMemory(true)
									.cacheOnDisk(true)
									.showImageOnLoading(R.drawable.profile_picture)
									.showImageOnFail(R.drawable.profile_picture)
									.showImageForEmptyUri(R.drawable.profile_picture)
									.build();
	}
	
	/**
	 * Load challenge details from server
	 */
	private void loadChallenge() {
		// Starts NetworkService with the get_challenge action and the id as extras. Nothing is
		// returned here; the result is delivered later to receive.
		Intent service = new Intent(getBaseContext(), NetworkService.class);
		service.setAction("get_challenge");
		service.putExtra("id", mChallengeId);
		startService(service);
	}
	
	/**
	 * Update UI according to challenge bean
	 */
	private void setValues() {
		// This can run several times, once for each matching reply. The created-by and
		// nominated-by lines start with setText, so each run rebuilds them instead of appending to
		// the text from the previous run.
		mHeaderText.setText(mChallenge.name);
		mDescription.setText(mChallenge.description);
		
		// Set link for created by
		mCreatedBy.setText(getResources().getString(R.string.created_by) + " ");
		// isSystem == 1 shows the plain system-user label; otherwise the creator's name becomes a
		// link. On click, the session's user id is compared with the creator id: a match opens the
		// own-profile screen, and anything else opens the other-user profile screen with the
		// creator id.
		mCreatedBy.append((mChallenge.isSystem == 1) ? getResources().getString(R.string.system_user) : CommonUtils.makeLinkSpan(BeanUtils.getName(mChallenge.userCreator), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String myId = SessionManager.getInstance(ChallengeActivity.this).getUserID();
				if (myId.equals(mChallenge.userCreator.id)) {
					Intent intent = new Intent(ChallengeActivity.this, MyProfileActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(ChallengeActivity.this, ProfileActivity.class);
					intent.putExtra("id", mChallenge.userCreator.id);
					startActivity(intent);
				}
			}
		}));
		CommonUtils.makeLinksFocusable(mCreatedBy);
		
		// Set link for nominated by
		mNominatedBy.setText(getResources().getString(R.string.nominated_by) + " ");
		// A null challenger shows the system-user label. Otherwise the challenger link follows the
		// same own-profile or other-profile rule as the creator link.
		mNominatedBy.append((mChallenge.userChallenger == null) ? getResources().getString(R.string.system_user) : CommonUtils.makeLinkSpan(BeanUtils.getName(mChallenge.userChallenger), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String myId = SessionManager.getInstance(ChallengeActivity.this).getUserID();
				if (myId.equals(mChallenge.userChallenger.id)) {
					Intent intent = new Intent(ChallengeActivity.this, MyProfileActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(ChallengeActivity.this, ProfileActivity.class);
					intent.putExtra("id", mChallenge.userChallenger.id);
					startActivity(intent);
				}
			}
		}));
		CommonUtils.makeLinksFocusable(mNominatedBy);
		
		// Only isPublic == 1 shows the share button; any other value hides it.
		boolean isPublic = (mChallenge.isPublic == 1) ? true : false;
		mShare.setVisibility(isPublic ? View.VISIBLE : View.GONE);
		
		// Set categories
		String categories = BeanUtils.getCategories(mChallenge.categories);
		// When BeanUtils.getCategories returns an empty string, the uncategorized label is shown
		// instead.
		mCategories.setText((categories.compareTo("") == 0) ? getResources().getString(R.string.uncategorized) :	categories);
		// Tapping anywhere in the solved region opens the solver list for this challenge and
		// passes its id and name.
		mSolvedRegion.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChallengeActivity.this, SolvedByActivity.class);
				intent.putExtra("challenge_id", mChallenge.id);
				intent.putExtra("challenge_name", mChallenge.name);
				startActivity(intent);
			}
		});
		
		// One wrapper around mImage, into which either the photo or the video thumbnail is loaded
		// below.
		ImageAware imageAware = new ImageViewAware(mImage, false);
		// Type 1 is a photo challenge, type 2 a video challenge
		if (BeanUtils.TYPE_IMAGE == mChallenge.type) {
			// Tapping the photo opens it full screen by its URL. With no URL a default photo is
			// shown and no click listener is set here.
			if (mChallenge.image != null) {
				ImageLoader.getInstance().displayImage(mChallenge.image, imageAware);
				mImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getBaseContext(), FullScreenImageActivity.class);
						intent.putExtra("url", mChallenge.image);
						startActivity(intent);
					}
				});
			} else {
				mImage.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.default_photo));
			}			
			// Photo challenges hide both the video view and the play button.
			mVideo.setVisibility(View.GONE);
			mPlay.setVisibility(View.GONE);
		} else if (BeanUtils.TYPE_VIDEO == mChallenge.type) {
			// Both the thumbnail and the video URL are needed. If either is null, the default
			// video picture is shown and the video view and play button stay hidden.
			if (mChallenge.thumbnail != null && mChallenge.video != null) {
				ImageLoader.getInstance().displayImage(mChallenge.thumbnail, imageAware);
				// The video is played from the proxy URL rather than the remote one, and the
				// listener registered below gets progress for that same remote URL from the proxy.
				HttpProxyCacheServer proxy = JerichoApplication.getProxy(getBaseContext());
				mVideo.setVideoPath(proxy.getProxyUrl(mChallenge.video));
				// The auto-play setting decides whether playback starts now or waits for a tap on
				// the play button, which runs play.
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
				// Each time setValues runs for a video challenge, for example after every matching
				// get_challenge reply, the listener registered before is replaced.
				if (mCacheListener != null) {
					proxy.unregisterCacheListener(mCacheListener);
				}
				mCacheListener = new CacheListener() {
					
					@Override
					public void onCacheAvailable(File file, String url, int percentsAvailable) {
						// At 100 percent the cached file's Uri is stored on the bean and the
						// progress bar is hidden. Below that the bar shows the percentage; for
						// example, 40 sets progress to 40.
						if (percentsAvailable == 100) {
							mChallenge.cachedVideo = Uri.fromFile(file);
							mProgress.setVisibility(View.GONE);
						} else {
							mProgress.setVisibility(View.VISIBLE);
							mProgress.setProgress(percentsAvailable);
						}
					}
				};
				proxy.registerCacheListener(mCacheListener, mChallenge.video);
				// When playback ends, the play button comes back and the video view is hidden, so
				// another tap goes through play again.
				mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						mPlay.setVisibility(View.VISIBLE);
						mVideo.setVisibility(View.GONE);
					}
				});
			} else {
				mImage.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.default_video));
				mVideo.setVisibility(View.GONE);
				mPlay.setVisibility(View.GONE);
			}
		}
		
		// setStyle and setSolvedBy run before the layout is made visible, so it appears with
		// visibility and solver text already set.
		setStyle();
		
		setSolvedBy();
		
		mChallengeLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Public with a single View parameter, the signature of a click handler. It hides the play
	 * button, shows the video view and starts the path set in setValues.
	 */
	public void play(View view) {
		mPlay.setVisibility(View.GONE);
		mVideo.setVisibility(View.VISIBLE);
		mVideo.requestFocus();
		mVideo.start();
	}
	
	private void setStyle() {
		// A challenge counts as dare zone when it is user-made (isSystem 0), or when it is a
		// system challenge flagged as dare zone (isSystem 1 and isDareZone 1, sum 2). A system
		// challenge with isDareZone 0 does not count. A challenge counts as public only inside the
		// dare zone.
		boolean isDareZone = ((mChallenge.isSystem + mChallenge.isDareZone) == 2 || mChallenge.isSystem == 0) ? true : false;
		boolean isPublic = isDareZone && (mChallenge.isPublic == 1) ? true : false;
		
		// By case: a non-dare-zone challenge shows categories and difficulty; a private dare-zone
		// challenge shows the nominated-by line and the public label; a public dare-zone challenge
		// shows the accept button and hides the difficulty region.
		mNominatedBy.setVisibility((isDareZone && !isPublic) ? View.VISIBLE : View.GONE);
		mCategories.setVisibility(isDareZone ? View.GONE : View.VISIBLE);
		mSplitter.setVisibility(isDareZone ? View.GONE : View.VISIBLE);
		mDifficultyRegion.setVisibility(isDareZone ? View.GONE : View.VISIBLE);
		mAccept.setVisibility(isPublic ? View.VISIBLE : View.GONE);
		// These two calls override the ones a few lines above. The splitter and the difficulty
		// region are hidden only for public dare-zone challenges, so a private dare-zone challenge
		// keeps them visible while the difficulty text itself stays hidden.
		mSplitter.setVisibility((isDareZone && isPublic) ? View.GONE : View.VISIBLE);
		mDifficultyRegion.setVisibility((isDareZone && isPublic) ? View.GONE : View.VISIBLE);
		mDifficulty.setVisibility(isDareZone ? View.GONE : View.VISIBLE);
		mPublic.setVisibility((isDareZone && !isPublic) ? View.VISIBLE : View.GONE);
		
		if (!isDareZone) {
			// Set difficulty
			setDifficulty();
		}
	}
	
	private void setDifficulty() {
		if (DIFFICULTY_HARD == mChallenge.difficulty) {
			mDifficulty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.difficulty_hard, 0, 0);
			mDifficulty.setText(R.string.difficulty_hard);
		}
		else if (DIFFICULTY_MEDIUM == mChallenge.difficulty) {
			mDifficulty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.difficulty_medium, 0, 0);
			mDifficulty.setText(R.string.difficulty_medium);
		}
		else if (DIFFICULTY_EASY == mChallenge.difficulty) {
			mDifficulty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.difficulty_easy, 0, 0);
			mDifficulty.setText(R.string.difficulty_easy);
		}
	}
	
	/**
	 * Set solved by information (profile images,links)
	 */
	private void setSolvedBy() {
		// With no solvers, the avatar and the text are hidden. Otherwise the first solver's avatar
		// is shown and linked, and the text names up to three solvers, or names the first one
		// followed by a count of the rest.
		if (mChallenge.solvers.size() > 0) {
			mProfile.setVisibility(View.VISIBLE);
			mSolvedBy.setVisibility(View.VISIBLE);
			mSolvedBy.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ChallengeActivity.this, SolvedByActivity.class);
					intent.putExtra("challenge_id", mChallenge.id);
					intent.putExtra("challenge_name", mChallenge.name);
					startActivity(intent);
				}
			});
			ImageAware profileImageAware = new ImageViewAware(mProfile, false);
			// The avatar always shows solvers.get(0), whatever the size of the list.
			ImageLoader.getInstance().displayImage(mChallenge.solvers.get(0).profilePicture, profileImageAware, mProfileImageOptions);
			final UserBean imageSolver = mChallenge.solvers.get(0);
			mProfile.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String myId = SessionManager.getInstance(ChallengeActivity.this).getUserID();
					if (myId.equals(imageSolver.id)) {
						Intent intent = new Intent(ChallengeActivity.this, MyProfileActivity.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(ChallengeActivity.this, ProfileActivity.class);
						intent.putExtra("id", imageSolver.id);
						startActivity(intent);
					}
				}
			});
			// With more than three solvers, only the first name is a link, followed by the number
			// of remaining solvers. Example: 5 solvers give the first name, the "and" string, 4
			// and the "others" string.
			if (mChallenge.solvers.size() > 3) {
				final UserBean solver = mChallenge.solvers.get(0);
				mSolvedBy.setText(CommonUtils.makeLinkSpan(mChallenge.solvers.get(0).firstName + " " + mChallenge.solvers.get(0).lastName, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String myId = SessionManager.getInstance(ChallengeActivity.this).getUserID();
						if (myId.equals(solver.id)) {
							Intent intent = new Intent(ChallengeActivity.this, MyProfileActivity.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent(ChallengeActivity.this, ProfileActivity.class);
							intent.putExtra("id", solver.id);
							startActivity(intent);
						}	
					}
				}));
				mSolvedBy.append(" " + getResources().getString(R.string.and) + " " + (mChallenge.solvers.size()-1) + " " + getResources().getString(R.string.solved_others));
				CommonUtils.makeLinksFocusable(mSolvedBy);
			} else {
				 // Size is 1 to 3 here, because it is above 0 and not above 3. Each named solver
				 // gets a separate link with the same own-profile check.
				 if (mChallenge.solvers.size() == 1) {
					final UserBean solver = mChallenge.solvers.get(0);
					mSolvedBy.setText(CommonUtils.makeLinkSpan(mChallenge.solvers.get(0).firstName + " " + mChallenge.solvers.get(0).lastName, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String myId = SessionManager.getInstance(ChallengeActivity.this).getUserID();
							if (myId.equals(solver.id)) {
								Intent intent = new Intent(ChallengeActivity.this, MyProfileActivity.class);
								startActivity(intent);
							} else {
								Intent intent = new Intent(ChallengeActivity.this, ProfileActivity.class);
								intent.putExtra("id", solver.id);
								startActivity(intent);
							}	
						}
					}));
					mSolvedBy.append(" " + getResources().getString(R.string.solved_challenge));
					CommonUtils.makeLinksFocusable(mSolvedBy);
				} else if (mChallenge.solvers.size() == 2) {
					final UserBean solver1 = mChallenge.solvers.get(0);
					final UserBean solver2 = mChallenge.solvers.get(1);
					mSolvedBy.setText(CommonUtils.makeLinkSpan(mChallenge.solvers.get(0).firstName + " " + mChallenge.solvers.get(0).lastName, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String myId = SessionManager.getInstance(ChallengeActivity.this).getUserID();
							if (myId.equals(solver1.id)) {
								Intent intent = new Intent(ChallengeActivity.this, MyProfileActivity.class);
								startActivity(intent);
							} else {
								Intent intent = new Intent(ChallengeActivity.this, ProfileActivity.class);
								intent.putExtra("id", solver1.id);
								startActivity(intent);
							}	
						}
					}));
					mSolvedBy.append(" " + getResources().getString(R.string.and) + " ");
					mSolvedBy.append(CommonUtils.makeLinkSpan(mChallenge.solvers.get(1).firstName + " " + mChallenge.solvers.get(1).lastName, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String myId = SessionManager.getInstance(ChallengeActivity.this).getUserID();
							if (myId.equals(solver2.id)) {
								Intent intent = new Intent(ChallengeActivity.this, MyProfileActivity.class);
								startActivity(intent);
							} else {
								Intent intent = new Intent(ChallengeActivity.this, ProfileActivity.class);
								intent.putExtra("id", solver2.id);
								startActivity(intent);
							}	
						}
					}));
					mSolvedBy.append(" " + getResources().getString(R.string.solved_challenge));
					CommonUtils.makeLinksFocusable(mSolvedBy);
				} else {
					// Only exactly three solvers reach this branch. A comma follows the first
					// name, and the "and" string comes before the third.
					final UserBean solver1 = mChallenge.solvers.get(0);
					final UserBean solver2 = mChallenge.solvers.get(1);
					final UserBean solver3 = mChallenge.solvers.get(2);
					mSolvedBy.setText(CommonUtils.makeLinkSpan(mChallenge.solvers.get(0).firstName + " " + mChallenge.solvers.get(0).lastName, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String myId = SessionManager.getInstance(ChallengeActivity.this).getUserID();
							if (myId.equals(solver1.id)) {
								Intent intent = new Intent(ChallengeActivity.this, MyProfileActivity.class);
								startActivity(intent);
							} else {
								Intent intent = new Intent(ChallengeActivity.this, ProfileActivity.class);
								intent.putExtra("id", solver1.id);
								startActivity(intent);
							}	
						}
					}));
					mSolvedBy.append(", ");
					mSolvedBy.append(CommonUtils.makeLinkSpan(mChallenge.solvers.get(1).firstName + " " + mChallenge.solvers.get(1).lastName, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String myId = SessionManager.getInstance(ChallengeActivity.this).getUserID();
							if (myId.equals(solver2.id)) {
								Intent intent = new Intent(ChallengeActivity.this, MyProfileActivity.class);
								startActivity(intent);
							} else {
								Intent intent = new Intent(ChallengeActivity.this, ProfileActivity.class);
								intent.putExtra("id", solver2.id);
								startActivity(intent);
							}	
						}
					}));
					mSolvedBy.append(" " + getResources().getString(R.string.and) + " ");
					mSolvedBy.append(CommonUtils.makeLinkSpan(mChallenge.solvers.get(2).firstName + " " + mChallenge.solvers.get(2).lastName, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String myId = SessionManager.getInstance(ChallengeActivity.this).getUserID();
							if (myId.equals(solver3.id)) {
								Intent intent = new Intent(ChallengeActivity.this, MyProfileActivity.class);
								startActivity(intent);
							} else {
								Intent intent = new Intent(ChallengeActivity.this, ProfileActivity.class);
								intent.putExtra("id", solver3.id);
								startActivity(intent);
							}	
						}
					}));
					mSolvedBy.append(" " + getResources().getString(R.string.solved_challenge));
					CommonUtils.makeLinksFocusable(mSolvedBy);
				}
			}
		} else {
			mSolvedBy.setVisibility(View.GONE);
			mProfile.setVisibility(View.GONE);
		}
	}
	
	public void accept(View view) {
		Intent intent = new Intent(getBaseContext(), SubmitSolutionActivity.class);
		// The whole bean is passed as a parcelable extra, not just its id.
		intent.putExtra("challenge", mChallenge);
		startActivity(intent);
	}
	
	public void share(View view) {
		// The creator shares the challenge itself, while anyone else shares its image or its
		// video. Any type other than image is treated as video here.
		boolean isMine = SessionManager.getInstance(getBaseContext()).getUserID().equals(mChallenge.userCreator.id);		
		if (isMine) {
			show(ShareUtils.getChallenge(mChallenge));
		} else {
			boolean isImage = BeanUtils.TYPE_IMAGE == mChallenge.type ? true : false;
			if (isImage) {
				show(ShareUtils.getChallengeImage(mChallenge));
			} else {
				show(ShareUtils.getChallengeVideo(mChallenge));
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isConsumed;
		int id = item.getItemId();
		switch (id) {
		// The toolbar home button only finishes this activity.
		case android.R.id.home:
			finish();
			isConsumed = true;
			break;

		default:
			isConsumed = super.onOptionsItemSelected(item);
			break;
		}
		return isConsumed;
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the listener so the proxy no longer calls code that touches this activity's
		// views. The field is null when no video was set up.
		if (mCacheListener != null) {
			JerichoApplication.getProxy(getBaseContext()).unregisterCacheListener(mCacheListener);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		outState.putParcelable("challenge", mChallenge);
		// mChallenge may still be null here, and onCreate then falls back to loadChallenge.
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void receive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only get_challenge replies are handled; other actions are ignored here.
		if (action != null && "get_challenge".equals(action)) {
			ChallengeBean response = intent.getParcelableExtra("response");
			int error = intent.getIntExtra("error", 0);
			int id = intent.getIntExtra("id", 0);
			// A response whose id differs from mChallengeId is ignored. With no response the reply
			// is treated as an error, and its code is shown as a toast only when the id extra
			// matches. Both extras default to 0 when absent.
			if (response != null) {
				if (mChallengeId == response.id) {
					mChallenge = response;
					setValues();
				}	
			} else if (mChallengeId == id) {
				ErrorCodes.showToast(context, error);
			}
		}
	}
}
