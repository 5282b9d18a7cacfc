/*
 * Collects the sign-up fields, checks them in screen order, stops at the first that fails and
 * shows its error on that field, and then posts them as a form to the sign-up URL. loginType and
 * socialId default to an email sign-up and are replaced when the intent carries "loginType". On
 * success the raw response, the user id and the session id are stored, and OTPActivity opens with
 * isFromSignup. On failure only the server message is shown and the screen stays.
 */
package com.ralvenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.NL4Better.R;
import com.google.gson.Gson;
import com.ralvenix.objects.LoginRes;
import com.ralvenix.utils.ApiCallback;
import com.ralvenix.utils.ApiUrls;
import com.ralvenix.utils.AppExtensionsKt;
import com.ralvenix.utils.AppUtils;
import com.ralvenix.utils.DialogUtils;
import com.ralvenix.utils.RequestHelper;
import com.ralvenix.utils.RequestParams;

import okhttp3.FormBody;

/**
 * Sign-up with email, or the rest of a Google/Facebook sign-up (loginType, socialId, name and
 * email come prefilled from ChooseLoginActivity). Success goes on to the phone code.
 */
public final class SignupActivity extends BaseActivity {
    /**
     * Sent as loginType; it stays "NORMAL" unless the intent supplies another value.
     */
    private String loginType = "NORMAL";
    /**
     * Sent as socialLoginId; for an email sign-up it is sent empty.
     */
    private String socialId = "";

    private EditText field(int id) {
        return (EditText) findViewCached(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        Intent intent = getIntent();
        // Only loginType is tested; socialId, name and email are read whenever it is present.
        if (intent.hasExtra("loginType")) {
            loginType = intent.getStringExtra("loginType");
            socialId = intent.getStringExtra("socialId");
            field(ViewIdResources.editFName).setText(intent.getStringExtra("name"));
            field(ViewIdResources.editEmail).setText(intent.getStringExtra("email"));
        }
        // The date of birth is chosen with a date picker that writes into this field.
        field(ViewIdResources.editDOB).setOnClickListener(view -> DialogUtils.INSTANCE.showDatePicker(this, field(ViewIdResources.editDOB)));
        findViewCached(ViewIdResources.btnSignup).setOnClickListener(view -> {
            if (isValid()) signUp();
        });
    }

    /**
     * Returns true, and marks the field with the message, when the field is empty; callers stop at
     * the first true.
     */
    private boolean isEmpty(int id, String message) {
        if (AppExtensionsKt.isEmpty(field(id))) {
            AppExtensionsKt.showError(field(id), message);
            return true;
        }
        return false;
    }

    /**
     * Returns false at the first failing check, so only one error is shown at a time. The password
     * is checked by isValidPassword and must then equal the confirmation field.
     */
    private boolean isValid() {
        if (isEmpty(ViewIdResources.editFName, getString(R.string.err_name))) return false;
        if (isEmpty(ViewIdResources.editEmail, getString(R.string.err_email))) return false;
        if (!AppUtils.INSTANCE.isValidEmail(AppExtensionsKt.getTextString(field(ViewIdResources.editEmail)))) {
            AppExtensionsKt.showError(field(ViewIdResources.editEmail), getString(R.string.err_email_invalid));
            return false;
        }
        if (isEmpty(ViewIdResources.editPhone, getString(R.string.err_phone))) return false;
        if (isEmpty(ViewIdResources.editDOB, getString(R.string.err_dob))) return false;
        if (!AppUtils.INSTANCE.isValidPassword(AppExtensionsKt.getTextString(field(ViewIdResources.editPass)))) {
            AppExtensionsKt.showError(field(ViewIdResources.editPass), getString(R.string.err_password_weak));
            return false;
        }
        if (!AppExtensionsKt.isSame(field(ViewIdResources.editCnfrmPass), field(ViewIdResources.editPass))) {
            AppExtensionsKt.showError(field(ViewIdResources.editCnfrmPass), getString(R.string.err_password_match));
            return false;
        }
        return true;
    }

    private void signUp() {
        showLoader();
        // The form starts from buildFormBody(this); the sign-up fields are added after it.
        FormBody.Builder formBody = RequestParams.buildFormBody(this);
        formBody.add("firstName", AppExtensionsKt.getTextString(field(ViewIdResources.editFName)));
        formBody.add("email", AppExtensionsKt.getTextString(field(ViewIdResources.editEmail)));
        formBody.add("mobile", AppExtensionsKt.getTextString(field(ViewIdResources.editPhone)));
        formBody.add("birthday", AppExtensionsKt.getTextString(field(ViewIdResources.editDOB)));
        formBody.add("password", AppExtensionsKt.getTextString(field(ViewIdResources.editPass)));
        formBody.add("loginType", loginType);
        formBody.add("socialLoginId", socialId);
        formBody.add("deviceType", "ANDROID");
        // The device token is read from preferences under "deviceToken".
        formBody.add("deviceToken", AppExtensionsKt.getStringPref(this, "deviceToken"));
        RequestHelper.factory.createPostRequest(this, formBody.build(), ApiUrls.INSTANCE.getSignUpUrl())
                .enqueue(new SignupCallback(this));
    }

    public final class SignupCallback extends ApiCallback {
        public SignupCallback(Activity activity) {
            super(activity);
        }

        @Override
        public void hideProgress() {
            // The loader shown in signUp is dismissed here.
            dismissLoader();
        }

        @Override
        public void onError(String response) {
        }

        @Override
        public void onSuccess(String response) {
            LoginRes loginRes = new Gson().fromJson(response, LoginRes.class);
            AppExtensionsKt.showToast(SignupActivity.this, loginRes.getMessage());
            if (loginRes.getSuccess() == 1) {
                AppExtensionsKt.setPref(SignupActivity.this, "login_info", response);
                // String concatenation stores the id as text; an id of 42 is stored as "42".
                AppExtensionsKt.setPref(SignupActivity.this, "userId", "" + loginRes.getResponse().getId());
                AppExtensionsKt.setPref(SignupActivity.this, "sessionId", "" + loginRes.getResponse().getSessionId());
                Intent intent = new Intent(SignupActivity.this, OTPActivity.class);
                intent.putExtra("isFromSignup", true);
                AppExtensionsKt.startNewActivity(SignupActivity.this, intent);
                // Finishing removes sign-up from the back stack, so going back from the code
                // screen does not return here.
                finish();
            }
        }
    }
}
