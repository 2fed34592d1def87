package com.quadavia.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StubServerTest {
    StubServer server;
    final HttpClient http = HttpClient.newHttpClient();
    int code;

    @Before
    public void start() throws Exception {
        server = StubServer.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    JsonObject call(String method, String path, String session, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : server.url() + "/v1/" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("X-Device-ID", "dev-" + session);
        if (session != null) b.header("X-Session", session);
        HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        code = r.statusCode();
        return r.body().isEmpty() ? new JsonObject() : JsonParser.parseString(r.body()).getAsJsonObject();
    }

    String[] signIn(String key) throws Exception {
        JsonObject u = call("POST", "auth/dummy", key, "{\"key\":\"" + key + "\"}");
        return new String[] {u.get("session").getAsString(), u.get("id").getAsString()};
    }

    /** Uploads the item's content at rev and commits it. */
    void put(String session, String id, int rev, String content) throws Exception {
        JsonObject urls = call("POST", "users/me/items/upload-urls", session, "[{\"id\":\"" + id + "\",\"rev\":" + rev + "}]");
        call("PUT", urls.getAsJsonArray("items").get(0).getAsJsonObject().get("url").getAsString(), null, content);
        assertEquals(201, code);
        assertTrue(call("POST", "users/me/items/commit", session, "[{\"id\":\"" + id + "\",\"rev\":" + rev + ",\"del\":false}]").get("ok").getAsBoolean());
    }

    JsonObject items(String session, String uid) throws Exception {
        return call("GET", "users/" + uid + "/items", session, null).getAsJsonObject("items");
    }

    @Test
    public void commitsNeedANewerRevisionAndTheirUploadAndKeepTombstones() throws Exception {
        String me = signIn("alice")[0];
        put(me, "wish_a", 1, "{\"attrs\":[]}");
        String sameRev = "[{\"id\":\"wish_a\",\"rev\":1,\"del\":false}]";
        assertEquals(0, call("POST", "users/me/items/upload-urls", me, sameRev).getAsJsonArray("items").size());
        call("POST", "users/me/items/commit", me, sameRev);
        assertEquals(409, code);
        call("POST", "users/me/items/commit", me, "[{\"id\":\"wish_a\",\"rev\":2,\"del\":false}]");
        assertEquals(409, code);

        String url = call("POST", "users/me/items/download-urls", me, "[{\"id\":\"wish_a\",\"rev\":1}]")
                .getAsJsonArray("items").get(0).getAsJsonObject().get("url").getAsString();
        assertEquals(0, call("GET", url, null, null).getAsJsonArray("attrs").size());

        call("POST", "users/me/items/commit", me, "[{\"id\":\"wish_a\",\"rev\":5,\"del\":true}]");
        JsonObject a = items(me, "me").getAsJsonObject("wish_a");
        assertEquals(5, a.get("rev").getAsInt());
        assertTrue(a.get("del").getAsBoolean());
        call("GET", url, null, null);
        assertEquals(404, code);
    }

    @Test
    public void othersSeeOnlyTheChildrenSharedWithThem() throws Exception {
        String owner = signIn("owner")[0];
        String[] friend = signIn("friend");
        String[] stranger = signIn("stranger");
        String ownerID = call("GET", "users/me", owner, null).get("id").getAsString();
        put(owner, "list_root", 1, "{\"attrs\":[],\"content\":[{\"id\":\"list_pub\"},{\"id\":\"list_con\"},{\"id\":\"list_priv\"}]}");
        put(owner, "list_pub", 1, "{\"attrs\":[],\"content\":[{\"id\":\"wish_w\"}]}");
        put(owner, "wish_w", 1, "{\"attrs\":[{\"id\":\"_img\",\"value\":\"jpg_i\"}]}");
        put(owner, "jpg_i", 1, "jpeg");
        put(owner, "list_con", 1, "{\"attrs\":[]}");
        put(owner, "list_priv", 1, "{\"attrs\":[]}");
        put(owner, "pref_share", 1, "{\"contacts\":{\"users\":[\"" + friend[1] + "\"]},"
                + "\"share\":{\"list_pub\":\"public\",\"list_priv\":\"private\"}}");

        JsonObject seen = items(stranger[0], ownerID);
        assertEquals("[jpg_i, list_pub, list_root, wish_w]", new java.util.TreeSet<>(seen.keySet()).toString());
        assertEquals(1, seen.getAsJsonObject("list_root").getAsJsonObject("itemcontent").getAsJsonArray("content").size());
        assertEquals(0, call("POST", "users/" + ownerID + "/items/download-urls", stranger[0], "[{\"id\":\"list_priv\",\"rev\":1}]")
                .getAsJsonArray("items").size());

        seen = items(friend[0], ownerID);
        assertTrue(seen.has("list_con"));
        assertFalse(seen.has("list_priv") || seen.has("pref_share"));
        assertEquals(2, seen.getAsJsonObject("list_root").getAsJsonObject("itemcontent").getAsJsonArray("content").size());
    }

    @Test
    public void marksBelongToTheirMarker() throws Exception {
        String owner = signIn("owner")[0];
        String friend = signIn("friend")[0];
        String other = signIn("other")[0];
        String ownerID = call("GET", "users/me", owner, null).get("id").getAsString();
        put(owner, "list_root", 1, "{\"attrs\":[],\"content\":[{\"id\":\"wish_w\"}]}");
        put(owner, "wish_w", 1, "{\"attrs\":[{\"id\":\"_title\",\"value\":\"Lamp\"}]}");
        put(owner, "pref_share", 1, "{\"share\":{\"wish_w\":\"public\"}}");
        String mark = "{\"attrs\":[{\"id\":\"_mark\",\"title\":\"\",\"value\":\"reserved\",\"hideToOwner\":\"1M\"}]}";
        String unmark = "{\"attrs\":[{\"id\":\"_mark\",\"title\":\"\",\"hideToOwner\":\"\"}]}";
        String path = "users/" + ownerID + "/items/wish_w";

        assertTrue(call("POST", path, friend, mark).get("ok").getAsBoolean());
        assertEquals(2, items(owner, "me").getAsJsonObject("wish_w").get("rev").getAsInt());
        String url = call("POST", "users/me/items/download-urls", owner, "[{\"id\":\"wish_w\",\"rev\":2}]")
                .getAsJsonArray("items").get(0).getAsJsonObject().get("url").getAsString();
        JsonObject stored = call("GET", url, null, null).getAsJsonArray("attrs").get(1).getAsJsonObject();
        assertEquals("reserved", stored.get("value").getAsString());
        assertTrue(stored.has("hideToOwnerUntil") && stored.has("stamp") && !stored.has("hideToOwner"));

        assertTrue(call("POST", path, other, mark).get("message").getAsString().contains("already marked"));
        assertTrue(call("POST", path, friend, unmark).get("ok").getAsBoolean());
        assertTrue(call("POST", path, friend, unmark).get("message").getAsString().contains("nothing to do"));
    }

    @Test
    public void unknownOrRevokedSessionsGet401() throws Exception {
        call("POST", "ticket", "nonsense", null);
        assertEquals(401, code);
        String me = signIn("alice")[0];
        call("POST", "ticket", me, null);
        assertEquals(200, code);
        call("POST", "logout", me, null);
        call("GET", "sessions", me, null);
        assertEquals(401, code);
        assertEquals("not signed in", call("GET", "users/me/items", me, null).get("message").getAsString());
    }
}
