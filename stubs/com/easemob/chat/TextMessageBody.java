/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.chat.TextMessageBody, written from the app's calls
 * (new TextMessageBody(String) in MessageManager and the test/vote screens; getMessage() in MessageService and
 * SelectContactActivity).
 */
package com.easemob.chat;

public class TextMessageBody extends MessageBody {

    private final String message;

    public TextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    String value() {
        return message;
    }
}
