/*
 * Callback for deleting one QuickBlox push subscription. Success and failure are both only logged
 * under "deleteSubscription", and nothing is retried or reported to the user.
 */
package com.ralvenix;

import android.os.Bundle;

import com.ralvenix.utils.DebugLog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

public final class DeleteSubscriptionCallback implements QBEntityCallback<Void> {
    DeleteSubscriptionCallback() {
    }

    @Override
    public void onSuccess(Void result, Bundle bundle) {
        DebugLog.INSTANCE.log("deleteSubscription", "success");
    }

    @Override
    public void onError(QBResponseException e) {
        DebugLog.INSTANCE.log("deleteSubscription", "failure");
    }
}
