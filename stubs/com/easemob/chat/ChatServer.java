/*
 * Part of the Easemob chat SDK 2.x stand-in (not an SDK class; written for EMChatManager): the link to the chat
 * service, which here is the stand-in server's /chat routes at the app's server address (JNIUtil.getServerHost(),
 * as the Qiniu stand-in does). send posts one message as JSON; receive takes the messages waiting for a user.
 */
package com.easemob.chat;

import com.syrarel.leitea.util.JNIUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class ChatServer {

    private ChatServer() {
    }

    /** Hands one message to the chat service; an IOException says why it was not taken. */
    static void send(JSONObject message) throws IOException {
        HttpURLConnection conn = open("/chat/send");
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(message.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            String reply = read(conn);
            if (conn.getResponseCode() != 200) {
                throw new IOException(reply);
            }
        } finally {
            conn.disconnect();
        }
    }

    /** The messages waiting for the user (each handed out once). */
    static JSONArray receive(String user) throws IOException, JSONException {
        HttpURLConnection conn = open("/chat/receive/" + URLEncoder.encode(user, "UTF-8"));
        try {
            String reply = read(conn);
            if (conn.getResponseCode() != 200) {
                throw new IOException(reply);
            }
            return new JSONArray(reply);
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(JNIUtil.getServerHost() + path).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        return conn;
    }

    private static String read(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            return "HTTP " + conn.getResponseCode();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
