/*
 * Offers signup, email login, and Google or Facebook login, and carries a social login through to
 * the home screen. A Google or Facebook result gives an id, first name and email, which
 * loginWithSocialAccount posts to the login endpoint. SocialLoginCallback then saves the session
 * and either sends the user to finish signup or starts the QuickBlox chain. That chain signs in
 * (or signs up and then signs in), saves the user, resets the push subscriptions and only then
 * opens MainActivity. A local "finish_login" broadcast closes this screen at any time.
 */
package com.ralvenix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.NL4Better.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.ralvenix.objects.FbRes;
import com.ralvenix.objects.LoginRes;
import com.ralvenix.utils.ApiCallback;
import com.ralvenix.utils.ApiUrls;
import com.ralvenix.utils.AppExtensionsKt;
import com.ralvenix.utils.AppUtils;
import com.ralvenix.utils.DebugLog;
import com.ralvenix.utils.RequestHelper;
import com.ralvenix.utils.RequestParams;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBNotificationChannel;
import com.quickblox.messages.model.QBSubscription;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.FormBody;

import org.json.JSONObject;

public final class ChooseLoginActivity extends BaseActivity {

    /**
     * Gets every activity result in onActivityResult. It is replaced with a new instance each time
     * setupFacebookLogin runs, so it must exist before any result arrives.
     */
    public CallbackManager callbackManager;
    /**
     * Request code for the Google sign-in intent; onActivityResult parses a Google result only
     * when the returned code matches this value.
     */
    private final int signInRequestCode = 9001;
    /**
     * Built in setupGoogleClient during onCreate, and used both to build the sign-in intent and to
     * sign out.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Kept as a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    private FinishLoginReceiver commonReceiver;
    /**
     * Map from view id to view, created lazily by findViewCached.
     */
    private HashMap<Integer, View> viewCache;

    /**
     * Both sign-in clients are set up before any button listener is attached, so a click can never
     * find googleApiClient or callbackManager unset.
     */
    private void setupViews() {
        setupGoogleClient();
        setupFacebookLogin();
        ((MaterialButton) findViewCached(ViewIdResources.btnSignup)).setOnClickListener(view -> {
            asBaseActivity();
            Intent intent = new Intent(this, SignupActivity.class);
            AppExtensionsKt.startNewActivity(this, intent);
        });
        ((MaterialButton) findViewCached(ViewIdResources.btnLogin)).setOnClickListener(view -> {
            asBaseActivity();
            Intent intent = new Intent(this, LoginActivity.class);
            // Email login starts with a plain startActivity, while signup goes through
            // startNewActivity.
            startActivity(intent);
        });

        // The span offsets below are character positions in this exact sentence. "Terms of
        // Service" starts at index 45 and is 16 characters long, so it ends before 61. "Privacy
        // Policy" starts at 101 and is 14 characters long, so it ends before 115. Editing the text
        // means recomputing all four numbers.
        SpannableString spannable = new SpannableString("By signing up for DemoBrand you agree to our Terms of Service. Learn how we process your data in our Privacy Policy.");
        asBaseActivity();
        // Type 1 makes this span open the terms URL; the type 2 span below falls through to the
        // privacy policy branch.
        spannable.setSpan(new LegalLinkSpan(this, 1), 45, 61, 0);
        asBaseActivity();
        spannable.setSpan(new LegalLinkSpan(this, 2), 101, 115, 0);
        ((TextView) findViewCached(ViewIdResources.tvTerms)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewCached(ViewIdResources.tvTerms)).setText(spannable);
        ((MaterialButton) findViewCached(ViewIdResources.btnGoogle)).setOnClickListener(view -> {
            launchGoogleSignIn();
        });
        ((MaterialButton) findViewCached(ViewIdResources.btnFb)).setOnClickListener(view -> {
            // The Facebook result comes back through onActivityResult, which hands it to
            // callbackManager and so to the callback registered in setupFacebookLogin.
            LoginManager.getInstance().logInWithReadPermissions(
                    this,
                    Collections.singletonList("public_profile,email")
            );
        });
    }

