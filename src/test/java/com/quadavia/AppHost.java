package com.quadavia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadavia.Controllers.API;
import com.quadavia.Controllers.BaseController;
import com.quadavia.Controllers.ControllerHub;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.MenuController;
import com.quadavia.Model.Loader;
import com.quadavia.Utils.FileUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hosts the native app in a Robolectric test as a user meets it: the server replacement runs on
 * this machine (one per JVM) and the app's setting points at it; MainActivity starts as the
 * launcher starts it. The app's worker threads run for real, so waits idle the main looper until
 * a condition holds.
 */
public class AppHost {
    public static StubServer server;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public AppHost() throws Exception {
        this(null);
    }

    /** url: a server replacement already running; null starts one in this JVM. */
    public AppHost(String url) throws Exception {
        // Robolectric keeps the app's statics from test to test, Loader's files directory among
        // them: each test starts from a freshly installed app, nobody signed in.
        File[] files = Loader.getFilesDir().listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            FileUtils.deleteRecursive(files[i]);
        LoginController.restoreLoginAtAppStart();
        if (url == null) {
            if (server == null)
                server = StubServer.start(0);
            url = server.url();
        }
        System.setProperty("quadavia.server", url);
        API.initAPI(new API(url));
    }

    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Signs in with a dummy key the way the login screen's dummy button does, and waits for home. */
    public MainActivity signIn(String key) throws Exception {
        if (activity == null)
            start();
        ((LoginController) ControllerHub.getController(LoginController.arguments())).signInDummy(key);
        waitUntil("home after sign-in", () -> controllerIn(0) instanceof MenuController);
        return activity;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, its clock going on with the real one so the
     * app's delayed main-thread tasks keep time with its worker threads; fails after ten seconds.
     */
    public void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    public BaseController controllerIn(int pane) {
        return activity.getFragment(pane) == null ? null : activity.getFragment(pane).controller;
    }

    /** The shown view in the tree whose text is the given one, or null. */
    public static View viewWithText(View view, CharSequence text) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public View viewWithText(CharSequence text) {
        return viewWithText(activity.getWindow().getDecorView(), text);
    }

    /** Ends the activity and drops the socket, so nothing of this test reaches the next one. */
    public void close() {
        if (controller != null)
            controller.pause().stop().destroy();
        WishExploreApp.getSyncService().disconnectSocket();
        idle();
        // A sync still running gets its uploads' answers through the main looper, whose queue is
        // dropped after the test: it would wait for good and hold up every later sync. It ends
        // here; those still queued find nobody signed in.
        LoginController.setCurrentLoggedIn(null);
        AtomicBoolean synced = new AtomicBoolean();
        MyThreads.syncWorker.schedule(() -> synced.set(true));
        try {
            waitUntil("the sync to end", synced::get);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks the shown view with this text, or the nearest of its parents that takes clicks. */
    public void clickText(CharSequence text) {
        View view = viewWithText(text);
        if (view == null)
            fail("no view shows " + text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /**
     * Another user, signed in on another device through the server's REST API: {id, session}.
     * items: id and JSON text in turns, stored as in putItems.
     */
    public static String[] otherUser(String key, String... items) throws Exception {
        JsonObject user = rest(null, "POST", "/v1/auth/dummy", "{\"key\":\"" + key + "\"}").getAsJsonObject();
        String[] ids = {user.get("id").getAsString(), user.get("session").getAsString()};
        putItems(ids, 1, items);
        return ids;
    }

    /** Stores that user's items (id and JSON text in turns) at a revision, as its sync does. */
    public static void putItems(String[] user, int rev, String... items) throws Exception {
        JsonArray commit = new JsonArray();
        for (int i = 0; i + 1 < items.length; i += 2) {
            JsonObject item = new JsonObject();
            item.addProperty("id", items[i]);
            item.addProperty("rev", rev);
            JsonArray one = new JsonArray();
            one.add(item);
            JsonArray urls = rest(user[1], "POST", "/v1/users/me/items/upload-urls", one.toString()).getAsJsonObject().getAsJsonArray("items");
            rest(null, "PUT", urls.get(0).getAsJsonObject().get("url").getAsString().substring(server.url().length()), items[i + 1]);
            item.addProperty("del", false);
            commit.add(item);
        }
        if (commit.size() > 0)
            rest(user[1], "POST", "/v1/users/me/items/commit", commit.toString());
    }

    /** One of that user's items as the server holds it. */
    public static JsonObject serverItem(String[] user, String id) throws Exception {
        JsonArray urls = rest(user[1], "POST", "/v1/users/me/items/download-urls", "[{\"id\":\"" + id + "\"}]").getAsJsonObject().getAsJsonArray("items");
        return rest(null, "GET", urls.get(0).getAsJsonObject().get("url").getAsString().substring(server.url().length()), null).getAsJsonObject();
    }

    /** One call to the server replacement; the answer's JSON (null for none). */
    public static JsonElement rest(String session, String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Device-ID", "other-device");
        if (session != null)
            c.setRequestProperty("X-Session", session);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() >= 300)
            fail(path + ": " + c.getResponseCode());
        byte[] answer = c.getInputStream().readAllBytes();
        return answer.length == 0 ? null : JsonParser.parseString(new String(answer, StandardCharsets.UTF_8));
    }
}
