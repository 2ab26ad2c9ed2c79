/*
 * Stand-in for the app's backend: the whole state (users, follows, challenges, solutions, votes,
 * comments, notifications, badges, PINs, uploaded media) kept in memory, and the operations the
 * app's REST calls need. Written from the app's own request and bean code; results are built as
 * the JSON the app's Gson beans read.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Keeps the whole backend state in memory maps keyed by integer id, and loads the seed challenges
 * and badges when it is constructed. Each request is a method that returns Gson JSON or throws an
 * ApiException with an error code. Callers first resolve their token through authenticate, which
 * maps tokens issued at sign-in to users. Writes queue notifications through notify and call
 * checkBadges, which announces each badge once; badges and points are recomputed from current
 * counts whenever they are shown. Solution lists pass through solutionPage, which drops solutions
 * of challenges the caller may not see and pages by a strictly-older date cursor.
 */
class Store {

    // Error codes, the same numbers as the app's service/ErrorCodes.java.
    static final int ERROR_DATA_MISSING = 900;
    static final int ERROR_SIGN_IN = 901;
    static final int ERROR_SIGN_UP = 905;
    static final int ERROR_NOT_EXISTS = 906;
    static final int ERROR_CHALLENGE_ALREADY_SOLVED = 908;
    static final int ERROR_ALREADY_VOTED = 909;
    static final int ERROR_CANNOT_VOTE_YOURSELF = 910;
    static final int ERROR_CHALLENGE_NO_DARE_USERS = 912;
    static final int ERROR_CHALLENGE_USER_NOT_EXISTS = 916;
    static final int ERROR_CHALLENGE_USER_MUST_FOLLOW = 917;
    static final int ERROR_CHALLENGE_CANNOT_YOURSELF = 918;
    static final int ERROR_SOLUTION_MAX_TEXT = 919;
    static final int ERROR_REQUEST_PIN_EMAIL_NOT_EXISTS = 921;
    static final int ERROR_RESET_PASSWORD_EMPTY_PASS = 923;
    static final int ERROR_RESET_PASSWORD_NO_USER = 924;
    static final int ERROR_RESET_PASSWORD_INVALID_PIN = 925;
    static final int ERROR_RESET_PASSWORD_PIN_EXPIRED = 926;
    static final int ERROR_SOLUTION_IMAGE_REQUIRED = 927;
    static final int ERROR_SOLUTION_VIDEO_REQUIRED = 928;
    static final int ERROR_CHALLENGE_INVALID_VIDEO = 929;

    // Notification types, as the app's GcmIntentService numbers them.
    static final int NOTIFICATION_FOLLOWING = 1;
    static final int NOTIFICATION_SOLVING = 2;
    static final int NOTIFICATION_VOTING = 3;
    static final int NOTIFICATION_COMMENTING = 4;
    static final int NOTIFICATION_BADGE = 5;
    static final int NOTIFICATION_MENTION = 6;
    static final int NOTIFICATION_DARE_ZONE = 8;

    // Mention notification models: a mention in a solution text or in a comment.
    static final int MODEL_SOLUTION = 2;
    static final int MODEL_COMMENT = 4;

    // Longest solution or comment text accepted.
    static final int MAX_TEXT = 1000;

    // Feed windows, in seconds.
    static final long HOT_WINDOW = 7 * 24 * 3600;
    static final long TRENDING_WINDOW = 24 * 3600;

    // A mention token {id:N}; "\{" is an escaped brace, not a mention.
    private static final Pattern MENTION = Pattern.compile("(?<!\\\\)\\{id:(\\d+)\\}");

    static class User {
        int id;
        String email;
        String password;
        String firstName = "";
        String lastName = "";
        String location = "";
        String picture;
        String facebookId;
        String facebookToken;
        String googleId;
        String googleToken;
        String timezone;
        String language;
        JsonObject notificationSettings;
        final Set<String> devices = new LinkedHashSet<>();
        // followed user id -> order of the follow (higher is newer)
        final Map<Integer, Long> following = new LinkedHashMap<>();
        // badges already announced with a notification
        final Set<Integer> announcedBadges = new LinkedHashSet<>();
    }

    static class Challenge {
        int id;
        String name;
        String description;
        int difficulty;
        List<String> categories = new ArrayList<>();
        int type;
        String image;
        String video;
        String thumbnail;
        boolean system;
        boolean dareZone;
        int isPublic;
        int creatorId;
        long created;
    }

    static class Nomination {
        int challengeId;
        int fromId;
        int toId;
    }

    static class Solution {
        int id;
        int challengeId;
        int userId;
        String text;
        String image;
        String video;
        String thumbnail;
        long created;
        List<Integer> mentioned = new ArrayList<>();
        // voter id -> 1 (up) or -1 (down)
        final Map<Integer, Integer> votes = new LinkedHashMap<>();
        // when a vote or a comment last reached this solution
        long lastActivity;
    }

    static class Comment {
        int id;
        int solutionId;
        int userId;
        String text;
        List<Integer> mentioned = new ArrayList<>();
        long created;
    }

    static class Notification {
        int id;
        int toId;
        int type;
        int fromId;
        int challengeId;
        String challengeName;
        int solutionId;
        Badge badge;
        int model;
        boolean read;
        long created;
    }

    static class Badge {
        int id;
        String name;
        String description;
        int points;
        String image;
        String count;
        int atLeast;
    }

    static class Pin {
        String pin;
        long expires;
    }

    private final String rootUrl;
    private final Path mediaDir;
    private final SecureRandom random = new SecureRandom();

    private final Map<Integer, User> users = new TreeMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Challenge> challenges = new TreeMap<>();
    private final List<Nomination> nominations = new ArrayList<>();
    private final Map<Integer, Solution> solutions = new TreeMap<>();
    private final Map<Integer, Comment> comments = new TreeMap<>();
    private final Map<Integer, Notification> notifications = new TreeMap<>();
    private final Map<Integer, Badge> badges = new TreeMap<>();
    private final Map<String, Pin> pins = new HashMap<>();

    private int nextUserId = 1;
    private int nextChallengeId = 1;
    private int nextSolutionId = 1;
    private int nextCommentId = 1;
    private int nextNotificationId = 1;
    private int nextMediaId = 1;
    private final Map<String, Long> lastStamps = new HashMap<>();
    private long followSequence;
    long pinLifetimeSeconds = 3600;

    Store(String rootUrl, Path mediaDir) {
        this.rootUrl = rootUrl;
        this.mediaDir = mediaDir;
        loadSeed();
    }

    // ---------------------------------------------------------------------------------------
    // Seed

