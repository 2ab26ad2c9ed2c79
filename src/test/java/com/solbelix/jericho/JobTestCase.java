package com.solbelix.jericho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.CropVideoService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/**
 * Base of the job tests: a fresh backend stand-in on the port that base_url names, and the
 * services that the screens start run as Android would run them, one intent at a time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestCase {

    protected static final String BASE = "http://localhost:18080/api";

    /** A 1x1 PNG, base64 as the upload bodies carry it. */
    protected static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    protected static final String DARE_DESCRIPTION = "Climb the nearest hill and show the view from the top.";

    protected BackendServer backend;
    protected Application app;

    /** Classes that keep one instance, or one HTTP client, for the life of the process. */
    private static final String[] SINGLETONS = {
            "preferences.SessionManager", "notifications.preferences.NotificationPrefs",
            "utils.FileCache", "utils.TimeUtils", "network.utils.RequestUtils",
            "notifications.VideoNotification", "notifications.notifications.BadgesNotification",
            "notifications.notifications.CommentingNotification",
            "notifications.notifications.DareZoneNotification",
            "notifications.notifications.FollowingNotification",
            "notifications.notifications.MentionsNotification",
            "notifications.notifications.SolvingNotification",
            "notifications.notifications.TodaysChallengeNotification",
            "notifications.notifications.VotingNotification",
            "fragments.feeds.HomeFragment", "fragments.feeds.HotFragment",
            "fragments.feeds.TrendingFragment", "fragments.feeds.FreshFragment",
            "fragments.feeds.WorldFragment", "fragments.challenges.ChallengesFragment",
            "fragments.challenges.DareZoneFragment", "fragments.challenges.TodayFragment"};

    @Before
    public void startBackend() throws Exception {
        // Each test is a new process to the app: its singletons start empty.
        for (String name : SINGLETONS) {
            for (Field field : Class.forName("com.solbelix.jericho." + name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // So are local broadcasts: screens of earlier tests must not take later tests' replies.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        backend = new BackendServer(BackendServer.DEFAULT_PORT);
        backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs every started IntentService on its intent and delivers the broadcasts that follow. */
    protected void runServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                            .create().handleIntent().destroy();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Runs services and the main looper until the condition holds, for work on other threads. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        runServices();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            runServices();
        }
    }

    /** Starts the intent as a screen would, runs the services and returns the one local broadcast
     *  that answers it under the same action. */
    protected Intent startForReply(Intent request) {
        List<Intent> replies = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent reply) {
                replies.add(reply);
            }
        };
        LocalBroadcastManager broadcasts =
                LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(receiver, new IntentFilter(request.getAction()));
        try {
            app.startService(request);
            runServices();
        } finally {
            broadcasts.unregisterReceiver(receiver);
        }
        if (replies.size() != 1) {
            throw new AssertionError(replies.size() + " replies to " + request.getAction());
        }
        return replies.get(0);
    }

    /** Lets the create and submit screens bind CropVideoService as Android would; returns it. */
    protected CropVideoService bindCropVideoService() {
        CropVideoService service =
                Robolectric.buildService(CropVideoService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app,
                CropVideoService.class), service.onBind(null));
        return service;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String string(int id, Object... args) {
        return app.getString(id, args);
    }

    /** Clicks the view on the activity's screen that shows this text, as the user would. */
    protected void clickText(Activity activity, int textId) {
        String text = string(textId);
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof TextView
                    && text.contentEquals(((TextView) view).getText())) {
                if (!view.performClick()) {
                    throw new AssertionError("\"" + text + "\" does nothing on click");
                }
                idle();
                return;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    views.add(group.getChildAt(i));
                }
            }
        }
        throw new AssertionError("no view shows \"" + text + "\"");
    }

    // Direct calls to the backend, to set up what other users did before the job starts.

    /** Signs a user up on the backend and returns the sign-in result (id, token, ...). */
    protected JsonObject signUp(String email, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        return call(null, "POST", "/signup/", body).getAsJsonObject();
    }

    /** Signs a new user up and makes them the app's signed-in user. */
    protected JsonObject signInAs(String email) {
        JsonObject user = signUp(email, "secret1");
        SessionManager.getInstance(app).createLoginSession(
                user.get("id").getAsString(), str(user, "first_name"), str(user, "last_name"),
                email, null, null, null, null, str(user, "profile_picture"));
        SessionManager.getInstance(app).setUserToken(user.get("token").getAsString());
        return user;
    }

    /** Posts an image solution (a 1x1 PNG) to the challenge as the user with this token; returns its id. */
    protected int postSolution(String token, int challengeId, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("id", challengeId);
        body.addProperty("text", text);
        body.addProperty("image", PNG);
        return call(token, "POST", "/user/solvedchallenges/", body).getAsJsonObject().get("id").getAsInt();
    }

    /** Creates an image dare-zone challenge (public 1 or 0) as the user with this token; returns its id. */
    protected int createChallenge(String token, String name, int isPublic, String... nominees) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("description", DARE_DESCRIPTION);
        body.addProperty("image", PNG);
        body.addProperty("type", 1);
        body.addProperty("dare_zone", true);
        body.addProperty("is_public", isPublic);
        JsonArray dareUsers = new JsonArray();
        for (String id : nominees) {
            dareUsers.add(id);
        }
        body.add("dare_users", dareUsers);
        return call(token, "POST", "/challenge/", body).getAsJsonObject().get("id").getAsInt();
    }

    protected void follow(String token, String userId) {
        call(token, "POST", "/user/following/", Map.of("id", userId));
    }

    /** Checks the solution's vote by the user with this token, and its up and down counts. */
    protected void assertVote(String token, int solution, int vote, int ups, int downs) {
        JsonObject s = call(token, "GET", "/challenge/solutions/" + solution, null).getAsJsonObject();
        assertEquals(vote, s.get("vote").getAsInt());
        assertEquals(ups, s.get("upvotes_number").getAsInt());
        assertEquals(downs, s.get("downvotes_number").getAsInt());
    }

    protected static String token(JsonObject user) {
        return user.get("token").getAsString();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The user pulls the screen's list down while the backend can't be reached: the error shows
     *  and the refresh indicator stops. */
    protected void failedRefresh(Activity screen, SwipeRefreshLayout.OnRefreshListener list) {
        failedRefresh(screen.getWindow().getDecorView(), list);
    }

    protected void failedRefresh(View screen, SwipeRefreshLayout.OnRefreshListener list) {
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_container);
        backend.stop();
        swipe.setRefreshing(true);
        list.onRefresh();
        runServices();
        assertEquals(string(R.string.comm_error_io), lastToast());
        assertFalse(swipe.isRefreshing());
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Runs the action and returns the PIN from the mail that the backend prints meanwhile. */
    protected static String pinMailedDuring(String email, Runnable action) {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
        } finally {
            System.setOut(console);
        }
        Matcher mail = Pattern.compile("to: " + Pattern.quote(email) + " .*PIN: (\\d+)").matcher(printed.toString());
        if (!mail.find()) {
            throw new AssertionError("no PIN mail in: " + printed);
        }
        return mail.group(1);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** Calls the backend as the user with this token and returns the envelope's result. */
    protected JsonElement call(String token, String method, String path, Object body) {
        JsonObject envelope = envelope(token, method, path, body);
        if (!"ok".equals(envelope.get("status").getAsString())) {
            throw new AssertionError(path + " failed: " + envelope);
        }
        return envelope.get("result");
    }

    protected JsonObject envelope(String token, String method, String path, Object body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) {
                c.setRequestProperty("authorization", token);
            }
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new Gson().fromJson(bytes.toString(StandardCharsets.UTF_8), JsonObject.class);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** What the backend stand-in holds for a user that no call returns (devices, timezone, language,
     *  notificationSettings), read from its store. */
    protected JsonObject storedUser(String id) {
        try {
            Field storeField = BackendServer.class.getDeclaredField("store");
            storeField.setAccessible(true);
            Object store = storeField.get(backend);
            Field users = store.getClass().getDeclaredField("users");
            users.setAccessible(true);
            synchronized (store) {
                Object user = ((Map<?, ?>) users.get(store)).get(Integer.valueOf(id));
                return new Gson().toJsonTree(user).getAsJsonObject();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
