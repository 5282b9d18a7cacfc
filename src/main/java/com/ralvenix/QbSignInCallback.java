/*
 * Receives the QuickBlox sign-in result for LoginActivity.registerQbUser. Success hands the user
 * to onQbUserLoggedIn. An HTTP 401 leads to signing the same QBUser up through QbSignupCallback,
 * which then signs in again. Any other error ends the chain with the loader dismissed and the
 * message toasted.
 */
package com.ralvenix;

import android.os.Bundle;

import com.ralvenix.objects.LoginRes;
import com.ralvenix.utils.AppExtensionsKt;
import com.ralvenix.utils.DebugLog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import kotlin.jvm.internal.Ref;

public final class QbSignInCallback implements QBEntityCallback<QBUser> {
    final LoginActivity loginActivity;
    final QBUser user;
    final Ref.ObjectRef loginRef;

    QbSignInCallback(LoginActivity loginActivity, QBUser user, Ref.ObjectRef loginRef) {
        this.loginActivity = loginActivity;
        this.user = user;
        this.loginRef = loginRef;
    }

    @Override
    public void onError(QBResponseException exception) {
        // 401 on sign-in: sign the user up, then sign in again
        if(exception.getHttpStatusCode() == 401) {
            // When no login info was stored, the sign-up goes ahead with only the id and app name.
            if(this.loginRef.element != null) {
                this.user.setFullName(((LoginRes)this.loginRef.element).getResponse().getFirstName());
                // Custom data is the first profile image, or "" when the list is empty.
                this.user.setCustomData(((LoginRes)this.loginRef.element).getResponse().getProfileImags().isEmpty() ? ""
                        : ((LoginRes)this.loginRef.element).getResponse().getProfileImags().get(0).getImage());
            }

            // The callback is passed this instance so the sign-up step can reuse the same activity
            // and QBUser.
            QBUsers.signUp(this.user).performAsync(new QbSignupCallback(this));
        } else {
            DebugLog.INSTANCE.log("qbSignIn", "failure");
            this.loginActivity.dismissLoader();
            AppExtensionsKt.showToast(this.loginActivity, exception.getMessage());
        }

    }

    @Override
    public void onSuccess(QBUser qbUser, Bundle bundle) {
        DebugLog.INSTANCE.log("qbSignIn", "success");
        this.loginActivity.onQbUserLoggedIn(qbUser);
    }
}
