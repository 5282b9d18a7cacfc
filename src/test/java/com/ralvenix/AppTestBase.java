/*
 * Starts one backend server for the whole JVM in the class initializer and publishes its URL as
 * the api.baseUrl system property, so every subclass test talks to it. Tests drive screens on the
 * main looper and reach the server directly through post and send. waitFor and nextStarted wait
 * for asynchronous replies and started activities. The server is shared, so data one test creates
 * stays there for later tests.
 */
package com.ralvenix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import backend.BackendServer;

/**
 * Starts the backend stand-in once and points the app at it (api.baseUrl) before any app class
 * reads it; helpers to wait for the app's asynchronous calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so it is created once per JVM; its URL is always read back through baseUrl() rather
     * than assumed.
     */
    protected static final BackendServer server = BackendServer.start(0);

    static {
        // Java finishes this initializer before any subclass test runs, so the property is set
        // before app code can read it.
        System.setProperty("api.baseUrl", server.baseUrl());
    }

    /** Android creates the manifest's providers at process start; Robolectric only on first use. */
    @Before
    public void startProviders() {
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "com.NL4Better.FacebookInitProvider");
        // The chat stand-in lives as long as the JVM: each test starts it empty, as a fresh install would.
        com.quickblox.core.server.InProcessServer.reset();
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // A ten-second deadline; each round idles the looper and sleeps 20 ms, so a never-true
        // condition fails with AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs work posted once the condition held; with an already-true condition
        // the loop is skipped, so waitFor(() -> true) just drains the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the app starts and returns its intent. */
    protected static Intent nextStarted() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = app.getNextStartedActivity()) != null);
        return found[0];
    }

    private static final OkHttpClient http = new OkHttpClient();

    /** Posts a form (pairs of name, value) to the backend the app talks to; the JSON answer. */
    protected static JsonObject post(String api, String... pairs) {
        FormBody.Builder form = new FormBody.Builder();
        // Reads two at a time: ("a","1","b","2") gives a=1 and b=2; an odd count throws on pairs[i
        // + 1].
        for (int i = 0; i < pairs.length; i += 2) form.add(pairs[i], pairs[i + 1]);
        return send(api, form.build());
    }

    protected static JsonObject send(String api, RequestBody body) {
        Request request = new Request.Builder().url(server.baseUrl() + "/apis/" + api).post(body).build();
        // Try-with-resources closes the response; a reply that is not a JSON object fails in
        // getAsJsonObject.
        try (okhttp3.Response response = http.newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected static String[] concat(String[] a, String... b) {
        // copyOf pads with nulls that arraycopy then fills: {"userId","7"} plus ("otp","12") gives
        // four entries.
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    protected static String className(Intent intent) {
        // Action-only intents, such as the system settings one, have no component and give null.
        return intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }
}
