/*
 * Opens the solution, challenge and badge screens under Robolectric for a signed-in user and
 * triggers each screen's share action. It counts the success entries logged under
 * SocialActivity.TAG, expecting one more after each share. No Facebook token exists when a test
 * starts, so after the first share a current token holding publish_actions has to be present.
 * After each share the test rebuilds the same Open Graph content from the item as the backend
 * returns it, via ShareUtils, and checks its action type, preview property, content URL and fb.me
 * app link.
 */
package com.solbelix.jericho.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.SocialActivity;
import com.solbelix.jericho.activities.challenge.ChallengeActivity;
import com.solbelix.jericho.activities.challenge.SolutionActivity;
import com.solbelix.jericho.activities.profile.BadgeActivity;
import com.solbelix.jericho.network.beans.response.BadgeBean;
import com.solbelix.jericho.network.beans.response.ChallengeBean;
import com.solbelix.jericho.network.beans.response.SolutionBean;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Job 23: a user shares their solution, their challenge and their badge to Facebook. */
public class ShareJobsTest extends JobTestCase {

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Before
    public void notLoggedInToFacebook() {
        // Clearing the current token before each test makes every share start logged out, so the
        // permission check after the first share can only pass if the share flow set a token.
        AccessToken.setCurrentAccessToken(null);
    }

    private <T extends Activity> T open(Class<T> screen, Intent extras) {
        // setup() runs the activity through its creation lifecycle, and runServices is called
        // afterwards so the services the screen started can run before the test touches it.
        T activity = Robolectric.buildActivity(screen, extras.setClass(app, screen)).setup().get();
        runServices();
        return activity;
    }

    /** The successes the screens' share callback logged. */
    private long sharesDone() {
        // The count covers the whole test, hence the expected totals of 1, 2 and 3 after the three
        // shares.
        return ShadowLog.getLogsForTag(SocialActivity.TAG).stream().filter(l -> l.msg.startsWith("onSuccess")).count();
    }

    /** The shared Open Graph object, with its fb.me app link carrying the item's id. */
    private static ShareOpenGraphObject object(ShareOpenGraphContent content, String key, String type,
            String idParameter, Object id) {
        assertEquals(Uri.parse("jericho://" + type), content.getContentUrl());
        assertEquals(key, content.getPreviewPropertyName());
        ShareOpenGraphObject object = content.getAction().getObject(key);
        Uri link = Uri.parse(object.getString("og:url"));
        assertEquals("https", link.getScheme());
        assertEquals("fb.me", link.getHost());
        // The id is compared as a string, so an int id such as 1 must appear as the query value
        // "1".
        assertEquals(String.valueOf(id), link.getQueryParameter(idParameter));
        return object;
    }

    @Test
    public void ownSolutionChallengeAndBadgeAreShared() {
        JsonObject ann = signInAs("ann@example.com");
        String token = ann.get("token").getAsString();
        String me = ann.get("id").getAsString();
        int solutionId = postSolution(token, 1, "Sunrise from the roof");
        int challengeId = createChallenge(token, "Bus singer", 1);

        SolutionActivity solutionScreen = open(SolutionActivity.class,
                new Intent().putExtra(SolutionActivity.SOLUTION_ID, solutionId));
        // The solution screen's share is called directly with a null view, while the challenge and
        // badge screens are driven through their visible share button.
        solutionScreen.share((View) null);
        assertEquals(1, sharesDone());
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions"));
        SolutionBean solution = GSON.fromJson(call(token, "GET", "/challenge/solutions/" + solutionId, null), SolutionBean.class);
        ShareOpenGraphContent content = ShareUtils.getSolution(solution);
        assertTrue(content.getAction().getActionType().endsWith(":solve"));
        ShareOpenGraphObject shared = object(content, "challenge", "solution", "solutionId", solutionId);
        assertEquals(solution.challenge.name, shared.getString("og:title"));
        assertEquals("Sunrise from the roof", shared.getString("og:description"));
        assertEquals(solution.solutionImageUrl, shared.getString("og:image"));

        ChallengeActivity challengeScreen = open(ChallengeActivity.class,
                new Intent().putExtra("challenge_id", challengeId));
        View share = challengeScreen.findViewById(R.id.share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        assertEquals(2, sharesDone());
        JsonElement challengeJson = call(token, "GET", "/challenge/" + challengeId, null);
        content = ShareUtils.getChallenge(GSON.fromJson(challengeJson, ChallengeBean.class));
        assertTrue(content.getAction().getActionType().endsWith(":create"));
        shared = object(content, "challenge", "challenge", "challengeId", challengeId);
        assertEquals("Bus singer", shared.getString("og:title"));
        assertEquals(challengeJson.getAsJsonObject().get("image").getAsString(), shared.getString("og:image"));

        // Solving a first challenge earned the "First step" badge (id 1).
        BadgeActivity badgeScreen = open(BadgeActivity.class, new Intent().putExtra("userId", me).putExtra("badgeId", "1"));
        share = badgeScreen.findViewById(R.id.share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        assertEquals(3, sharesDone());
        BadgeBean badge = GSON.fromJson(call(token, "GET", "/user/" + me + "/badge/1", null), BadgeBean.class);
        content = ShareUtils.getBadge(me, badge);
        assertTrue(content.getAction().getActionType().endsWith(":unlock"));
        // Badge links carry both the badge id and the owner's userId, since a badge alone does not
        // say whose it is.
        shared = object(content, "badge", "badge", "badgeId", 1);
        assertEquals(me, Uri.parse(shared.getString("og:url")).getQueryParameter("userId"));
        assertEquals("First step", shared.getString("og:title"));
    }
}
