/*
 * Lets the user request a password reset by email. A click on the send button first validates the
 * email field, and only a passing value is posted to the forgot-password endpoint. The loader
 * shown before the post is dismissed through ResetResponseHandler.hideProgress. When the reply's
 * success flag is 1, the server message is toasted and the screen closes. Views are fetched
 * through findViewCached, which caches each lookup for the activity's lifetime.
 */
package com.ralvenix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.NL4Better.R;
import com.google.android.material.button.MaterialButton;
import com.ralvenix.objects.Res;
import com.ralvenix.utils.ApiCallback;
import com.ralvenix.utils.ApiUrls;
import com.ralvenix.utils.AppExtensionsKt;
import com.ralvenix.utils.AppUtils;
import com.ralvenix.utils.RequestHelper;
import com.ralvenix.utils.RequestParams;

import java.util.HashMap;

import com.google.gson.Gson;
import okhttp3.Call;
import okhttp3.FormBody;

public final class ForgotPasswordActivity extends BaseActivity {
   private HashMap viewCache;

   /**
    * Builds the form from RequestParams.buildFormBody, adds the trimmed text of the email field,
    * and enqueues an asynchronous POST whose reply goes to ResetResponseHandler. The loader is
    * shown before anything else so the handler's hideProgress has one to dismiss. Any exception
    * while building or enqueuing is only printed.
    */
   private final void sendResetRequest() {
      try {
         this.showLoader();
         RequestParams requestParams = RequestParams.INSTANCE;
         this.asBaseActivity();
         FormBody.Builder formBody = requestParams.buildFormBody(this);
         AppCompatEditText editEmail = (AppCompatEditText)this.findViewCached(ViewIdResources.editEmail);
         formBody.add("email", AppExtensionsKt.getTextString(editEmail));
         RequestHelper.RequestFactory factory = RequestHelper.factory;
         this.asBaseActivity();
         Call call = factory.createPostRequest(this, formBody.build(), ApiUrls.INSTANCE.getForgotPasswordUrl());
         this.asBaseActivity();
         call.enqueue(new ForgotPasswordActivity.ResetResponseHandler(this));
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Lazily creates the map on first use, then returns the cached view for the id or looks it up
    * once and stores it. A null result from findViewById is stored too, but get returns null
    * again, so the lookup is simply retried on the next call.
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

   private final void setupListeners() {
      ((MaterialButton)this.findViewCached(ViewIdResources.btnSend)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            if(ForgotPasswordActivity.this.validateEmail()) {
               ForgotPasswordActivity.this.sendResetRequest();
            }

         }
      });
   }

   /**
    * Checks run in order and stop at the first failure, which shows its message on the email
    * field. For an empty field, err_email is shown and isValidEmail is never called. For a
    * non-empty value that isValidEmail rejects, err_email_invalid is shown instead.
    */
   private final boolean validateEmail() {
      AppCompatEditText editEmail = (AppCompatEditText)this.findViewCached(ViewIdResources.editEmail);
      String message;
      AppCompatEditText errorField;
      if(AppExtensionsKt.isEmpty(editEmail)) {
         errorField = (AppCompatEditText)this.findViewCached(ViewIdResources.editEmail);
         message = this.getString(R.string.err_email);
         AppExtensionsKt.showError(errorField, message);
         return false;
      } else {
         AppUtils appUtils = AppUtils.INSTANCE;
         AppCompatEditText emailField = (AppCompatEditText)this.findViewCached(ViewIdResources.editEmail);
         if(appUtils.isValidEmail(AppExtensionsKt.getTextString(emailField))) {
            return true;
         } else {
            errorField = (AppCompatEditText)this.findViewCached(ViewIdResources.editEmail);
            message = this.getString(R.string.err_email_invalid);
            AppExtensionsKt.showError(errorField, message);
            return false;
         }
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The layout must be set before setupListeners, because findViewCached resolves ids against
      // the inflated content view.
      this.setContentView(R.layout.activity_forgot_password);
      this.setupListeners();
   }

   /**
    * Inner class, so it can reach the activity's loader and finish().
    */
   public final class ResetResponseHandler extends ApiCallback {
      public ResetResponseHandler(Activity activity) {
         super(activity);
      }

      @Override
      public void hideProgress() {
         ForgotPasswordActivity.this.dismissLoader();
      }

      @Override
      public void onError(String response) {
      }

      @Override
      public void onSuccess(String response) {
         try {
            // An empty body is ignored: no toast and no navigation.
            if(response.length() > 0) {
               Res res = new Gson().fromJson(response, Res.class);
               AppExtensionsKt.showToast(ForgotPasswordActivity.this, res.getMessage());
               // Any value other than 1 leaves the screen open with the message toasted, so the
               // user can correct the address and resend.
               if(res.getSuccess() == 1) {
                  ForgotPasswordActivity.this.finish();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
}
