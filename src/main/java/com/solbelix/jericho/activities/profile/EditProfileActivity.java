/*
 * Lets the user edit their first name, last name and address and replace their profile picture,
 * starting from an EditBean passed in the launching intent. Saving validates both names, copies
 * the fields into the bean and hands it to NetworkService under the action "post_users_info_data".
 * A new picture comes from the camera or the gallery, is cropped square, rotated off the main
 * thread when needed, Base64-encoded and sent to ImageService under "post_profile_picture".
 * Replies for both actions come back through receive(), which stops the toolbar spinner and sets
 * RESULT_OK when something changed.
 */
package com.solbelix.jericho.activities.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.BaseActivity;
import com.solbelix.jericho.network.beans.request.EditBean;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.ImageService;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.service.ServiceHelper;
import com.solbelix.jericho.utils.InputValidator;
import com.solbelix.jericho.utils.PhotoUtils;
import com.solbelix.jericho.utils.font.CustomTextConstants;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.soundcloud.android.crop.Crop;

import java.util.Map;

public class EditProfileActivity extends BaseActivity {

	public static final String TAG = "EditProfileActivity";
	public static final String TYPE_GALLERY = "image/*";

	/**
	 * onActivityResult tells results apart by these codes, so they must differ from each other and
	 * from Crop.REQUEST_CROP.
	 */
	public static final int REQUEST_GALLERY = 2;
	public static final int REQUEST_CAMERA = 3;

	private static final int MENU_REFRESH = 1;

	private EditText mFirstName;
	private EditText mLastName;
	private EditText mAddress;
	private ImageView mProfilePicture;
	private AlertDialog mAlertDialog;

	/**
	 * Blocks repeated saves: set true after the profile request starts, and cleared only when the
	 * "post_users_info_data" reply arrives.
	 */
	private boolean mIsSaving;

	/**
	 * File the camera app writes the photo into. It is set before the camera launches and read
	 * back when the result arrives, so it is kept in the saved state.
	 */
	private Uri mImageUri;
	/**
	 * Rotation applied to the cropped image before upload: 0 for camera shots, the EXIF rotation
	 * for gallery picks.
	 */
	private int mImageRotation;

	/**
	 * Read from the "edit_bean" extra. initUI dereferences it, so the intent must carry it.
	 */
	private EditBean mEditBean;

