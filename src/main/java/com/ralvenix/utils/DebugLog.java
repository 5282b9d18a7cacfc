/*
 * Writes debug messages to Logcat at error level, but only while the enabled flag is set. Long
 * messages are split so that no single Logcat call gets more than 4000 characters.
 */
package com.ralvenix.utils;

import android.util.Log;

import kotlin.text.StringsKt;

public final class DebugLog {
    private static boolean enabled;
    public static final DebugLog INSTANCE = new DebugLog();
    private static boolean traceEnabled;

    private DebugLog() {
    }

    interface LogWriter {
        void write(String message);
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            INSTANCE.logChunked(msg, new LogcatWriter(tag));
        }
    }

    // Writes the message line by line, each line in chunks of at most 4000 characters
    private final void logChunked(String message, LogWriter writer) {
        // A null message is written as the text null. An empty message writes nothing, because the
        // loop below never runs.
        if (message == null) {
            writer.write("null");
            return;
        }
        int length = message.length();
        int start = 0;
        while (start < length) {
            int end = StringsKt.indexOf(message, '\n', start, false);
            if (end == -1) {
                end = length;
            }
            while (true) {
                // This splits overlong lines: a 9000-character line is written as characters
                // 0-4000, 4000-8000 and 8000-9000.
                int min = Math.min(end, start + 4000);
                String chunk = message.substring(start, min);
                writer.write(chunk);
                if (min >= end) {
                    // Adding one skips the newline itself, so ab, newline, cd writes ab and then
                    // cd. A blank line between two newlines is written as an empty chunk.
                    start = min + 1;
                    break;
                }
                start = min;
            }
        }
    }

    public static final class LogcatWriter implements LogWriter {
        final String tag;

        LogcatWriter(String tag) {
            this.tag = tag;
        }

        @Override
        public void write(String message) {
            Log.e(this.tag, message);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isTraceEnabled() {
        return traceEnabled;
    }
}
