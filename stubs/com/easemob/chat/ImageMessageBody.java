/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.chat.ImageMessageBody, written from the app's calls
 * (MessageService logs getRemoteUrl() of an IMAGE message). No file upload is rebuilt: the body only carries
 * the url of an image already stored elsewhere.
 */
package com.easemob.chat;

public class ImageMessageBody extends MessageBody {

    private final String remoteUrl;

    ImageMessageBody(String remoteUrl) {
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
