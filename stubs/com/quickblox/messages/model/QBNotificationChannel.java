// Stand-in for the QuickBlox SDK's QBNotificationChannel: the push channel of a subscription.
package com.quickblox.messages.model;

public enum QBNotificationChannel {
    GCM
}
