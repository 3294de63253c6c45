/*
 * Stand-in for the site's PHP back end, which can't be had here: answers the ajax.php and api.php
 * actions that NetworkManager sends, with the fields the app reads, and serves uploaded files.
 * State lives in memory, seeded from stubs/seed.json; every reply is computed from it.
 * The app reaches it through the JVM's http proxy setting (absolute-form request lines).
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern PART_FILE = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer server;
    private final List<JsonObject> users = new ArrayList<>();
    private final List<JsonObject> posts = new ArrayList<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final List<JsonObject> videos = new ArrayList<>();
    private final List<JsonObject> apps = new ArrayList<>();
    private final Set<String> friendships = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 100;

    private static class Session {
        int userId;
        Integer captcha;
    }

    public SiteServer(int port) throws IOException {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/seed.json"), StandardCharsets.UTF_8)) {
            JsonObject seed = new Gson().fromJson(in, JsonObject.class);
            for (JsonElement e : seed.getAsJsonArray("users")) users.add(e.getAsJsonObject());
            for (JsonElement e : seed.getAsJsonArray("posts")) posts.add(e.getAsJsonObject());
            for (JsonElement e : seed.getAsJsonArray("videos")) videos.add(e.getAsJsonObject());
            for (JsonElement e : seed.getAsJsonArray("apps")) apps.add(e.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/ajax.php") || path.endsWith("/api.php")) {
                Map<String, String> params = new HashMap<>();
                Map<String, Upload> uploads = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), params);
                readBody(ex, params, uploads);
                JsonElement reply = path.endsWith("/api.php") ? api(params) : ajax(ex, params, uploads);
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] file = files.get(path.substring(path.lastIndexOf('/') + 1));
                boolean served = file != null && (path.contains("/uploads/") || path.contains("/avatars/"));
                send(ex, served ? 200 : 404, "application/octet-stream", served ? file : new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private JsonElement api(Map<String, String> p) {
        if (!"users".equals(p.get("action"))) return error("Unknown action");
        if (p.get("api_key") == null || p.get("api_key").isEmpty()) return error("API key required");
        JsonArray list = new JsonArray();
        for (JsonObject u : users) list.add(publicUser(u));
        return list;
    }

    private JsonElement ajax(HttpExchange ex, Map<String, String> p, Map<String, Upload> uploads) {
        String action = String.valueOf(p.get("action"));
        Session session = session(ex, false);
        JsonObject r = new JsonObject();
        switch (action) {
            case "check_session":
                r.addProperty("logged_in", session != null && session.userId != 0);
                return r;
            case "get_captcha": {
                int a = 1 + random.nextInt(9), b = 1 + random.nextInt(9);
                session(ex, true).captcha = a + b;
                r.addProperty("question", "Сколько будет " + a + " + " + b + "?");
                return r;
            }
            case "login": {
                JsonObject user = find(users, "username", p.get("username"));
                if (user == null || !str(user, "password").equals(p.get("password"))) return error("Неверный логин или пароль");
                session(ex, true).userId = user.get("id").getAsInt();
                r.add("user", publicUser(user));
                return ok(r);
            }
            case "register":
                return register(session, p);
            case "logout":
                if (session != null) sessions.values().remove(session);
                return ok(r);
        }
        if (session == null || session.userId == 0) return error("Требуется авторизация");
        int me = session.userId;
        switch (action) {
            case "get_posts": {
                int limit = Integer.parseInt(p.getOrDefault("limit", "20"));
                int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
                JsonArray list = new JsonArray();
                for (int i = posts.size() - 1 - offset; i >= 0 && list.size() < limit; i--) {
                    JsonObject post = posts.get(i).deepCopy();
                    JsonObject author = find(users, "id", str(post, "user_id"));
                    for (String f : new String[]{"username", "first_name", "last_name", "avatar", "verified", "is_dev"}) {
                        post.add(f, author.get(f));
                    }
                    list.add(post);
                }
                r.add("posts", list);
                r.addProperty("has_more", offset + limit < posts.size());
                return ok(r);
            }
            case "create_post":
                return createPost(me, p, uploads);
            case "send_message": {
                JsonObject to = find(users, "id", p.get("to_user_id"));
                Upload file = uploads.get("file_attach");
                if (to == null) return error("Пользователь не найден");
                if (p.getOrDefault("message", "").trim().isEmpty() && file == null) return error("Пустое сообщение");
                JsonObject m = new JsonObject();
                m.addProperty("id", nextId++);
                m.addProperty("sender_id", me);
                m.add("receiver_id", to.get("id"));
                m.addProperty("message", p.getOrDefault("message", ""));
                m.addProperty("date", now());
                if (file != null) m.addProperty("file", store(file));
                messages.add(m);
                r.add("message_id", m.get("id"));
                return ok(r);
            }
            case "get_dialogs": {
                Map<Integer, JsonObject> last = new LinkedHashMap<>();
                for (JsonObject m : messages) {
                    int sender = m.get("sender_id").getAsInt(), receiver = m.get("receiver_id").getAsInt();
                    if (sender == me || receiver == me) {
                        last.remove(sender == me ? receiver : sender);
                        last.put(sender == me ? receiver : sender, m);
                    }
                }
                JsonArray list = new JsonArray();
                for (Map.Entry<Integer, JsonObject> e : last.entrySet()) {
                    JsonObject d = publicUser(find(users, "id", String.valueOf(e.getKey())));
                    d.addProperty("user_id", e.getKey());
                    d.add("last_message", e.getValue().get("message"));
                    list.add(d);
                }
                r.add("dialogs", reversed(list));
                return ok(r);
            }
            case "get_messages": {
                String with = p.get("with_user_id");
                JsonArray list = new JsonArray();
                for (JsonObject m : messages) {
                    String sender = str(m, "sender_id"), receiver = str(m, "receiver_id");
                    if ((sender.equals(with) && receiver.equals(String.valueOf(me))) || (sender.equals(String.valueOf(me)) && receiver.equals(with))) {
                        list.add(m);
                    }
                }
                r.add("messages", list);
                return ok(r);
            }
            case "get_profile": {
                JsonObject user = find(users, "id", p.get("id"));
                if (user == null) return error("Пользователь не найден");
                r.add("profile", publicUser(user));
                return ok(r);
            }
            case "update_profile": {
                JsonObject user = find(users, "id", String.valueOf(me));
                for (String f : new String[]{"first_name", "last_name", "status"}) {
                    user.addProperty(f, p.getOrDefault(f, ""));
                }
                return ok(r);
            }
            case "add_friend": {
                JsonObject friend = find(users, "id", p.get("friend_id"));
                if (friend == null) return error("Пользователь не найден");
                int id = friend.get("id").getAsInt();
                if (id == me) return error("Нельзя добавить себя");
                friendships.add(Math.min(id, me) + ":" + Math.max(id, me));
                return ok(r);
            }
            case "get_friends": {
                JsonArray list = new JsonArray();
                for (JsonObject u : users) {
                    int id = u.get("id").getAsInt();
                    if (friendships.contains(Math.min(id, me) + ":" + Math.max(id, me))) list.add(publicUser(u));
                }
                r.add("friends", list);
                return ok(r);
            }
            case "get_videos":
                r.add("videos", reversed(toArray(videos)));
                return ok(r);
            case "get_android_apps":
                r.add("apps", toArray(apps));
                return ok(r);
            case "increment_video_view":
                return increment(videos, p.get("video_id"), "views");
            case "increment_app_download":
                return increment(apps, p.get("app_id"), "downloads");
            default:
                return error("Неизвестное действие");
        }
    }

    private JsonObject register(Session session, Map<String, String> p) {
        for (String f : new String[]{"username", "password", "first_name"}) {
            if (p.getOrDefault(f, "").trim().isEmpty()) return error("Заполните все поля");
        }
        if (find(users, "username", p.get("username")) != null) return error("Логин уже занят");
        Integer expected = session != null ? session.captcha : null;
        if (session != null) session.captcha = null;
        if (expected == null || !String.valueOf(expected).equals(p.get("captcha_answer"))) return error("Неверный ответ на капчу");
        JsonObject user = new JsonObject();
        user.addProperty("id", nextId++);
        for (String f : new String[]{"username", "password", "first_name", "last_name"}) {
            user.addProperty(f, p.getOrDefault(f, "").trim());
        }
        user.addProperty("status", "");
        user.addProperty("avatar", "");
        user.addProperty("verified", 0);
        user.addProperty("is_dev", 0);
        users.add(user);
        return ok(new JsonObject());
    }

    private JsonObject createPost(int me, Map<String, String> p, Map<String, Upload> uploads) {
        if (p.getOrDefault("message", "").trim().isEmpty() && uploads.isEmpty()) return error("Пустой пост");
        JsonObject post = new JsonObject();
        post.addProperty("id", nextId++);
        post.addProperty("user_id", me);
        post.addProperty("message", p.getOrDefault("message", ""));
        post.addProperty("date", now());
        for (String field : new String[]{"image", "video", "audio"}) {
            Upload upload = uploads.get(field);
            if (upload == null) continue;
            String name = store(upload);
            if (field.equals("video")) {
                JsonObject video = new JsonObject();
                video.addProperty("id", nextId++);
                video.addProperty("title", str(post, "message").isEmpty() ? upload.name : str(post, "message"));
                video.addProperty("filename", name);
                video.addProperty("thumbnail", "");
                video.addProperty("views", 0);
                videos.add(video);
                post.add("video_id", video.get("id"));
            } else {
                post.addProperty(field, name);
            }
        }
        posts.add(post);
        return ok(new JsonObject());
    }

    private static JsonObject increment(List<JsonObject> list, String id, String counter) {
        JsonObject item = find(list, "id", id);
        if (item == null) return error("Не найдено");
        item.addProperty(counter, item.get(counter).getAsInt() + 1);
        return ok(new JsonObject());
    }

    // Keeps the upload under a new name, which the server then serves from uploads/ and avatars/
    private String store(Upload upload) {
        String name = (nextId++) + "_" + upload.name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, upload.data);
        return name;
    }

    private Session session(HttpExchange ex, boolean create) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("SID=([\\w-]+)").matcher(cookies != null ? cookies : "");
        if (m.find() && sessions.containsKey(m.group(1))) return sessions.get(m.group(1));
        if (!create) return null;
        String sid = UUID.randomUUID().toString();
        ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/; HttpOnly");
        Session session = new Session();
        sessions.put(sid, session);
        return session;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private static JsonObject find(List<JsonObject> list, String field, String value) {
        for (JsonObject o : list) {
            if (str(o, field).equals(value)) return o;
        }
        return null;
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject o : list) array.add(o);
        return array;
    }

    private static JsonArray reversed(JsonArray array) {
        JsonArray result = new JsonArray();
        for (int i = array.size() - 1; i >= 0; i--) result.add(array.get(i));
        return result;
    }

    private static JsonObject ok(JsonObject r) {
        r.addProperty("success", true);
        return r;
    }

    private static JsonObject error(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("success", false);
        r.addProperty("error", message);
        return r;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static class Upload {
        final String name;
        final byte[] data;

        Upload(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    private static void readBody(HttpExchange ex, Map<String, String> params, Map<String, Upload> uploads) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(body, params);
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9);
            for (String part : body.split(Pattern.quote("--" + boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(part);
                if (headerEnd < 0 || !name.find()) continue;
                byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                Matcher file = PART_FILE.matcher(part.substring(0, headerEnd));
                if (file.find()) {
                    uploads.put(name.group(1), new Upload(file.group(1), content));
                } else {
                    params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