	/**
	 * Stays null until onCreateOptionsMenu runs, which is why both spinner helpers check it first.
	 */
	private MenuItem mRefreshItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);

		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		ActionBar bar = getSupportActionBar();
		// From Marshmallow on, the drawable is loaded with the current theme. Below Jelly Bean MR2
		// neither branch runs and the default up indicator stays.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			bar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.home_button, getTheme()));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bar.setHomeAsUpIndicator(R.drawable.home_button);
		}
		bar.setHomeButtonEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);

		// Must be read before initUI, which fills the fields from this bean.
		mEditBean = getIntent().getParcelableExtra("edit_bean");
		initUI();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Subscribes to replies for both service actions so that receive() gets them.
		register("post_users_info_data", "post_profile_picture");
		this.setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(), getString(R.string.activity_edit_profile)));

		// Restores the pending camera file and rotation when the activity was recreated, for
		// example while the camera app was in front.
		if (savedInstanceState != null) {
			mImageUri = savedInstanceState
					.getParcelable("mImageUri");
			mImageRotation = savedInstanceState
					.getInt("mImageRotation", 0);
		}

		mIsSaving = false;

	}

	private void initUI() {
		mProfilePicture = ((ImageView) findViewById(R.id.profile_picture));
		mFirstName = (EditText) findViewById(R.id.first_name);
		mLastName = (EditText) findViewById(R.id.last_name);
		mAddress = (EditText) findViewById(R.id.address);

		mFirstName.setText(mEditBean.firstName);
		mLastName.setText(mEditBean.lastName);
		mAddress.setText(mEditBean.address);



		// The same placeholder shows while loading, on failure and when the bean has no picture
		// URL.
		DisplayImageOptions profileImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnLoading(R.drawable.profile_picture)
				.showImageOnFail(R.drawable.profile_picture)
				.showImageForEmptyUri(R.drawable.profile_picture)
				.build();


		ImageAware imageAware = new ImageViewAware(mProfilePicture, false);
		ImageLoader.getInstance().displayImage(mEditBean.picture, imageAware, profileImageOptions);

		// Built once and reused by changePicture. The layout is inflated into frameView, so the
		// three buttons are looked up there.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		FrameLayout frameView = new FrameLayout(this);
		builder.setView(frameView);

		mAlertDialog = builder.create();
		LayoutInflater inflater = mAlertDialog.getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.alert_dialog_upload_picture, frameView);
		mAlertDialog.setView(dialoglayout);

		LinearLayout camera = (LinearLayout) frameView.findViewById(R.id.camera);
		LinearLayout gallery = (LinearLayout) frameView.findViewById(R.id.photo_gallery);
		TextView cancel = (TextView) frameView.findViewById(R.id.cancel);

		camera.setOnClickListener(mDialogCameraOnClickListener);
		gallery.setOnClickListener(mDialogGalleryOnClickListener);
		cancel.setOnClickListener(mDialogCancelOnClickListener);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("mImageUri", mImageUri);
		outState.putInt("mImageRotation", mImageRotation);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh item starts hidden and only shows as a spinner while a request is running.
		// The save action comes from the inflated menu below.
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, getResources().getString(R.string.action_refresh))
		.setIcon(R.drawable.refresh)
		.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		mRefreshItem = menu.findItem(MENU_REFRESH);
		mRefreshItem.setVisible(false);

		getMenuInflater().inflate(R.menu.edit_profile_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {

			// Finishes with the right-hand transition, mirroring the left-hand one used on entry
			// in onCreate.
			case android.R.id.home:
				EditProfileActivity.this.finish();
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
				ret = true;
				break;

			case R.id.action_save:
				save();
				ret = true;
				break;

			default:
				ret = super.onOptionsItemSelected(item);

		}
		return ret;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	/**
	 * Does nothing while a save is running. The first name is checked before the last name, so
	 * only the first failure is shown. The address is sent without validation.
	 */
	public void save() {

		if (!mIsSaving) {
			String firstName = mFirstName.getText().toString();
			String lastName = mLastName.getText().toString();

			if (!InputValidator.isValidText(firstName)) {
				Toast.makeText(this, getString(R.string.error_validation_first_name), Toast.LENGTH_LONG)
						.show();
			} else {
				if (!InputValidator.isValidText(lastName)) {
					Toast.makeText(this, getString(R.string.error_validation_last_name), Toast.LENGTH_LONG)
							.show();
				} else {
					mEditBean.setFirstName(firstName);
					mEditBean.setLastName(lastName);
					mEditBean.setAddress(mAddress.getText().toString());
					// The spinner appears before the request starts. mIsSaving is set last, and
					// receive() clears it.
					startRefreshing();
					startNetworkService();
					mIsSaving = true;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The camera returns no URI here: the photo is already in mImageUri, and it gets no
		// rotation.
		if (requestCode == REQUEST_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				// crop the taken photo
				mImageRotation = 0;
				cropProfilePicture(mImageUri);
			}
		} else if (requestCode == REQUEST_GALLERY) {
			if (resultCode == Activity.RESULT_OK) {
				Uri imageUri = data.getData();

				// Gallery images may carry EXIF orientation, so the rotation is read from the
				// source before cropping.
				mImageRotation = PhotoUtils.getExifRotation(PhotoUtils.getFromMediaUri(
						EditProfileActivity.this, getContentResolver(),
						imageUri));

				cropProfilePicture(imageUri);
			}
		} else if (requestCode == Crop.REQUEST_CROP) {
			if (resultCode == Activity.RESULT_OK) {
				startRefreshing();

				// The rotation rewrites the cropped file on a background thread. The decode,
				// resize, encode and upload then run on the main thread in onPostExecute.
				final Uri imageUri = Crop.getOutput(data);
				new AsyncTask<Uri, String, String>() {

					@Override
					protected String doInBackground(Uri... params) {
						if (mImageRotation != 0) {
							PhotoUtils.rotateImageIfRequired(
									getBaseContext(), mImageRotation,
									params[0]);
						}
						return null;
					}

					@Override
					protected void onPostExecute(String result) {

						String photoBase64 = null;
						Map<Bitmap, String> map = PhotoUtils
								.decodeAndResizeAndBase64Photo(imageUri
										.getPath());
						// Takes the value of the last entry iterated. With one entry that is its
						// Base64 string; with an empty map photoBase64 stays null.
						for (Bitmap key : map.keySet()) {
							photoBase64 = map.get(key);
						}

						startImageService(photoBase64);

					}
				}.execute(imageUri);

			}
		}

		// Called for every request code, including the ones handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startImageService(String photoBase64) {
		// Wraps only the Base64 picture in a new bean, separate from mEditBean.
		EditBean imageBean = new EditBean(photoBase64);
		Intent intent = new Intent(getBaseContext(), ImageService.class);
		intent.setAction("post_profile_picture");
		intent.putExtra("data", imageBean);
		startService(intent);
	}

	private void cropProfilePicture(Uri image) {
		// The crop result goes into a new file from PhotoUtils. asSquare fixes a 1:1 ratio, and
		// the result returns with Crop.REQUEST_CROP.
		Uri outputUri = Uri.fromFile(PhotoUtils.getOutputMediaFile());
		new Crop(image).output(outputUri).asSquare().start(EditProfileActivity.this);
	}

	private void startNetworkService() {
		Intent editProfileIntent = new Intent(getBaseContext(), NetworkService.class);
		editProfileIntent.setAction("post_users_info_data");
		// Sends the whole bean, so the picture field set earlier by receive() goes along with the
		// edited names and address.
		editProfileIntent.putExtra("data", mEditBean);
		startService(editProfileIntent);
	}

	@Override
	public void receive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action != null) {
			if ("post_users_info_data".equals(action)) {

				// A missing "error" extra falls back to ERROR_EDIT_PROFILE, which counts as a failure,
				// since only SUCCESS is treated as success. The spinner and the saving flag are reset either way.
				int error = intent.getIntExtra("error", ErrorCodes.ERROR_EDIT_PROFILE);
				if (error != ServiceHelper.SUCCESS) {
					ErrorCodes.showToast(context, error);
				} else {
					setResult(Activity.RESULT_OK, null);
				}
				completeRefreshingAnimation();
				mIsSaving = false;

			} else if ("post_profile_picture".equals(action)) {

				// A null response counts as failure, and the toast uses the "error" extra (0 when
				// missing). A response equal to the stored session picture changes nothing and
				// sets no result. The spinner is stopped in every case, and mIsSaving is left
				// unchanged.
				String image = intent.getStringExtra("response");
				int error = intent.getIntExtra("error", 0);
				if (image != null) {

					SessionManager sessionManager = SessionManager.getInstance(context);
					if (image != null && !image.equals(sessionManager.getProfilePicture())) {

						// Stores the new picture in the session, the bean and the view, so later
						// saves and the caller see the same value.
						SessionManager.getInstance(context).setProfilePicture(image);
						mEditBean.picture = image;
						setProfilePicture(image);
						setResult(Activity.RESULT_OK, null);
					}

				} else {
					ErrorCodes.showToast(context, error);
				}

				completeRefreshingAnimation();

			}
		}

	}

	/**
	 * Shows a different loading drawable from initUI. A null value is ignored and the current
	 * image stays.
	 */
	private void setProfilePicture(String profilePicture) {

		if (profilePicture != null) {

			DisplayImageOptions profileImageOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.showImageOnLoading(R.drawable.default_loading)
					.showImageOnFail(R.drawable.profile_picture)
					.showImageForEmptyUri(R.drawable.profile_picture)
					.build();
			ImageAware imageAware = new ImageViewAware(mProfilePicture, false);
			ImageLoader.getInstance().displayImage(profilePicture, imageAware, profileImageOptions);
		}
	}

	/**
	 * Shows the refresh item with an endlessly rotating image as its action view. Before the menu
	 * exists this does nothing.
	 */
	private void startRefreshing() {
		if (mRefreshItem != null) {
			mRefreshItem.setVisible(true);
			LayoutInflater inflater = (LayoutInflater) getApplication()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			@SuppressLint("InflateParams")
			ImageView iv = (ImageView) inflater.inflate(
					R.layout.action_refresh, null);

			Animation rotation = AnimationUtils.loadAnimation(
					getApplication(), R.anim.refresh_rotate);
			rotation.setRepeatCount(Animation.INFINITE);
			iv.startAnimation(rotation);
			mRefreshItem.setActionView(iv);
		}
	}

	private void completeRefreshingAnimation() {
		// Does nothing unless a spinner view is attached, so a second call in a row has no effect.
		if (mRefreshItem != null && mRefreshItem.getActionView() != null) {
			mRefreshItem.getActionView().clearAnimation();
			mRefreshItem.setActionView(null);
			mRefreshItem.setVisible(false);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels the picture dialog so it is not left showing when the activity's window goes
		// away.
		mAlertDialog.cancel();
		super.onDestroy();
	}

	View.OnClickListener mDialogCameraOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mAlertDialog.dismiss();

			// On devices without a camera, only a toast is shown.
			if (Camera.getNumberOfCameras() > 0) {
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// A new output file is created for each capture and kept in mImageUri for
				// onActivityResult.
				mImageUri = Uri
						.fromFile(PhotoUtils.getOutputMediaFile());
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						mImageUri);

				startActivityForResult(cameraIntent,
						REQUEST_CAMERA);

			} else {
				Toast.makeText(getBaseContext(),
						getString(R.string.error_no_camera),
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	View.OnClickListener mDialogGalleryOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mAlertDialog.dismiss();

			// Limits the picker to images stored on the device.
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType(TYPE_GALLERY);
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

			startActivityForResult(intent,
					REQUEST_GALLERY);
		}
	};

	View.OnClickListener mDialogCancelOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			mAlertDialog.dismiss();
		}
	};

	/**
	 * Shows the camera/gallery/cancel dialog. Its View parameter matches the signature of a click
	 * handler.
	 */
	public void changePicture(View v) {
		mAlertDialog.show();
	}

}
