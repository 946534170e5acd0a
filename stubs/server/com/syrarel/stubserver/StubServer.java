/*
 * Stand-in for the LEI app's own backend, which can't be had: a small working server on the JDK's HTTP server
 * (com.sun.net.httpserver). It listens on this machine's loopback at the address the app's setting gives
 * (environment variable LEITEA_SERVER, default http://127.0.0.1:8686 — the same setting jniutil hands the app),
 * keeps its state in memory, seeded at start from stubs/server/seed.json, and answers in the shapes the app's
 * loaders parse. BaseLoader URL-decodes every POST reply, so POST replies go out URL-encoded.
 */
package com.syrarel.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {

    public static final String DEFAULT_ADDRESS = "http://127.0.0.1:8686";

    private static StubServer sInstance;

    private final String mBase;
    private final File mDir;
    private final HttpServer mHttp;
    private final List<Route> mRoutes = new ArrayList<Route>();
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();

    JsonObject data;
    final Map<String, Integer> tokens = new HashMap<String, Integer>();
    final Map<String, String> uploadTokens = new HashMap<String, String>();
    final Map<String, byte[]> media = new HashMap<String, byte[]>();

    /** Starts the server once per process and returns it; later calls return the running one. */
    public static synchronized StubServer start() throws IOException {
        if (sInstance == null) {
            String address = System.getenv("LEITEA_SERVER");
            sInstance = new StubServer(address == null || address.isEmpty() ? DEFAULT_ADDRESS : address,
                    findDir());
        }
        return sInstance;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("stand-in server listening at " + start().base());
    }

    private static File findDir() {
        File dir = new File(System.getProperty("stubserver.dir", "stubs/server"));
        if (!new File(dir, "seed.json").isFile()) {
            throw new IllegalStateException("seed.json not found in " + dir.getAbsolutePath());
        }
        return dir;
    }

    private StubServer(String address, File dir) throws IOException {
        mBase = address.replaceAll("/+$", "");
        mDir = dir;
        reset();
        buildCoursePackages();
        AccountRoutes.register(this);
        ClassRoutes.register(this);
        CourseRoutes.register(this);
        MediaRoutes.register(this);
        VoteRoutes.register(this);
        AttendanceRoutes.register(this);
        GroupRoutes.register(this);
        MessageRoutes.register(this);
        MyClassRoutes.register(this);
        ChatRoutes.register(this);
        PushRoutes.register(this);
        QuizRoutes.register(this);
        WebRoutes.register(this);
        URI uri = URI.create(mBase);
        mHttp = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        mHttp.createContext("/", this::serve);
        mHttp.setExecutor(Executors.newCachedThreadPool());
        mHttp.start();
    }

    /** The base URL, as the app sees it (no trailing slash). */
    public String base() {
        return mBase;
    }

    /** Puts the state back to the seed (seed.json and each area's seed-*.json): what was written is gone. */
    public synchronized void reset() throws IOException {
        data = readJson(new File(mDir, "seed.json"));
        File[] areas = mDir.listFiles((d, name) -> name.matches("seed-.+\\.json"));
        if (areas != null) {
            for (File area : areas) {
                for (Map.Entry<String, JsonElement> entry : readJson(area).entrySet()) {
                    data.add(entry.getKey(), entry.getValue());
                }
            }
        }
        tokens.clear();
        uploadTokens.clear();
        media.clear();
    }

    private static JsonObject readJson(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    public synchronized JsonObject state() {
        return data;
    }

    // ---- routing ----

    interface Handler {
        Object handle(Request request) throws Exception;
    }

    static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    static class Request {
        String method;
        Matcher path;
        Map<String, String> query = new HashMap<String, String>();
        String body;
        byte[] raw;
        String contentType;
        String token;
        String range;

        String group(int i) {
            return path.group(i);
        }

        int intGroup(int i) {
            return Integer.parseInt(path.group(i));
        }

        JsonObject json() {
            return body == null || body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** A reply other than a JSON body: a status, bytes and a content type. */
    static class Reply {
        final int status;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new HashMap<String, String>();

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        static Reply text(String text) {
            return new Reply(200, text.getBytes(StandardCharsets.UTF_8), "text/plain;charset=UTF-8");
        }
    }

    void route(String method, String regex, Handler handler) {
        mRoutes.add(new Route(method, regex, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        }
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        for (Route route : mRoutes) {
            Matcher matcher = route.pattern.matcher(path);
            if (!route.method.equals(method) || !matcher.matches()) {
                continue;
            }
            Request request = new Request();
            request.method = method;
            request.path = matcher;
            request.query = parseForm(exchange.getRequestURI().getRawQuery());
            request.raw = readAll(exchange.getRequestBody());
            request.body = new String(request.raw, StandardCharsets.UTF_8);
            request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            request.range = exchange.getRequestHeaders().getFirst("Range");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("oauth2 ")) {
                request.token = auth.substring(7);
            }
            Object result;
            synchronized (this) {
                result = route.handler.handle(request);
            }
            if (result instanceof Reply) {
                return (Reply) result;
            }
            String json = new Gson().toJson(result);
            if ("POST".equals(method)) {
                json = URLEncoder.encode(json, "UTF-8");
            }
            return new Reply(200, json.getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
        }
        return new Reply(404, ("no route for " + method + " " + path).getBytes(StandardCharsets.UTF_8),
                "text/plain");
    }

    static Map<String, String> parseForm(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- state helpers shared by the route groups ----

    static JsonObject status(boolean success, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", success ? "success" : "fail");
        if (msg != null) {
            o.addProperty("msg", msg);
        }
        return o;
    }

    JsonObject user(int userID) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("userID").getAsInt() == userID) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject org(int orgID) {
        for (JsonElement e : data.getAsJsonArray("orgs")) {
            if (e.getAsJsonObject().get("orgID").getAsInt() == orgID) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static boolean contains(JsonArray array, int value) {
        for (JsonElement e : array) {
            if (e.getAsInt() == value) {
                return true;
            }
        }
        return false;
    }

    /** The classes the user teaches or studies in. */
    List<JsonObject> classesOf(int userID) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray("classes")) {
            JsonObject c = e.getAsJsonObject();
            if (contains(c.getAsJsonArray("teachers"), userID) || contains(c.getAsJsonArray("students"), userID)) {
                list.add(c);
            }
        }
        return list;
    }

    // ---- course packages: built at start from stubs/server/courses/<folder>/ ----

    /** The download address of a course's package; its lessons' media lie beside it under <id>/. */
    String courseLink(JsonObject course) {
        return mBase + "/courses/" + course.get("id").getAsInt() + ".zip";
    }

    private void buildCoursePackages() throws IOException {
        for (JsonElement e : data.getAsJsonArray("courses")) {
            JsonObject course = e.getAsJsonObject();
            int id = course.get("id").getAsInt();
            File folder = new File(new File(mDir, "courses"), course.get("folder").getAsString());
            mFiles.put("/courses/" + id + ".zip", zip(folder, false));
            File[] lessons = folder.listFiles((d, name) -> name.matches("lesson-\\d\\d"));
            if (lessons != null) {
                for (File lesson : lessons) {
                    mFiles.put("/courses/" + id + "/" + lesson.getName() + ".zip", zip(lesson, true));
                }
            }
        }
        route("GET", "(/courses/\\d+\\.zip|/courses/\\d+/lesson-\\d\\d\\.zip)", this::file);
    }

    /** The course package holds the XML files (media left out); a lesson package holds image/, audio/, video/. */
    private static byte[] zip(File folder, boolean media) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        if (media) {
            for (String dir : new String[]{"image/", "audio/", "video/"}) {
                zip.putNextEntry(new ZipEntry(dir));
                zip.closeEntry();
            }
        }
        List<java.nio.file.Path> paths;
        try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(folder.toPath())) {
            paths = walk.filter(Files::isRegularFile).sorted().collect(java.util.stream.Collectors.toList());
        }
        for (java.nio.file.Path path : paths) {
            String name = folder.toPath().relativize(path).toString().replace(File.separatorChar, '/');
            boolean isMedia = name.matches("(lesson-\\d\\d/)?(image|audio|video)/.*");
            if (isMedia == media) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(path));
                zip.closeEntry();
            }
        }
        zip.close();
        return bytes.toByteArray();
    }

    private Reply file(Request request) {
        byte[] all = mFiles.get(request.group(1));
        Reply reply;
        Matcher range = request.range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(request.range);
        if (range != null && range.matches()) {
            int from = Integer.parseInt(range.group(1));
            int to = range.group(2).isEmpty() ? all.length - 1 : Math.min(Integer.parseInt(range.group(2)), all.length - 1);
            byte[] part = java.util.Arrays.copyOfRange(all, Math.min(from, all.length), to + 1);
            reply = new Reply(206, part, "application/zip");
            reply.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        } else {
            reply = new Reply(200, all, "application/zip");
        }
        return reply;
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
