// Stand-in for the QuickBlox SDK's LogLevel (the SDK's log verbosity).
package com.quickblox.core;

public enum LogLevel {
    NOTHING, DEBUG
}
