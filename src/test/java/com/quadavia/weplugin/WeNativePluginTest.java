/*
 * Exercises WeNative's non-login methods through PluginHost, mostly via resolve or rejection on
 * the first answer. fetchAsString is run against a local HttpServer. getSharedItems and
 * listenContacts are checked by counting answers after settling and advancing the main looper's
 * clock. execSQLite is checked against the per-statement results it returns. Each test builds its
 * own host, so databases, listeners and ids start fresh.
 */
package com.quadavia.weplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WeNativePluginTest {
    private final PluginHost host = new PluginHost();

    @Test
    public void echoReturnsTheValue() throws Exception {
        assertEquals("hello", host.resolve("echo", "{\"value\":\"hello\"}").getString("value"));
    }

    @Test
    public void appDataDescribesAppAndDevice() throws Exception {
        JSObject data = host.resolve("getAppData", "{}");
        assertEquals("1.0", data.getString("version"));
        assertEquals(1, (int) data.getInteger("build"));
        // The expected values are what the plugin reports inside this Robolectric test app.
        assertEquals("com.getcapacitor.CapacitorWebView", data.getString("engine"));
        assertEquals(host.controller.get().getFilesDir().toString(), data.getString("dbDir"));
        assertTrue(data.getString("devModel").contains(Build.MODEL));
        assertEquals("Android", data.getString("devPlatform"));
    }

    @Test
    public void localizationGivesLanguageCountryAndCurrency() throws Exception {
        // The comparison is of the whole JSON string, so key order counts as well as values. The
        // expected "en"/"us"/USD assumes Robolectric's default en-US locale.
        assertEquals("{\"lang\":\"en\",\"country\":\"us\",\"currencySymbol\":\"$\",\"currencyCode\":\"USD\"}",
                host.resolve("getLocalizationData", "{}").toString());
    }

    @Test
    public void fetchAsStringReturnsTheBodyAndRejectsFailures() throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/list", exchange -> {
            byte[] body = "first\nsecond".getBytes(StandardCharsets.UTF_8);
            // Any query string turns the answer into a 404, though the same body is still sent.
            // That is how "?missing" produces a failure.
            exchange.sendResponseHeaders(exchange.getRequestURI().getQuery() == null ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/list";
            assertEquals("first\nsecond", host.resolve("fetchAsString", "{\"url\":\"" + url + "\"}").getString("response"));
            // The rejection message for an HTTP failure is only required to contain the status
            // code.
            assertTrue(host.rejection(host.call("fetchAsString", "{\"url\":\"" + url + "?missing\"}")).contains("404"));
            // An empty url is rejected with this exact message.
            assertEquals("empty url", host.rejection(host.call("fetchAsString", "{\"url\":\"\"}")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sharedTextReachesTheListenerAfterASecond() throws Exception {
        String id = host.call("getSharedItems", "{}");
        // Settling first makes sure the listener is registered before the share intent arrives.
        host.settle();
        host.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a shared wish"));
        shadowOf(Looper.getMainLooper()).idle();
        // A plain idle runs only what is due now, so the shared item has not been delivered yet.
        assertEquals(0, host.answers(id).size());
        // idleFor advances the looper clock by 1 s, which releases the delayed delivery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The shared text arrives as "url", along with the listener count of 1.
        assertEquals("{\"url\":\"a shared wish\",\"listeners\":1}", host.answer(id, 1).getJSObject("data").toString());
    }

    @Test
    public void contactsAreRestricted() throws Exception {
        assertEquals("restricted", host.resolve("getContactsPermissionState", "{}").getString("permissionState"));
        assertEquals("{}", host.resolve("getContacts", "{}").toString());
        String id = host.call("listenContacts", "{}");
        host.settle();
        // listenContacts never answers while the state is restricted.
        assertEquals(0, host.answers(id).size());
    }

    @Test
    public void execSQLiteCreatesInsertsAndSelects() throws Exception {
        // Each query is [sql, params], and results come back one per statement, in order. Index 2
        // is the second INSERT and index 3 is the SELECT.
        JSONArray results = host.resolve("execSQLite", "{\"name\":\"wishes.db\",\"readOnly\":false,\"queries\":["
                + "[\"CREATE TABLE wish (id INTEGER PRIMARY KEY, title TEXT, price REAL)\",[]],"
                + "[\"INSERT INTO wish (title, price) VALUES (?, ?)\",[\"bike\",99.5]],"
                + "[\"INSERT INTO wish (title, price) VALUES (?, ?)\",[\"book\",null]],"
                + "[\"SELECT title, price FROM wish WHERE price IS NULL OR price > ? ORDER BY id\",[10]]]}").getJSONArray("results");
        // The second inserted row gets rowid 2, reported as insertId.
        assertEquals(2, results.getJSONObject(2).getInt("insertId"));
        assertEquals(1, results.getJSONObject(2).getInt("rowsAffected"));
        JSONArray select = results.getJSONObject(3).getJSONArray("rows");
        // price > 10 keeps bike (99.5) and the book whose price is null; JSON null comes back as
        // null.
        assertEquals("[[\"bike\",99.5],[\"book\",null]]", select.toString());
        assertEquals("[\"title\",\"price\"]", results.getJSONObject(3).getJSONArray("columns").toString());
        // A named, non-memory database is written as a file under the SQL plugin's filesDir.
        assertTrue(new File(host.plugin().sqlPlugin.filesDir, "wishes.db").exists());
    }

    @Test
    public void execSQLiteReportsEachFailingStatement() throws Exception {
        // ":memory:" keeps nothing on disk, and the second query shows the params array may be
        // left out.
        JSONArray results = host.resolve("execSQLite", "{\"name\":\":memory:\",\"queries\":[[\"SELECT * FROM missing\",[]],[\"SELECT 1 AS one\"]]}")
                .getJSONArray("results");
        // A failing statement gets an error entry while later statements still run.
        assertTrue(results.getJSONObject(0).getString("error").contains("no such table"));
        assertEquals("[[1]]", results.getJSONObject(1).getJSONArray("rows").toString());
        JSONArray readOnly = host.resolve("execSQLite", "{\"name\":\":memory:\",\"readOnly\":true,\"queries\":[[\"CREATE TABLE t (a)\",[]]]}")
                .getJSONArray("results");
        // With readOnly true, a CREATE fails with SQLite's "not authorized" message.
        assertTrue(readOnly.getJSONObject(0).getString("error").contains("not authorized"));
        // Without queries the whole call rejects, with the message org.json gives for a missing
        // key.
        assertEquals("No value for queries", host.rejection(host.call("execSQLite", "{\"name\":\"x.db\"}")));
    }
}
