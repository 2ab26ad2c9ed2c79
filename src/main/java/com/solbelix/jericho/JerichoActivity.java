/*
 * Hosts the main screen: a toolbar and a container that switches among four tab fragments (home,
 * world, challenges, notifications), each chosen by a string tag. onCreate registers a local
 * broadcast receiver, restores or defaults the current tag and shows that fragment. It then either
 * sends a user who is not signed in to sign-in, or syncs time zone and language and registers the
 * device for push notifications. Every tab change goes through setFragmentWithIntent, which keeps
 * mLastFragmentSelected, the title and the menu icons in step. Broadcasts, notification intents
 * and activity results update SessionManager, and onDestroy unregisters the receiver and cancels
 * any Play Services dialog.
 */
package com.solbelix.jericho;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import bolts.AppLinks;

import com.solbelix.jericho.activities.challenge.ChallengeActivity;
import com.solbelix.jericho.activities.challenge.CreateChallengeActivity;
import com.solbelix.jericho.activities.challenge.SolutionActivity;
import com.solbelix.jericho.activities.friends.SuggestedActivity;
import com.solbelix.jericho.activities.profile.BadgeActivity;
import com.solbelix.jericho.activities.profile.MyProfileActivity;
import com.solbelix.jericho.activities.signin.SignInActivity;
import com.solbelix.jericho.fragments.NotificationFragment;
import com.solbelix.jericho.fragments.challenges.ChallengesFragment;
import com.solbelix.jericho.fragments.feeds.HomeFragment;
import com.solbelix.jericho.fragments.feeds.WorldFragment;
import com.solbelix.jericho.network.beans.request.TimeZoneRequestBean;
import com.solbelix.jericho.notifications.NotificationReceiver;
import com.solbelix.jericho.notifications.registration.DeviceRegistration;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.service.ServiceHelper;
import com.solbelix.jericho.utils.font.CustomTextConstants;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Locale;
import java.util.TimeZone;

import net.hockeyapp.android.CrashManager;

public class JerichoActivity extends AppCompatActivity {
	
	public final static String TAG = "JerichoActivity";
	/**
	 * Request code checked in onActivityResult; an OK result with a TodayFragment action stores
	 * today's challenge as solved.
	 */
	public static final int REQUEST_SUBMIT_SOLUTION = 2;
	/**
	 * Request code for the profile screen; an OK result finishes this activity.
	 */
	public static final int REQUEST_MY_PROFILE = 3;
	/**
	 * Key under which a fragment tag is saved in the instance state bundle or passed as an intent
	 * extra.
	 */
	public static final String TAG_FRAGMENT = "fragment";
	
	/**
	 * Tag of the fragment now shown. It is null until the first setFragmentWithIntent call, so the
	 * first transaction gets no slide animation. It is saved across recreation.
	 */
	private String mLastFragmentSelected;
	
	/**
	 * Set by register(); unregister() does nothing while this is null.
	 */
	protected NetworkReceiver mBroadcastReceiver;
	
	private TextView mMenuHome;
	private TextView mMenuWorld;
	private TextView mMenuChallenges;
	private TextView mMenuNotifications;
	
	/**
	 * Time zone and language computed at start-up and kept so the post_timezone broadcast can
	 * store exactly what was sent. It stays null when the user is not signed in.
	 */
	private TimeZoneRequestBean mTimeZoneBean;
	
	/**
	 * Play Services error dialog, built once and reused, and cancelled in onDestroy.
	 */
	private Dialog mDialog;
	
