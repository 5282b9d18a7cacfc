package com.ralvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvenix.fragments.DiscoverFragment;
import com.ralvenix.utils.AppExtensionsKt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Discover: the location fix, the paged grid of nearby profiles, the placeholder, the verified
 * badge and the location permission prompt.
 */
public class DiscoverTest extends AppTestBase {
    private static final OkHttpClient http = new OkHttpClient();
    private static final Random random = new Random();

    @Test
    public void firstFixPostsLocationAndFillsGridWithNearbyProfiles() {
        double[] place = newPlace();
        freshUser("Nora", "woman", place);
        freshUser("Olga", "woman", place);
        logIn(freshUser("Me", "man", null));
        grantLocation();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        moveTo(place);
        waitFor(() -> shownNames(main).size() == 2);

        assertEquals(List.of("Nora,", "Olga,"), shownNames(main));
        assertEquals(View.GONE, main.findViewById(ViewIdResources.llLocation).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    /** Posts a form (pairs of name, value) to the backend the app talks to; the JSON answer. */
    static JsonObject post(String api, String... pairs) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < pairs.length; i += 2) form.add(pairs[i], pairs[i + 1]);
        return send(api, form.build());
    }

    private static JsonObject send(String api, RequestBody body) {
        Request request = new Request.Builder().url(server.baseUrl() + "/apis/" + api).post(body).build();
        try (okhttp3.Response response = http.newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A place no other test stands near (beyond 50 km of the others). */
    static double[] newPlace() {
        return new double[]{-60 + random.nextInt(120), -170 + random.nextInt(340) + random.nextDouble()};
    }

    /**
     * A user who finished sign-up, phone code, onboarding and profile (a photo and about), shown to
     * everyone and standing at place (none when null); its last userLogin-shaped answer.
     */
    static JsonObject freshUser(String name, String gender, double[] place) {
        String email = name.toLowerCase() + System.nanoTime() + "@test.example";
        JsonObject res = post("userSignUp", "firstName", name, "email", email, "mobile", "+10000000",
                "birthday", "1995-05-05", "password", "Passw0rd!", "loginType", "NORMAL");
        String[] me = {"userId", res.getAsJsonObject("response").get("id").getAsString(),
                "sessionId", res.getAsJsonObject("response").get("sessionId").getAsString()};
        String otp = post("reSendOTP", me).getAsJsonObject("response").get("otp").getAsString();
        post("userVerification", concat(me, "otp", otp));
        post("addUserDetails", concat(me, "gender", gender, "interests", "0", "showMe", "everyone",
                "university", "U", "country", "India", "state", "Gujarat", "city", "Surat"));
        if (place != null) {
            post("updateLocation", concat(me, "latitude", "" + place[0], "longitude", "" + place[1]));
        }
        MultipartBody.Builder profile = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("userId", me[1]).addFormDataPart("sessionId", me[3])
                .addFormDataPart("about", "About " + name)
                .addFormDataPart("image", "p.png", RequestBody.create(MediaType.parse("image/png"), png()));
        return send("updateProfile", profile.build());
    }

    private static String[] concat(String[] a, String... b) {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Stores what LoginActivity stores after a log-in answer. */
    static void logIn(JsonObject loginRes) {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject user = loginRes.getAsJsonObject("response");
        AppExtensionsKt.setPref(app, "login_info", loginRes.toString());
        AppExtensionsKt.setPref(app, "userId", user.get("id").getAsString());
        AppExtensionsKt.setPref(app, "sessionId", user.get("sessionId").getAsString());
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The device's GPS reports a fix at place. */
    static void moveTo(double[] place) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(place[0]);
        fix.setLongitude(place[1]);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }

    static DiscoverFragment discover(MainActivity main) {
        return (DiscoverFragment) main.getSupportFragmentManager().findFragmentByTag("discover");
    }

    /** The names on the grid's cards, as shown. */
    static List<String> shownNames(MainActivity main) {
        RecyclerView grid = discover(main).requireView().findViewById(ViewIdResources.mRecyclerView);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(ViewIdResources.tvName)).getText().toString());
        }
        return names;
    }
}
