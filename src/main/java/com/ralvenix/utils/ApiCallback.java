/*
 * Adapts OkHttp's Callback to an Activity: subclasses supply hideProgress, onError and onSuccess,
 * and this class decides which one runs and on which thread. Every outcome first posts
 * hideProgress to the UI thread while the activity is not finishing. A network failure toasts the
 * exception message and reports it to onError. A 2xx body is parsed into Res: a success value of 4
 * clears user data and restarts at the login screen, and any other value hands the raw body to
 * onSuccess. A non-2xx body goes to onError.
 */
package com.ralvenix.utils;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.ralvenix.ChooseLoginActivity;
import com.ralvenix.objects.Res;
import com.ralvenix.qbUtils.QbChatSession;
import com.ralvenix.qbUtils.QbUserPrefs;

import java.io.IOException;

import kotlin.text.Charsets;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class ApiCallback implements Callback {
    private final Activity activity;

    public abstract void hideProgress();

    public abstract void onError(String message);

    public abstract void onSuccess(String response);

    public ApiCallback(Activity activity) {
        this.activity = activity;
    }

    public final Activity getActivity() {
        return this.activity;
    }

    @Override
    public void onFailure(Call call, IOException iOException) {
        // The UI work is skipped once the activity is finishing, but onError below still runs, and
        // it runs on the OkHttp callback thread rather than the UI thread.
        if (!this.activity.isFinishing()) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    ApiCallback.this.hideProgress();
                    AppExtensionsKt.showToast(ApiCallback.this.getActivity(), iOException.getLocalizedMessage());
                }
            });
        }
        DebugLog.INSTANCE.log("onMainFailure", iOException.getLocalizedMessage());
        onError(iOException.getLocalizedMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!this.activity.isFinishing()) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    ApiCallback.this.hideProgress();
                }
            });
        }
        if (response.isSuccessful()) {
            ResponseBody body = response.body();
            // A response body can be read only once, so it is read into a string here, and that
            // string serves both the Gson parse and onSuccess.
            String bodyString = body.source().readString(Charsets.UTF_8);
            try {
                // A status of 4 ends the session: clear local data and return to the login screen
                if (new Gson().fromJson(bodyString, Res.class).getSuccess() == 4) {
                    DebugLog.INSTANCE.log("onSuccess", bodyString);
                    QbUserPrefs.INSTANCE.clear();
                    QbChatSession.INSTANCE.logout();
                    if (!this.activity.isFinishing()) {
                        this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                AppUtils.INSTANCE.clearUserPrefs(ApiCallback.this.getActivity());
                                LocalBroadcastManager.getInstance(ApiCallback.this.getActivity()).sendBroadcast(new Intent("finish_activity"));
                                Intent intent = new Intent(ApiCallback.this.getActivity(), ChooseLoginActivity.class);
                                // CLEAR_TOP with SINGLE_TOP reuses a login activity already in the
                                // task and drops everything above it, instead of stacking a new
                                // copy.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                AppExtensionsKt.startNewActivity(ApiCallback.this.getActivity(), intent);
                                Toast.makeText(ApiCallback.this.getActivity(), "Logged Out", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // The logout path ends here, so neither onSuccess nor onError is called for
                    // this response.
                    return;
                }
            } catch (Exception e) {
                // A body that fails to parse reports onError here, and onSuccess is not called.
                AppUtils.INSTANCE.logException(e);
                onError(e.getLocalizedMessage());
                return;
            }
            // If the activity is finishing, the body is neither logged nor passed on, and
            // onSuccess is never called.
            if (!this.activity.isFinishing()) {
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        DebugLog.INSTANCE.log(response.request().url().toString(), bodyString);
                        ApiCallback.this.onSuccess(bodyString);
                    }
                });
                return;
            }
            return;
        }
        // Any non-2xx status, such as 404 or 500, passes its raw body text to onError unparsed, on
        // the UI thread.
        ResponseBody errorBody = response.body();
        String errorString = errorBody.source().readString(Charsets.UTF_8);
        if (!this.activity.isFinishing()) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    DebugLog.INSTANCE.log("onFailure", errorString);
                    ApiCallback.this.onError(errorString);
                }
            });
        }
    }
}
