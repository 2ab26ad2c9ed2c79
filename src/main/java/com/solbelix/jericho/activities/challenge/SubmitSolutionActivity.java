/*
 * Lets the user submit a solution to a challenge, either a photo or a video captured through
 * CameraActivity, with a caption and, for private dare-zone challenges, a list of nominated users.
 * A photo is decoded into a preview and a base64 string, which ImageService posts; a video is
 * first cropped by a bound CropVideoService, whose progress broadcasts drive a ProgressFragment,
 * and is then handed to VideoService, after which the activity closes at once. Server responses
 * and crop progress both arrive through receive, keyed by the "post_solution" and "crop_video"
 * actions. mCroppingVideoPath ties a crop request, the service connection and incoming broadcasts
 * together, and instance state carries paths, progress, nominees and the share flag across
 * recreation.
 */
package com.solbelix.jericho.activities.challenge;

import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.solbelix.jericho.network.beans.response.SolutionBean;
import com.solbelix.jericho.network.beans.response.SubmitBean;
import com.solbelix.jericho.network.beans.response.UserBean;
import com.solbelix.jericho.service.CropVideoService;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.ImageService;
import com.solbelix.jericho.service.ServiceHelper;
import com.solbelix.jericho.service.VideoService;
import com.solbelix.jericho.utils.BeanUtils;
import com.solbelix.jericho.utils.Logger;
import com.solbelix.jericho.utils.PhotoUtils;
import com.solbelix.jericho.utils.ShareUtils;
import com.solbelix.jericho.utils.font.CustomTextConstants;
import com.solbelix.jericho.widget.AutoCompleteMentionsTextView;
import com.solbelix.jericho.widget.AutoCompleteSearchUsersView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class SubmitSolutionActivity extends SocialActivity {

    public static final String TAG = "SubmitSolutionActivity";
    public final static String CHALLENGE = "challenge";
    /**
     * Request code used for CameraActivity; onActivityResult ignores results carrying any other
     * code.
     */
    public final static int REQUEST_CAMERA = 2;
    private ChallengeBean mChallenge;
    private String mVideoPath;
    /**
     * Source path of the video now being cropped, or null when no crop is running; crop broadcasts
     * for any other path are ignored.
     */
    private String mCroppingVideoPath;
    private String mImagePath;
    /**
     * Sent with a video submission and saved in instance state, but not assigned anywhere in this
     * class, so it stays 0.
     */
    private int mThumbnailSecond;
    private AutoCompleteMentionsTextView mText;
    private ImageView mImage;
    private VideoView mVideo;
    private ImageView mPlay;
    private AutoCompleteSearchUsersView mSearch;
    private TextView mSubmit;
    private CheckBox mShare;
    /**
     * Base64 form of the chosen photo, filled by setImageBitmap and sent as the photo payload of
     * an image submission.
     */
    private String mPhoto;
    private ArrayList<String> mNominees = new ArrayList<String>();

    private ProgressFragment mFragmentProgress;
    /**
     * Last crop percentage reported, kept so a recreated activity can reopen the progress fragment
     * at the same point.
     */
    private int mCurrentProgress;

    private static final int MENU_REFRESH = Menu.FIRST;
    private MenuItem mRefreshItem;

    private CropVideoService mService;
    /**
     * True while a binding to CropVideoService is registered, so onStop unbinds only when a bind
     * was made.
     */
    boolean mBounded = false;
    /**
     * Set when a new crop is requested and cleared when the service connects, so that connection
     * starts the crop exactly once instead of just keeping an existing crop alive.
     */
    boolean mStartCropping = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_solution);

        // use toolbar as action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // set up home button for tool bar
        ActionBar bar = getSupportActionBar();
        // From API 23 the drawable is resolved against the theme; from API 18 the resource id is
        // passed directly; older versions keep the default up indicator.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            bar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.home_button, getTheme()));
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bar.setHomeAsUpIndicator(R.drawable.home_button);
        }
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);

        // Get extras
        if (getIntent() != null)
            mChallenge = getIntent().getParcelableExtra(SubmitSolutionActivity.CHALLENGE);

        // initUI reads mChallenge, so the challenge extra must be read before this call.
        initUI();

        // These are the two actions that receive dispatches on.
        register("post_solution", "crop_video");

        // Keep the keyboard hidden when the window opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // initUI has already hidden the video, play button and progress fragment; this block
        // restores what was showing before the activity was recreated.
        if (savedInstanceState != null) {
            mChallenge = savedInstanceState.getParcelable("challenge");
            // Only the path that matches the challenge type is restored; setImageBitmap decodes
            // the photo again rather than restoring the bitmap itself.
            if (BeanUtils.TYPE_IMAGE == mChallenge.type) {
                mImagePath = savedInstanceState.getString("imagePath");
                if (mImagePath != null) {
                    mVideo.setVisibility(View.GONE);
                    mPlay.setVisibility(View.GONE);
                    setImageBitmap();
                }
            } else if (BeanUtils.TYPE_VIDEO == mChallenge.type) {
                mVideoPath = savedInstanceState.getString("videoPath");
                if (mVideoPath != null)
                    setVideo();
            }
            ArrayList<UserBean> selected = (ArrayList<UserBean>) savedInstanceState.getSerializable("nominees");
            if (selected != null && selected.size() > 0) {
                mSearch.getAdapter().setSelectedObjects(selected);
                for (UserBean userBean : selected)
                    mSearch.setupDropdownItems(userBean);
            }

            boolean isProgress = savedInstanceState.getBoolean("isProgress");

            // If a crop was running, its path and progress are restored so later crop broadcasts
            // still match mCroppingVideoPath and the fragment resumes from the last percentage.
            if (isProgress) {
                mCroppingVideoPath = savedInstanceState.getString("croppingVideoPath");
                mCurrentProgress = savedInstanceState.getInt("currentProgress");
                mFragmentProgress.init(mCurrentProgress);
                showFragment();
            } else {
                hideFragment();
                mCroppingVideoPath = null;
            }

            mShare.setChecked(savedInstanceState.getBoolean("share", false));
       }
    }

    private void initUI() {
        mText = (AutoCompleteMentionsTextView) findViewById(R.id.text);
        mImage = (ImageView) findViewById(R.id.image);
        mVideo = (VideoView) findViewById(R.id.video);
        mPlay = (ImageView) findViewById(R.id.play);
        mSearch = (AutoCompleteSearchUsersView) findViewById(R.id.search_users);
        mSubmit = (TextView) findViewById(R.id.submit);
        mShare = (CheckBox) findViewById(R.id.share);
        mShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checking the box asks for the sharing permission right away rather than at
                    // submit time.
                    checkPermission();
                }
            }
        });

        // Sharing is offered for picture challenges only
        mShare.setVisibility(BeanUtils.TYPE_IMAGE == mChallenge.type ? View.VISIBLE : View.GONE);

        // Resize image view and video view as square
        int width = getResources().getDisplayMetrics().widthPixels;
        float padding = getResources().getDimension(R.dimen.padding);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Scales the padding by density relative to 160 dpi, e.g. padding 16 at 480 dpi gives 16 ×
        // 3 = 48 px, so a 1080 px wide screen yields 1032 × 1032 previews.
        int paddingPx = (int) (padding * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
        width = width - paddingPx;
        mImage.setLayoutParams(new RelativeLayout.LayoutParams(width, width));
        mVideo.setLayoutParams(new RelativeLayout.LayoutParams(width, width));

        // A dare-zone challenge counts here only if it is not a system challenge; nominees are
        // asked for only when it is also not public.
        boolean isDareZone = (mChallenge.isDareZone == 1 && mChallenge.isSystem == 0) ? true : false;
        boolean isPublic = (mChallenge.isPublic == 1) ? true : false;
        mSearch.setVisibility(isDareZone && !isPublic ? View.VISIBLE : View.GONE);

        setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(), mChallenge.name));

        mSubmit.setOnClickListener(mSubmitOnClickListener);

        mPlay.setVisibility(View.GONE);
        mVideo.setVisibility(View.GONE);
        // The progress fragment is declared in the layout and starts hidden until a crop begins.
        mFragmentProgress = (ProgressFragment) getFragmentManager().findFragmentById(R.id.fragment_progress);
        hideFragment();

        // When playback ends the play button comes back so the clip can be replayed.
        mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlay.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows a full-screen thumbnail of the clip as the image view's background and the play button
     * over it; the VideoView stays hidden until play is tapped.
     */
    private void setVideo() {
        mVideo.setVisibility(View.GONE);
        mPlay.setVisibility(View.VISIBLE);
        mVideo.setVideoPath(mVideoPath);
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mVideoPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
        // setBackground exists only from API 16, so older versions use the older setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            mImage.setBackgroundDrawable(drawable);
        else
            mImage.setBackground(drawable);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putParcelable("challenge", mChallenge);
        bundle.putString("imagePath", mImagePath);
        bundle.putString("videoPath", mVideoPath);
        bundle.putString("croppingVideoPath", mCroppingVideoPath);
        // Whether the fragment is visible decides whether onCreate treats a crop as still in
        // progress.
        bundle.putBoolean("isProgress", mFragmentProgress.isVisible());
        bundle.putInt("currentProgress", mCurrentProgress);
        bundle.putInt("thumbnailSecond", mThumbnailSecond);
        bundle.putSerializable("nominees", (Serializable) mSearch.getAdapter().cloneSelectedObjects());
        bundle.putBoolean("share", mShare.isChecked());
        super.onSaveInstanceState(bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_REFRESH, 0, getResources().getString(R.string.action_refresh)).setIcon(R.drawable.refresh).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mRefreshItem = menu.findItem(MENU_REFRESH);
        // The refresh item stays hidden until startRefreshing shows it as a spinner during an
        // image upload.
        mRefreshItem.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The toolbar's up button simply closes the activity without setting a result.
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The progress fragment may still be shown although no video is being cropped
     * any more, so hide it when nothing is cropping.
     */
    @Override
    protected void onResume() {
        if (mCroppingVideoPath == null) {
            if (mFragmentProgress.isVisible()) {
                hideFragment();
            }
        }

        super.onResume();
    }

    View.OnClickListener mSubmitOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitSolution();
        }
    };

    /**
     * Validate solution data and submit it
     */
    private void submitSolution() {
        // The nominee picker is visible only for private dare-zone challenges, and then at least
        // one nominee is required; the selected users' ids replace any list built on an earlier
        // attempt.
        if (mSearch.getVisibility() == View.VISIBLE) {
            if (0 == mSearch.getAdapter().getSelectedCount()) {
                Toast.makeText(getBaseContext(), getString(R.string.error_validation_nominees), Toast.LENGTH_LONG).show();
                return;
            } else {
                mNominees.clear();
                ArrayList<UserBean> list = (ArrayList<UserBean>) mSearch.getAdapter().cloneSelectedObjects();
                for (UserBean bean : list) {
                    mNominees.add(bean.id);
                }
            }
        }

        String text = mText.getFormattedText().toString();

        // A selected photo takes precedence over the challenge type: any image path sends an image
        // submission, otherwise a video path or video type sends a video one.
        if (BeanUtils.TYPE_IMAGE == mChallenge.type || mImagePath != null) {
            if (mImagePath == null) {
                Toast.makeText(this, getString(R.string.error_validation_submit_picture), Toast.LENGTH_LONG).show();
            } else {
                // Submit is disabled while the upload runs; receive enables it again if the server
                // reports an error.
                mSubmit.setClickable(false);
                startRefreshing();
                SubmitBean solution = new SubmitBean(mChallenge.id, text, mPhoto, mNominees);
                Intent service = new Intent(getBaseContext(), ImageService.class);
                service.setAction("post_solution");
                service.putExtra("data", solution);

                startService(service);
            }
        } else if (BeanUtils.TYPE_VIDEO == mChallenge.type || mVideoPath != null) {
            if (mVideoPath == null) {
                Toast.makeText(this, getString(R.string.error_validation_submit_video), Toast.LENGTH_LONG).show();
            } else {
                mSubmit.setClickable(false);
                startRefreshing();
                // The video is sent as a file path rather than encoded data, and the activity
                // closes at once, since the upload continues in VideoService.
                SubmitBean solution = new SubmitBean(mChallenge.id, text, mVideoPath, mNominees, mThumbnailSecond);
                Intent service = new Intent(getBaseContext(), VideoService.class);
                service.setAction("post_solution");
                service.putExtra("data", solution);
                service.putExtra("challenge_name", mChallenge.name);
                startService(service);

                Toast.makeText(getBaseContext(), getString(R.string.video_will_be_uploaded), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Handle server response and video cropping progress
     */
    @Override
    public void receive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null)
            return;
        if ("post_solution".equals(action)) {
            // A missing extra defaults to ERROR_SUBMIT_CHALLENGE, which is treated as a failure like
            // any value other than SUCCESS.
            int error = intent.getIntExtra("error", ErrorCodes.ERROR_SUBMIT_CHALLENGE);
            // For dare-zone challenges no result is returned to the caller; other challenges
            // return their id so the caller can update them.
            boolean isDareZone = (mChallenge.isDareZone == 1 && mChallenge.isSystem == 0) ? true : false;

            // SUCCESS means the request succeeded
            if (error != ServiceHelper.SUCCESS) {
                mSubmit.setClickable(true);
                completeRefreshingAnimation();
                ErrorCodes.showToast(context, error);
                /* The challenge can no longer be submitted */
                if (ErrorCodes.ERROR_CHALLENGE_ALREADY_SOLVED == error || ErrorCodes.ERROR_CHALLENGE_CANNOT_SOLVE_TODAY == error) {
                    if (!isDareZone) {
                        Intent intentResponse = new Intent();
                        intentResponse.setAction("TodayFragment");
                        intentResponse.putExtra("challenge_id", mChallenge.id);
                        setResult(RESULT_OK, intentResponse);
                    }

                    finish();
                }
            } else {
                SolutionBean solution = intent.getParcelableExtra("response");
                // Sharing happens only after a successful upload that returned a solution, for
                // picture challenges with the share box checked.
                if (solution != null && mChallenge.type == BeanUtils.TYPE_IMAGE && mShare.isChecked()) {
                    share(ShareUtils.getSolution(solution));
                }
				
                Toast.makeText(context, getString(R.string.success_submit_challenge), Toast.LENGTH_LONG).show();
                if (!isDareZone) {
                    Intent intentResponse = new Intent();
                    intentResponse.setAction("TodayFragment");
                    intentResponse.putExtra("challenge_id", mChallenge.id);
                    setResult(RESULT_OK, intentResponse);
                }

                finish();
            }
        } else if ("crop_video".equals(action)) {
            String inputPath = intent.getStringExtra("video_path");
            // Broadcasts for a crop that was cancelled or replaced no longer match
            // mCroppingVideoPath and are dropped.
            if (inputPath != null && inputPath.equals(mCroppingVideoPath)) {
                // A missing completion flag counts as completed, so such a broadcast ends the crop
                // rather than updating progress.
                boolean cropCompleted = intent.getBooleanExtra("crop_completed", true);
                if (!cropCompleted) {
                    final int progress = intent.getIntExtra("crop_progress", 0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCurrentProgress = progress;
                            mFragmentProgress.updateProgress(progress);
                        }
                    });
                } else {
                    final String croppedVideoPath = intent.getStringExtra("cropped_video_path");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment is hidden only when it is resumed; otherwise onResume
                            // hides it later because mCroppingVideoPath is null by then.
                            if (mFragmentProgress.isResumed()) {
                                hideFragment();
                            }
                            mCroppingVideoPath = null;
                            // A null cropped path ends the crop without replacing the current
                            // media; a valid one replaces any chosen photo, so submitSolution
                            // sends a video.
                            if (croppedVideoPath != null) {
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

    /**
     * Handle camera result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_CAMERA) {
            String action = data.getAction();
            if (action != null) {
                if ("image".equals(action)) {
                    mVideoPath = null;
                    mVideo.setVisibility(View.GONE);
                    mPlay.setVisibility(View.GONE);
                    Uri imageUri = data.getParcelableExtra("imageUri");
                    final int rotation = data.getIntExtra("rotation", 0);
                    // Rotation runs off the main thread; onPostExecute runs on the main thread
                    // after this method returns, so mImagePath is already set when setImageBitmap
                    // reads it.
                    new AsyncTask<Uri, String, String>() {
                        @Override
                        protected String doInBackground(Uri... uris) {
                            if (rotation != 0)
                                PhotoUtils.rotateImageIfRequired(getBaseContext(), rotation, uris[0]);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            setImageBitmap();
                        }
                    }.execute(imageUri);
                    mImagePath = imageUri.getPath();
                } else if ("video".equals(action)) {
                    // A recorded video is not used directly: it is stored as the crop source,
                    // progress reset to 0 and the fragment shown, and cropping starts once the
                    // service connection reports in.
                    String videoPath = data.getStringExtra("videoPath");
                    if (videoPath != null) {
                        mCroppingVideoPath = videoPath;
                        mCurrentProgress = 0;
                        mFragmentProgress.init(mCurrentProgress);
                        showFragment();
                        mStartCropping = true;
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle click on cancel button of progress fragment
     */
    public void cancel(View view) {
        // Hiding the fragment and clearing the path also makes any late crop broadcast for this
        // video be ignored.
        mService.stopCropping();
        hideFragment();
        mCroppingVideoPath = null;
    }

    /**
     * Hide progress fragment
     */
    public void hideFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.hide(mFragmentProgress);
        ft.commit();
    }

    /**
     * Show progress fragment
     */
    private void showFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.show(mFragmentProgress);
        ft.commit();
    }

    /**
     * Display photo thumbnail on activity
     */
    private void setImageBitmap() {
        // The map's single entry pairs the resized preview bitmap with its base64 text; the loop
        // keeps the last entry it sees.
        Map<Bitmap, String> map = PhotoUtils.decodeAndResizeAndBase64Photo(mImagePath);
        Bitmap bm = null;
        String base64 = null;
        for (Bitmap b : map.keySet()) {
            bm = b;
            base64 = map.get(b);
        }
        mImage.setImageBitmap(bm);
        mPhoto = base64;
    }

    /**
     * Start refreshing animation
     */
    private void startRefreshing() {
        mRefreshItem.setVisible(true);

        // A fresh ImageView is inflated as the item's action view and spun forever by the rotation
        // animation until completeRefreshingAnimation removes it.
        LayoutInflater inflater = (LayoutInflater) getApplication()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ImageView iv = (ImageView) inflater.inflate(R.layout.action_refresh, null);

        Animation rotation = AnimationUtils.loadAnimation(getApplication(), R.anim.refresh_rotate);
        rotation.setRepeatCount(Animation.INFINITE);
        iv.startAnimation(rotation);

        mRefreshItem.setActionView(iv);
    }

    /**
     * Complete refreshing animation
     */
    private void completeRefreshingAnimation() {
        // Nothing to stop if the menu was never built or no upload spinner is showing.
        if (mRefreshItem == null || mRefreshItem.getActionView() == null) return;

        mRefreshItem.getActionView().clearAnimation();
        mRefreshItem.setActionView(null);
        mRefreshItem.setVisible(false);
    }

    /**
     * Handle click on play button
     */
    public void play(View view) {
        mPlay.setVisibility(View.GONE);
        mVideo.setVisibility(View.VISIBLE);
        mVideo.requestFocus();
        mVideo.start();
    }

    /**
     * Handle click on camera button
     */
    public void camera(View view) {
        Intent intent = new Intent(getBaseContext(), CameraActivity.class);
        // The camera opens in photo or video mode by challenge type; for any other type no mode
        // extra is sent.
        if (BeanUtils.TYPE_IMAGE == mChallenge.type) {
            intent.putExtra("cameraMode", CameraActivity.CAMERA_MODE_PHOTO);
        } else if (BeanUtils.TYPE_VIDEO == mChallenge.type) {
            intent.putExtra("cameraMode", CameraActivity.CAMERA_MODE_VIDEO);
        }
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Binding to Service
     */
    ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Logger.debug(TAG, "Service is connected");
            mBounded = true;
            CropVideoService.LocalBinder binder = (CropVideoService.LocalBinder) service;
            mService = binder.getInstance();

            // Only does something while a crop is pending: a new request starts the service and
            // hands it the source path, while a crop restored after recreation only restarts the
            // service so it keeps running past unbinding.
            if (mCroppingVideoPath != null) {
                if(mStartCropping) {
                    mStartCropping = false;
                    Log.d(TAG, "Starts Cropping");
                    Intent intent = new Intent(getBaseContext(), CropVideoService.class);
                    startService(intent);
                    intent.setAction("crop_video");
                    intent.putExtra("video_path", mCroppingVideoPath);
                    mService.cropVideo(intent);
                } else {
                    Log.d(TAG, "Continue Cropping");
                    Intent intent = new Intent(getBaseContext(), CropVideoService.class);
                    startService(intent);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.debug(TAG, "Service is disconnected");
            mBounded = false;
            mService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, CropVideoService.class);
        // The binding is registered from here on, so onStop unbinds even if it never connected.
        mBounded = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds on stop; a crop already started through startService goes on, and its later
        // broadcasts are matched by path.
        if (mBounded) {
            unbindService(mConnection);
            mBounded = false;
        }
    }
}