    private void setupFacebookLogin() {
        callbackManager = CallbackManager.Factory.create();
        // Logging out first drops any Facebook session left from an earlier login, so each tap
        // goes through a fresh login.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance()
                .registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Only the access token is used; the profile fetch supplies the id, name
                        // and email for the backend login.
                        fetchFacebookProfile(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled or failed Facebook login only shows a toast. No loader has
                        // been shown at this point, so none needs dismissing.
                        AppExtensionsKt.showToast(ChooseLoginActivity.this, getString(R.string.fb_login_cancelled));
                        DebugLog.INSTANCE.log("FB", "onCancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        DebugLog.INSTANCE.log("FB", "onError : " + exception.getMessage());
                        AppExtensionsKt.showToast(ChooseLoginActivity.this, getString(R.string.fb_error));
                    }
                });
    }

    private void setupGoogleClient() {
        // Email and basic profile are requested so that handleSignInResult can read the id,
        // display name and email it requires.
        GoogleSignInOptions options = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, GoogleConnectionFailedListener.INSTANCE)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnectionSuspended(int cause) {
                    }

                    @Override
                    public void onConnected(Bundle bundle) {
                        // Signing out as soon as the client connects clears any Google account
                        // cached from an earlier session before the user picks one.
                        signOutGoogle();
                    }
                })
                .build();
    }

    /**
     * Posts the social id and login type, the device type and the stored push token to the login
     * URL, on top of the shared base form fields. The loader shown here is dismissed through
     * SocialLoginCallback.hideProgress or by a later step of the chain.
     */
    private void loginWithSocialAccount(
            String socialId,
            String loginType,
            String name,
            String email
    ) {
        try {
            showLoader();
            asBaseActivity();
            FormBody.Builder body = RequestParams.INSTANCE.buildFormBody(this);
            body.add("loginType", loginType);
            body.add("socialLoginId", socialId);
            body.add("deviceType", "ANDROID");
            // The push device token saved in preferences is sent with every social login.
            body.add("deviceToken", AppExtensionsKt.getStringPref(this, "deviceToken"));
            asBaseActivity();
            Call call = RequestHelper.factory.createPostRequest(this, body.build(), ApiUrls.INSTANCE.getLoginUrl());
            asBaseActivity();
            // The call runs asynchronously. The social id, type, name and email go along with it
            // so that SignupActivity can receive them when the backend returns an unmatched
            // success code.
            call.enqueue(new SocialLoginCallback(this, socialId, loginType, name, email));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void signOutGoogle() {
        try {
            // The sign-out status goes to SignOutStatusCallback, which ignores it. Any exception
            // thrown here is only printed.
            Auth.GoogleSignInApi.signOut(googleApiClient)
                    .setResultCallback(new SignOutStatusCallback());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void launchGoogleSignIn() {
        // The result returns to onActivityResult under signInRequestCode.
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), signInRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook manager is given every result, whatever the request code.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        try {
            // Only Google results are parsed here. A null result or a missing account field makes
            // requireNonNull throw, and the catch below turns that into a printed stack trace with
            // no message to the user.
            if (requestCode == signInRequestCode) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(Objects.requireNonNull(result));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed or cancelled sign-in is only logged. On success, the id, display name and email
     * must all be non-null before the backend login starts with type "GOOGLE".
     */
    private void handleSignInResult(GoogleSignInResult result) {
        DebugLog.INSTANCE.log("Google login", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = Objects.requireNonNull(result.getSignInAccount());
            DebugLog.INSTANCE.log("handleSignInResult", "" + Objects.requireNonNull(acct.getEmail()));
            String socialId = Objects.requireNonNull(acct.getId());
            // Splitting on a single space and taking index 0 keeps the first word, so "First Last"
            // gives "First". A name without spaces is kept whole, and a leading space would give
            // an empty name.
            String name = Objects.requireNonNull(acct.getDisplayName()).split(" ", -1)[0];
            String email = Objects.requireNonNull(acct.getEmail());
            loginWithSocialAccount(socialId, "GOOGLE", name, email);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_login);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finish_login");
        commonReceiver = new FinishLoginReceiver();
        asBaseActivity();
        // The receiver is registered before the views are built. A local "finish_login" broadcast
        // received any time before onDestroy closes this activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(commonReceiver, intentFilter);
        setupViews();
    }

    @Override
    protected void onDestroy() {
        try {
            asBaseActivity();
            // A failure to unregister is printed rather than thrown, so super.onDestroy always
            // runs.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(commonReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Requests the signed-in user's profile with the fields set below. When a JSON object comes
     * back, it is mapped to FbRes and the backend login starts with type "FACEBOOK". A null object
     * ends the flow with no message.
     */
    public final void fetchFacebookProfile(AccessToken accessToken) {
        GraphRequest fbGraphRequest =
                GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject obj, GraphResponse response) {
                        try {
                            if (obj == null)
                                return;
                            DebugLog.INSTANCE.log("Facebook login response", obj.toString());
                            FbRes fbRes = new Gson().fromJson(
                                    obj.toString(),
                                    new FbProfileTypeToken().getType()
                            );
                            loginWithSocialAccount(fbRes.id, "FACEBOOK", fbRes.firstName, fbRes.email);
                            // Running setupFacebookLogin again logs out of Facebook and registers
                            // a new CallbackManager, so the next Facebook tap starts from a clean
                            // session.
                            setupFacebookLogin();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        Bundle params = new Bundle();
        // Of the fields returned, only the id, first name and email are passed on to the backend
        // login.
        params.putString("fields", "name,link,email,picture.type(large),first_name,last_name");
        fbGraphRequest.setParameters(params);
        fbGraphRequest.executeAsync();
    }

    /**
     * Finishes this activity when the action matches "finish_login", ignoring case. The filter in
     * onCreate already limits delivery to that action.
     */
    public final class FinishLoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("finish_login".equalsIgnoreCase(intent.getAction()))
                    finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Link span for the legal text: type 1 opens the terms, any other type the privacy policy. */
    public static final class LegalLinkSpan extends ClickableSpan {
        private Context context;
        private int type;

        public LegalLinkSpan(Context context, int type) {
            super();
            this.context = context;
            this.type = type;
        }

        @Override
        public void onClick(View widget) {
            if (type == 1)
                AppUtils.INSTANCE.openUrl(context, ApiUrls.INSTANCE.getTermsUrl());
            else
                AppUtils.INSTANCE.openUrl(context, ApiUrls.INSTANCE.getPrivacyPolicyUrl());
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Replaces the default link colour with white and keeps the underline, so both phrases
            // still read as links.
            ds.setColor(ContextCompat.getColor(context, R.color.white));
            ds.setUnderlineText(true);
        }
    }

    /**
     * Stores the QuickBlox user id, and the whole user as JSON, in preferences. It then calls
     * requestQuickBloxId and starts the subscription reset. The loader stays visible until
     * subscribeToPush finishes.
     */
    public final void saveQbUser(QBUser user) {
        AppExtensionsKt.setPref(this, "qb_user_id", user.getId());
        AppExtensionsKt.setPref(this, "qb_user_info", new Gson().toJson(user));
        requestQuickBloxId();
        deleteQbSubscriptions();
    }

    public final void subscribeToPush() {
        QBSubscription subscription = new QBSubscription();
        subscription.setNotificationChannel(QBNotificationChannel.GCM);
        // When DebugLog tracing is enabled, the subscription goes to the development push
        // environment; otherwise it goes to production.
        subscription.setEnvironment(
                DebugLog.INSTANCE.isTraceEnabled() ? QBEnvironment.DEVELOPMENT : QBEnvironment.PRODUCTION);
        asBaseActivity();
        subscription.setDeviceUdid(AppUtils.INSTANCE.getDeviceId(this));
        subscription.setRegistrationID(AppExtensionsKt.getStringPref(this, "deviceToken"));
        QBPushNotifications.createSubscription(subscription).performAsync(
                new QBEntityCallback<ArrayList<QBSubscription>>() {
                    @Override
                    public void onSuccess(ArrayList<QBSubscription> subscriptions, Bundle bundle) {
                        DebugLog.INSTANCE.log("qbSubscribe", "success");
                        // This success ends the login chain: the loader is dismissed, MainActivity
                        // is brought up with CLEAR_TOP and SINGLE_TOP, and this screen finishes.
                        dismissLoader();
                        asBaseActivity();
                        Intent intent = new Intent(ChooseLoginActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        AppExtensionsKt.startNewActivity(ChooseLoginActivity.this, intent);
                        finish();
                    }

                    @Override
                    public void onError(QBResponseException qbResponseException) {
                        DebugLog.INSTANCE.log("qbSubscribe", "failure");
                        // On failure the user stays on this screen with a toast of the QuickBlox
                        // message, and the backend session saved earlier remains in preferences.
                        dismissLoader();
                        AppExtensionsKt.showToast(ChooseLoginActivity.this, qbResponseException.getMessage());
                    }
                });
    }

    @Override
    public void deleteQbSubscriptions() {
        QBPushNotifications.getSubscriptions().performAsync(
                new QBEntityCallback<ArrayList<QBSubscription>>() {
                    @Override
                    public void onSuccess(ArrayList<QBSubscription> subs, Bundle bundle) {
                        subscribeToPush();
                        // A null or empty list leaves nothing to delete.
                        if (subs != null && !subs.isEmpty()) {
                            for (QBSubscription i : subs) {
                                QBPushNotifications.deleteSubscription(i.getId()).performAsync(
                                        new DeleteSubscriptionCallback()
                                );
                            }
                        }
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        e.printStackTrace();
                        subscribeToPush();
                    }
                });
    }

    /**
     * Signs in to QuickBlox with the app's user id as login and the app name string as password.
     * The stored first name becomes the full name and the first profile image becomes the custom
     * data. An HTTP 401 leads to signing up the same user and then signing in. Any other failure
     * dismisses the loader and shows the error.
     */
    public final void loginQuickBlox() {
        showLoader();
        // Obtains the chat service instance before signing in to QuickBlox
        QBChatService.getInstance();
        asBaseActivity();
        // Without stored login info, the user is sent with only login and password, so no name or
        // image is set.
        final LoginRes loginRes = AppUtils.INSTANCE.getLoginInfo(this);
        asBaseActivity();
        final QBUser newUser = new QBUser(AppUtils.INSTANCE.getUserId(this), getString(R.string.app_name));
        if (loginRes != null) {
            newUser.setFullName(loginRes.getResponse().getFirstName());
            // An empty image list stores an empty string as custom data instead of failing on
            // get(0).
            newUser.setCustomData(loginRes.getResponse().getProfileImags().isEmpty()
                    ? ""
                    : loginRes.getResponse().getProfileImags().get(0).getImage());
        }
        QBUsers.signIn(newUser)
                .performAsync(new QBEntityCallback<QBUser>() {
                    @Override
                    public void onSuccess(QBUser user, Bundle args) {
                        DebugLog.INSTANCE.log("qbSignIn", "success");
                        saveQbUser(user);
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        // Only a 401 leads to sign-up. The name and image are set again on the
                        // same newUser before it is sent.
                        if (e.getHttpStatusCode() == 401) {
                            if (loginRes != null) {
                                newUser.setFullName(loginRes.getResponse().getFirstName());
                                newUser.setCustomData(loginRes.getResponse().getProfileImags().isEmpty()
                                        ? ""
                                        : loginRes.getResponse().getProfileImags().get(0).getImage());
                            }
                            QBUsers.signUp(newUser)
                                    .performAsync(new QBEntityCallback<QBUser>() {
                                        @Override
                                        public void onSuccess(QBUser qbUser, Bundle bundle) {
                                            DebugLog.INSTANCE.log("qbSignup", "success");
                                            // The sign-up result itself is not used; this second
                                            // signIn with the same credentials produces the user
                                            // that is saved.
                                            QBUsers.signIn(newUser).performAsync(new QBEntityCallback<QBUser>() {
                                                @Override
                                                public void onSuccess(QBUser user, Bundle args) {
                                                    saveQbUser(user);
                                                }

                                                @Override
                                                public void onError(QBResponseException e) {
                                                    dismissLoader();
                                                    AppExtensionsKt.showToast(ChooseLoginActivity.this, e.getMessage());
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(QBResponseException error) {
                                            DebugLog.INSTANCE.log("qbSignup", "failure");
                                            dismissLoader();
                                            AppExtensionsKt.showToast(ChooseLoginActivity.this, error.getMessage());
                                        }
                                    });
                        } else {
                            DebugLog.INSTANCE.log("qbSignIn", "failure");
                            dismissLoader();
                            AppExtensionsKt.showToast(ChooseLoginActivity.this, e.getMessage());
                        }
                    }
                });
    }

    /**
     * Handles the backend login response and keeps the social details so they can be passed on to
     * SignupActivity.
     */
    public final class SocialLoginCallback extends ApiCallback {
        private String socialId;
        private String loginType;
        private String userName;
        private String email;

        public SocialLoginCallback(
                Activity context,
                String socialId,
                String loginType,
                String userName,
                String email
        ) {
            super(context);
            this.socialId = socialId;
            this.loginType = loginType;
            this.userName = userName;
            this.email = email;
        }

        @Override
        public void hideProgress() {
            // Dismisses the loader shown by loginWithSocialAccount.
            dismissLoader();
        }

        @Override
        public void onSuccess(String response) {
            try {
                // An empty body does nothing.
                if (response.length() > 0) {
                    LoginRes loginRes = new Gson().fromJson(
                            response,
                            LoginRes.class
                    );
                    // Success code 1 saves the raw response, the user id and the session id. An
                    // empty or null gender then sends the user to Signup2Activity, and a set
                    // gender continues to the QuickBlox login. Code 3 shows the backend message.
                    // Any other code opens SignupActivity with the social id, type, name and email
                    // as extras.
                    if (loginRes.getSuccess() == 1) {
                        AppExtensionsKt.setPref(ChooseLoginActivity.this, "login_info", response);
                        // The empty-string prefix turns the id into a string before it is stored.
                        AppExtensionsKt.setPref(ChooseLoginActivity.this, "userId", "" + loginRes.getResponse().getId());
                        AppExtensionsKt.setPref(
                                ChooseLoginActivity.this,
                                "sessionId",
                                "" + loginRes.getResponse().getSessionId()
                        );
                        CharSequence gender = loginRes.getResponse().getGender();
                        if (gender == null || gender.length() == 0) {
                            Intent intent = new Intent(getActivity(), Signup2Activity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            AppExtensionsKt.startNewActivity(ChooseLoginActivity.this, intent);
                            // This screen finishes only in this branch; the other outcomes leave
                            // it open.
                            finish();
                        } else {
                            loginQuickBlox();
                        }
                    } else if (loginRes.getSuccess() == 3) {
                        AppExtensionsKt.showToast(ChooseLoginActivity.this, loginRes.getMessage());
                    } else {
                        Intent intent = new Intent(getActivity(), SignupActivity.class);
                        intent.putExtra("loginType", loginType);
                        intent.putExtra("socialId", socialId);
                        intent.putExtra("name", userName);
                        intent.putExtra("email", email);
                        AppExtensionsKt.startNewActivity(ChooseLoginActivity.this, intent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(String response) {
        }
    }

    @Override
    public View findViewCached(int viewId) {
        if (viewCache == null) {
            viewCache =
                    new HashMap<>();
        }
        View v = viewCache.get(viewId);
        if (v == null) {
            v = findViewById(viewId);
            viewCache.put(viewId, v);
        }
        return v;
    }
}
