/*
 * Stand-in server (see StubServer): the web pages the app's WebActivity opens — homework, course progress,
 * function instructions — as static files under stubs/server/web/ (with the homework attachments they offer
 * for download), and the cordova.js of the app's Cordova (cordova-android 3.7.2, from node_modules) they load.
 * Uploads and uploaded files are MediaRoutes' (/token/getToken, /upload, /media/<key>).
 */
package com.syrarel.stubserver;

import com.syrarel.stubserver.StubServer.Reply;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

class WebRoutes {

    static void register(StubServer s) {
        File web = new File(System.getProperty("stubserver.dir", "stubs/server"), "web");
        File cordova = new File(web, "../../../node_modules/cordova-android/framework/assets/www/cordova.js");
        s.route("GET", "/static/cordova\\.js", r -> file(cordova));
        s.route("GET", "(/static/.+|/views/.+)", r -> {
            File file = new File(web, r.group(1));
            boolean inside = file.getCanonicalPath().startsWith(web.getCanonicalPath() + File.separator);
            return inside ? file(file) : file(web);
        });
    }

    private static Reply file(File file) throws IOException {
        if (!file.isFile()) {
            return new Reply(404, ("no such page: " + file.getName()).getBytes("UTF-8"), "text/plain");
        }
        String name = file.getName();
        String type = name.endsWith(".html") ? "text/html;charset=UTF-8"
                : name.endsWith(".js") ? "application/javascript;charset=UTF-8" : "application/octet-stream";
        return new Reply(200, Files.readAllBytes(file.toPath()), type);
    }
}
