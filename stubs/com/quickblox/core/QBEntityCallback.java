// Stand-in for the QuickBlox SDK's QBEntityCallback: the answer of an asynchronous request.
package com.quickblox.core;

import android.os.Bundle;

import com.quickblox.core.exception.QBResponseException;

public interface QBEntityCallback<T> {
    void onSuccess(T result, Bundle bundle);

    void onError(QBResponseException e);
}
