package com.ralvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.NL4Better.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvenix.objects.LoginRes;
import com.ralvenix.utils.AppExtensionsKt;
import com.ralvenix.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.apptik.widget.MultiSlider;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The settings tab, its plan dialogs, log-out and delete account, share/contact/help. */
public class SettingsTest extends AppTestBase {

    @Test
    public void settingsTabShowsStoredSettingsAndSavesChanges() throws Exception {
        logInFreshUser();
        MainActivity main = openSettings();

        assertEquals("Everyone", text(main, R.id.tvShowme));
        assertEquals("50 Km", text(main, R.id.tvMaxDistance));
        MultiSlider distance = main.findViewById(R.id.seekbarDistance);
        assertEquals(400, distance.getThumb(0).getMax());
        assertEquals(50, distance.getThumb(0).getValue());
        MultiSlider age = main.findViewById(R.id.seekbarAge);
        assertEquals(18, age.getThumb(0).getValue());
        assertEquals(60, age.getThumb(1).getValue());
        assertEquals("Any", text(main, R.id.tvReligion));
        assertEquals("My current location", text(main, R.id.tvLocation));

        main.findViewById(R.id.tvShowme).performClick();
        pick(latestDialog(), 1);
        assertEquals("Men", text(main, R.id.tvShowme));
        main.findViewById(R.id.tvReligion).performClick();
        AlertDialog religion = latestDialog();
        pick(religion, 0);
        pick(religion, 2);
        press(religion, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Christian, Hindu", text(main, R.id.tvReligion));

        main.findViewById(R.id.tvSave).performClick();
        waitFor(() -> "Settings saved".equals(ShadowToast.getTextOfLatestToast()));
        LoginRes stored = AppUtils.INSTANCE.getLoginInfo(main);
        assertEquals("men", stored.getResponse().getShowMe());
        assertEquals("Christian, Hindu", stored.getResponse().getReligion());
        assertTrue(main.getDiscoverReset());
    }

    // ------------------------------------------------------------------ helpers

    /** Signs a fresh user up on the backend and stores what the app stores after log-in. */
    static String logInFreshUser() throws Exception {
        String email = "set" + System.nanoTime() + "@example.com";
        JsonObject user = JsonParser.parseString(post("userSignUp", "firstName", "Tess", "email", email,
                "mobile", "5550100", "birthday", "1990-01-01", "password", "Passw0rd!",
                "loginType", "NORMAL")).getAsJsonObject().getAsJsonObject("response");
        String userId = user.get("id").getAsString();
        String sessionId = user.get("sessionId").getAsString();
        String info = post("addUserDetails", "userId", userId, "sessionId", sessionId, "gender", "woman",
                "interests", "1", "showMe", "everyone", "university", "Uni", "country", "India",
                "state", "Gujarat", "city", "Surat");
        Context app = RuntimeEnvironment.getApplication();
        AppExtensionsKt.setPref(app, "login_info", info);
        AppExtensionsKt.setPref(app, "userId", userId);
        AppExtensionsKt.setPref(app, "sessionId", sessionId);
        return email;
    }

    static String post(String api, String... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
        Request request = new Request.Builder().url(server.baseUrl() + "/apis/" + api).post(form.build()).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** Starts the main screen as the launcher does for a logged-in user and taps the settings tab. */
    static MainActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settingsfragment).performClick();
        waitFor(() -> main.findViewById(R.id.tvShowme) != null);
        return main;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a dialog button (the dialog hands the tap on through the main looper). */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of a dialog's list. */
    static void pick(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
    }
}
