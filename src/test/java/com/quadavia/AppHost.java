/*
 * Drives the real app inside Robolectric. The constructor wipes the app's files and points API at
 * a server; start or signIn launches MainActivity; and click, clickRow, scrollTo and viewWithText
 * operate the screen. close must run at the end so the next test starts clean. The app's worker
 * threads run on real time while the main looper only moves when idled, so every wait is a loop:
 * idle, check, sleep 20 ms, then advance the looper clock by the same 20 ms. Device speaks to the
 * same server over plain HTTP to act as another device of a user.
 */
package com.quadavia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.StandInTokenService;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadavia.Controllers.API;
import com.quadavia.Controllers.BaseController;
import com.quadavia.Controllers.ControllerHub;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.MenuController;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.FlexList.View.FlexView;
import com.quadavia.Model.AttrIDs;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.Loader;
import com.quadavia.Model.WishBase;
import com.quadavia.Model.WishDB;
import com.quadavia.Model.WishList;
import com.quadavia.Utils.FileUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.FlexListViewFragment;
import com.quadavia.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
    /**
     * Started by the first AppHost built with a null url and reused by every later one. Device
     * always sends its requests to this server.
     */
    public static StubServer server;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * Set by installGooglePlayServices, so that close waits out the token service's unbind delay.
     */
    boolean playServices;

    public AppHost() throws Exception {
        this(null);
    }

    /** url: a server replacement already running; null starts one in this JVM. */
    public AppHost(String url) throws Exception {
        // Robolectric keeps the app's statics from test to test, Loader's files directory among
        // them: each test starts from a freshly installed app, nobody signed in.
        File[] files = Loader.getFilesDir().listFiles();
        // listFiles returns null when the directory does not exist, and then nothing is deleted.
        for (int i = 0; files != null && i < files.length; i++)
            FileUtils.deleteRecursive(files[i]);
        // Runs after the wipe, so the login it restores comes from the emptied directory.
        LoginController.restoreLoginAtAppStart();
        if (url == null) {
            if (server == null)
                server = StubServer.start(0);
            url = server.url();
        }
        // Both the system property and API are pointed at the server before any activity starts,
        // so the app's first request already goes there.
        System.setProperty("quadavia.server", url);
        API.initAPI(new API(url));
    }

    public MainActivity start() {
        // setup() takes the activity through create, start and resume to visible, as a launch from
        // the launcher does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Idling runs the main-thread work that the launch posted.
        idle();
        return activity;
    }

    /** Signs in with a dummy key the way the login screen's dummy button does, and waits for home. */
    public MainActivity signIn(String key) throws Exception {
        if (activity == null)
            start();
        ((LoginController) ControllerHub.getController(LoginController.arguments())).signInDummy(key);
        // Home counts as reached once pane 0 holds a MenuController.
        waitUntil("home after sign-in", () -> controllerIn(0) instanceof MenuController);
        return activity;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, its clock going on with the real one so the
     * app's delayed main-thread tasks keep time with its worker threads; fails after twenty seconds
     * (a slow machine's first sync included).
     */
    public void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The deadline uses the wall clock, because the looper's clock only moves when it is
        // idled.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            // The sleep gives the worker threads real time, and advancing the looper by the same
            // 20 ms keeps delayed main-thread tasks in step with them.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    public BaseController controllerIn(int pane) {
        // Returns null when the pane has no fragment.
        return activity.getFragment(pane) == null ? null : activity.getFragment(pane).controller;
    }

    /** The shown view in the tree whose text is the given one, or null. */
    public static View viewWithText(View view, CharSequence text) {
        // A view that is not shown, which includes one under a hidden ancestor, is skipped
        // together with its whole subtree.
        if (!view.isShown())
            return null;
        // contentEquals compares characters only, so styled text matches plain text. Views are
        // searched depth-first, and the first match wins.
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
        // controller is null when start was never called.
        if (controller != null)
            controller.pause().stop().destroy();
        WishExploreApp.getSyncService().disconnectSocket();
        idle();
        // A sync still running gets its uploads' answers through the main looper, whose queue is
        // dropped after the test: it would wait for good and hold up every later sync. It ends
        // here; those still queued find nobody signed in.
        LoginController.setCurrentLoggedIn(null);
        AtomicBoolean synced = new AtomicBoolean();
        // The flag is set only when syncWorker gets to this task, after the work it already had.
        // Meanwhile waitUntil keeps idling the main looper, so a sync waiting for main-thread
        // answers can finish.
        MyThreads.syncWorker.schedule(() -> synced.set(true));
        try {
            waitUntil("the sync to end", synced::get);
        } catch (Exception e) {
            // Wrapped because close declares no checked exceptions.
            throw new IllegalStateException(e);
        }
        // Play services' client unbinds its token service 5 s after use: so the next test binds its own.
        if (playServices)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Clicks the shown view with this text, or the cell holding it (the first one up with a click listener). */
    public void click(CharSequence text) throws Exception {
        click(activity.getWindow().getDecorView(), text);
    }

    /** The same within a view tree of its own (a dialog's window). */
    public void click(View root, CharSequence text) throws Exception {
        // Waits up to twenty seconds for the text to appear.
        waitUntil("a view showing " + text, () -> viewWithText(root, text) != null);
        View view = viewWithText(root, text);
        // Climbs to the nearest ancestor that has a click listener. It stops at the tree's root,
        // whose parent is not a View, and clicks that root even if it has no listener.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        // Idling runs whatever the click posted to the main thread.
        idle();
    }

    public Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sets this machine up with the Play Store and, unless storeOnly, Google Play services, whose
     * token service is its stand-in (StandInTokenService).
     */
    public void installGooglePlayServices(boolean storeOnly) {
        playServices = true;
        // With storeOnly, only the Play Store package is installed.
        String[] names = storeOnly ? new String[] { "com.android.vending" } : new String[] { "com.android.vending", "com.google.android.gms" };
        for (String name : names) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Using the client library's own version code makes the version check accept the
            // installed services.
            info.versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] { ShadowGoogleSignatureVerifier.STAND_IN };
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            // An enabled package counts as installed and usable.
            info.applicationInfo.enabled = true;
            shadowOf(context().getPackageManager()).installPackage(info);
        }
        if (!storeOnly) {
            // Binding an intent for the GetToken component connects to the given service object
            // rather than to another process.
            ComponentName tokenService = new ComponentName("com.google.android.gms", "com.google.android.gms.auth.GetToken");
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(tokenService), tokenService, new StandInTokenService(context()));
        }
    }

    /** The message of the latest alert dialog, or null. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when there is no dialog, or when it has no message view, such as a list
        // dialog.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** waitUntil with at least the given seconds, for the app's longer delays (a write's sync runs 10 s later). */
    public void waitUntil(String what, int seconds, Callable<Boolean> condition) throws Exception {
        // For example, with seconds set to 30, the first inner wait fails after about 20 s, which
        // is before the end, so it is retried. The second fails at about 40 s and is rethrown, so
        // the wait is rounded up to the next 20-second step.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            try {
                waitUntil(what, condition);
                return;
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
    }

    /** The latest alert dialog if it is showing with this message, else null. */
    /** Login with Amazon's sign-in page, once it lists the accounts. */
    public AlertDialog amazonAccountDialog() throws Exception {
        // Waits until the latest dialog has a list view, which list dialogs have. Whether it is
        // showing is not checked.
        waitUntil("account dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static AlertDialog alertShowing(CharSequence message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Matches only a dialog that is showing and whose message is exactly this text.
        boolean match = dialog != null && dialog.isShowing() && message.toString().contentEquals(shadowOf(dialog).getMessage());
        return match ? dialog : null;
    }

    /**
     * A second device of the server: plain HTTP on the REST paths API uses, signed in with a dummy
     * key under its own device id (a second session of the same user for the same key).
     */
    public static class Device {
        final String devid;
        public String session, userID;

        private Device() {
            // nanoTime gives each device made this way a different ID within a run.
            devid = "dev" + System.nanoTime();
        }

        /** Another device using this session (the app's own, say). */
        public static Device withSession(String session) {
            // No sign-in happens here: requests go out under the given session, with this device's
            // own ID.
            Device device = new Device();
            device.session = session;
            return device;
        }

        public Device(String key) throws Exception {
            this(key, "dev" + System.nanoTime());
        }

        /** Signs in with the dummy key as the device of this id, which is its name too. */
        public Device(String key, String devid) throws Exception {
            this.devid = devid;
            JsonObject body = new JsonObject();
            body.addProperty("key", key);
            // session is still null during this call, so the sign-in request carries no X-Session
            // header.
            JsonObject user = call("POST", "auth/dummy", body).getAsJsonObject();
            session = user.get("session").getAsString();
            userID = user.get("id").getAsString();
        }

        public JsonElement call(String method, String path, JsonElement body) throws Exception {
            // A null body sends no request body, as for the GET calls.
            byte[] out = (body == null) ? null : body.toString().getBytes(StandardCharsets.UTF_8);
            // Every path goes under /v1/ of the shared server, and every reply is parsed as JSON.
            return JsonParser.parseString(new String(http(method, server.url() + "/v1/" + path, out), StandardCharsets.UTF_8));
        }

        byte[] http(String method, String url, byte[] body) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-Device-ID", devid);
            // The device ID is also sent as the device name.
            c.setRequestProperty("X-Device-Name", devid);
            if (session != null)
                c.setRequestProperty("X-Session", session);
            if (body != null) {
                // setDoOutput must come before getOutputStream; the request method is set before
                // either.
                c.setDoOutput(true);
                c.getOutputStream().write(body);
            }
            // Any non-2xx status throws: for example, 404 / 100 is 4.
            if (c.getResponseCode() / 100 != 2)
                throw new IOException(method + " " + url + ": " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        }

        /** The server's {rev, del} of one of the user's items, or null. */
        public JsonObject item(String id) throws Exception {
            // Lists all of the user's items and picks out the one with this ID.
            JsonElement e = call("GET", "users/me/items", null).getAsJsonObject().getAsJsonObject("items").get(id);
            return (e == null) ? null : e.getAsJsonObject();
        }

        /**
         * Builds the one-element array [{id, rev, del}] that the batch endpoints take. del is left
         * out when null.
         */
        static JsonArray idAndRev(String id, int rev, Boolean del) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("rev", rev);
            if (del != null)
                o.addProperty("del", del);
            JsonArray a = new JsonArray();
            a.add(o);
            return a;
        }

        /** The item's content on the server, or null when it has none (absent or deleted). */
        public byte[] get(String id) throws Exception {
            JsonObject e = item(id);
            // A deleted item counts as having no content, the same as an absent one.
            if (e == null || e.get("del").getAsBoolean())
                return null;
            JsonArray urls = call("POST", "users/me/items/download-urls", idAndRev(id, e.get("rev").getAsInt(), null)).getAsJsonObject().getAsJsonArray("items");
            // The content is fetched from the returned URL as is, not under /v1/.
            return http("GET", urls.get(0).getAsJsonObject().get("url").getAsString(), null);
        }

        /** Uploads and commits a new revision of one of the user's items, as the app's sync does. */
        public void put(String id, byte[] data) throws Exception {
            JsonObject e = item(id);
            // For example, a server revision of 4 uploads revision 5, and an unknown item starts
            // at revision 1.
            int rev = (e == null ? 0 : e.get("rev").getAsInt()) + 1;
            JsonArray urls = call("POST", "users/me/items/upload-urls", idAndRev(id, rev, null)).getAsJsonObject().getAsJsonArray("items");
            // The content is uploaded first, then committed as not deleted, in the same order the
            // app's sync uses.
            http("PUT", urls.get(0).getAsJsonObject().get("url").getAsString(), data);
            call("POST", "users/me/items/commit", idAndRev(id, rev, false));
        }
    }

    /** Waits until the signed-in user's first sync went through (its data no longer dirty). */
    public void waitForFirstSync() throws Exception {
        waitUntil("first sync", () -> {
            WishUser me = WishUser.loadWithID(null); // null while the sync rewrites the file
            // hasDirtyItems turns false only after a sync that ended with no error and no restart.
            return me != null && !me.dirtyItems.hasDirtyItems();
        });
    }

    /** Taps row `position` of the list in pane `pane`. */
    public void clickRow(int pane, int position) {
        ((FlexListViewFragment) activity.getFragment(pane)).listView.findFlexHolderForPosition(position).innerView.performClick();
        // Idling runs what the tap posted to the main thread.
        idle();
    }

    /** The texts of every shown TextView, one a line, for assertions on what the screen says. */
    public String shownTexts() {
        StringBuilder sb = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void collectTexts(View view, StringBuilder sb) {
        // Hidden subtrees are skipped, and texts are collected depth-first.
        if (!view.isShown())
            return;
        if (view instanceof TextView)
            sb.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            collectTexts(((ViewGroup) view).getChildAt(i), sb);
    }

    /** Scrolls the first list inside root until a row shows the text; that view, or null. */
    public View scrollTo(View root, CharSequence text) {
        FlexView list = firstList(root);
        // Scrolls position by position, stopping once the text is shown or the rows run out. If
        // the text never appears, the result is null.
        for (int i = 0; list != null && i < list.getAdapter().getItemCount() && viewWithText(root, text) == null; i++) {
            list.scrollToPosition(i);
            // 50 ms of looper time lets the list lay out the newly scrolled-in rows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return viewWithText(root, text);
    }

    static FlexView firstList(View view) {
        if (view instanceof FlexView)
            return (FlexView) view;
        FlexView found = null;
        // Searches depth-first and stops at the first FlexView found.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = firstList(((ViewGroup) view).getChildAt(i));
        return found;
    }

    /** Stores a list titled title under the root of user (null: me), as the app saves one. */
    public static WishBase addList(WishUser user, String title) throws Exception {
        // One write lock covers both saves, and finally releases it even if a save throws.
        WishDB.Access access = WishDB.writeLock("test", false);
        try {
            WishBase list = ItemID.generateNewID(user, ItemID.listType).loadWishBase(true, access);
            list.setExistingAttrValue(AttrIDs._title, title);
            // The new list is saved before the root that refers to it.
            list.save(access);
            WishList root = ItemID.rootItemID(user).loadList(access);
            root.insertChildIfNeed(list.id);
            root.save(access);
            return list;
        } finally {
            access.unlock();
        }
    }

    /**
     * Signs in, leaves the profile a first sign-in opens and waits for the first sync: until it
     * ends, the user's data is not confirmed and that sync lets the server's data replace it.
     */
    public void signInAtHome(String key) throws Exception {
        signIn(key);
        // Back leaves the profile screen that a first sign-in opens.
        activity.onBackPressed();
        waitForFirstSync();
    }
}
