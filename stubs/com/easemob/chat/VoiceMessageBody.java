/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.chat.VoiceMessageBody, written from the app's calls
 * (MessageService logs getRemoteUrl() of a VOICE message). No file upload is rebuilt: the body only carries
 * the url of a recording already stored elsewhere.
 */
package com.easemob.chat;

public class VoiceMessageBody extends MessageBody {

    private final String remoteUrl;

    VoiceMessageBody(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    @Override
    String value() {
        return remoteUrl;
    }
}
