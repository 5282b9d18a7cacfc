// Stand-in for the QuickBlox SDK's Performer: a request to the (here in-process) QuickBlox server,
// run synchronously by perform() or on the main looper by performAsync(), like the SDK delivers
// its callbacks on the main thread.
package com.quickblox.core.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

public final class Performer<T> {
    /** The work of one request against InProcessServer. */
    public interface Task<T> {
        T run() throws QBResponseException;
    }

    private final Task<T> task;

    public Performer(Task<T> task) {
        this.task = task;
    }

    public T perform() throws QBResponseException {
        return task.run();
    }

    /** Runs the request on the main looper, then answers the callback there. */
    public void performAsync(final QBEntityCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = task.run();
                } catch (QBResponseException e) {
                    if (callback != null) callback.onError(e);
                    return;
                }
                if (callback != null) callback.onSuccess(result, new Bundle());
            }
        });
    }
}
