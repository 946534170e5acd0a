/*
 * Stand-in server (see StubServer): what Qiniu's cloud does for the app — an upload token per file key, the
 * upload itself (multipart form: key, token, file) and the uploaded files served back under /media/<key>,
 * the address jniutil's getQiNiuDomain points at.
 */
package com.syrarel.stubserver;

import com.google.gson.JsonObject;

import com.syrarel.stubserver.StubServer.Reply;
import com.syrarel.stubserver.StubServer.Request;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MediaRoutes {

    static void register(StubServer s) {
        s.route("POST", "/token/getToken", r -> {
            String key = StubServer.parseForm(r.body).get("filename");
            if (key == null || key.isEmpty()) {
                return Reply.text("-1");
            }
            // The token is a random value mapped to the key in memory, not a signed upload policy.
            String token = StubServer.newToken();
            s.uploadTokens.put(token, key);
            return Reply.text(token);
        });
        s.route("POST", "/upload", r -> upload(s, r));
        s.route("GET", "/media/(.+)", r -> {
            byte[] bytes = s.media.get(r.group(1));
            // Stored files are always served as application/octet-stream, unlike Qiniu, which
            // serves each file with its recorded MIME type.
            return bytes == null ? new Reply(404, new byte[0], "text/plain")
                    : new Reply(200, bytes, "application/octet-stream");
        });
    }

    private static Reply upload(StubServer s, Request r) {
        Map<String, byte[]> parts = multipart(r);
        String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : null;
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : null;
        JsonObject reply = new JsonObject();
        if (key == null || !key.equals(s.uploadTokens.get(token)) || !parts.containsKey("file")) {
            reply.addProperty("error", "invalid upload token");
            return new Reply(401, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }
        s.media.put(key, parts.get("file"));
        // A successful reply holds only the key, while Qiniu's default upload reply also carries
        // the file's hash.
        reply.addProperty("key", key);
        return new Reply(200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(Request r) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        Matcher b = Pattern.compile("boundary=(\\S+)").matcher(r.contentType == null ? "" : r.contentType);
        if (!b.find()) {
            return parts;
        }
        String body = new String(r.raw, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headEnd < 0 || !name.find() || name.start() > headEnd) {
                continue;
            }
            String content = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
