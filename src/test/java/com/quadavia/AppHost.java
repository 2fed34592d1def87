package com.quadavia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.quadavia.Views.FlexListViewFragment;
import com.quadavia.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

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
    }

    /** Clicks the shown cell (or button) whose text is the given one, as a tap on it would. */
    public void click(CharSequence text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Clicks the shown view with the given text inside root (e.g. a dialog's decor view). */
    public void click(View root, CharSequence text) {
        View view = viewWithText(root, text);
        if (view == null)
            fail("nothing shows " + text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Taps row `position` of the list in pane `pane`. */
    public void clickRow(int pane, int position) {
        ((FlexListViewFragment) activity.getFragment(pane)).listView.findFlexHolderForPosition(position).innerView.performClick();
        idle();
    }

    /** The texts of every shown TextView, one a line, for assertions on what the screen says. */
    public String shownTexts() {
        StringBuilder sb = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void collectTexts(View view, StringBuilder sb) {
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
        for (int i = 0; list != null && i < list.getAdapter().getItemCount() && viewWithText(root, text) == null; i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return viewWithText(root, text);
    }

    static FlexView firstList(View view) {
        if (view instanceof FlexView)
            return (FlexView) view;
        FlexView found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = firstList(((ViewGroup) view).getChildAt(i));
        return found;
    }

    /** Stores a list titled title under the root of user (null: me), as the app saves one. */
    public static WishBase addList(WishUser user, String title) throws Exception {
        WishDB.Access access = WishDB.writeLock("test", false);
        try {
            WishBase list = ItemID.generateNewID(user, ItemID.listType).loadWishBase(true, access);
            list.setExistingAttrValue(AttrIDs._title, title);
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
        activity.onBackPressed();
        waitUntil("first sync", () -> !WishUser.loadWithID(null).dirtyItems.hasDirtyItems());
    }

    /**
     * Waits until no sync of "me" is scheduled or running (an edit schedules one 10 s later), so
     * none runs on into the next test, whose reset would drop the main-thread callbacks it waits for.
     */
    public void waitForSyncs() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (WishExploreApp.getSyncService().getActiveSyncForUser(null) != null) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for syncs");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
