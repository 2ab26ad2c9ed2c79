/*
 * Runs picture and challenge uploads in the background. IntentService queues each started intent
 * and handles them one at a time on a worker thread. The intent's action picks which request
 * helper receives the extras bundle.
 */
package com.solbelix.jericho.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.solbelix.jericho.service.requests.ChallengeRequests;
import com.solbelix.jericho.service.requests.ProfileRequests;

public class ImageService extends IntentService {
	public static final String TAG = "ImageService";

	public ImageService() {
		super("ImageService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();

		// Intents without an action or extras are dropped, and an action that matches no branch
		// below does nothing.
		if (action == null || bundle == null) {
			return;
		}

		if (Actions.ACTION_POST_PROFILE_PICTURE.equals(action)) {
			ProfileRequests.addNewPicture(bundle, getBaseContext());
			return;
		}

		if (Actions.ACTION_POST_SOLUTION.equals(action)) {
			ChallengeRequests.solveChallenge(bundle, getBaseContext());
			return;
		}

		if (Actions.ACTION_POST_CHALLENGE.equals(action)) {
			ChallengeRequests.createChallenge(bundle, getBaseContext());
			return;
		}
	}
}
