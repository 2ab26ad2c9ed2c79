/*
 * Collects a challenge's name, description, one photo or video, nominees and privacy choice, and
 * posts them through a background upload service. The camera screen returns either a photo, which
 * is rotated off the UI thread and then decoded into a preview and a Base64 string, or a video
 * path, which goes to a bound crop service whose progress and result come back to receive as
 * "crop_video" broadcasts. Submitting validates the fields and starts the image or video service;
 * only the image path waits for the "post_challenge" broadcast. Field values survive recreation
 * through the saved state, and survive leaving the screen as a session draft written by finish and
 * read back in initUI. The crop service is bound in onStart and unbound in onStop, and a crop
 * requested while unbound is started once the connection arrives.
 */
package com.solbelix.jericho.activities.challenge;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.CameraActivity;
import com.solbelix.jericho.activities.SocialActivity;
import com.solbelix.jericho.fragments.ProgressFragment;
import com.solbelix.jericho.network.beans.response.ChallengeBean;
import com.solbelix.jericho.network.beans.response.CreateChallengeBean;
import com.solbelix.jericho.network.beans.response.UserBean;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.CropVideoService;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.ImageService;
import com.solbelix.jericho.service.ServiceHelper;
import com.solbelix.jericho.service.VideoService;
import com.solbelix.jericho.utils.BeanUtils;
import com.solbelix.jericho.utils.InputValidator;
import com.solbelix.jericho.utils.Logger;
import com.solbelix.jericho.utils.PhotoUtils;
import com.solbelix.jericho.utils.ShareUtils;
import com.solbelix.jericho.utils.font.CustomTextConstants;
import com.solbelix.jericho.widget.AutoCompleteSearchUsersView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class CreateChallengeActivity extends SocialActivity {
	public static final String TAG = "CreateChallengeActivity";
	/**
	 * Request code passed to the camera screen and matched again in onActivityResult.
	 */
	public static final int REQUEST_CAMERA = 2;
	private EditText mName, mDescription;
	private ImageView mImage,mPlay;
	private VideoView mVideo;
	/**
	 * Base64 of the decoded photo, set by setImageBitmap; submit requires it or a video path and
	 * sends it in an image challenge.
	 */
	private String mPhoto;
	/**
	 * Chooses between the image and video upload services on submit, and hides the share box when
	 * true.
	 */
	private boolean mIsVideo;
	/**
	 * User ids sent as nominees; cleared and refilled on each submit while the nominee picker is
	 * visible.
	 */
	private ArrayList<String> mNominees = new ArrayList<String>();
	private TextView mSubmit;
	/**
	 * Last crop percentage, kept in the saved state so a recreated progress fragment starts from
	 * it.
	 */
	private int mCurrentProgress;
	private ProgressFragment mFragmentProgress;
	private AutoCompleteSearchUsersView mAutoCompleteSearchUsersView;
	private CheckBox mPrivate,mShare;
	/**
	 * mCroppingVideoPath is non-null only while a crop runs; crop broadcasts for any other path
	 * are ignored in receive.
	 */
	private String mImagePath,mVideoPath,mCroppingVideoPath;
	/**
	 * Null until onServiceConnected and again after a disconnect.
	 */
	private CropVideoService mService;
	private int mThumbnailSecond;
	
	/**
	 * True from a successful bindService until onStop unbinds or the service disconnects; it
	 * guards unbindService.
	 */
	boolean mBounded = false;
	/**
	 * Set when the camera returns a video, so the next connection starts a new crop instead of
	 * only keeping a running one alive.
	 */
	boolean mStartCropping = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_challenge);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		// The themed getDrawable overload is used from M on, a plain resource id from
		// JELLY_BEAN_MR2; older versions keep the default up indicator.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.home_button, getTheme()));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			actionBar.setHomeAsUpIndicator(R.drawable.home_button);
		}
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// initUI fills the views from the session draft first, so the saved-state values restored
		// below override the draft.
		initUI();
		setTitle(CustomTextConstants.getActionBarSpannableString(
				getBaseContext(), getString(R.string.activity_create_challenge)));
		// Subscribes to the two broadcast actions handled in receive.
		register("post_challenge", "crop_video");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		if(savedInstanceState!=null){
			mIsVideo = savedInstanceState.getBoolean("isVideo");
			// A restored photo is decoded again by setImageBitmap, which also rebuilds mPhoto,
			// since the Base64 string itself is not saved.
			if(!mIsVideo){
				mImagePath = savedInstanceState.getString("imagePath");
				if(mImagePath!=null){
					mVideo.setVisibility(View.GONE);
					mPlay.setVisibility(View.GONE);
					setImageBitmap();
				}
			}
			else{
				mVideoPath = savedInstanceState.getString("videoPath");
				if(mVideoPath!=null){
					setVideo();
				}
			}
			
			// Nominees are put back as selected objects and as dropdown items, so the picker shows
			// them as chosen again.
			ArrayList<UserBean> nominees = (ArrayList<UserBean>)savedInstanceState.getSerializable("nominees");
			if(nominees!=null && nominees.size()>0){
				mAutoCompleteSearchUsersView.getAdapter().setSelectedObjects(nominees);
				for(UserBean user : nominees){
					mAutoCompleteSearchUsersView.setupDropdownItems(user);
				}
			}
			
			// isProgress records whether a crop was running; restoring its path lets later
			// "crop_video" broadcasts match again.
			boolean isProgress = savedInstanceState.getBoolean("isProgress");
			if (isProgress) {
				mCroppingVideoPath = savedInstanceState.getString("croppingVideoPath");
				mCurrentProgress = savedInstanceState.getInt("currentProgress");
				mFragmentProgress.init(mCurrentProgress);
				showFragment();
			} else {
				hideFragment();
				mCroppingVideoPath = null;
				
			}
			// setPublic and setShare run after each checkbox is restored, so the nominee picker
			// and share box follow the restored values.
			mPrivate.setChecked(savedInstanceState.getBoolean("private",false));
			setPublic();
			mShare.setChecked(savedInstanceState.getBoolean("share",false));
			setShare();
		}

	}

	private void initUI() {
		mName = (EditText) findViewById(R.id.name);
		mDescription = (EditText) findViewById(R.id.description);
		mImage = (ImageView) findViewById(R.id.image);
		mVideo = (VideoView)findViewById(R.id.video);
		mPlay = (ImageView) findViewById(R.id.play);
		mShare = (CheckBox) findViewById(R.id.share);
		mPrivate = (CheckBox) findViewById(R.id.isPrivate);
		
		// Checking share calls checkPermission; unchecking needs nothing here.
		mShare.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					checkPermission();
				}
			}
		});
		
		// Every toggle of private re-evaluates the nominee picker and the share box through
		// setPublic.
		mPrivate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setPublic();
			}
		});

		// set the image & video views as squares
		int windowWidth = getResources().getDisplayMetrics().widthPixels;
		// For a padding of 16 at densityDpi 320 the factor is 2, so 32 px are removed; a 1080 px
		// wide screen gives 1048 by 1048 views.
		float padding = getResources().getDimension(R.dimen.padding);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int paddingInPx = (int) (padding * (metrics.densityDpi / 160f));
		windowWidth -= paddingInPx;

		mImage.setLayoutParams(new RelativeLayout.LayoutParams(windowWidth, windowWidth));
		mVideo.setLayoutParams(new RelativeLayout.LayoutParams(windowWidth, windowWidth));
		
		mAutoCompleteSearchUsersView = (AutoCompleteSearchUsersView)findViewById(R.id.search_users);
		mSubmit = (TextView) findViewById(R.id.submit);
		mSubmit.setOnClickListener(mSubmitOnClickListener);
		
		mPlay.setVisibility(View.GONE);
		mVideo.setVisibility(View.GONE);
		
		// The progress fragment stays hidden until a crop starts.
		mFragmentProgress = (ProgressFragment)getFragmentManager().findFragmentById(R.id.fragment_progress);
		hideFragment();
		
		SessionManager session = SessionManager.getInstance(getBaseContext());
		
		// get data from session if exists
		mName.setText(session.getChallengeName());
		mDescription.setText(session.getChallengeDescription());
		String imagePath = session.getChallengeImagePath();
		String videoPath = session.getChallengeVideoPath();
		// The session keeps "is public" while the checkbox means private, hence the negation.
		mPrivate.setChecked(!session.getChallengeIsPublic());
		setPublic();
		
		// When the draft has both paths, the image wins and the video path is left unset.
		if(imagePath!=null){
			mImagePath = imagePath;
			mVideo.setVisibility(View.GONE);
			mPlay.setVisibility(View.GONE);
			setImageBitmap();
			mIsVideo =false;
		}else if(videoPath!=null){
			mVideoPath = videoPath;
			setVideo();
			mIsVideo =true;
		}
		
		// When playback ends the play button returns over the video, so play can start it again.
		mVideo.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				mPlay.setVisibility(View.VISIBLE);
			}
		});

	}
	
	private void setVideo(){
		// The video stays hidden behind its thumbnail and the play button until play() swaps them.
		// A photo chosen before is cleared so it does not cover the thumbnail.
		mImage.setImageDrawable(null);
		mVideo.setVisibility(View.GONE);
		mPlay.setVisibility(View.VISIBLE);
		mVideo.setVideoPath(mVideoPath);
		
		// The thumbnail becomes the image view's background, which shows because the image
		// drawable was cleared above; setBackgroundDrawable is used below JELLY_BEAN.
		Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(mVideoPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
		Drawable d = new BitmapDrawable(getResources(), bmThumbnail);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			mImage.setBackgroundDrawable(d);
		else
			mImage.setBackground(d);
		// Sharing is offered only for photos, so the share box is re-evaluated once a video is
		// set.
		setShare();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("isVideo", mIsVideo);
		savedInstanceState.putString("imagePath", mImagePath);
		savedInstanceState.putString("videoPath", mVideoPath);
		savedInstanceState.putString("croppingVideoPath", mCroppingVideoPath);
		// The progress fragment's visibility records whether a crop was running, which onCreate
		// reads back as isProgress.
		savedInstanceState.putBoolean("isProgress", mFragmentProgress.isVisible());
		savedInstanceState.putInt("currentProgress", mCurrentProgress);
		savedInstanceState.putInt("thumbnailSecond", mThumbnailSecond);
		savedInstanceState.putSerializable("nominees", (Serializable) mAutoCompleteSearchUsersView.getAdapter().cloneSelectedObjects());
		savedInstanceState.putBoolean("private", mPrivate.isChecked());
		savedInstanceState.putBoolean("share", mShare.isChecked());
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private MenuItem mRefreshItem;
	private static final int MENU_REFRESH = 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh item only carries the spinning icon during an image upload; it stays hidden
		// until startRefreshing.
		menu
				.add(0, MENU_REFRESH, 0,
						getResources().getString(R.string.action_refresh))
				.setIcon(R.drawable.refresh)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mRefreshItem = menu.findItem(MENU_REFRESH);
		mRefreshItem.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onResume() {
		// A progress fragment still visible with no crop path is hidden when the screen comes
		// back.
		if((mCroppingVideoPath==null) && mFragmentProgress.isVisible()){
			hideFragment();
		}
		super.onResume();
	}
	
	@Override
	public void receive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			if ("post_challenge".equals(action)) {
				// A missing "error" extra reads as 0, so it counts as a failure. Only SUCCESS is
				// success.
				int error = intent.getIntExtra("error", 0);
				// SUCCESS means the request succeeded
				if (error != ServiceHelper.SUCCESS) {
					mSubmit.setClickable(true);
					completeRefreshingAnimation();
					ErrorCodes.showToast(context, error);
				} else {
					SessionManager session = SessionManager.getInstance(context);
					session.deleteChallenge();
					
					// The created challenge comes back as a parcelable extra and is used for
					// sharing.
					ChallengeBean challenge = intent.getParcelableExtra("response");
					// Sharing happens only for an image challenge with share checked.
					if(challenge!=null && challenge.type==BeanUtils.TYPE_IMAGE && mShare.isChecked()){
						share(ShareUtils.getChallenge(challenge));
					}
					Toast.makeText(context, getString(R.string.success_submit_challenge), Toast.LENGTH_LONG).show();
					// The posted challenge is no draft: close without saving the fields again.
					super.finish();
				}
			}else if("crop_video".equals(action)){
				// Only the video currently being cropped is handled, so broadcasts from a
				// cancelled or earlier crop change nothing.
				String videoPath = intent.getStringExtra("video_path");
				if(videoPath!=null && videoPath.equals(mCroppingVideoPath)){
					// A missing flag reads as completed, so such a broadcast takes the result
					// branch.
					boolean isCropCompleted = intent.getBooleanExtra("crop_completed", true);
					if(!isCropCompleted){
						final int progress = intent.getIntExtra("crop_progress", 0);
						// Progress and result are applied on the UI thread because they touch
						// views and fields read there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mCurrentProgress = progress;
								mFragmentProgress.updateProgress(progress);
							}
						});
					}else{
						final String croppedVideoPath = intent.getStringExtra("cropped_video_path");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// hideFragment commits a fragment transaction, so it is done only
								// while the fragment is resumed.
								if(mFragmentProgress.isResumed())
									hideFragment();
								mCroppingVideoPath = null;
								// A null result path leaves the previously chosen media in place.
								if(croppedVideoPath!=null){
									mIsVideo = true;
									mImagePath = null;
									mVideoPath = croppedVideoPath;
									setVideo();
								}

							}
						});
					}
				}
			}
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CAMERA) {
				// The camera screen marks the kind of result through the intent action, "image" or
				// "video".
				String action = data.getAction();
				if (action != null) {
					if ("image".equals(action)) {
						mIsVideo = false;
						mVideoPath = null;
						mVideo.setVisibility(View.GONE);
						mPlay.setVisibility(View.GONE);
						Uri imageUri = data.getParcelableExtra("imageUri");
						final int rotation = data.getIntExtra("rotation", 0);
						// Rotation runs on a background thread; the preview is decoded and shown
						// in onPostExecute on the UI thread.
						new AsyncTask<Uri, String, String>() {

							@Override
							protected String doInBackground(Uri... uris) {
								if (rotation != 0)
									PhotoUtils.rotateImageIfRequired(getBaseContext(), rotation, uris[0]);
								return null;
							}

							@Override
							protected void onPostExecute(String result) {
								setImageBitmap();
								setShare();
							}
						}.execute(imageUri);

						// This assignment runs before onPostExecute, which executes on this same
						// UI thread after this method returns and reads mImagePath.
						mImagePath = imageUri.getPath();
						
					} else if ("video".equals(action)) {
						// A video is not shown yet: it is cropped first, and onServiceConnected
						// starts the crop because mStartCropping is set.
						String videoPath = data.getStringExtra("videoPath");
						if(videoPath!=null){
							mCroppingVideoPath = videoPath;
							mCurrentProgress = 0;
							mFragmentProgress.init(mCurrentProgress);
							showFragment();
							mStartCropping = true;
						}
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void cancel(View v){
		// Stops the crop and clears its path, so any late broadcast for that video is ignored.
		mService.stopCropping();
		hideFragment();
		mCroppingVideoPath = null;
	}
	
	// Hides the fragment
	public void hideFragment(){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.hide(mFragmentProgress);
		ft.commit();
	}
	
	// Shows the fragment
	private void showFragment(){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
	    ft.show(mFragmentProgress);
	    ft.commit();
	}

	
	private void setImageBitmap(){
		Bitmap photoBitmap = null;
		String photoBase64 = null;
		// The map holds the resized bitmap as key and its Base64 as value; the loop keeps the last
		// entry, which with one entry is that pair.
		Map<Bitmap, String> photoMap = PhotoUtils.decodeAndResizeAndBase64Photo(mImagePath);

		if (photoMap == null) {
			Toast.makeText(getBaseContext(),
					getString(R.string.picture_error), Toast.LENGTH_LONG)
					.show();
			// The path is cleared so finish does not store a photo that could not be decoded.
			mImagePath = null;
		} else {
			for(Bitmap bitmap : photoMap.keySet()){
		           photoBitmap = bitmap;
		           photoBase64 = photoMap.get(bitmap);
			}
			mImage.setImageBitmap(photoBitmap);
			mPhoto = photoBase64;
		}
	
	}

	OnClickListener mSubmitOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			
			// Get name
			String name = mName.getText().toString();
			// Names must pass the 3-character minimum and 30-character maximum checks,
			// descriptions 30 and 1000, each with its own toast.
			if (!InputValidator.isValidTextMin(name, 3)) {
				Toast.makeText(
						getBaseContext(),
						getString(R.string.error_validation_add_name),
						Toast.LENGTH_LONG).show();
				return;
			} else if (!InputValidator.isValidTextMax(name, 30)) {
				Toast.makeText(
						getBaseContext(),
						getString(R.string.error_validation_add_name_to_long),
						Toast.LENGTH_LONG).show();
				return;
			}
			
			// Get description
			String description = mDescription.getText().toString();
			if (!InputValidator.isValidTextMin(description, 30)) {
				Toast.makeText(
						getBaseContext(),
						getString(R.string.error_validation_add_description),
						Toast.LENGTH_LONG).show();
				return;
			} else if (!InputValidator.isValidTextMax(description, 1000)) {
				Toast.makeText(
						getBaseContext(),
						getString(R.string.error_validation_add_description_to_long),
						Toast.LENGTH_LONG).show();
				return;
			}
			
			// Check if there is picture/ video
			if (mPhoto == null && mVideoPath == null) {
				Toast.makeText(
						getBaseContext(),
						getString(R.string.error_validation_submit_picture_or_video),
						Toast.LENGTH_LONG).show();
				return;
			}
			
			// Add nominees
			if(mAutoCompleteSearchUsersView.getVisibility()==View.VISIBLE){
				// A private challenge must name at least one nominee.
				if(mAutoCompleteSearchUsersView.getAdapter().getSelectedCount()==0 && mPrivate.isChecked()){
					Toast.makeText(
							getBaseContext(),
							getString(R.string.error_validation_nominees),
							Toast.LENGTH_LONG).show();
					return;
				}
				else{
					@SuppressWarnings("unchecked")
					ArrayList<UserBean> selectedUsers = (ArrayList<UserBean>)mAutoCompleteSearchUsersView.getAdapter().cloneSelectedObjects();
					// Only the users selected now are sent, also on a retry after a failed post.
					mNominees.clear();
					for(UserBean user : selectedUsers){
						mNominees.add(user.id);
					}
				}
			}
			
			// 1 = public, 0 = private
			int isPublic = mPrivate.isChecked() ? ChallengeBean.TYPE_PRIVATE : ChallengeBean.TYPE_PUBLIC;
			
			// type image
			if(!mIsVideo){
				// Submit stays disabled until a failed "post_challenge" broadcast re-enables it;
				// success closes the screen.
				mSubmit.setClickable(false);
				startRefreshing();
				// create bean for challenge
				CreateChallengeBean challenge = new CreateChallengeBean(name,description,
						mPhoto,mNominees,isPublic);

				// start the upload service
				Intent intent = new Intent(getBaseContext(),
						ImageService.class);
				intent.setAction("post_challenge");
				intent.putExtra("data", challenge);
				startService(intent);
			}
			// type video
			else{
				// create bean for challenge
				mSubmit.setClickable(false);
				startRefreshing();
				CreateChallengeBean challenge = new CreateChallengeBean(name,description,
						mVideoPath,mNominees,isPublic,mThumbnailSecond);

				// The video upload is not awaited: the screen closes at once while the service
				// uploads.
				Intent intent = new Intent(getBaseContext(),VideoService.class);
				intent.setAction("post_challenge");
				intent.putExtra("data", challenge);
				intent.putExtra("challenge_name", name);
				startService(intent);
				
				Toast.makeText(
						getBaseContext(),
						getString(R.string.video_will_be_uploaded),
						Toast.LENGTH_LONG).show();
				// This is the overridden finish, so the entered fields are also stored as a
				// session draft.
				finish();
			}

		}
	};

	/**
	 * Needs mRefreshItem, which exists only after onCreateOptionsMenu has run.
	 */
	private void startRefreshing() {
		mRefreshItem.setVisible(true);
		LayoutInflater inflater = (LayoutInflater) getApplication()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ImageView iv = (ImageView) inflater.inflate(R.layout.action_refresh,
				null);
		Animation rotation = AnimationUtils.loadAnimation(getApplication(),
				R.anim.refresh_rotate);
		// The rotation repeats until completeRefreshingAnimation clears the action view.
		rotation.setRepeatCount(Animation.INFINITE);
		iv.startAnimation(rotation);
		mRefreshItem.setActionView(iv);
	}

	private void completeRefreshingAnimation() {
		// The null checks let it run even when no refresh was started.
		if (mRefreshItem != null && mRefreshItem.getActionView() != null) {
			mRefreshItem.getActionView().clearAnimation();
			mRefreshItem.setActionView(null);
			mRefreshItem.setVisible(false);
		}
	}
	
	public void camera(View v) {
		Intent intent = new Intent(getBaseContext(), CameraActivity.class);
		startActivityForResult(intent, REQUEST_CAMERA);
	}
	
	private void setPublic(){
		// The nominee picker is offered only for private challenges.
		mAutoCompleteSearchUsersView.setVisibility(mPrivate.isChecked() ? View.VISIBLE : View.GONE);
		setShare();
	}
	
	private void setShare(){
		// For example, with private unchecked and a photo the share box shows; with a video or a
		// private challenge it is gone.
		mShare.setVisibility((!mPrivate.isChecked() && !mIsVideo) ? View.VISIBLE : View.GONE);
	}
	
	public void play(View v){
		// The play button is swapped for the video view, which then takes focus and starts
		// playing.
		mPlay.setVisibility(View.GONE);
		mVideo.setVisibility(View.VISIBLE);
		mVideo.requestFocus();
		mVideo.start();
	}
	
	@Override
	public void finish() {
		// Every exit through this finish saves a draft; the successful post in receive calls
		// super.finish to skip it.
		SessionManager session = SessionManager.getInstance(getBaseContext());
		session.createChallenge(mName.getText().toString(),mDescription.getText().toString(),mImagePath,mVideoPath,!mPrivate.isChecked());
		super.finish();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// bind Service
		Intent intent = new Intent(this, CropVideoService.class);
		// BIND_AUTO_CREATE creates the crop service if it is not already running. The binding is
		// registered from here on, so onStop unbinds even if it never connected.
		mBounded = bindService(intent, mConnection, BIND_AUTO_CREATE);
	}
	
	ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.debug(TAG, "Service is disconnected");
			mBounded = false;
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.debug(TAG, "Service is connected");
			mBounded = true;
			CropVideoService.LocalBinder binder = (CropVideoService.LocalBinder) service;
			// The local binder hands out the service instance directly, so cropVideo and
			// stopCropping are plain calls.
			mService = binder.getInstance();
			if(mCroppingVideoPath!=null){
				if(mStartCropping){
					mStartCropping = false;
					Log.d(TAG,"Starts Cropping");
					Intent intent = new Intent(getBaseContext(),CropVideoService.class);
					// Starting the service as well as binding keeps it alive after onStop unbinds,
					// so the crop can finish off screen.
					startService(intent);
					intent.setAction("crop_video");
					intent.putExtra("video_path", mCroppingVideoPath);
					mService.cropVideo(intent);
				}else{
					Log.d(TAG,"Continue Cropping");
					// For a crop already running, starting the service again only keeps it alive;
					// no new crop begins.
					Intent intent = new Intent(getBaseContext(),CropVideoService.class);
					startService(intent);
				}
				
			}
				
		}
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		// Unbind from the service
		if (mBounded) {
			// Unbinding here pairs with the bind in onStart, so each visible period holds at most
			// one binding.
			unbindService(mConnection);
			mBounded = false;
		}
	}
}
