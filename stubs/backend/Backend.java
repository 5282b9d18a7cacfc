// Part of the stand-in for the app's REST backend (see BackendServer): the in-memory state
// (users, sessions, likes, matches, photos, reports) seeded from seed.json, and the /apis/*
// endpoints computed from it. Each answer has the JSON shape the app's caller parses with Gson
// (Res, LoginRes, ProfileRes, OTPRes, SettingsRes, VersionRes, CountryRes, MatchRes).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class Backend {
    /** Keys of LoginRes.Response besides sessionId, profileImags and instaGramImages. */
    private static final String[] USER_KEYS = {
            "id", "first_name", "email", "birthday", "facebook", "google", "face_id", "gender",
            "show_me", "university", "latitude", "longitude", "introduction_video", "video_images",
            "about", "interests", "job_title", "company", "living_in", "distance", "age_range",
            "show_me_on_nlforbetter", "country", "state", "city", "religion", "discover_religion",
            "discover_country", "discover_state", "discover_city", "user_type", "is_active",
            "is_deleted", "created_at", "is_verified", "is_otp_verified", "mobile",
            "is_profile_picture_verified", "is_currentlocation", "is_instagram_connected",
            "quickblox_id"};
    /** Keys of ProfileRes.Response besides distance, profileImags and instaGramImages. */
    private static final String[] PROFILE_KEYS = {
            "id", "quickblox_id", "first_name", "email", "birthday", "facebook", "google", "gender",
            "show_me", "university", "latitude", "longitude", "introduction_video", "video_images",
            "about", "interests", "job_title", "company", "living_in", "age_range", "religion",
            "show_me_on_nlforbetter", "country", "state", "city", "user_type", "is_active",
            "is_deleted", "created_at", "is_profile_picture_verified"};
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    static final class Photo {
        final String id;
        final String file;

        Photo(String id, String file) {
            this.id = id;
            this.file = file;
        }
    }

    static final class Media {
        final byte[] data;
        final String contentType;

        Media(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    static final class User {
        final Map<String, String> f = new HashMap<String, String>();
        final List<Photo> photos = new ArrayList<Photo>();
        /** Files of the user's Instagram pictures, served from /media/ as the photos are. */
        final List<String> instagram = new ArrayList<String>();
        String password = "";
        String plan = "";
        String planMonths = "";
        String otp;
        String deviceToken = "";
        String resetToken;

        String get(String key) {
            String v = f.get(key);
            return v == null ? "" : v;
        }

        String id() {
            return get("id");
        }

        boolean deleted() {
            return "1".equals(get("is_deleted"));
        }

        boolean blocked() {
            return "0".equals(get("is_active"));
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    /** from user id → (to user id → true for a like, false for a dislike), in the order made. */
    private final Map<String, LinkedHashMap<String, Boolean>> actions = new HashMap<String, LinkedHashMap<String, Boolean>>();
    private final Set<String> matches = new HashSet<String>();
    private final Map<String, Media> media = new HashMap<String, Media>();
    private final Map<String, Set<String>> reports = new HashMap<String, Set<String>>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<String, List<Map<String, String>>>();
    private final Map<String, String> rewindDay = new HashMap<String, String>();
    private final Map<String, Integer> rewindCount = new HashMap<String, Integer>();
    private final Map<String, Map<String, List<String>>> locations = new LinkedHashMap<String, Map<String, List<String>>>();
    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    private String versionCode = "1";
    private int freeRewinds = 2;
    private int pageSize = 10;
    private int nextUserId = 1;
    private int nextPhotoId = 1;

    Backend(JsonObject seed) {
        if (seed.has("version_code")) {
            versionCode = seed.get("version_code").getAsString();
        }
        if (seed.has("free_rewinds_per_day")) {
            freeRewinds = seed.get("free_rewinds_per_day").getAsInt();
        }
        if (seed.has("page_size")) {
            pageSize = Math.max(1, seed.get("page_size").getAsInt());
        }
        if (seed.has("settings")) {
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("settings").entrySet()) {
                settings.put(e.getKey(), e.getValue().getAsString());
            }
        }
        if (seed.has("locations")) {
            for (Map.Entry<String, JsonElement> c : seed.getAsJsonObject("locations").entrySet()) {
                Map<String, List<String>> states = new LinkedHashMap<String, List<String>>();
                for (Map.Entry<String, JsonElement> s : c.getValue().getAsJsonObject().entrySet()) {
                    List<String> cities = new ArrayList<String>();
                    for (JsonElement city : s.getValue().getAsJsonArray()) {
                        cities.add(city.getAsString());
                    }
                    states.put(s.getKey(), cities);
                }
                locations.put(c.getKey(), states);
            }
        }
        if (seed.has("users")) {
            for (JsonElement element : seed.getAsJsonArray("users")) {
                seedUser(element.getAsJsonObject());
            }
        }
        if (seed.has("likes")) {
            for (JsonElement element : seed.getAsJsonArray("likes")) {
                JsonObject like = element.getAsJsonObject();
                String from = like.get("from").getAsString();
                String to = like.get("to").getAsString();
                boolean isLike = !like.has("like") || like.get("like").getAsBoolean();
                if (users.containsKey(from) && users.containsKey(to)) {
                    record(from, to, isLike);
                }
            }
        }
    }

    private void seedUser(JsonObject json) {
        User u = newUser(json.has("id") ? json.get("id").getAsString() : null);
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            String key = e.getKey();
            if ("photos".equals(key)) {
                JsonArray colours = e.getValue().getAsJsonArray();
                for (JsonElement colour : colours) {
                    String photoId = String.valueOf(nextPhotoId++);
                    String file = photoId + ".png";
                    media.put(file, new Media(Png.solid(240, 240, Png.parseColour(colour.getAsString())), "image/png"));
                    u.photos.add(new Photo(photoId, file));
                }
            } else if ("instagram".equals(key)) {
                for (JsonElement colour : e.getValue().getAsJsonArray()) {
                    String file = "insta" + nextPhotoId++ + ".png";
                    media.put(file, new Media(Png.solid(240, 240, Png.parseColour(colour.getAsString())), "image/png"));
                    u.instagram.add(file);
                }
            } else if ("password".equals(key)) {
                u.password = e.getValue().getAsString();
            } else if (!e.getValue().isJsonNull() && e.getValue().isJsonPrimitive()) {
                u.f.put(key, e.getValue().getAsString());
            }
        }
        if (u.get("user_type").isEmpty()) {
            u.f.put("user_type", !u.get("google").isEmpty() ? "GOOGLE" : !u.get("facebook").isEmpty() ? "FACEBOOK" : "NORMAL");
        }
    }

    /** A user with the defaults of a fresh sign-up; id null takes the next free one. */
    private User newUser(String id) {
        User u = new User();
        if (id == null) {
            while (users.containsKey(String.valueOf(nextUserId))) {
                nextUserId++;
            }
            id = String.valueOf(nextUserId++);
        }
        u.f.put("id", id);
        u.f.put("distance", "50");
        u.f.put("age_range", "18-60");
        u.f.put("show_me", "everyone");
        u.f.put("show_me_on_nlforbetter", "1");
        u.f.put("is_currentlocation", "1");
        u.f.put("is_active", "1");
        u.f.put("is_deleted", "0");
        u.f.put("is_verified", "0");
        u.f.put("is_otp_verified", "0");
        u.f.put("is_profile_picture_verified", "0");
        u.f.put("is_instagram_connected", "0");
        u.f.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        users.put(id, u);
        return u;
    }

    // ---------------------------------------------------------------- hooks for BackendServer

    synchronized void setVersionCode(String code) {
        versionCode = code;
    }

    synchronized void setSetting(String key, String value) {
        settings.put(key, value);
    }

    synchronized String userIdOf(String email) {
        User u = byEmail(email);
        return u == null ? null : u.id();
    }

    synchronized String planOf(String userId) {
        User u = users.get(userId);
        return u == null || u.plan.isEmpty() ? "" : u.plan + "/" + u.planMonths;
    }

    synchronized List<Map<String, String>> pushesFor(String userId) {
        List<Map<String, String>> list = pushes.get(userId);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
    }

    synchronized Media media(String file) {
        return media.get(file);
    }

    // ---------------------------------------------------------------- the endpoints

    /** Answers /apis/{name}; base is the scheme and host the request reached ("http://h:p"). */
    synchronized Map<String, Object> call(String name, Form form, String base) {
        // The calls a signed-out app makes
        if ("getVersionCode".equals(name)) {
            Map<String, Object> res = res(1, "");
            Map<String, Object> response = new LinkedHashMap<String, Object>();
            response.put("version_code", versionCode);
            res.put("response", response);
            return res;
        } else if ("userSignUp".equals(name)) {
            return signUp(form, base);
        } else if ("userLogin".equals(name)) {
            return login(form, base);
        } else if ("forgotPassword".equals(name)) {
            return forgotPassword(form);
        } else if ("getCountries".equals(name)) {
            return list(new ArrayList<String>(locations.keySet()), "No countries found");
        } else if ("getStates".equals(name)) {
            Map<String, List<String>> states = locations.get(form.get("country"));
            return list(states == null ? new ArrayList<String>() : new ArrayList<String>(states.keySet()), "No states found");
        } else if ("getCities".equals(name)) {
            Map<String, List<String>> states = locations.get(form.get("country"));
            List<String> cities = states == null ? null : states.get(form.get("state"));
            return list(cities == null ? new ArrayList<String>() : new ArrayList<String>(cities), "No cities found");
        }
        if (!isKnown(name)) {
            return null;
        }

        // Everything else needs a live session
        String sessionId = form.get("sessionId");
        String userId = sessions.get(sessionId);
        User me = userId == null ? null : users.get(userId);
        if (me == null || me.deleted() || !userId.equals(form.get("userId"))) {
            return res(4, "Session expired, please log in again");
        }
        if ("reSendOTP".equals(name)) {
            return resendOtp(me);
        } else if ("userVerification".equals(name)) {
            if (me.otp != null && me.otp.equals(form.get("otp"))) {
                me.otp = null;
                me.f.put("is_otp_verified", "1");
                return loginRes(me, sessionId, base, 1, "Mobile number verified");
            }
            return res(0, "Invalid OTP");
        } else if ("deleteUser".equals(name)) {
            if ("1".equals(me.get("is_otp_verified"))) {
                return res(0, "Only an unfinished sign-up can be deleted");
            }
            remove(me, true);
            return res(1, "Sign-up cancelled");
        } else if ("addUserDetails".equals(name)) {
            return addUserDetails(me, form, sessionId, base);
        } else if ("updateLocation".equals(name)) {
            try {
                double lat = Double.parseDouble(form.get("latitude"));
                double lon = Double.parseDouble(form.get("longitude"));
                if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                    return res(0, "Invalid location");
                }
            } catch (NumberFormatException e) {
                return res(0, "Invalid location");
            }
            me.f.put("latitude", form.get("latitude"));
            me.f.put("longitude", form.get("longitude"));
            return res(1, "Location updated");
        } else if ("getDiscover1".equals(name)) {
            return discover(me, form, base);
        } else if ("addLike".equals(name)) {
            return addLike(me, form, base);
        } else if ("revertLike".equals(name)) {
            return revertLike(me, form);
        } else if ("userLikedProfile".equals(name)) {
            List<Object> list = new ArrayList<Object>();
            for (User other : users.values()) {
                Map<String, Boolean> theirs = actions.get(other.id());
                if (visible(other) && theirs != null && Boolean.TRUE.equals(theirs.get(me.id()))
                        && !actedOn(me, other)) {
                    list.add(profileJson(other, me, base));
                }
            }
            Map<String, Object> res = res(1, list.isEmpty() ? "No likes yet" : "");
            res.put("response", list);
            return res;
        } else if ("getMatchesLike".equals(name)) {
            List<Object> list = new ArrayList<Object>();
            for (User other : users.values()) {
                if (visible(other) && matches.contains(pair(me.id(), other.id()))) {
                    list.add(profileJson(other, me, base));
                }
            }
            Map<String, Object> res = res(1, list.isEmpty() ? "No matches yet" : "");
            res.put("response", list);
            return res;
        } else if ("updateProfile".equals(name)) {
            return updateProfile(me, form, sessionId, base);
        } else if ("updateSettings".equals(name)) {
            return updateSettings(me, form, sessionId, base);
        } else if ("getSettings".equals(name)) {
            Map<String, Object> res = res(1, "");
            res.put("response", new LinkedHashMap<String, String>(settings));
            return res;
        } else if ("addQuickBloxId".equals(name)) {
            String qbId = form.get("quickBloxId", "quickbloxId", "quickblox_id");
            if (qbId.isEmpty()) {
                return res(0, "Missing QuickBlox id");
            }
            me.f.put("quickblox_id", qbId);
            return res(1, "QuickBlox id saved");
        } else if ("addSubscription".equals(name)) {
            String plan = form.get("packeage", "package");
            me.plan = plan.isEmpty() ? "free" : plan;
            me.planMonths = form.get("packeageValidFor", "packageValidFor");
            return res(1, "Subscription activated");
        } else if ("removeSubscription".equals(name)) {
            me.plan = "";
            me.planMonths = "";
            return res(1, "Subscription removed");
        } else if ("updateVerification".equals(name)) {
            String faceId = form.get("face_id", "faceId");
            if (faceId.isEmpty()) {
                return res(0, "Missing face id");
            }
            me.f.put("face_id", faceId);
            return loginRes(me, sessionId, base, 1, "Verification photo saved");
        } else if ("verifiedProfilePicture".equals(name)) {
            if (me.get("face_id").isEmpty()) {
                return res(0, "Upload a verification photo first");
            }
            me.f.put("is_verified", "1");
            me.f.put("is_profile_picture_verified", "1");
            return loginRes(me, sessionId, base, 1, "Your profile is verified");
        } else if ("addReport".equals(name)) {
            User other = users.get(form.get("profileId", "reportedId", "otherUserId"));
            if (other == null || other.deleted() || other == me) {
                return res(0, "Profile not found");
            }
            Set<String> mine = reports.get(me.id());
            if (mine == null) {
                mine = new HashSet<String>();
                reports.put(me.id(), mine);
            }
            mine.add(other.id());
            return res(1, "Report submitted");
        } else if ("userLogout".equals(name)) {
            sessions.remove(sessionId);
            return res(1, "Logged out");
        } else {
            // deleteAccount
            remove(me, false);
            return res(1, "Account deleted");
        }
    }

    private static boolean isKnown(String name) {
        String[] known = {"reSendOTP", "userVerification", "deleteUser", "addUserDetails",
                "updateLocation", "getDiscover1", "addLike", "revertLike", "userLikedProfile",
                "getMatchesLike", "updateProfile", "updateSettings", "getSettings", "addQuickBloxId",
                "addSubscription", "removeSubscription", "updateVerification",
                "verifiedProfilePicture", "addReport", "userLogout", "deleteAccount"};
        for (String k : known) {
            if (k.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> signUp(Form form, String base) {
        String name = form.get("firstName", "first_name", "name");
        String email = form.get("email").toLowerCase(Locale.ROOT);
        String mobile = form.get("mobile", "phone");
        String birthday = form.get("birthday", "dob");
        String password = form.get("password");
        String loginType = form.get("loginType").toUpperCase(Locale.ROOT);
        String socialId = form.get("socialLoginId", "socialId");
        if (loginType.isEmpty()) {
            loginType = "NORMAL";
        }
        if (name.isEmpty()) {
            return res(0, "Enter your name");
        }
        if (!EMAIL.matcher(email).matches()) {
            return res(0, "Enter a valid email");
        }
        if (byEmail(email) != null) {
            return res(0, "This email is already registered");
        }
        if (mobile.isEmpty()) {
            return res(0, "Enter your mobile number");
        }
        if (birthday.isEmpty()) {
            return res(0, "Enter your birthday");
        }
        int age = age(birthday);
        if (age < 0) {
            return res(0, "Birthday must be in yyyy-MM-dd format");
        }
        if (age < 18) {
            return res(0, "You must be at least 18 years old");
        }
        String socialKey = socialKey(loginType);
        if ("NORMAL".equals(loginType)) {
            if (password.isEmpty()) {
                return res(0, "Enter a password");
            }
        } else if (socialKey == null) {
            return res(0, "Unknown login type");
        } else if (socialId.isEmpty()) {
            return res(0, "Missing social login id");
        } else if (bySocial(socialKey, socialId) != null) {
            return res(0, "This account is already registered");
        }
        User u = newUser(null);
        u.f.put("first_name", name);
        u.f.put("email", email);
        u.f.put("mobile", mobile);
        u.f.put("birthday", birthday);
        u.f.put("user_type", loginType);
        if (socialKey != null) {
            u.f.put(socialKey, socialId);
        }
        u.password = password;
        u.deviceToken = form.get("deviceToken");
        return loginRes(u, newSession(u), base, 1, "Signed up successfully");
    }

    private Map<String, Object> login(Form form, String base) {
        String loginType = form.get("loginType").toUpperCase(Locale.ROOT);
        User u;
        if (loginType.isEmpty() || "NORMAL".equals(loginType)) {
            u = byEmail(form.get("email"));
            String password = form.get("password");
            if (u == null || u.password.isEmpty() || !u.password.equals(password)) {
                return res(0, "Invalid email or password");
            }
        } else {
            String key = socialKey(loginType);
            if (key == null) {
                return res(0, "Unknown login type");
            }
            String socialId = form.get("socialLoginId", "socialId");
            if (socialId.isEmpty()) {
                return res(0, "Missing social login id");
            }
            u = bySocial(key, socialId);
            if (u == null) {
                return res(2, "Account not found, please sign up");
            }
        }
        if (u.blocked()) {
            return res(3, "Your account has been blocked. Please contact support.");
        }
        if (form.has("deviceToken")) {
            u.deviceToken = form.get("deviceToken");
        }
        return loginRes(u, newSession(u), base, 1, "Logged in successfully");
    }

    private Map<String, Object> forgotPassword(Form form) {
        User u = byEmail(form.get("email"));
        if (u == null) {
            return res(0, "This email is not registered with us");
        }
        u.resetToken = token();
        return res(1, "Password reset instructions have been sent to " + u.get("email"));
    }

    private Map<String, Object> resendOtp(User me) {
        if (me.get("mobile").isEmpty()) {
            return res(0, "Add a mobile number first");
        }
        me.otp = String.valueOf(100000 + random.nextInt(900000));
        Map<String, Object> res = res(1, "A verification code was sent to " + me.get("mobile"));
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("otp", me.otp);
        res.put("response", response);
        return res;
    }

    private Map<String, Object> addUserDetails(User me, Form form, String sessionId, String base) {
        String gender = form.get("gender").toLowerCase(Locale.ROOT);
        String showMe = form.get("showMe", "show_me").toLowerCase(Locale.ROOT);
        if (!gender.equals("man") && !gender.equals("woman") && !gender.equals("other")) {
            return res(0, "Choose your gender");
        }
        if (!showMe.equals("men") && !showMe.equals("women") && !showMe.equals("everyone")) {
            return res(0, "Choose who to show you");
        }
        if (form.get("interests").isEmpty()) {
            return res(0, "Choose at least one interest");
        }
        if (form.get("country").isEmpty() || form.get("state").isEmpty() || form.get("city").isEmpty()) {
            return res(0, "Choose your country, state and city");
        }
        me.f.put("gender", gender);
        me.f.put("show_me", showMe);
        me.f.put("interests", form.get("interests"));
        me.f.put("university", form.get("university"));
        me.f.put("country", form.get("country"));
        me.f.put("state", form.get("state"));
        me.f.put("city", form.get("city"));
        return loginRes(me, sessionId, base, 1, "Profile details saved");
    }

    private Map<String, Object> discover(User me, Form form, String base) {
        int page = 1;
        try {
            page = Integer.parseInt(form.get("page"));
        } catch (NumberFormatException ignored) {
        }
        final Map<String, Double> distances = new HashMap<String, Double>();
        List<User> found = new ArrayList<User>();
        Set<String> reported = reports.get(me.id());
        int[] ages = range(me.get("age_range"));
        boolean fixedPlace = "0".equals(me.get("is_currentlocation")) && !me.get("discover_country").isEmpty();
        double maxKm = number(me.get("distance"), 50);
        for (User other : users.values()) {
            if (other == me || !visible(other) || actedOn(me, other)
                    || "0".equals(other.get("show_me_on_nlforbetter"))
                    || (reported != null && reported.contains(other.id()))) {
                continue;
            }
            if ("men".equals(me.get("show_me")) && !"man".equals(other.get("gender"))
                    || "women".equals(me.get("show_me")) && !"woman".equals(other.get("gender"))) {
                continue;
            }
            if (ages != null) {
                int age = age(other.get("birthday"));
                if (age < ages[0] || age > ages[1]) {
                    continue;
                }
            }
            Double km = km(me, other);
            if (fixedPlace) {
                if (!me.get("discover_country").equalsIgnoreCase(other.get("country"))
                        || !me.get("discover_state").isEmpty() && !me.get("discover_state").equalsIgnoreCase(other.get("state"))
                        || !me.get("discover_city").isEmpty() && !me.get("discover_city").equalsIgnoreCase(other.get("city"))) {
                    continue;
                }
            } else if (hasPlace(me)) {
                if (km == null || km > maxKm) {
                    continue;
                }
            }
            distances.put(other.id(), km);
            found.add(other);
        }
        Collections.sort(found, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                Double da = distances.get(a.id());
                Double db = distances.get(b.id());
                double x = da == null ? Double.MAX_VALUE : da;
                double y = db == null ? Double.MAX_VALUE : db;
                return x != y ? Double.compare(x, y) : Integer.compare(num(a.id()), num(b.id()));
            }
        });
        if (found.isEmpty()) {
            Map<String, Object> res = res(0, "No profiles found");
            res.put("response", new ArrayList<Object>());
            return res;
        }
        List<Object> pageItems = new ArrayList<Object>();
        int from = Math.max(0, (page - 1) * pageSize);
        for (int i = from; i < found.size() && i < from + pageSize; i++) {
            pageItems.add(profileJson(found.get(i), me, base));
        }
        Map<String, Object> res = res(1, pageItems.isEmpty() ? "No more profiles" : "");
        res.put("response", pageItems);
        return res;
    }

    private Map<String, Object> addLike(User me, Form form, String base) {
        User other = users.get(form.get("profileId", "likedUserId", "otherUserId"));
        if (other == null || other == me || !visible(other)) {
            return res(0, "Profile not found");
        }
        String flag = form.get("isLike", "like", "status", "type").toLowerCase(Locale.ROOT);
        boolean like = !(flag.equals("0") || flag.equals("false") || flag.equals("dislike"));
        record(me.id(), other.id(), like);
        Map<String, Boolean> theirs = actions.get(other.id());
        if (like && theirs != null && Boolean.TRUE.equals(theirs.get(me.id()))) {
            matches.add(pair(me.id(), other.id()));
            push(other.id(), me, base);
            push(me.id(), other, base);
            Map<String, Object> res = res(1, "It's a match!");
            res.put("is_match", "1");
            res.put("response", matchJson(other, base));
            return res;
        }
        if (!like) {
            matches.remove(pair(me.id(), other.id()));
        }
        Map<String, Object> res = res(1, like ? "Liked" : "Disliked");
        res.put("is_match", "0");
        return res;
    }

    private Map<String, Object> revertLike(User me, Form form) {
        LinkedHashMap<String, Boolean> mine = actions.get(me.id());
        String target = form.get("profileId");
        if (target.isEmpty() && mine != null && !mine.isEmpty()) {
            for (String id : mine.keySet()) {
                target = id; // the last one made
            }
        }
        if (mine == null || !mine.containsKey(target)) {
            return res(0, "Nothing to rewind");
        }
        if (me.plan.isEmpty()) {
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            if (!today.equals(rewindDay.get(me.id()))) {
                rewindDay.put(me.id(), today);
                rewindCount.put(me.id(), 0);
            }
            int used = rewindCount.get(me.id());
            if (used >= freeRewinds) {
                return res(0, "Your daily rewinds are exhausted");
            }
            rewindCount.put(me.id(), used + 1);
        }
        mine.remove(target);
        matches.remove(pair(me.id(), target));
        return res(1, "Rewound");
    }

    private Map<String, Object> updateProfile(User me, Form form, String sessionId, String base) {
        String[][] keys = {
                {"first_name", "firstName", "first_name", "name"},
                {"about", "about"},
                {"job_title", "jobTitle", "job_title"},
                {"company", "company"},
                {"university", "university"},
                {"living_in", "livingIn", "living_in"},
                {"country", "country"},
                {"state", "state"},
                {"city", "city"},
                {"birthday", "birthday"},
                {"gender", "gender"},
                {"interests", "interests"},
                {"religion", "religion"},
                {"mobile", "mobile"}};
        for (String[] k : keys) {
            for (int i = 1; i < k.length; i++) {
                if (form.has(k[i])) {
                    me.f.put(k[0], form.get(k[i]));
                    break;
                }
            }
        }
        if (me.get("first_name").isEmpty()) {
            return res(0, "Enter your name");
        }
        Set<String> deleted = new HashSet<String>();
        for (String id : form.get("deletedImageIds", "deletedImageId").split(",")) {
            if (!id.trim().isEmpty()) {
                deleted.add(id.trim());
            }
        }
        for (Iterator<Photo> it = me.photos.iterator(); it.hasNext(); ) {
            Photo p = it.next();
            if (deleted.contains(p.id)) {
                media.remove(p.file);
                it.remove();
            }
        }
        for (Form.Part part : form.files) {
            if (part.data.length == 0) {
                continue;
            }
            boolean video = part.contentType.toLowerCase(Locale.ROOT).startsWith("video/")
                    || part.name.toLowerCase(Locale.ROOT).contains("video");
            String id = String.valueOf(nextPhotoId++);
            String file = id + extension(part, video);
            media.put(file, new Media(part.data, contentType(part, video)));
            if (video) {
                me.f.put("introduction_video", base + "/media/" + file);
            } else {
                me.photos.add(new Photo(id, file));
            }
        }
        return loginRes(me, sessionId, base, 1, "Profile updated");
    }

    private Map<String, Object> updateSettings(User me, Form form, String sessionId, String base) {
        if (form.has("distance")) {
            if (number(form.get("distance"), -1) < 1) {
                return res(0, "Invalid distance");
            }
            me.f.put("distance", form.get("distance"));
        }
        if (form.has("ageRange")) {
            if (range(form.get("ageRange")) == null) {
                return res(0, "Invalid age range");
            }
            me.f.put("age_range", form.get("ageRange"));
        }
        if (form.has("showMe")) {
            String showMe = form.get("showMe").toLowerCase(Locale.ROOT);
            if (!showMe.equals("men") && !showMe.equals("women") && !showMe.equals("everyone")) {
                return res(0, "Invalid show me value");
            }
            me.f.put("show_me", showMe);
        }
        if (form.has("religion")) {
            me.f.put("religion", form.get("religion"));
            me.f.put("discover_religion", form.get("religion"));
        }
        if (form.has("showMeOnNl4Better")) {
            me.f.put("show_me_on_nlforbetter", "0".equals(form.get("showMeOnNl4Better")) ? "0" : "1");
        }
        if (form.has("isCurrentlocation")) {
            boolean current = !"0".equals(form.get("isCurrentlocation"));
            me.f.put("is_currentlocation", current ? "1" : "0");
            if (!current) {
                if (form.get("country").isEmpty()) {
                    return res(0, "Choose a location");
                }
                // The settings screen reads the chosen place back from country/state/city
                for (String key : new String[]{"country", "state", "city"}) {
                    me.f.put(key, form.get(key));
                    me.f.put("discover_" + key, form.get(key));
                }
            }
        }
        return loginRes(me, sessionId, base, 1, "Settings saved");
    }

    // ---------------------------------------------------------------- helpers

    private void remove(User u, boolean forget) {
        for (Iterator<Map.Entry<String, String>> it = sessions.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue().equals(u.id())) {
                it.remove();
            }
        }
        actions.remove(u.id());
        for (Map<String, Boolean> m : actions.values()) {
            m.remove(u.id());
        }
        for (Iterator<String> it = matches.iterator(); it.hasNext(); ) {
            String p = it.next();
            if (p.startsWith(u.id() + "|") || p.endsWith("|" + u.id())) {
                it.remove();
            }
        }
        if (forget) {
            for (Photo p : u.photos) {
                media.remove(p.file);
            }
            users.remove(u.id());
        } else {
            u.f.put("is_deleted", "1");
        }
    }

    private void record(String from, String to, boolean like) {
        LinkedHashMap<String, Boolean> mine = actions.get(from);
        if (mine == null) {
            mine = new LinkedHashMap<String, Boolean>();
            actions.put(from, mine);
        }
        mine.remove(to);
        mine.put(to, like);
    }

    private void push(String toUserId, User about, String base) {
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("pushType", "match");
        data.put("title", "New match");
        data.put("body", "You and " + about.get("first_name") + " have liked each other.");
        data.put("data", BackendServer.GSON.toJson(matchJson(about, base)));
        List<Map<String, String>> list = pushes.get(toUserId);
        if (list == null) {
            list = new ArrayList<Map<String, String>>();
            pushes.put(toUserId, list);
        }
        list.add(data);
    }

    private boolean actedOn(User me, User other) {
        Map<String, Boolean> mine = actions.get(me.id());
        return mine != null && mine.containsKey(other.id());
    }

    /** Shown to others: not deleted, not blocked, phone verified and onboarding done. */
    private static boolean visible(User u) {
        return !u.deleted() && !u.blocked() && "1".equals(u.get("is_otp_verified")) && !u.get("gender").isEmpty();
    }

    private User byEmail(String email) {
        String e = email == null ? "" : email.trim();
        for (User u : users.values()) {
            if (!u.deleted() && !e.isEmpty() && u.get("email").equalsIgnoreCase(e)) {
                return u;
            }
        }
        return null;
    }

    private User bySocial(String key, String socialId) {
        for (User u : users.values()) {
            if (!u.deleted() && u.get(key).equals(socialId)) {
                return u;
            }
        }
        return null;
    }

    private static String socialKey(String loginType) {
        return "GOOGLE".equals(loginType) ? "google" : "FACEBOOK".equals(loginType) ? "facebook" : null;
    }

    private String newSession(User u) {
        String id = token();
        sessions.put(id, u.id());
        return id;
    }

    private String token() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(Character.forDigit(random.nextInt(16), 16));
        }
        return sb.toString();
    }

    private static String pair(String a, String b) {
        return num(a) < num(b) || num(a) == num(b) && a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static double number(String s, double fallback) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** "18-35" → {18, 35}; null when not of that form. */
    private static int[] range(String text) {
        String[] parts = text.split("-");
        if (parts.length != 2) {
            return null;
        }
        try {
            int lo = Integer.parseInt(parts[0].trim());
            int hi = Integer.parseInt(parts[1].trim());
            return lo <= hi ? new int[]{lo, hi} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Full years since a yyyy-MM-dd birthday; -1 when it does not parse. */
    static int age(String birthday) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try {
            Calendar born = Calendar.getInstance();
            born.setTime(format.parse(birthday));
            Calendar now = Calendar.getInstance();
            if (born.after(now)) {
                return -1;
            }
            int years = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH)
                    || now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                    && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)) {
                years--;
            }
            return years;
        } catch (ParseException e) {
            return -1;
        }
    }

    private static boolean hasPlace(User u) {
        return !Double.isNaN(number(u.get("latitude"), Double.NaN))
                && !Double.isNaN(number(u.get("longitude"), Double.NaN));
    }

    /** Great-circle distance in km, null when either side has no coordinates. */
    private static Double km(User a, User b) {
        if (!hasPlace(a) || !hasPlace(b)) {
            return null;
        }
        double lat1 = Math.toRadians(number(a.get("latitude"), 0));
        double lat2 = Math.toRadians(number(b.get("latitude"), 0));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(number(b.get("longitude"), 0) - number(a.get("longitude"), 0));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static String extension(Form.Part part, boolean video) {
        String name = part.filename.toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && dot < name.length() - 1 && name.length() - dot <= 5) {
            return name.substring(dot);
        }
        String type = part.contentType.toLowerCase(Locale.ROOT);
        if (type.contains("png")) {
            return ".png";
        }
        return video ? ".mp4" : ".jpg";
    }

    private static String contentType(Form.Part part, boolean video) {
        String type = part.contentType.toLowerCase(Locale.ROOT);
        if (type.startsWith("image/") || type.startsWith("video/")) {
            return part.contentType;
        }
        String ext = extension(part, video);
        if (ext.equals(".png")) {
            return "image/png";
        }
        if (ext.equals(".mp4")) {
            return "video/mp4";
        }
        return video ? "video/mp4" : "image/jpeg";
    }

    static Map<String, Object> res(int success, String message) {
        Map<String, Object> res = new LinkedHashMap<String, Object>();
        res.put("success", success);
        res.put("message", message);
        return res;
    }

    private static Map<String, Object> list(List<String> items, String emptyMessage) {
        Map<String, Object> res = res(items.isEmpty() ? 0 : 1, items.isEmpty() ? emptyMessage : "");
        res.put("response", items);
        return res;
    }

    private Map<String, Object> loginRes(User u, String sessionId, String base, int success, String message) {
        Map<String, Object> res = res(success, message);
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        for (String key : USER_KEYS) {
            response.put(key, u.get(key));
        }
        response.put("sessionId", sessionId);
        response.put("profileImags", images(u, base));
        response.put("instaGramImages", instagram(u, base));
        res.put("response", response);
        return res;
    }

    private Map<String, Object> profileJson(User other, User viewer, String base) {
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        for (String key : PROFILE_KEYS) {
            response.put(key, other.get(key));
        }
        Double km = km(viewer, other);
        response.put("distance", km == null ? "" : String.valueOf(Math.round(km)));
        response.put("profileImags", images(other, base));
        response.put("instaGramImages", instagram(other, base));
        return response;
    }

    private Map<String, Object> matchJson(User other, String base) {
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("userID", other.id());
        response.put("first_name", other.get("first_name"));
        response.put("email", other.get("email"));
        response.put("birthday", other.get("birthday"));
        response.put("gender", other.get("gender"));
        response.put("quickblox_id", other.get("quickblox_id"));
        response.put("profileImags", images(other, base));
        return response;
    }

    private static List<String> instagram(User u, String base) {
        List<String> list = new ArrayList<String>();
        for (String file : u.instagram) {
            list.add(base + "/media/" + file);
        }
        return list;
    }

    private static List<Object> images(User u, String base) {
        List<Object> list = new ArrayList<Object>();
        for (Photo p : u.photos) {
            Map<String, String> image = new LinkedHashMap<String, String>();
            image.put("id", p.id);
            image.put("image", base + "/media/" + p.file);
            list.add(image);
        }
        return list;
    }
}
