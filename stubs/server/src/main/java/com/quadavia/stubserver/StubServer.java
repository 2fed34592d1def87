/*
 * Stands for the app's own server, which can't be had. It serves, on 127.0.0.1, every call that
 * com.quadavia.Controllers.API makes (JSON under /v1/, session in X-Session, device in
 * X-Device-ID / X-Device-Name), the blob URLs it hands out (/blob/...), the remote config
 * (/data/apiconf.json), share-link pages (/s/...), suggestion pages and images, and, on a second
 * port, the socket.io side SyncService connects to (auth, start-listen, stop-listen, on-notify).
 * It starts with no suggestions: they are given to it, in-process by setSuggestions, from the
 * command line as a JSON file. In-process: StubServer.start(0), url(), stop(); from the command
 * line: main(port [suggestions.json]).
 */
package com.quadavia.stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StubServer {
    final HttpServer http;
    final SocketIOServer sio;
    final ExecutorService executor = Executors.newCachedThreadPool();
    final Store store;
    final String url;
    final int sioPort;

    StubServer(int port) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, port), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        store = new Store(url);
        try (ServerSocket free = new ServerSocket(0, 0, local)) {
            sioPort = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(sioPort);
        sio = new SocketIOServer(config);
        sio.addEventListener("auth", Map.class, (client, data, ack) -> {
            String user;
            synchronized (store) {
                user = store.socketAuth(String.valueOf(data.get("id")), String.valueOf(data.get("token")));
            }
            if (user == null) client.disconnect();
            else client.set("user", user);
        });
        sio.addEventListener("start-listen", String.class, (client, userID, ack) -> {
            if (client.has("user")) client.joinRoom(userID);
        });
        sio.addEventListener("stop-listen", String.class, (client, userID, ack) -> client.leaveRoom(userID));
        store.notifier = (userID, senderDevID) -> {
            Map<String, String> event = new HashMap<>();
            event.put("userID", userID);
            if (senderDevID != null) event.put("senderDevID", senderDevID);
            sio.getRoomOperations(userID).sendEvent("on-notify", event);
        };
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.sio.start();
        server.http.start();
        return server;
    }

    public String url() { return url; }

    /** Gives it the suggestions to hand out in place of those it had: a JSON array of {title, color}. */
    public void setSuggestions(String json) {
        synchronized (store) {
            store.suggestions = JsonParser.parseString(json).getAsJsonArray();
        }
    }

    /** What tests look at: the sockets listening on a user, and the item revisions a session acknowledged. */
    public int listeners(String userID) { return sio.getRoomOperations(userID).getClients().size(); }

    public Map<String, Integer> acked(String session) {
        synchronized (store) {
            Store.Session s = store.sessions.get(session);
            return (s == null) ? null : new HashMap<>(s.acked);
        }
    }

    /** Returns at once; socket.io's threads wind down (about 4 s) in the background. */
    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        Thread sioStop = new Thread(sio::stop, "stub-server-stop");
        sioStop.setDaemon(true);
        sioStop.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) server.setSuggestions(Files.readString(Path.of(args[1])));
        System.out.println("Server replacement at " + server.url() + " (socket.io on port " + server.sioPort + ")");
    }

    void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String[] p = ex.getRequestURI().getPath().substring(1).split("/");
            byte[] in = ex.getRequestBody().readAllBytes();
            Object r;
            synchronized (store) {
                r = route(ex.getRequestMethod(), p, in, ex.getRequestHeaders());
            }
            if (r instanceof byte[]) {
                out = (byte[]) r;
                code = ex.getRequestMethod().equals("PUT") ? 201 : 200;
                type = p[0].equals("img") ? "image/png" : p[3].startsWith("jpg_") ? "image/jpeg" : "application/json";
            } else if (r instanceof String) {
                out = ((String) r).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                out = r.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            code = (e instanceof Store.Fail) ? ((Store.Fail) e).code : 400;
            JsonObject message = new JsonObject();
            message.addProperty("message", (e instanceof Store.Fail) ? e.getMessage() : String.valueOf(e));
            out = message.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // -1: no body, answered with Content-Length: 0 (an empty blob means "no content").
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    Object route(String m, String[] p, byte[] in, Headers h) {
        String path = String.join("/", p);
        if (p[0].equals("blob") && p.length == 6) return store.blob(p, m.equals("PUT") ? in : null);
        if (m.equals("GET") && path.equals("data/apiconf.json")) {
            return JsonParser.parseString("{\"api\":[{\"url\":\"" + url + "\"}]}");
        }
        if (m.equals("GET") && p.length == 2 && p[0].equals("s")) return store.sharePage(p[1]);
        if (m.equals("GET") && p.length == 2 && (p[0].equals("suggest") || p[0].equals("img"))) return suggestion(p[0], p[1]);
        if (!p[0].equals("v1") || p.length < 2) throw new Store.Fail(404, "not found");

        JsonElement body = (in.length == 0) ? null : JsonParser.parseString(new String(in, StandardCharsets.UTF_8));
        JsonObject o = Store.obj(body);
        JsonArray a = (body != null && body.isJsonArray()) ? body.getAsJsonArray() : new JsonArray();
        String k = m + " " + String.join("/", Arrays.copyOfRange(p, 1, p.length));
        if (k.matches("POST auth/\\w+")) return store.signIn(p[2], o, h.getFirst("X-Device-ID"), h.getFirst("X-Device-Name"));
        if (k.equals("GET suggest")) return store.suggest();

        Store.Session s = store.session(h.getFirst("X-Session"));
        String w = "[^/]+";
        if (k.equals("POST ticket")) {
            JsonObject t = store.ticket(s);
            t.addProperty("wireURL", "http://127.0.0.1:" + sioPort);
            t.addProperty("pollingOnly", false);
            return t;
        }
        if (k.equals("POST logout")) return store.logout(s);
        if (k.equals("POST users/info")) return store.usersInfo(s, Store.arr(o, "ids"));
        if (k.equals("POST users/me/subusers")) return store.addSubUser(s, o);
        if (k.matches("GET users/" + w)) return store.getUser(s, p[2]);
        if (k.matches("PUT users/" + w)) return store.updateUser(s, p[2], o);
        if (k.matches("DELETE users/" + w)) return store.deleteUser(s, p[2]);
        if (k.matches("GET users/" + w + "/items")) return store.items(s, p[2]);
        if (k.matches("POST users/" + w + "/items/download-urls")) return store.downloadURLs(s, p[2], a);
        if (k.matches("POST users/" + w + "/items/upload-urls")) return store.uploadURLs(s, p[2], a);
        if (k.matches("POST users/" + w + "/items/commit")) return store.commit(s, p[2], a);
        if (k.matches("POST users/" + w + "/items/" + w)) return store.mark(s, p[2], p[4], o);
        if (k.equals("POST items/ack")) return store.ack(s, a);
        if (k.equals("GET sessions")) return store.sessionList(s);
        if (k.matches("DELETE sessions/" + w)) return store.deleteSession(s, p[2]);
        if (k.equals("POST shareurl")) return store.shareURL(s, o);
        throw new Store.Fail(404, "not found");
    }

    /** A suggestion's page (suggest/i) or its picture (img/suggest{i}.png), one solid colour. */
    Object suggestion(String kind, String name) {
        String n = kind.equals("img") ? name.replaceAll("^suggest(\\d+)\\.png$", "$1") : name;
        int i = n.matches("\\d+") ? Integer.parseInt(n) : -1;
        if (i < 0 || i >= store.suggestions.size()) throw new Store.Fail(404, "not found");
        JsonObject item = store.suggestions.get(i).getAsJsonObject();
        if (kind.equals("suggest")) {
            return Store.page(Store.str(item, "title"), "<img width=200 src=\"" + url + "/img/suggest" + i + ".png\">");
        }
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.decode(Store.str(item, "color"));
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }
}