    private void loadSeed() {
        InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json");
        if (in == null) {
            throw new IllegalStateException("/backend/seed.json is not on the class path");
        }
        JsonObject seed;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, String> imageUrls = new HashMap<>();
        JsonObject images = seed.getAsJsonObject("images");
        if (images != null) {
            for (Map.Entry<String, JsonElement> e : images.entrySet()) {
                imageUrls.put(e.getKey(), saveMediaAs(e.getKey(),
                        Base64.getMimeDecoder().decode(e.getValue().getAsString())));
            }
        }
        long now = now();
        for (JsonElement element : seed.getAsJsonArray("challenges")) {
            JsonObject o = element.getAsJsonObject();
            Challenge c = new Challenge();
            c.id = o.get("id").getAsInt();
            c.name = str(o, "name");
            c.description = str(o, "description");
            c.difficulty = intOf(o, "difficulty_id", 1);
            JsonArray categories = o.getAsJsonArray("categories");
            if (categories != null) {
                for (JsonElement category : categories) {
                    c.categories.add(category.getAsString());
                }
            }
            c.type = intOf(o, "type", 1);
            c.image = imageUrls.get(str(o, "image"));
            c.system = true;
            c.dareZone = false;
            c.isPublic = 1;
            c.created = now;
            challenges.put(c.id, c);
            nextChallengeId = Math.max(nextChallengeId, c.id + 1);
        }
        for (JsonElement element : seed.getAsJsonArray("badges")) {
            JsonObject o = element.getAsJsonObject();
            Badge b = new Badge();
            b.id = o.get("id").getAsInt();
            b.name = str(o, "name");
            b.description = str(o, "description");
            b.points = intOf(o, "points", 0);
            b.image = imageUrls.get(str(o, "image"));
            b.count = str(o, "count");
            b.atLeast = intOf(o, "at_least", 1);
            badges.put(b.id, b);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Time and media

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Creation time of a new solution or comment, in epoch seconds. The app pages these lists
     * with "strictly older than the last date received", so two items of a list in the same
     * second would be skipped at a page end: each stamp of a kind is therefore at least one
     * second after the previous one of that kind (during a burst of posts, stamps run ahead of
     * the clock by up to one second per post).
     */
    private long stamp(String kind) {
        long last = lastStamps.getOrDefault(kind, 0L);
        long stamp = Math.max(now(), last + 1);
        lastStamps.put(kind, stamp);
        return stamp;
    }

    /**
     * Stores data as a new media file and gives its URL under root_url.
     */
    String saveMedia(byte[] data, String extension) {
        return saveMediaAs((nextMediaId++) + "." + extension, data);
    }

    private String saveMediaAs(String name, byte[] data) {
        try {
            Files.write(mediaDir.resolve(name), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rootUrl + "/media/" + name;
    }

    /**
     * The extension for an uploaded image, from its first bytes.
     */
    static String imageExtension(byte[] data) {
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N'
                && data[3] == 'G') {
            return "png";
        }
        if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return "gif";
        }
        if (data.length > 11 && data[0] == 'R' && data[1] == 'I' && data[8] == 'W' && data[9] == 'E') {
            return "webp";
        }
        return "jpg";
    }

    /**
     * Decodes base64 text as the app sends it (Android Base64 with line breaks, Gson's \u003d
     * already undone by the JSON parser); a data: URI prefix is dropped. Null when the text is
     * empty or not base64.
     */
    static byte[] decodeBase64(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.startsWith("data:") && s.contains(",")) {
            s = s.substring(s.indexOf(',') + 1);
        }
        s = s.replaceAll("\\s", "");
        if (s.isEmpty()) {
            return null;
        }
        try {
            byte[] data = Base64.getMimeDecoder().decode(s);
            return data.length == 0 ? null : data;
        } catch (IllegalArgumentException e) {
            try {
                byte[] data = Base64.getUrlDecoder().decode(s);
                return data.length == 0 ? null : data;
            } catch (IllegalArgumentException e2) {
                return null;
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sign-in, sign-up, PIN

    /**
     * The user the authorization header's token belongs to.
     */
    User authenticate(String token) {
        Integer id = token == null ? null : tokens.get(token.trim());
        if (id == null) {
            throw new ApiException(ERROR_SIGN_IN, "invalid or missing authorization token");
        }
        return users.get(id);
    }

    /**
     * POST /signup/: body {"email","password"} (optionally "first_name", "last_name").
     */
    JsonElement signUp(JsonObject body) {
        String email = trimmed(str(body, "email"));
        String password = str(body, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new ApiException(ERROR_DATA_MISSING, "email and password are required");
        }
        if (userByEmail(email) != null) {
            throw new ApiException(ERROR_SIGN_UP, "this email is already registered");
        }
        User u = newUser();
        u.email = email;
        u.password = password;
        String first = trimmed(str(body, "first_name"));
        String last = trimmed(str(body, "last_name"));
        u.firstName = first != null && !first.isEmpty() ? first : email.split("@")[0];
        u.lastName = last != null ? last : "";
        return signInResult(u);
    }

    /**
     * POST /signin/: {"email","password"}, or {"facebook_id","facebook_access_token"} (the
     * Facebook user is created on first use).
     */
    JsonElement signIn(JsonObject body) {
        if (body.has("facebook_id") || body.has("facebook_access_token")) {
            String facebookId = trimmed(str(body, "facebook_id"));
            String facebookToken = str(body, "facebook_access_token");
            if (facebookId == null || facebookId.isEmpty() || facebookToken == null
                    || facebookToken.isEmpty()) {
                throw new ApiException(ERROR_DATA_MISSING, "facebook_id and facebook_access_token are required");
            }
            User u = userByFacebookId(facebookId);
            if (u == null) {
                u = newUser();
                u.firstName = "Facebook";
                u.lastName = "user " + facebookId;
                u.facebookId = facebookId;
            }
            u.facebookToken = facebookToken;
            return signInResult(u);
        }
        String email = trimmed(str(body, "email"));
        String password = str(body, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new ApiException(ERROR_DATA_MISSING, "email and password are required");
        }
        User u = userByEmail(email);
        if (u == null || u.password == null || !u.password.equals(password)) {
            throw new ApiException(ERROR_SIGN_IN, "wrong email or password");
        }
        return signInResult(u);
    }

    private User newUser() {
        User u = new User();
        u.id = nextUserId++;
        users.put(u.id, u);
        return u;
    }

    private JsonElement signInResult(User u) {
        String token = newToken();
        tokens.put(token, u.id);
        JsonObject o = new JsonObject();
        o.addProperty("id", Integer.toString(u.id));
        o.addProperty("token", token);
        o.addProperty("first_name", u.firstName);
        o.addProperty("last_name", u.lastName);
        o.addProperty("email", u.email);
        o.addProperty("facebook_access_token", u.facebookToken);
        o.addProperty("google_access_token", u.googleToken);
        o.addProperty("facebook_id", u.facebookId);
        o.addProperty("google_id", u.googleId);
        o.addProperty("profile_picture", u.picture);
        return o;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * POST /user/pin_request/: {"email"}. The PIN cannot be mailed here, so the mail is printed.
     */
    void requestPin(JsonObject body) {
        String email = trimmed(str(body, "email"));
        if (email == null || email.isEmpty()) {
            throw new ApiException(ERROR_DATA_MISSING, "email is required");
        }
        User u = userByEmail(email);
        if (u == null) {
            throw new ApiException(ERROR_REQUEST_PIN_EMAIL_NOT_EXISTS, "no user has this email");
        }
        Pin pin = new Pin();
        pin.pin = String.format("%04d", random.nextInt(10000));
        pin.expires = now() + pinLifetimeSeconds;
        pins.put(u.email.toLowerCase(Locale.ROOT), pin);
        System.out.println("[backend mail] to: " + u.email + " subject: password reset PIN: " + pin.pin);
    }

    /**
     * POST /user/reset_password/: {"pin","new_password","email"}.
     */
    void resetPassword(JsonObject body) {
        String email = trimmed(str(body, "email"));
        String pinText = trimmed(str(body, "pin"));
        String password = str(body, "new_password");
        if (email == null || email.isEmpty() || pinText == null || pinText.isEmpty()) {
            throw new ApiException(ERROR_DATA_MISSING, "email and pin are required");
        }
        if (password == null || password.isEmpty()) {
            throw new ApiException(ERROR_RESET_PASSWORD_EMPTY_PASS, "the new password is empty");
        }
        User u = userByEmail(email);
        if (u == null) {
            throw new ApiException(ERROR_RESET_PASSWORD_NO_USER, "no user has this email");
        }
        String key = u.email.toLowerCase(Locale.ROOT);
        Pin pin = pins.get(key);
        if (pin == null || !pin.pin.equals(pinText)) {
            throw new ApiException(ERROR_RESET_PASSWORD_INVALID_PIN, "invalid PIN");
        }
        if (now() > pin.expires) {
            pins.remove(key);
            throw new ApiException(ERROR_RESET_PASSWORD_PIN_EXPIRED, "the PIN has expired");
        }
        pins.remove(key);
        u.password = password;
    }

    // ---------------------------------------------------------------------------------------
    // Account settings

    /**
     * PUT /user/connect/facebook/: {"facebook_id","facebook_access_token"}.
     */
    void connectFacebook(User me, JsonObject body) {
        String facebookId = trimmed(str(body, "facebook_id"));
        String facebookToken = str(body, "facebook_access_token");
        if (facebookId == null || facebookId.isEmpty() || facebookToken == null || facebookToken.isEmpty()) {
            throw new ApiException(ERROR_DATA_MISSING, "facebook_id and facebook_access_token are required");
        }
        me.facebookId = facebookId;
        me.facebookToken = facebookToken;
    }

    /**
     * PUT /user/connect/google/: {"google_id","google_access_token"} (the app never sends it).
     */
    void connectGoogle(User me, JsonObject body) {
        String googleId = trimmed(str(body, "google_id"));
        if (googleId == null || googleId.isEmpty()) {
            throw new ApiException(ERROR_DATA_MISSING, "google_id is required");
        }
        me.googleId = googleId;
        me.googleToken = str(body, "google_access_token");
    }

    /**
     * POST /user/device/: {"device_id","device_type"}.
     */
    void addDevice(User me, JsonObject body) {
        String deviceId = trimmed(str(body, "device_id"));
        if (deviceId == null || deviceId.isEmpty()) {
            throw new ApiException(ERROR_DATA_MISSING, "device_id is required");
        }
        me.devices.add(deviceId);
    }

    /**
     * DELETE /user/device/{regId}/.
     */
    void deleteDevice(User me, String deviceId) {
        if (!me.devices.remove(deviceId)) {
            throw new ApiException(ERROR_NOT_EXISTS, "this device is not registered");
        }
    }

    /**
     * POST /set_timezone/: {"timezone","language"}.
     */
    void setTimezone(User me, JsonObject body) {
        String timezone = str(body, "timezone");
        String language = str(body, "language");
        if (timezone == null && language == null) {
            throw new ApiException(ERROR_DATA_MISSING, "timezone or language is required");
        }
        if (timezone != null) {
            me.timezone = timezone;
        }
        if (language != null) {
            me.language = language;
        }
    }

    /**
     * POST /notification_settings/: any JSON object, stored as it is.
     */
    void setNotificationSettings(User me, JsonElement body) {
        if (body == null || !body.isJsonObject()) {
            throw new ApiException(ERROR_DATA_MISSING, "a JSON object is required");
        }
        me.notificationSettings = body.getAsJsonObject().deepCopy();
    }

    // ---------------------------------------------------------------------------------------
    // Profile

    /**
     * GET /user/{id}: the User bean, with follow and the counts seen by me.
     */
    JsonElement userInfo(User me, String id) {
        User u = userById(id, ERROR_NOT_EXISTS);
        Map<String, Integer> counts = counts(u);
        JsonObject o = new JsonObject();
        o.addProperty("id", Integer.toString(u.id));
        o.addProperty("email", u.email);
        o.addProperty("profile_picture", u.picture);
        o.addProperty("first_name", u.firstName);
        o.addProperty("last_name", u.lastName);
        o.addProperty("location", u.location);
        o.addProperty("follow", me.following.containsKey(u.id) ? "1" : "0");
        o.addProperty("points", Integer.toString(points(u, counts)));
        o.addProperty("votes", Integer.toString(counts.get("upvotes_received")));
        o.addProperty("solved_challenges_number", Integer.toString(counts.get("solutions")));
        o.addProperty("created_challenges_number", Integer.toString(counts.get("challenges")));
        o.addProperty("badges_number", Integer.toString(heldBadges(counts).size()));
        o.addProperty("following_number", Integer.toString(counts.get("following")));
        o.addProperty("follower_number", Integer.toString(counts.get("followers")));
        return o;
    }

    /**
     * PUT /user/: {"first_name","last_name","location"} (a "profile_picture" URL is ignored;
     * the picture changes through PUT /user/picture/).
     */
    void editUser(User me, JsonObject body) {
        String first = trimmed(str(body, "first_name"));
        String last = trimmed(str(body, "last_name"));
        String location = str(body, "location");
        if (first == null && last == null && location == null) {
            throw new ApiException(ERROR_DATA_MISSING, "nothing to change");
        }
        if (first != null) {
            me.firstName = first;
        }
        if (last != null) {
            me.lastName = last;
        }
        if (location != null) {
            me.location = location;
        }
    }

    /**
     * PUT /user/picture/: {"profile_picture":"<base64>"}; the result is the new picture URL.
     */
    JsonElement setPicture(User me, JsonObject body) {
        byte[] data = decodeBase64(str(body, "profile_picture"));
        if (data == null) {
            throw new ApiException(ERROR_DATA_MISSING, "profile_picture must hold a base64 image");
        }
        me.picture = saveMedia(data, imageExtension(data));
        return new JsonPrimitive(me.picture);
    }

    // ---------------------------------------------------------------------------------------
    // Follows and friends

    /**
     * POST /user/following/: {"id":"<user to follow>"}.
     */
    void follow(User me, JsonObject body) {
        String id = str(body, "id");
        if (id == null) {
            throw new ApiException(ERROR_DATA_MISSING, "id is required");
        }
        User u = userById(id, ERROR_NOT_EXISTS);
        if (u.id == me.id) {
            throw new ApiException(ERROR_DATA_MISSING, "you cannot follow yourself");
        }
        if (me.following.containsKey(u.id)) {
            return;
        }
        me.following.put(u.id, ++followSequence);
        notify(u.id, NOTIFICATION_FOLLOWING, me.id, null, null, 0);
        checkBadges(me);
        checkBadges(u);
    }

    /**
     * DELETE /user/following/{id}/.
     */
    void unfollow(User me, String id) {
        User u = userById(id, ERROR_NOT_EXISTS);
        if (me.following.remove(u.id) == null) {
            throw new ApiException(ERROR_NOT_EXISTS, "you do not follow this user");
        }
    }

    /**
     * GET /user/{id}/following/: newest follow first.
     */
    JsonElement following(User me, String id, int offset, int limit) {
        User u = userById(id, ERROR_NOT_EXISTS);
        List<User> list = u.following.entrySet().stream()
                .sorted(Map.Entry.<Integer, Long>comparingByValue().reversed())
                .map(e -> users.get(e.getKey()))
                .collect(Collectors.toList());
        return userBeans(page(list, offset, limit), me);
    }

    /**
     * GET /user/{id}/followers/: newest follower first.
     */
    JsonElement followers(User me, String id, int offset, int limit) {
        User u = userById(id, ERROR_NOT_EXISTS);
        List<User> list = users.values().stream()
                .filter(f -> f.following.containsKey(u.id))
                .sorted(Comparator.comparing((User f) -> f.following.get(u.id)).reversed())
                .collect(Collectors.toList());
        return userBeans(page(list, offset, limit), me);
    }

    /**
     * GET /user/suggested_friends/: users I do not follow yet (not me), most followed first.
     */
    JsonElement suggestedFriends(User me, int offset, int limit) {
        List<User> list = users.values().stream()
                .filter(u -> u.id != me.id && !me.following.containsKey(u.id))
                .sorted(Comparator.comparing((User u) -> -followerCount(u)).thenComparing(u -> u.id))
                .collect(Collectors.toList());
        return userBeans(page(list, offset, limit), me);
    }

    /**
     * GET /user/facebook_friends/: the other users who signed in with (or connected) Facebook.
     */
    JsonElement facebookFriends(User me, int offset, int limit) {
        List<User> list = users.values().stream()
                .filter(u -> u.id != me.id && u.facebookId != null)
                .collect(Collectors.toList());
        return userBeans(page(list, offset, limit), me);
    }

    /**
     * GET /user/google_friends/: the other users who connected Google.
     */
    JsonElement googleFriends(User me, int offset, int limit) {
        List<User> list = users.values().stream()
                .filter(u -> u.id != me.id && u.googleId != null)
                .collect(Collectors.toList());
        return userBeans(page(list, offset, limit), me);
    }

    /**
     * POST /user/contacts_friends/: the other users whose email is posted. The body is
     * {"emails":[...]}, or any object whose first array holds the emails, or a bare array.
     */
    JsonElement contactsFriends(User me, JsonElement body) {
        JsonArray array = null;
        if (body != null && body.isJsonArray()) {
            array = body.getAsJsonArray();
        } else if (body != null && body.isJsonObject()) {
            JsonObject o = body.getAsJsonObject();
            if (o.has("emails") && o.get("emails").isJsonArray()) {
                array = o.getAsJsonArray("emails");
            } else {
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    if (e.getValue().isJsonArray()) {
                        array = e.getValue().getAsJsonArray();
                        break;
                    }
                }
            }
        }
        if (array == null) {
            throw new ApiException(ERROR_DATA_MISSING, "a list of emails is required");
        }
        Set<String> emails = new LinkedHashSet<>();
        for (JsonElement e : array) {
            if (e.isJsonPrimitive()) {
                emails.add(e.getAsString().trim().toLowerCase(Locale.ROOT));
            }
        }
        List<User> list = users.values().stream()
                .filter(u -> u.id != me.id && u.email != null
                        && emails.contains(u.email.toLowerCase(Locale.ROOT)))
                .collect(Collectors.toList());
        return userBeans(list, me);
    }

    /**
     * GET /user/search/: users other than me whose name or email holds the term (ignoring case);
     * with only_following=1, only users I follow.
     */
    JsonElement search(User me, String term, boolean onlyFollowing, int offset, int limit) {
        String t = term == null ? "" : term.trim().toLowerCase(Locale.ROOT);
        List<User> list = users.values().stream()
                .filter(u -> u.id != me.id)
                .filter(u -> !onlyFollowing || me.following.containsKey(u.id))
                .filter(u -> t.isEmpty()
                        || (u.firstName + " " + u.lastName).toLowerCase(Locale.ROOT).contains(t)
                        || (u.email != null && u.email.toLowerCase(Locale.ROOT).contains(t)))
                .collect(Collectors.toList());
        return userBeans(page(list, offset, limit), me);
    }

    // ---------------------------------------------------------------------------------------
    // Challenges

    /**
     * GET /user/todaychallenges: the system challenges.
     */
    JsonElement todayChallenges(User me) {
        JsonArray array = new JsonArray();
        for (Challenge c : challenges.values()) {
            if (c.system) {
                array.add(challengeBean(c, me));
            }
        }
        return array;
    }

    /**
     * GET /user/dare_zone_challenges/public/: public dare-zone challenges, newest first.
     */
    JsonElement dareZone(User me, int offset, int limit) {
        List<Challenge> list = challenges.values().stream()
                .filter(c -> c.dareZone && c.isPublic == 1)
                .sorted(Comparator.comparing((Challenge c) -> c.id).reversed())
                .collect(Collectors.toList());
        return challengeBeans(page(list, offset, limit), me);
    }

    /**
     * GET /user/{id}/dare_zone_challenges/public/: challenges the user created that I may see,
     * newest first.
     */
    JsonElement createdChallenges(User me, String id, int offset, int limit) {
        User u = userById(id, ERROR_NOT_EXISTS);
        List<Challenge> list = challenges.values().stream()
                .filter(c -> !c.system && c.creatorId == u.id && visible(c, me))
                .sorted(Comparator.comparing((Challenge c) -> c.id).reversed())
                .collect(Collectors.toList());
        return challengeBeans(page(list, offset, limit), me);
    }

    /**
     * GET /challenge/{id}.
     */
    JsonElement challenge(User me, String id) {
        return challengeBean(challengeById(id), me);
    }

    /**
     * POST /challenge/: creates a dare-zone challenge. An image challenge (type 1) carries the
     * image bytes, a video challenge (type 2) the video and its thumbnail.
     */
    JsonElement createChallenge(User me, String name, String description, int type, boolean dareZone,
            int isPublic, List<String> dareUsers, byte[] image, byte[] video, String videoExtension,
            byte[] thumbnail) {
        if (name == null || name.trim().isEmpty() || description == null || description.trim().isEmpty()) {
            throw new ApiException(ERROR_DATA_MISSING, "name and description are required");
        }
        if (type != 1 && type != 2) {
            throw new ApiException(ERROR_DATA_MISSING, "type must be 1 (image) or 2 (video)");
        }
        if (type == 1 && image == null) {
            throw new ApiException(ERROR_DATA_MISSING, "an image challenge needs a base64 image");
        }
        if (type == 2 && (video == null || video.length == 0)) {
            throw new ApiException(ERROR_CHALLENGE_INVALID_VIDEO, "a video challenge needs a video");
        }
        List<User> nominees = nominees(me, dareUsers);
        if (isPublic != 1 && nominees.isEmpty()) {
            throw new ApiException(ERROR_CHALLENGE_NO_DARE_USERS, "a private challenge needs nominees");
        }
        Challenge c = new Challenge();
        c.id = nextChallengeId++;
        c.name = name.trim();
        c.description = description.trim();
        c.type = type;
        c.dareZone = dareZone;
        c.isPublic = isPublic == 1 ? 1 : 0;
        c.creatorId = me.id;
        c.created = now();
        if (type == 1) {
            c.image = saveMedia(image, imageExtension(image));
        } else {
            c.video = saveMedia(video, videoExtension);
            if (thumbnail != null && thumbnail.length > 0) {
                c.thumbnail = saveMedia(thumbnail, imageExtension(thumbnail));
            }
        }
        challenges.put(c.id, c);
        nominate(me, c, nominees);
        checkBadges(me);
        return challengeBean(c, me);
    }

    /**
     * The nominee ids checked: each must exist (916), not be me (918) and be followed by me
     * (917). Repeated ids count once.
     */
    private List<User> nominees(User me, List<String> ids) {
        List<User> list = new ArrayList<>();
        if (ids == null) {
            return list;
        }
        Set<Integer> seen = new LinkedHashSet<>();
        for (String id : ids) {
            if (id == null || id.trim().isEmpty()) {
                continue;
            }
            User u = userById(id.trim(), ERROR_CHALLENGE_USER_NOT_EXISTS);
            if (u.id == me.id) {
                throw new ApiException(ERROR_CHALLENGE_CANNOT_YOURSELF, "you cannot nominate yourself");
            }
            if (!me.following.containsKey(u.id)) {
                throw new ApiException(ERROR_CHALLENGE_USER_MUST_FOLLOW, "you can only nominate users you follow");
            }
            if (seen.add(u.id)) {
                list.add(u);
            }
        }
        return list;
    }

    private void nominate(User me, Challenge c, List<User> nominees) {
        for (User u : nominees) {
            Nomination n = new Nomination();
            n.challengeId = c.id;
            n.fromId = me.id;
            n.toId = u.id;
            nominations.add(n);
            notify(u.id, NOTIFICATION_DARE_ZONE, me.id, c, null, 0);
        }
    }

    /**
     * A challenge is listed for me when it is a system or public one, or I created it, was
     * nominated in it or solved it.
     */
    private boolean visible(Challenge c, User me) {
        if (c.system || c.isPublic == 1 || c.creatorId == me.id) {
            return true;
        }
        for (Nomination n : nominations) {
            if (n.challengeId == c.id && n.toId == me.id) {
                return true;
            }
        }
        for (Solution s : solutions.values()) {
            if (s.challengeId == c.id && s.userId == me.id) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Solutions

    /**
     * POST /user/solvedchallenges/: an image challenge (type 1) needs the image (927), a video
     * one (type 2) the video (928); one solution per user and challenge (908).
     */
    JsonElement submitSolution(User me, String challengeId, String text, List<String> dareUsers,
            byte[] image, byte[] video, String videoExtension, byte[] thumbnail) {
        if (challengeId == null) {
            throw new ApiException(ERROR_DATA_MISSING, "id (the challenge id) is required");
        }
        Challenge c = challengeById(challengeId);
        if (c.type == 2 && (video == null || video.length == 0)) {
            throw new ApiException(ERROR_SOLUTION_VIDEO_REQUIRED, "this challenge is solved with a video");
        }
        if (c.type != 2 && image == null) {
            throw new ApiException(ERROR_SOLUTION_IMAGE_REQUIRED, "this challenge is solved with an image");
        }
        String t = text == null ? "" : text;
        if (t.length() > MAX_TEXT) {
            throw new ApiException(ERROR_SOLUTION_MAX_TEXT, "the text is longer than " + MAX_TEXT);
        }
        for (Solution s : solutions.values()) {
            if (s.challengeId == c.id && s.userId == me.id) {
                throw new ApiException(ERROR_CHALLENGE_ALREADY_SOLVED, "you already solved this challenge");
            }
        }
        List<User> nominees = nominees(me, dareUsers);
        Solution s = new Solution();
        s.id = nextSolutionId++;
        s.challengeId = c.id;
        s.userId = me.id;
        s.text = t;
        s.mentioned = mentions(t);
        s.created = stamp("solution");
        if (c.type == 2) {
            s.video = saveMedia(video, videoExtension);
            if (thumbnail != null && thumbnail.length > 0) {
                s.thumbnail = saveMedia(thumbnail, imageExtension(thumbnail));
            }
        } else {
            s.image = saveMedia(image, imageExtension(image));
        }
        solutions.put(s.id, s);

        // "solved" goes to the challenge's creator and to whoever nominated me in it.
        Set<Integer> told = new LinkedHashSet<>();
        if (!c.system && c.creatorId != me.id) {
            told.add(c.creatorId);
        }
        for (Nomination n : nominations) {
            if (n.challengeId == c.id && n.toId == me.id && n.fromId != me.id) {
                told.add(n.fromId);
            }
        }
        for (int to : told) {
            notify(to, NOTIFICATION_SOLVING, me.id, c, s, 0);
        }
        for (int to : s.mentioned) {
            if (to != me.id) {
                notify(to, NOTIFICATION_MENTION, me.id, c, s, MODEL_SOLUTION);
            }
        }
        nominate(me, c, nominees);
        checkBadges(me);
        return solutionBean(s, me);
    }

    /**
     * GET /challenge/solutions/{id}.
     */
    JsonElement solution(User me, String id) {
        return solutionBean(solutionById(id), me);
    }

    /**
     * DELETE /challenge/solutions/{id}/: only my own solution; its votes and comments go too.
     */
    void deleteSolution(User me, String id) {
        Solution s = solutionById(id);
        if (s.userId != me.id) {
            throw new ApiException(ERROR_NOT_EXISTS, "you have no solution with this id");
        }
        solutions.remove(s.id);
        comments.values().removeIf(cm -> cm.solutionId == s.id);
    }

    /**
     * The feeds, newest first, at most limit items, and with a cursor only items strictly older
     * than it (the app pages with the date of the last item it received). Only solutions of
     * challenges I may see are listed.
     * <ul>
     * <li>fresh: every solution.</li>
     * <li>hot: solutions of the last 7 days with more up votes than down votes.</li>
     * <li>trending: solutions that got a vote or a comment in the last 24 hours.</li>
     * <li>home: solutions of the users I follow and mine.</li>
     * </ul>
     * Hot and trending filter rather than reorder, so the date cursor stays exact.
     */
    JsonElement feed(User me, String kind, int limit, Long before) {
        long now = now();
        List<Solution> list = new ArrayList<>();
        for (Solution s : solutions.values()) {
            boolean in;
            switch (kind) {
                case "hot":
                    in = s.created >= now - HOT_WINDOW && score(s) > 0;
                    break;
                case "trending":
                    in = s.lastActivity >= now - TRENDING_WINDOW && s.lastActivity > 0;
                    break;
                case "home":
                    in = s.userId == me.id || me.following.containsKey(s.userId);
                    break;
                default:
                    in = true;
                    break;
            }
            if (in) {
                list.add(s);
            }
        }
        return solutionPage(list, me, limit, before);
    }

    /**
     * GET /feed/user/{id}/: the user's solutions.
     */
    JsonElement userFeed(User me, String id, int limit, Long before) {
        User u = userById(id, ERROR_NOT_EXISTS);
        List<Solution> list = solutions.values().stream()
                .filter(s -> s.userId == u.id)
                .collect(Collectors.toList());
        return solutionPage(list, me, limit, before);
    }

    /**
     * GET /challenge/{id}/challengesolutions/: the challenge's solutions.
     */
    JsonElement challengeSolutions(User me, String id, int limit, Long before) {
        Challenge c = challengeById(id);
        List<Solution> list = solutions.values().stream()
                .filter(s -> s.challengeId == c.id)
                .collect(Collectors.toList());
        return solutionPage(list, me, limit, before);
    }

    private JsonArray solutionPage(List<Solution> list, User me, int limit, Long before) {
        JsonArray array = new JsonArray();
        list.stream()
                .filter(s -> before == null || s.created < before)
                .filter(s -> visible(challenges.get(s.challengeId), me))
                .sorted(Comparator.comparing((Solution s) -> s.created).reversed()
                        .thenComparing(Comparator.comparing((Solution s) -> s.id).reversed()))
                .limit(Math.max(0, limit))
                .forEach(s -> array.add(solutionBean(s, me)));
        return array;
    }

    private static int score(Solution s) {
        int score = 0;
        for (int v : s.votes.values()) {
            score += v;
        }
        return score;
    }

    // ---------------------------------------------------------------------------------------
    // Votes

    /**
     * POST /challenge/solutions/{id}/upvotes/ (direction 1) or .../downvotes/ (direction -1).
     * My own solution: 910. The same vote again: 909. A vote the other way replaces the old one.
     */
    void vote(User me, String id, int direction) {
        Solution s = solutionById(id);
        if (s.userId == me.id) {
            throw new ApiException(ERROR_CANNOT_VOTE_YOURSELF, "you cannot vote on your own solution");
        }
        Integer old = s.votes.get(me.id);
        if (old != null && old == direction) {
            throw new ApiException(ERROR_ALREADY_VOTED, "you already voted this way");
        }
        // a replaced vote moves to the end of the voters
        s.votes.remove(me.id);
        s.votes.put(me.id, direction);
        s.lastActivity = now();
        if (direction > 0) {
            notify(s.userId, NOTIFICATION_VOTING, me.id, challenges.get(s.challengeId), s, 0);
        }
        checkBadges(me);
        checkBadges(users.get(s.userId));
    }

    /**
     * DELETE /challenge/solutions/{id}/upvotes/ or .../downvotes/: removes my vote in that
     * direction (906 when I have none).
     */
    void unvote(User me, String id, int direction) {
        Solution s = solutionById(id);
        Integer old = s.votes.get(me.id);
        if (old == null || old != direction) {
            throw new ApiException(ERROR_NOT_EXISTS, "you have no such vote on this solution");
        }
        s.votes.remove(me.id);
    }

    // ---------------------------------------------------------------------------------------
    // Comments

    /**
     * GET /challenge/solutions/{id}/comments/: newest first, at most limit, older than the
     * cursor when one is given.
     */
    JsonElement comments(String id, int limit, Long before) {
        Solution s = solutionById(id);
        JsonArray array = new JsonArray();
        comments.values().stream()
                .filter(c -> c.solutionId == s.id)
                .filter(c -> before == null || c.created < before)
                .sorted(Comparator.comparing((Comment c) -> c.created).reversed()
                        .thenComparing(Comparator.comparing((Comment c) -> c.id).reversed()))
                .limit(Math.max(0, limit))
                .forEach(c -> array.add(commentBean(c)));
        return array;
    }

    /**
     * POST /challenge/solutions/{id}/comments/: {"text"}.
     */
    void comment(User me, String id, JsonObject body) {
        Solution s = solutionById(id);
        String text = str(body, "text");
        if (text == null || text.trim().isEmpty()) {
            throw new ApiException(ERROR_DATA_MISSING, "text is required");
        }
        if (text.length() > MAX_TEXT) {
            throw new ApiException(ERROR_SOLUTION_MAX_TEXT, "the text is longer than " + MAX_TEXT);
        }
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.solutionId = s.id;
        c.userId = me.id;
        c.text = text;
        c.mentioned = mentions(text);
        c.created = stamp("comment");
        comments.put(c.id, c);
        s.lastActivity = c.created;
        Challenge challenge = challenges.get(s.challengeId);
        if (s.userId != me.id) {
            notify(s.userId, NOTIFICATION_COMMENTING, me.id, challenge, s, 0);
        }
        for (int to : c.mentioned) {
            if (to != me.id) {
                notify(to, NOTIFICATION_MENTION, me.id, challenge, s, MODEL_COMMENT);
            }
        }
        checkBadges(me);
    }

    /**
     * The ids of the existing users named by {id:N} tokens, each once, in text order.
     */
    private List<Integer> mentions(String text) {
        Set<Integer> ids = new LinkedHashSet<>();
        Matcher m = MENTION.matcher(text);
        while (m.find()) {
            try {
                int id = Integer.parseInt(m.group(1));
                if (users.containsKey(id)) {
                    ids.add(id);
                }
            } catch (NumberFormatException e) {
                // too long to be a user id
            }
        }
        return new ArrayList<>(ids);
    }

    // ---------------------------------------------------------------------------------------
    // Notifications

    private void notify(int toId, int type, int fromId, Challenge c, Solution s, int model) {
        Notification n = new Notification();
        n.id = nextNotificationId++;
        n.toId = toId;
        n.type = type;
        n.fromId = fromId;
        if (c != null) {
            n.challengeId = c.id;
            n.challengeName = c.name;
        }
        if (s != null) {
            n.solutionId = s.id;
        }
        n.model = model;
        n.created = now();
        notifications.put(n.id, n);
    }

    /**
     * GET /notification/?limit&offset: mine, newest first.
     */
    JsonElement notifications(User me, int offset, int limit) {
        List<Notification> list = notifications.values().stream()
                .filter(n -> n.toId == me.id)
                .sorted(Comparator.comparing((Notification n) -> n.created).reversed()
                        .thenComparing(Comparator.comparing((Notification n) -> n.id).reversed()))
                .collect(Collectors.toList());
        JsonArray array = new JsonArray();
        for (Notification n : page(list, offset, limit)) {
            array.add(notificationBean(n, me));
        }
        return array;
    }

    /**
     * GET /notification/?id=N: marks my notification N read.
     */
    void readNotification(User me, String id) {
        Notification n = null;
        try {
            n = notifications.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            // not an id
        }
        if (n == null || n.toId != me.id) {
            throw new ApiException(ERROR_NOT_EXISTS, "you have no notification with this id");
        }
        n.read = true;
    }

    // ---------------------------------------------------------------------------------------
    // Badges

    /**
     * The user's own counts the badge rules and the profile use.
     */
    private Map<String, Integer> counts(User u) {
        Map<String, Integer> counts = new HashMap<>();
        int solved = 0;
        int upvotes = 0;
        int votesGiven = 0;
        for (Solution s : solutions.values()) {
            if (s.userId == u.id) {
                solved++;
                for (int v : s.votes.values()) {
                    if (v > 0) {
                        upvotes++;
                    }
                }
            }
            if (s.votes.containsKey(u.id)) {
                votesGiven++;
            }
        }
        int created = 0;
        for (Challenge c : challenges.values()) {
            if (!c.system && c.creatorId == u.id) {
                created++;
            }
        }
        int commented = 0;
        for (Comment c : comments.values()) {
            if (c.userId == u.id) {
                commented++;
            }
        }
        counts.put("solutions", solved);
        counts.put("challenges", created);
        counts.put("followers", followerCount(u));
        counts.put("following", u.following.size());
        counts.put("upvotes_received", upvotes);
        counts.put("comments", commented);
        counts.put("votes_given", votesGiven);
        return counts;
    }

    private int followerCount(User u) {
        int n = 0;
        for (User f : users.values()) {
            if (f.following.containsKey(u.id)) {
                n++;
            }
        }
        return n;
    }

    private List<Badge> heldBadges(Map<String, Integer> counts) {
        List<Badge> held = new ArrayList<>();
        for (Badge b : badges.values()) {
            Integer count = counts.get(b.count);
            if (count != null && count >= b.atLeast) {
                held.add(b);
            }
        }
        return held;
    }

    /**
     * Points are the sum of the points of the badges held.
     */
    private int points(User u, Map<String, Integer> counts) {
        int points = 0;
        for (Badge b : heldBadges(counts)) {
            points += b.points;
        }
        return points;
    }

    /**
     * Sends a badge notification for each badge the user holds now and was never told about.
     */
    private void checkBadges(User u) {
        for (Badge b : heldBadges(counts(u))) {
            if (u.announcedBadges.add(b.id)) {
                Notification n = new Notification();
                n.id = nextNotificationId++;
                n.toId = u.id;
                n.type = NOTIFICATION_BADGE;
                n.badge = b;
                n.created = now();
                notifications.put(n.id, n);
            }
        }
    }

    /**
     * GET /user/{id}/badge/: the catalogue, with has for that user.
     */
    JsonElement badges(String id, int offset, int limit) {
        User u = userById(id, ERROR_NOT_EXISTS);
        Set<Integer> held = heldIds(u);
        JsonArray array = new JsonArray();
        for (Badge b : page(new ArrayList<>(badges.values()), offset, limit)) {
            array.add(badgeBean(b, held.contains(b.id)));
        }
        return array;
    }

    /**
     * GET /user/{id}/badge/{badgeId}.
     */
    JsonElement badge(String id, String badgeId) {
        User u = userById(id, ERROR_NOT_EXISTS);
        Badge b = null;
        try {
            b = badges.get(Integer.parseInt(badgeId.trim()));
        } catch (NumberFormatException e) {
            // not an id
        }
        if (b == null) {
            throw new ApiException(ERROR_NOT_EXISTS, "no badge has this id");
        }
        return badgeBean(b, heldIds(u).contains(b.id));
    }

    private Set<Integer> heldIds(User u) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Badge b : heldBadges(counts(u))) {
            ids.add(b.id);
        }
        return ids;
    }

    // ---------------------------------------------------------------------------------------
    // JSON beans

    private JsonObject userBean(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Integer.toString(u.id));
        o.addProperty("first_name", u.firstName);
        o.addProperty("last_name", u.lastName);
        o.addProperty("profile_picture", u.picture);
        return o;
    }

    /**
     * A user list as I see it: each user carries follow, "1" when I follow them, else "0".
     */
    private JsonArray userBeans(List<User> list, User me) {
        JsonArray array = new JsonArray();
        for (User u : list) {
            JsonObject o = userBean(u);
            o.addProperty("follow", me.following.containsKey(u.id) ? "1" : "0");
            array.add(o);
        }
        return array;
    }

    private JsonArray userBeansById(List<Integer> ids) {
        JsonArray array = new JsonArray();
        for (int id : ids) {
            User u = users.get(id);
            if (u != null) {
                array.add(userBean(u));
            }
        }
        return array;
    }

    private JsonObject dateBean(long seconds) {
        JsonObject o = new JsonObject();
        o.addProperty("date", seconds);
        return o;
    }

    /**
     * ChallengeBean as I see it: solvers newest first, challenged_by the first user who
     * nominated me in it.
     */
    private JsonObject challengeBean(Challenge c, User me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("description", c.description);
        o.addProperty("difficulty_id", c.difficulty);
        JsonArray categories = new JsonArray();
        for (String name : c.categories) {
            JsonObject category = new JsonObject();
            category.addProperty("name", name);
            categories.add(category);
        }
        o.add("categories", categories);
        o.addProperty("image", c.image);
        o.addProperty("video", c.video);
        o.addProperty("thumbnail", c.thumbnail);
        o.addProperty("is_system", c.system ? 1 : 0);
        o.addProperty("is_dare_zone", c.dareZone ? 1 : 0);
        if (!c.system) {
            o.add("user", userBean(users.get(c.creatorId)));
        }
        List<Integer> solvers = solutions.values().stream()
                .filter(s -> s.challengeId == c.id)
                .sorted(Comparator.comparing((Solution s) -> s.created).reversed())
                .map(s -> s.userId)
                .collect(Collectors.toList());
        o.add("solvers", userBeansById(solvers));
        for (Nomination n : nominations) {
            if (n.challengeId == c.id && n.toId == me.id) {
                o.add("challenged_by", userBean(users.get(n.fromId)));
                break;
            }
        }
        o.addProperty("type", c.type);
        o.addProperty("is_public", c.isPublic);
        return o;
    }

    private JsonArray challengeBeans(List<Challenge> list, User me) {
        JsonArray array = new JsonArray();
        for (Challenge c : list) {
            array.add(challengeBean(c, me));
        }
        return array;
    }

    /**
     * SolutionBean as I see it: vote is my vote (1, -1 or 0); comment is 1 when the solution is
     * mine or I follow its author.
     */
    private JsonObject solutionBean(Solution s, User me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.add("user", userBean(users.get(s.userId)));
        o.add("date_created", dateBean(s.created));
        o.add("challenge", challengeBean(challenges.get(s.challengeId), me));
        o.addProperty("text", s.text);
        o.addProperty("image", s.image);
        o.addProperty("video", s.video);
        o.addProperty("thumbnail", s.thumbnail);
        List<Integer> up = new ArrayList<>();
        List<Integer> down = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : s.votes.entrySet()) {
            (e.getValue() > 0 ? up : down).add(e.getKey());
        }
        o.addProperty("upvotes_number", up.size());
        o.addProperty("downvotes_number", down.size());
        int commentCount = 0;
        for (Comment c : comments.values()) {
            if (c.solutionId == s.id) {
                commentCount++;
            }
        }
        o.addProperty("comments_number", commentCount);
        Integer vote = s.votes.get(me.id);
        o.addProperty("vote", vote == null ? 0 : vote);
        o.addProperty("comment", s.userId == me.id || me.following.containsKey(s.userId) ? 1 : 0);
        o.add("mentioned_users", userBeansById(s.mentioned));
        o.add("upvoters", userBeansById(up));
        o.add("downvoters", userBeansById(down));
        return o;
    }

    private JsonObject commentBean(Comment c) {
        JsonObject o = new JsonObject();
        o.add("user", userBean(users.get(c.userId)));
        o.add("date_created", dateBean(c.created));
        o.addProperty("text", c.text);
        o.add("mentioned_users", userBeansById(c.mentioned));
        return o;
    }

    private JsonObject notificationBean(Notification n, User me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Integer.toString(n.id));
        o.addProperty("type", n.type);
        if (n.fromId != 0 && users.containsKey(n.fromId)) {
            o.add("from_user", userBean(users.get(n.fromId)));
        }
        o.addProperty("challenge_id", n.challengeId);
        o.addProperty("challenge_name", n.challengeName);
        o.addProperty("solution_id", n.solutionId);
        if (n.badge != null) {
            o.add("badge", badgeBean(n.badge, heldIds(me).contains(n.badge.id)));
        }
        o.addProperty("read", n.read ? 1 : 0);
        o.addProperty("model", n.model);
        o.add("date_created", dateBean(n.created));
        return o;
    }

    private JsonObject badgeBean(Badge b, boolean has) {
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id);
        o.addProperty("name", b.name);
        o.addProperty("description", b.description);
        o.addProperty("points", b.points);
        o.addProperty("image", b.image);
        o.addProperty("has", has);
        return o;
    }

