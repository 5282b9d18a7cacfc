package com.ralvenix;

import android.os.Bundle;

import com.ralvenix.utils.AppExtensionsKt;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

public final class QbUserUpdateCallback implements QBEntityCallback<QBUser> {
    final QbSignupCallback signupCallback;

    QbUserUpdateCallback(QbSignupCallback signupCallback) {
        this.signupCallback = signupCallback;
    }

    @Override
    public void onError(QBResponseException exception) {
        this.signupCallback.signInCallback.loginActivity.dismissLoader();
        LoginActivity activity = this.signupCallback.signInCallback.loginActivity;
        AppExtensionsKt.showToast(activity, exception.getMessage());
    }

    @Override
    public void onSuccess(QBUser qbUser, Bundle bundle) {
        QbSignInCallback signInCallback = this.signupCallback.signInCallback;
        signInCallback.loginActivity.onQbUserLoggedIn(qbUser);
    }
}
