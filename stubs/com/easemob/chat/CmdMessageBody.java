/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.chat.CmdMessageBody, the body of a command (CMD) message,
 * written from the app's calls (new CmdMessageBody("groupChange") in MessageManager.sendGroupChangeNotify).
 */
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {

    public final String action;

    public CmdMessageBody(String action) {
        this.action = action;
    }

    @Override
    String value() {
        return action;
    }
}
