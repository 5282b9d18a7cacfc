// Stand-in for the QuickBlox video-chat SDK's QBRTCConfig: the call timers (kept only; the app
// places no calls).
package com.quickblox.videochat.webrtc;

public final class QBRTCConfig {
    private static long answerTimeInterval;
    private static int disconnectTime;
    private static long dialingTimeInterval;

    private QBRTCConfig() {
    }

    public static void setAnswerTimeInterval(long seconds) {
        answerTimeInterval = seconds;
    }

    public static void setDisconnectTime(int seconds) {
        disconnectTime = seconds;
    }

    public static void setDialingTimeInterval(long seconds) {
        dialingTimeInterval = seconds;
    }
}
