// Stand-in for the QuickBlox SDK's QBDevice: the device a push subscription belongs to (its id is
// the device UDID the subscription was created with).
package com.quickblox.messages.model;

import java.io.Serializable;

public class QBDevice implements Serializable {
    private final String id;

    public QBDevice(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
