/*
 * Screen where the user enters a one-time verification code. onCreate reads the isFromSignup extra
 * before wiring the listeners, because when it is true a new code is requested as soon as the
 * screen opens. Verify, resend and back each post a form built by RequestParams to a different API
 * URL and handle the reply in one of three inner ApiCallback classes. Resend shows the server
 * message; verify saves the login reply and moves on to Signup2Activity on success; back asks the
 * server to delete the user and closes the screen only when that succeeds. Views are looked up
 * once and kept in a per-activity map.
 */
package com.ralvenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.NL4Better.R;
import com.google.android.material.button.MaterialButton;
import com.ralvenix.objects.LoginRes;
import com.ralvenix.objects.OTPRes;
import com.ralvenix.objects.Res;
import com.ralvenix.utils.ApiCallback;
import com.ralvenix.utils.ApiUrls;
import com.ralvenix.utils.AppExtensionsKt;
import com.ralvenix.utils.AppUtils;
import com.ralvenix.utils.RequestHelper;
import com.ralvenix.utils.RequestParams;
import com.mukesh.OtpView;

import java.util.HashMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import okhttp3.Call;
import okhttp3.FormBody;

public final class OTPActivity extends BaseActivity {
    /**
     * Taken from the isFromSignup extra; stays false when the extra is absent or reading it
     * throws.
     */
    private boolean fromSignup;
    /**
     * Maps view ids to views found by findViewCached and is created on the first lookup.
     */
    private HashMap viewCache;

