// Stand-in for the QuickBlox video-chat SDK's QBRTCMediaConfig: the audio and video settings of a
// call, kept and read back (the app places no calls).
package com.quickblox.videochat.webrtc;

public final class QBRTCMediaConfig {
    public enum AudioCodec {
        ISAC("ISAC"), OPUS("OPUS");

        private final String description;

        AudioCodec(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    public enum VideoCodec {
        VP8("VP8"), VP9("VP9"), H264("H264");

        private final String description;

        VideoCodec(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    public enum VideoQuality {
        HD_VIDEO(1280, 720), VGA_VIDEO(640, 480), QBGA_VIDEO(320, 240);

        public final int width;
        public final int height;

        VideoQuality(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private static AudioCodec audioCodec = AudioCodec.OPUS;
    private static VideoCodec videoCodec;
    private static boolean useBuildInAEC = true;
    private static boolean audioProcessingEnabled = true;
    private static boolean useOpenSLES;
    private static boolean videoHWAcceleration;
    private static int videoWidth = VideoQuality.VGA_VIDEO.width;
    private static int videoHeight = VideoQuality.VGA_VIDEO.height;
    private static int videoStartBitrate;
    private static int videoFps;

    private QBRTCMediaConfig() {
    }

    public static AudioCodec getAudioCodec() {
        return audioCodec;
    }

    public static void setAudioCodec(AudioCodec codec) {
        audioCodec = codec;
    }

    public static VideoCodec getVideoCodec() {
        return videoCodec;
    }

    public static void setVideoCodec(VideoCodec codec) {
        videoCodec = codec;
    }

    public static boolean isUseBuildInAEC() {
        return useBuildInAEC;
    }

    public static void setUseBuildInAEC(boolean use) {
        useBuildInAEC = use;
    }

    public static boolean isAudioProcessingEnabled() {
        return audioProcessingEnabled;
    }

    public static void setAudioProcessingEnabled(boolean enabled) {
        audioProcessingEnabled = enabled;
    }

    public static boolean isUseOpenSLES() {
        return useOpenSLES;
    }

    public static void setUseOpenSLES(boolean use) {
        useOpenSLES = use;
    }

    public static void setVideoHWAcceleration(boolean enabled) {
        videoHWAcceleration = enabled;
    }

    public static int getVideoWidth() {
        return videoWidth;
    }

    public static void setVideoWidth(int width) {
        videoWidth = width;
    }

    public static int getVideoHeight() {
        return videoHeight;
    }

    public static void setVideoHeight(int height) {
        videoHeight = height;
    }

    public static int getVideoStartBitrate() {
        return videoStartBitrate;
    }

    public static void setVideoStartBitrate(int bitrate) {
        videoStartBitrate = bitrate;
    }

    public static int getVideoFps() {
        return videoFps;
    }

    public static void setVideoFps(int fps) {
        videoFps = fps;
    }
}
