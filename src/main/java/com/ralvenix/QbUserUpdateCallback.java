package com.ralvenix;

import android.os.Bundle;

import com.ralvenix.utils.AppExtensionsKt;
import com.quickblox.users.model.QBUser;

import f.h.d.d_2;

public final class QbUserUpdateCallback implements d_2<QBUser> {
    final QbSignupCallback signupCallback;

    QbUserUpdateCallback(QbSignupCallback signupCallback) {
        this.signupCallback = signupCallback;
    }

    @Override
    public void a(f.h.d.p.a exception) {
        this.signupCallback.signInCallback.loginActivity.dismissLoader();
        LoginActivity activity = this.signupCallback.signInCallback.loginActivity;
        AppExtensionsKt.showToast(activity, exception.getMessage());
    }

    @Override
    public void b(QBUser qbUser, Bundle bundle) {
        QbSignInCallback signInCallback = this.signupCallback.signInCallback;
        signInCallback.loginActivity.onQbUserLoggedIn(signInCallback.user);
    }
}
