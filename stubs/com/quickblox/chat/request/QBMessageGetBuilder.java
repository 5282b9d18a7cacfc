// Stand-in for the QuickBlox SDK's QBMessageGetBuilder: the request builder of a dialog's message
// history (QBRestChatService.getDialogMessages); filters, sort, skip and limit as QBRequestGetBuilder.
package com.quickblox.chat.request;

import com.quickblox.core.request.QBRequestGetBuilder;

public class QBMessageGetBuilder extends QBRequestGetBuilder {
}