	/* Lifecycle Methods */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jericho);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		
		/* Registering for broadcast events */
		register("post_timezone", "post_device_id", "delete_solution");
		
		/* Initializing variables */
		init();
		
		/* Retrieve the application last fragment selected */
		if (savedInstanceState != null) {
			// Falls back to HomeFragment when the saved bundle holds no tag.
			mLastFragmentSelected = savedInstanceState.getString(TAG_FRAGMENT, "HomeFragment");
		}
		
		/* Set the application last fragment selected */
		setFragment(savedInstanceState == null ? "HomeFragment" : mLastFragmentSelected);
		
		/* Verify that the user has signed in before taking any actions */
		if (!SessionManager.getInstance(getBaseContext()).getIsSignIn()) {
			// Not signed in: open sign-in and close this screen. onActivityResult only acts on
			// request codes 2 and 3, so code 1 results are ignored.
			Intent intent = new Intent(getBaseContext(), SignInActivity.class);
			startActivityForResult(intent, 1);
			finish();
		} else {
			/* Setting TimeZone and Language */
			mTimeZoneBean = setTimeZoneAndLanguage();
			
			/* Initializing device notifications */
			if (checkPlayServices()) {
				// Push registration starts only when checkPlayServices returned true.
				DeviceRegistration deviceRegistration = new DeviceRegistration(getBaseContext());
				deviceRegistration.registerDevice();
			} else {
				Log.i(TAG, "No valid Google Play Services APK found.");
				Toast.makeText(getBaseContext(), getString(R.string.notifications_unable_to_register),
						Toast.LENGTH_LONG).show();
			}
		}
		
		// Notification and app-link extras are handled only on a fresh launch, so recreating the
		// activity (for example on rotation) does not repeat that navigation.
		if (savedInstanceState == null) {
			notificationsIntent(getIntent());
			facebookIntent();
		}
		
		checkForCrashes();
	}
	
	/**
	 * Initialize views & variables
	 */
	
	private void init() {
		// These views must be bound before the first setFragment call, because setSelectedMenuIcon
		// dereferences all four.
		mMenuHome = (TextView) findViewById(R.id.menu_home);
		mMenuWorld = (TextView) findViewById(R.id.menu_world);
		mMenuChallenges = (TextView) findViewById(R.id.menu_challenges);
		mMenuNotifications = (TextView) findViewById(R.id.menu_notifications);
	}
	
	/**
	 * Method to handle the launch of the app from the Facebook app
	 */
	
	private void facebookIntent() {
		// Returns null unless the launch came through an app link; then nothing happens and the
		// activity stays open.
		Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
		if (targetUrl != null) {
			String userId = targetUrl.getQueryParameter("userId");
			String badgeId = targetUrl.getQueryParameter("badgeId");
			String solutionId = targetUrl.getQueryParameter("solutionId");
			String challengeId = targetUrl.getQueryParameter("challengeId");
			// Order of priority: a badge needs both userId and badgeId, then a solution, then a
			// challenge. For example, ?solutionId=42&challengeId=7 opens SolutionActivity with
			// solution_id 42.
			if (userId != null && badgeId != null) {
				Intent intent = new Intent(getBaseContext(), BadgeActivity.class);
				intent.putExtra("userId", userId);
				intent.putExtra("badgeId", badgeId);
				startActivity(intent);
			} else if (solutionId != null) {
				Intent intent = new Intent(getBaseContext(), SolutionActivity.class);
				intent.putExtra("solution_id", Integer.parseInt(solutionId));
				startActivity(intent);
			} else if (challengeId != null) {
				Intent intent = new Intent(getBaseContext(), ChallengeActivity.class);
				intent.putExtra("challenge_id", Integer.parseInt(challengeId));
				startActivity(intent);
			}
			// Every app-link launch finishes this activity, even when no known parameter matched.
			finish();
		}
	}
	
	/**
	 * This method registers Jericho for crash reports
	 */
	public void checkForCrashes() {
		CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
	}
	
	private boolean checkPlayServices() {
		// Any code other than SUCCESS makes this return false. Recoverable errors show the
		// resolution dialog, and all others show a toast.
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		if (errorCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
				// The dialog is built only once, so later checks show the same instance.
				if (mDialog == null) {
					mDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, DeviceRegistration.PLAY_SERVICES_RESOLUTION_REQUEST);
				}
				mDialog.show();
			} else {
				Log.i(TAG, "This device is not supported.");
				Toast.makeText(getBaseContext(), getString(R.string.notifications_unable_to_register),
						Toast.LENGTH_LONG).show();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Handles the extras of an intent coming from a notification.
	 *
	 * @param intent intent from the notification that was caught by the receiver
	 */
	
	public void notificationsIntent(Intent intent) {
		String action = intent.getAction();
		
		/* Handle when the Notification prefs have expired */
		int notificationId = intent.getIntExtra("notification_app_id", 0);
		// DELETE_PREFS with a non-zero notification_app_id clears that notification's stored
		// prefs; 0 is the default when the extra is absent.
		if (action != null && action.equals("com.solbelix.jericho.DELETE_PREFS")) {
			if (notificationId != 0) {
				NotificationReceiver.clearPrefs(getBaseContext(), notificationId);
			}
		}
		
		/* Handle when the Notification has been clicked and mark it as read */
		String serverNotificationId = intent.getStringExtra("notification_server_id");
		if (serverNotificationId != null) {
			// A server id present in the extras is handed to
			// NotificationReceiver.readNotification.
			NotificationReceiver.readNotification(getBaseContext(), serverNotificationId);
		}
		
		/* Navigate to the Challenges Fragment */
		String fragment = intent.getStringExtra(TAG_FRAGMENT);
		if (fragment != null) {
			// Only these two nested tags are honoured. They open ChallengesFragment with the
			// nested tag as its "tag" argument, and any other value is ignored.
			if ("TodayFragment".equals(fragment) || "DareZoneFragment".equals(fragment)) {
				setFragmentWithIntent("ChallengesFragment", fragment);
			}
		}
	}
	
	/**
	 * Navigation logic
	 */
	
	public void setFragment(String tag) {
		setFragmentWithIntent(tag, null);
	}
	
	private Fragment getFragment(String tag) {
		return getFragment(tag, null);
	}
	
	public void setFragmentWithIntent(String tag, String nestedTag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = getFragment(tag, nestedTag);
		
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (mLastFragmentSelected != null) {
			// The slide direction follows tab order from getPosition. Home (0) to Challenges (2)
			// slides left, and Challenges back to World (1) slides right. Equal positions also
			// take the right-slide branch.
			if (getPosition(mLastFragmentSelected) < getPosition(tag)) {
				transaction.setCustomAnimations(R.anim.trans_left_in, R.anim.trans_left_out);
			} else {
				transaction.setCustomAnimations(R.anim.trans_right_in, R.anim.trans_right_out);
			}
		}
		// Adding under the tag lets later findFragmentByTag lookups in getFragment and share find
		// this instance.
		transaction.replace(R.id.container, fragment, tag);
		transaction.commit();
		
		// The tag is recorded before the title and icons are updated, because both read
		// mLastFragmentSelected.
		mLastFragmentSelected = tag;
		setFragmentTitle();
		setSelectedMenuIcon();
	}
	
	/**
	 * Maps tab tags to their left-to-right order. An unknown tag gets -1, which sorts it before
	 * every tab.
	 */
	private int getPosition(String tag) {
		
		if ("HomeFragment".equals(tag)) return 0;
		else if ("WorldFragment".equals(tag)) return 1;
		else if ("ChallengesFragment".equals(tag)) return 2;
		else if ("NotificationFragment".equals(tag)) return 3;
		else
			return -1;
	}
	
	private Fragment getFragment(String tag, String nestedTag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		// Reuses a fragment already added under this tag; in that case nestedTag is not applied.
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			if ("HomeFragment".equals(tag)) {
				fragment = HomeFragment.newInstance();
			} else if ("WorldFragment".equals(tag)) {
				fragment = WorldFragment.newInstance();
			} else if ("ChallengesFragment".equals(tag)) {
				fragment = ChallengesFragment.newInstance();
				if (nestedTag != null) {
					Bundle args = new Bundle();
					args.putString("tag", nestedTag);
					fragment.setArguments(args);
				}
			} else if ("NotificationFragment".equals(tag)) {
				fragment = NotificationFragment.newInstance();
			}
		}
		// Null for a tag that was not found and is not one of the four known tabs.
		return fragment;
	}
	
	private void setFragmentTitle() {
		if ("HomeFragment".equals(mLastFragmentSelected)) {
			setTitle(getString(R.string.fragment_home));
		} else if ("WorldFragment".equals(mLastFragmentSelected)) {
			setTitle(getString(R.string.fragment_world));
		} else if ("ChallengesFragment".equals(mLastFragmentSelected)) {
			setTitle(getString(R.string.fragment_challenges));
		} else if ("NotificationFragment".equals(mLastFragmentSelected)) {
			setTitle(getString(R.string.fragment_notifications));
		}
	}
	
	/**
	 * Only the menu entry matching mLastFragmentSelected gets its selected drawable. With an
	 * unknown tag, all four stay unselected.
	 */
	private void setSelectedMenuIcon() {
		mMenuHome.setCompoundDrawablesWithIntrinsicBounds(("HomeFragment".equals(mLastFragmentSelected) ?
				R.drawable.menu_home_selected : R.drawable.menu_home), 0, 0, 0);
		mMenuWorld.setCompoundDrawablesWithIntrinsicBounds(("WorldFragment".equals(mLastFragmentSelected) ?
				R.drawable.menu_world_selected : R.drawable.menu_world), 0, 0, 0);
		mMenuChallenges.setCompoundDrawablesWithIntrinsicBounds(("ChallengesFragment".equals(mLastFragmentSelected) ?
				R.drawable.menu_challenges_selected : R.drawable.menu_challenges), 0, 0, 0);
		mMenuNotifications.setCompoundDrawablesWithIntrinsicBounds(("NotificationFragment".equals(mLastFragmentSelected) ?
				R.drawable.menu_notifications_selected : R.drawable.menu_notifications), 0, 0, 0);
	}
	
	/**
	 * For String arguments inside this class, this overload is chosen over Activity.setTitle and
	 * wraps the title in the spannable from CustomTextConstants.
	 */
	private void setTitle(String title) {
		super.setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(), title));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the current tab so onCreate can restore it.
		savedInstanceState.putString(TAG_FRAGMENT, mLastFragmentSelected);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Action Bar Menu Logic
	 */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		if (item.getItemId() == R.id.action_create_challenge) {
			Intent intent = new Intent(getBaseContext(), CreateChallengeActivity.class);
			startActivityForResult(intent, 1);
			returnValue = true;
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}
	
	/**
	 * Broadcast logic
	 */
	
	/**
	 * Registers intent filters for local broadcast receivers.
	 *
	 * @param filters intent filters
	 */
	
	public void register(String... filters) {
		// All given actions share one filter and are handled by a single new receiver instance.
		IntentFilter intentFilter = new IntentFilter();
		for (String filter : filters) {
			intentFilter.addAction(filter);
		}
		
		mBroadcastReceiver = new NetworkReceiver();
		LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
	/**
	 * Unregisters local broadcast receivers.
	 */
	
	public void unregister() {
		if (mBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(mBroadcastReceiver);
		}
	}
	
	@Override
	public void onDestroy() {
		// The dialog is cancelled and broadcasts are unregistered before the activity is torn
		// down.
		if (mDialog != null) mDialog.cancel();
		unregister();
		super.onDestroy();
	}
	
	/**
	 * Forwards each broadcast to receive(), which has access to this activity's fields.
	 */
	public class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			receive(context, intent);
		}
	}
	
	public void receive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			if ("post_timezone".equals(action)) {
				// The "error" extra defaults to 0, which is not SUCCESS. A missing extra
				// therefore counts as a failure, and nothing is stored.
				int error = intent.getIntExtra("error", 0);
				if (error == ServiceHelper.SUCCESS) {
					// The values are stored only when both the time zone and the language were
					// known at start-up.
					if (mTimeZoneBean.timeZone == null || mTimeZoneBean.language == null) {
						return;
					}
					SessionManager sessionManager = SessionManager.getInstance(context);
					sessionManager.setTimeZone(mTimeZoneBean.timeZone);
					sessionManager.setLanguage(mTimeZoneBean.language);
				}
			} else if ("post_device_id".equals(action)) {
				int error = intent.getIntExtra("error", 0);
				// Here success means Activity.RESULT_OK (-1), so the default 0 for a missing extra
				// counts as failure.
				if (error != android.app.Activity.RESULT_OK) {
					Toast.makeText(context, context.getString(R.string.notifications_unable_to_register),
							Toast.LENGTH_LONG).show();
				}
			} else if ("delete_solution".equals(action)) {
				// A deleted solution clears today's challenge id and resets the solved flag.
				SessionManager session = SessionManager.getInstance(getBaseContext());
				session.deleteTodaysChallengeId();
				session.setTodaysChallengeIsSolved(false);
			}
		}
	}
	
	/* Menu Listeners */
	
	public void home(View view) {
		// Only navigate to the HomeFragment if the user selected from another Fragment
		if (!"HomeFragment".equals(mLastFragmentSelected)) {
			setFragment("HomeFragment");
		}
	}
	
	public void world(View view) {
		// Only navigate to the WorldFragment if the user selected from another Fragment
		if (!"WorldFragment".equals(mLastFragmentSelected)) {
			setFragment("WorldFragment");
		}
	}
	
	public void challenges(View view) {
		// Only navigate to the ChallengesFragment if the user selected from another Fragment
		if (!"ChallengesFragment".equals(mLastFragmentSelected)) {
			setFragment("ChallengesFragment");
		}
	}
	
	public void notifications(View view) {
		// Only navigate to the NotificationFragment if the user selected from another Fragment
		if (!"NotificationFragment".equals(mLastFragmentSelected)) {
			setFragment("NotificationFragment");
		}
	}
	
	/**
	 * An OK result from the profile screen finishes this activity; see onActivityResult.
	 */
	public void profile(View view) {
		Intent intent = new Intent(getBaseContext(), MyProfileActivity.class);
		startActivityForResult(intent, REQUEST_MY_PROFILE);
	}
	
	public void findFriends(View view) {
		Intent intent = new Intent(getBaseContext(), SuggestedActivity.class);
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Forwards the share button to the visible tab's fragment. The notifications tab has no share
	 * branch, so nothing happens there.
	 */
	public void share(View view) {
		String fragmentTag = mLastFragmentSelected;
		if ("HomeFragment".equals(fragmentTag)) {
			try {
				HomeFragment fragment = (HomeFragment) getFragment("HomeFragment");
				if (fragment != null) {
					fragment.share(view);
				}
			} catch (ClassCastException e) {
				// Rethrows with a message that names the expected fragment type.
				throw new ClassCastException("Unable to get HomeFragment instance.");
			}
		} else if ("WorldFragment".equals(fragmentTag)) {
			try {
				WorldFragment fragment = (WorldFragment) getFragment("WorldFragment");
				if (fragment != null) {
					fragment.share(view);
				}
			} catch (ClassCastException e) {
				throw new ClassCastException("Unable to get WorldFragment instance.");
			}
		} else if ("ChallengesFragment".equals(fragmentTag)) {
			try {
				ChallengesFragment fragment = (ChallengesFragment) getFragment("ChallengesFragment");
				if (fragment != null) {
					fragment.share(view);
				}
			} catch (ClassCastException e) {
				throw new ClassCastException("Unable to get ChallengesFragment instance.");
			}
		}
	}
	
	/**
	 * Get timeZone and language of the device and, if they differ from the stored ones,
	 * send them to the server
	 *
	 * @return the current time zone and language
	 */
	
	private TimeZoneRequestBean setTimeZoneAndLanguage() {
		SessionManager sessionManager = SessionManager.getInstance(getBaseContext());
		String tz = sessionManager.getUserTimeZone();
		String language = sessionManager.getUserLanguage();
		// Device values are compared with those stored in SessionManager, and a post is sent only
		// when either one differs.
		String currentTZ = TimeZone.getDefault().getID();
		String currentLanguage = Locale.getDefault().getLanguage();
		
		TimeZoneRequestBean bean = new TimeZoneRequestBean(currentTZ, currentLanguage);
		if (!(currentTZ == null || currentLanguage == null)) {
			if (!currentTZ.equals(tz) || !currentLanguage.equals(language)) {
				// NetworkService sends the bean. Its completion arrives as the post_timezone
				// broadcast, and receive() then stores the values.
				Intent intent = new Intent(getBaseContext(), NetworkService.class);
				intent.setAction("post_timezone");
				intent.putExtra("data", bean);
				intent.putExtra("id", SessionManager.getInstance(getBaseContext()).getUserID());
				startService(intent);
			}
		}
		
		// Returned even when nothing was sent, so receive() can still read it.
		return bean;
	}
	
	/*
	 * Here we handle logic when an Activity request another Activity for a result.
	 */
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQUEST_SUBMIT_SOLUTION == requestCode) {
			if (RESULT_OK == resultCode) {
				// Only a result whose action is TodayFragment and whose challenge_id is non-zero
				// marks today's challenge as solved.
				String action = data.getAction();
				if ("TodayFragment".equals(action)) {
					int id = data.getIntExtra("challenge_id", 0);
					if (id != 0) {
						SessionManager session = SessionManager.getInstance(getBaseContext());
						session.setTodaysChallengeId(id);
						session.setTodaysChallengeIsSolved(true);
					}
				}
			}
		} else if (REQUEST_MY_PROFILE == requestCode) {
			if (RESULT_OK == resultCode) finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
