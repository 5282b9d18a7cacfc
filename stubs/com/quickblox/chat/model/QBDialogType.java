// Stand-in for the QuickBlox SDK's QBDialogType: the kind of a chat dialog.
package com.quickblox.chat.model;

/**
 * The SDK enum also has getCode(), giving 1, 2 and 3; this one has none.
 */
public enum QBDialogType {
    PUBLIC_GROUP, GROUP, PRIVATE
}
