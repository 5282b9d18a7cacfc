// Stand-in for the QuickBlox SDK's QBSubscription: a push subscription of the signed-in user for
// one device, channel and registration token; the server gives its id.
package com.quickblox.messages.model;

import java.io.Serializable;

public class QBSubscription implements Serializable {
    private Integer id;
    private QBNotificationChannel notificationChannel;
    private QBEnvironment environment;
    private String deviceUdid;
    private String registrationID;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public QBNotificationChannel getNotificationChannel() {
        return notificationChannel;
    }

    public void setNotificationChannel(QBNotificationChannel notificationChannel) {
        this.notificationChannel = notificationChannel;
    }

    public QBEnvironment getEnvironment() {
        return environment;
    }

    public void setEnvironment(QBEnvironment environment) {
        this.environment = environment;
    }

    public String getDeviceUdid() {
        return deviceUdid;
    }

    public void setDeviceUdid(String deviceUdid) {
        this.deviceUdid = deviceUdid;
    }

    public String getRegistrationID() {
        return registrationID;
    }

    public void setRegistrationID(String registrationID) {
        this.registrationID = registrationID;
    }

    public QBDevice getDevice() {
        return new QBDevice(deviceUdid);
    }

    @Override
    public String toString() {
        return "QBSubscription{id=" + id + ", channel=" + notificationChannel + ", environment="
                + environment + ", device=" + deviceUdid + "}";
    }
}
