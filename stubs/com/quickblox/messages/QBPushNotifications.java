// Stand-in for the QuickBlox SDK's QBPushNotifications: push subscriptions of the signed-in user,
// kept by the in-process server (no push is sent).
package com.quickblox.messages;

import com.quickblox.core.server.InProcessServer;
import com.quickblox.core.server.Performer;
import com.quickblox.messages.model.QBSubscription;

import java.util.ArrayList;

public final class QBPushNotifications {
    private QBPushNotifications() {
    }

    /** Replaces any subscription of the same device and channel; answers the created one. */
    public static Performer<ArrayList<QBSubscription>> createSubscription(final QBSubscription subscription) {
        return new Performer<>(() -> InProcessServer.createSubscription(subscription));
    }

    public static Performer<ArrayList<QBSubscription>> getSubscriptions() {
        return new Performer<>(InProcessServer::getSubscriptions);
    }

    public static Performer<Void> deleteSubscription(final int subscriptionId) {
        return new Performer<>(() -> {
            InProcessServer.deleteSubscription(subscriptionId);
            return null;
        });
    }
}
