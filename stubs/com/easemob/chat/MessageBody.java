/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.chat.MessageBody, the body of an EMMessage (one per message),
 * written from the app's calls: EMMessage.getBody() is cast to TextMessageBody, VoiceMessageBody or
 * ImageMessageBody, and addBody(...) takes a TextMessageBody or CmdMessageBody.
 */
package com.easemob.chat;

public abstract class MessageBody {

    /** The one text this body carries (text, action or remote url), so that EMMessage can parcel it. */
    abstract String value();
}
