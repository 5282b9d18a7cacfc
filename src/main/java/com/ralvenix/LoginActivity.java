/*
 * Signs a user in with email and password, then chains into QuickBlox sign-in and push
 * subscription before opening the main screen. LoginResponseHandler stores the session values and
 * picks the next step: Signup2Activity when gender is blank, OTPActivity for an unverified mobile,
 * otherwise registerQbUser. QbSignInCallback (signing up on a 401) leads to onQbUserLoggedIn,
 * which stores the QuickBlox user, clears old push subscriptions and calls subscribeNotifications.
 * Only that last success opens MainActivity and finishes this screen. registerQbUser shows the
 * loader again, and every end of the asynchronous chain, whether success or error, dismisses it.
 */
package com.ralvenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.NL4Better.R;
import com.google.android.material.button.MaterialButton;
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
import java.util.HashMap;

import com.google.gson.Gson;
import kotlin.jvm.internal.Ref;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import okhttp3.Call;
import okhttp3.FormBody;

public final class LoginActivity extends BaseActivity {
   private HashMap viewCache;

   /**
    * Posts the credentials together with fixed loginType and deviceType values and the saved
    * "deviceToken" preference. The reply goes to LoginResponseHandler, whose hideProgress
    * dismisses the loader shown here. Exceptions are only printed.
    */
   private final void performLogin() {
      try {
         this.showLoader();
         RequestParams requestParams = RequestParams.INSTANCE;
         this.asBaseActivity();
         FormBody.Builder formBody = requestParams.buildFormBody(this);
         AppCompatEditText editEmail = (AppCompatEditText)this.findViewCached(ViewIdResources.editEmail);
         formBody.add("email", AppExtensionsKt.getTextString(editEmail));
         AppCompatEditText editPass = (AppCompatEditText)this.findViewCached(ViewIdResources.editPass);
         formBody.add("password", AppExtensionsKt.getTextString(editPass));
         formBody.add("loginType", "NORMAL");
         formBody.add("deviceType", "ANDROID");
         // The same stored token later becomes the push registration ID in subscribeNotifications.
         formBody.add("deviceToken", AppExtensionsKt.getStringPref(this, "deviceToken"));
         RequestHelper.RequestFactory factory = RequestHelper.factory;
         this.asBaseActivity();
         Call call = factory.createPostRequest(this, formBody.build(), ApiUrls.INSTANCE.getLoginUrl());
         this.asBaseActivity();
         call.enqueue(new LoginActivity.LoginResponseHandler(this));
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private final void setupListeners() {
      ((TextView)this.findViewCached(ViewIdResources.tvForgotPass)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            BaseActivity activity = LoginActivity.this;
            activity.asBaseActivity();
            Intent intent = new Intent(activity, ForgotPasswordActivity.class);
            AppExtensionsKt.startNewActivity(LoginActivity.this, intent);
         }
      });
      ((MaterialButton)this.findViewCached(ViewIdResources.btnLogin)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // Login is attempted only after validateInputs passes.
            if(LoginActivity.this.validateInputs()) {
               LoginActivity.this.performLogin();
            }

         }
      });
   }

   /**
    * Checks stop at the first failure and show its message on the field at fault, in this order:
    * email empty, email format, password empty. The password is only checked for being non-empty.
    * For example, a valid email with an empty password shows err_password.
    */
   private final boolean validateInputs() {
      AppCompatEditText inputField = (AppCompatEditText)this.findViewCached(ViewIdResources.editEmail);
      AppCompatEditText errorField;
      String message;
      if(AppExtensionsKt.isEmpty(inputField)) {
         errorField = (AppCompatEditText)this.findViewCached(ViewIdResources.editEmail);
         message = this.getString(R.string.err_email);
         AppExtensionsKt.showError(errorField, message);
         return false;
      } else {
         AppUtils appUtils = AppUtils.INSTANCE;
         AppCompatEditText emailField = (AppCompatEditText)this.findViewCached(ViewIdResources.editEmail);
         if(!appUtils.isValidEmail(AppExtensionsKt.getTextString(emailField))) {
            errorField = (AppCompatEditText)this.findViewCached(ViewIdResources.editEmail);
            message = this.getString(R.string.err_email_invalid);
            AppExtensionsKt.showError(errorField, message);
            return false;
         } else {
            inputField = (AppCompatEditText)this.findViewCached(ViewIdResources.editPass);
            if(AppExtensionsKt.isEmpty(inputField)) {
               errorField = (AppCompatEditText)this.findViewCached(ViewIdResources.editPass);
               message = this.getString(R.string.err_password);
               AppExtensionsKt.showError(errorField, message);
               return false;
            } else {
               return true;
            }
         }
      }
   }

   @Override
   public void deleteQbSubscriptions() {
      QBPushNotifications.getSubscriptions().performAsync(new QBEntityCallback<ArrayList<QBSubscription>>() {
         @Override
         public void onError(QBResponseException exception) {
            exception.printStackTrace();
            LoginActivity.this.subscribeNotifications();
         }

         @Override
         public void onSuccess(ArrayList<QBSubscription> subscriptions, Bundle bundle) {
            // A null or empty list skips deletion and goes straight to subscribing.
            if(subscriptions != null && !subscriptions.isEmpty()) {
               for (QBSubscription subscription : subscriptions) {
                  Integer id = subscription.getId();
                  QBPushNotifications.deleteSubscription(id).performAsync(new DeleteSubscriptionCallback());
               }
            }

            LoginActivity.this.subscribeNotifications();
         }
      });
   }

   /**
    * Same lazy per-id cache as the other screens: a view is looked up once and then served from
    * the map.
    */
   @Override
   public View findViewCached(int viewId) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap<>();
      }

      View view = (View)this.viewCache.get(viewId);
      if(view == null) {
         view = this.findViewById(viewId);
         this.viewCache.put(viewId, view);
      }

      return view;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Only request code 1 with RESULT_OK closes this screen; every other result is passed to the
      // superclass and otherwise ignored.
      if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
         this.finish();
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_login);
      // The layout is set before setupListeners so findViewCached can resolve the button and text
      // view ids.
      this.setupListeners();
   }

   /**
    * Persists the QuickBlox id and the full user as JSON before the subscription steps run. The
    * chain continues through deleteQbSubscriptions and ends in subscribeNotifications.
    */
   public final void onQbUserLoggedIn(QBUser user) {
      Integer id = user.getId();
      AppExtensionsKt.setPref(this, "qb_user_id", id);
      String userJson = new Gson().toJson(user);
      AppExtensionsKt.setPref(this, "qb_user_info", userJson);
      this.requestQuickBloxId();
      this.deleteQbSubscriptions();
   }

   /**
    * Builds a QBUser from the stored app user id and the app name string. The loginRef wrapper
    * carries the result of getLoginInfo into QbSignInCallback, which reads it only on a 401 to
    * fill the name and picture before signing up.
    */
   public final void registerQbUser() {
      this.showLoader();
      QBChatService.getInstance();
      Ref.ObjectRef loginRef = new Ref.ObjectRef<>();
      AppUtils appUtils = AppUtils.INSTANCE;
      this.asBaseActivity();
      loginRef.element = appUtils.getLoginInfo(this);
      appUtils = AppUtils.INSTANCE;
      this.asBaseActivity();
      String userId = appUtils.getUserId(this);
      String appName = this.getString(R.string.app_name);
      QBUser user = new QBUser(userId, appName);
      QBUsers.signIn(user).performAsync(new QbSignInCallback(this, user, loginRef));
   }

   /**
    * Registers this device on the GCM channel, using the device id from AppUtils and the stored
    * token. Success dismisses the loader, opens MainActivity with CLEAR_TOP|SINGLE_TOP and
    * finishes this screen. Failure dismisses the loader and toasts the error, leaving the user on
    * the login screen.
    */
   public final void subscribeNotifications() {
      QBSubscription subscription = new QBSubscription();
      subscription.setNotificationChannel(QBNotificationChannel.GCM);
      // The environment follows DebugLog's trace switch: DEVELOPMENT when tracing is enabled,
      // PRODUCTION otherwise.
      subscription.setEnvironment(DebugLog.INSTANCE.isTraceEnabled() ? QBEnvironment.DEVELOPMENT
              : QBEnvironment.PRODUCTION);
      AppUtils appUtils = AppUtils.INSTANCE;
      this.asBaseActivity();
      subscription.setDeviceUdid(appUtils.getDeviceId(this));
      subscription.setRegistrationID(AppExtensionsKt.getStringPref(this, "deviceToken"));
      QBPushNotifications.createSubscription(subscription).performAsync(new QBEntityCallback<ArrayList<QBSubscription>>() {
         @Override
         public void onError(QBResponseException exception) {
            DebugLog.INSTANCE.log("qbSubscribe", "failure");
            LoginActivity.this.dismissLoader();
            AppExtensionsKt.showToast(LoginActivity.this, exception.getMessage());
         }

         @Override
         public void onSuccess(ArrayList<QBSubscription> subscriptions, Bundle bundle) {
            DebugLog.INSTANCE.log("qbSubscribe", "success");
            LoginActivity.this.dismissLoader();
            BaseActivity activity = LoginActivity.this;
            activity.asBaseActivity();
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            AppExtensionsKt.startNewActivity(LoginActivity.this, intent);
            LoginActivity.this.finish();
         }
      });
   }

   /**
    * Inner class, so it can store preferences and navigate on behalf of the activity.
    */
   public final class LoginResponseHandler extends ApiCallback {
      public LoginResponseHandler(Activity activity) {
         super(activity);
      }

      @Override
      public void hideProgress() {
         LoginActivity.this.dismissLoader();
      }

      @Override
      public void onError(String response) {
      }

      @Override
      public void onSuccess(String response) {
         try {
            // An empty body is ignored; any parse failure is printed by the catch.
            if(response.length() > 0) {
               LoginRes loginRes = new Gson().fromJson(response, LoginRes.class);
               AppExtensionsKt.showToast(LoginActivity.this, loginRes.getMessage());
               // On success, broadcasts "finish_login" locally and stores the raw response as
               // "login_info" plus the id and session id as strings, all before any navigation.
               if(loginRes.getSuccess() == 1) {
                  LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(new Intent("finish_login"));
                  AppExtensionsKt.setPref(LoginActivity.this, "login_info", response);
                  AppExtensionsKt.setPref(LoginActivity.this, "userId", "" + loginRes.getResponse().getId());
                  AppExtensionsKt.setPref(LoginActivity.this, "sessionId", "" + loginRes.getResponse().getSessionId());
                  CharSequence gender = loginRes.getResponse().getGender();
                  Intent intent;
                  // A blank gender means the profile is incomplete, so the else branch opens
                  // Signup2Activity instead of signing in to QuickBlox.
                  if(gender != null && gender.length() != 0) {
                     if(loginRes == null) {
                        LoginActivity.this.registerQbUser();
                        return;
                     }

                     CharSequence mobile = loginRes.getResponse().getMobile();
                     // Without a mobile number there is nothing to verify, so the user goes
                     // straight to QuickBlox sign-in.
                     if(mobile == null || mobile.length() == 0) {
                        LoginActivity.this.registerQbUser();
                        return;
                     }

                     // Only an explicit "0" sends the user to OTP verification
                     CharSequence otpVerified = loginRes.getResponse().getIsOtpVerified();
                     if(otpVerified == null || otpVerified.length() == 0
                             || !"0".equals(loginRes.getResponse().getIsOtpVerified())) {
                        // This return skips the finish() below, so the login screen stays open
                        // until subscribeNotifications succeeds and finishes it.
                        LoginActivity.this.registerQbUser();
                        return;
                     }

                     intent = new Intent(this.getActivity(), OTPActivity.class);
                     // Tells OTPActivity the flow came from signup.
                     intent.putExtra("isFromSignup", true);
                     intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                     AppExtensionsKt.startNewActivity(LoginActivity.this, intent);
                  } else {
                     intent = new Intent(this.getActivity(), Signup2Activity.class);
                     intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                     AppExtensionsKt.startNewActivity(LoginActivity.this, intent);
                  }

                  // Reached only on the OTP and Signup2Activity paths.
                  LoginActivity.this.finish();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
}
