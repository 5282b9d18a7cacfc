// Stand-in for the QuickBlox SDK's QBEnvironment: the push environment of a subscription.
package com.quickblox.messages.model;

public enum QBEnvironment {
    DEVELOPMENT, PRODUCTION
}