    private final void setupListeners() {
        // Depends on readIntentExtras having run first in onCreate; otherwise fromSignup would
        // still be false here.
        if (fromSignup) {
            resendOtp();
        }
        ((OtpView) findViewCached(ViewIdResources.otpView)).requestFocus();
        ((MaterialButton) findViewCached(ViewIdResources.btnVerify)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                OtpView otpView = (OtpView) OTPActivity.this.findViewCached(ViewIdResources.otpView);
                // An empty field only shows a toast. No request is sent and no loader is shown.
                if (AppExtensionsKt.isEmpty(otpView)) {
                    AppExtensionsKt.showToast(OTPActivity.this, "Enter 6 digit code");
                    return;
                }

                AppUtils appUtils = AppUtils.INSTANCE;
                BaseActivity activity = OTPActivity.this;
                activity.asBaseActivity();
                appUtils.hideKeyboard(activity, otpView);
                OTPActivity.this.verifyOtp();
            }
        });
        ((TextView) findViewCached(ViewIdResources.tvResend)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                OTPActivity.this.resendOtp();
            }
        });
    }

    private final void readIntentExtras() {
        try {
            Intent intent = getIntent();
            // getExtras is null when the intent carries no extras, so the key is checked only when
            // a bundle exists.
            if (intent.getExtras() != null) {
                intent = getIntent();
                Bundle extras = intent.getExtras();
                if (extras.containsKey("isFromSignup")) {
                    this.fromSignup = getIntent().getBooleanExtra("isFromSignup", false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View findViewCached(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        // A miss calls findViewById and stores the result even when it is null. A stored null
        // reads as a miss next time, so an id absent from the layout is looked up again on every
        // call.
        View view = (View) this.viewCache.get(Integer.valueOf(viewId));
        if (view == null) {
            view = findViewById(viewId);
            this.viewCache.put(Integer.valueOf(viewId), view);
        }
        return view;
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly. It requests deletion of the pending user, and
        // CancelCallback finishes the activity only when the server reports success 1.
        cancelSignup();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_otp);
        readIntentExtras();
        setupListeners();
    }

    public final void cancelSignup() {
        try {
            RequestParams requestParams = RequestParams.INSTANCE;
            asBaseActivity();
            FormBody.Builder formBuilder = requestParams.buildFormBody(this);
            RequestHelper.RequestFactory factory = RequestHelper.factory;
            asBaseActivity();
            // No loader is shown for this request, to match CancelCallback.hideProgress, which
            // does nothing.
            Call call = factory.createPostRequest(this, formBuilder.build(), ApiUrls.INSTANCE.getDeleteUserUrl());
            asBaseActivity();
            call.enqueue(new CancelCallback(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void resendOtp() {
        try {
            // The loader shown here is dismissed by ResendCallback.hideProgress.
            showLoader();
            RequestParams requestParams = RequestParams.INSTANCE;
            asBaseActivity();
            FormBody.Builder formBuilder = requestParams.buildFormBody(this);
            RequestHelper.RequestFactory factory = RequestHelper.factory;
            asBaseActivity();
            Call call = factory.createPostRequest(this, formBuilder.build(), ApiUrls.INSTANCE.getResendOtpUrl());
            asBaseActivity();
            call.enqueue(new ResendCallback(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void verifyOtp() {
        try {
            showLoader();
            RequestParams requestParams = RequestParams.INSTANCE;
            asBaseActivity();
            FormBody.Builder formBuilder = requestParams.buildFormBody(this);
            OtpView otpView = (OtpView) findViewCached(ViewIdResources.otpView);
            // The form carries the base fields from RequestParams plus an otp field holding the
            // text entered in the OtpView.
            formBuilder.add("otp", AppExtensionsKt.getTextString(otpView));
            RequestHelper.RequestFactory factory = RequestHelper.factory;
            asBaseActivity();
            Call call = factory.createPostRequest(this, formBuilder.build(), ApiUrls.INSTANCE.getUserVerificationUrl());
            asBaseActivity();
            call.enqueue(new LoginCallback(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final class ResendCallback extends ApiCallback {
        /**
         * Error bodies are not shown to the user.
         */
        @Override
        public void onError(String response) {
        }

        @Override
        public void hideProgress() {
            OTPActivity.this.dismissLoader();
        }

        @Override
        public void onSuccess(String response) {
            try {
                // An empty body returns without a toast. A null body throws inside the try, and
                // the exception is only printed.
                if ((response.length() > 0 ? 1 : null) == null) {
                    return;
                }

                // Only the message of the parsed reply is used, and it is shown whatever the
                // outcome.
                OTPRes otpRes = new com.google.gson.Gson().fromJson(response, OTPRes.class);
                AppExtensionsKt.showToast(OTPActivity.this, otpRes.message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public ResendCallback(Activity context) {
            super(context);
        }
    }

    public final class LoginCallback extends ApiCallback {
        @Override
        public void onError(String response) {
        }

        @Override
        public void hideProgress() {
            OTPActivity.this.dismissLoader();
        }

        @Override
        public void onSuccess(String response) {
            try {
                if ((response.length() > 0 ? 1 : null) == null) {
                    return;
                }

                LoginRes loginRes = new com.google.gson.Gson().fromJson(response, LoginRes.class);
                AppExtensionsKt.showToast(OTPActivity.this, loginRes.getMessage());
                // Only success equal to 1 counts as verified. Any other value, for example 0,
                // keeps the user on this screen with the code field cleared for another attempt.
                if (loginRes.getSuccess() == 1) {
                    // Screens listening for finish_signup_activity receive this local broadcast.
                    // The raw JSON reply is saved under login_info before Signup2Activity starts
                    // and this screen finishes.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("finish_signup_activity"));
                    AppExtensionsKt.setPref(OTPActivity.this, "login_info", response);
                    Intent intent = new Intent(getActivity(), Signup2Activity.class);
                    AppExtensionsKt.startNewActivity(OTPActivity.this, intent);
                    OTPActivity.this.finish();
                    return;
                }

                OtpView otpView = (OtpView) OTPActivity.this.findViewCached(ViewIdResources.otpView);
                AppExtensionsKt.setText(otpView, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public LoginCallback(Activity context) {
            super(context);
        }
    }

    public final class CancelCallback extends ApiCallback {
        @Override
        public void onError(String response) {
        }

        /**
         * Left empty because cancelSignup never shows a loader.
         */
        @Override
        public void hideProgress() {
        }

        @Override
        public void onSuccess(String response) {
            try {
                if ((response.length() > 0 ? 1 : null) == null) {
                    return;
                }

                Res res = new com.google.gson.Gson().fromJson(response, Res.class);
                // Stored user preferences are cleared and the screen closes only on success 1;
                // otherwise the user stays here and no message appears.
                if (res.getSuccess() == 1) {
                    AppUtils.INSTANCE.clearUserPrefs(getActivity());
                    OTPActivity.this.finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public CancelCallback(Activity context) {
            super(context);
        }
    }
}
