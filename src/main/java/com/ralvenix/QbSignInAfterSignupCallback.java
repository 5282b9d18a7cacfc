/*
 * Completes the chat sign-in that follows a chat sign-up. Success hands the QBUser to the login
 * activity's onQbUserLoggedIn; failure dismisses that activity's loader and shows the error as a
 * toast.
 */
package com.ralvenix;

import android.os.Bundle;

import com.ralvenix.utils.AppExtensionsKt;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

public final class QbSignInAfterSignupCallback implements QBEntityCallback<QBUser> {
    /**
     * The login activity is reached through the signInCallback that this sign-up callback holds.
     */
    final QbSignupCallback signupCallback;

    QbSignInAfterSignupCallback(QbSignupCallback signupCallback) {
        this.signupCallback = signupCallback;
    }

    @Override
    public void onError(QBResponseException exception) {
        this.signupCallback.signInCallback.loginActivity.dismissLoader();
        AppExtensionsKt.showToast(this.signupCallback.signInCallback.loginActivity, exception.getMessage());
    }

    @Override
    public void onSuccess(QBUser qbUser, Bundle bundle) {
        this.signupCallback.signInCallback.loginActivity.onQbUserLoggedIn(qbUser);
    }
}