    // ---------------------------------------------------------------------------------------
    // Lookups and helpers

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private User userByFacebookId(String facebookId) {
        for (User u : users.values()) {
            if (facebookId.equals(u.facebookId)) {
                return u;
            }
        }
        return null;
    }

    private User userById(String id, int errorCode) {
        return byId(users, id, errorCode, "user");
    }

    private Challenge challengeById(String id) {
        return byId(challenges, id, ERROR_NOT_EXISTS, "challenge");
    }

    private Solution solutionById(String id) {
        return byId(solutions, id, ERROR_NOT_EXISTS, "solution");
    }

    private static <T> T byId(Map<Integer, T> records, String id, int errorCode, String kind) {
        T record = null;
        try {
            record = records.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            // not an id
        }
        if (record == null) {
            throw new ApiException(errorCode, "no " + kind + " has the id " + id);
        }
        return record;
    }

    private static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.min(Math.max(0, offset), list.size());
        int to = Math.min(list.size(), from + Math.max(0, limit));
        return new ArrayList<>(list.subList(from, to));
    }

    private static String trimmed(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * The string value of key (numbers become text), or null when absent, null or not a
     * primitive.
     */
    static String str(JsonObject o, String key) {
        if (o == null) {
            return null;
        }
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return null;
        }
        return e.getAsString();
    }

    /**
     * The int value of key (a number or numeric text), or def.
     */
    static int intOf(JsonObject o, String key, int def) {
        String s = str(o, key);
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new ApiException(ERROR_DATA_MISSING, key + " must be a number");
        }
    }
}
