/*
 * Robolectric tests of logging out, switching to a sub-profile and losing the session, each
 * driving the real MainActivity through AppHost and checking the result against the test server.
 * JUnit builds a fresh instance per test, so every test gets its own AppHost, and tearDown closes
 * it. Two shared helpers carry the flow: signInAndSync signs in and returns the app-wide
 * SyncService, and confirmLogoutInSettings walks the settings menu to the logout confirmation and
 * accepts it. The tests then check dialogs, the controller in pane 0, the signed-in user, files
 * under the user and suspended-user directories, and what the server answers for the old session.
 */
package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadavia.Controllers.API;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.MenuController;
import com.quadavia.Controllers.SubUsersController;
import com.quadavia.Controllers.Sync.SyncService;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.Loader;
import com.quadavia.Model.WishDB;
import com.quadavia.Model.WishList;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LogoutJobsTest {
    /**
     * Owns the app under test for exactly one test method and is released in tearDown.
     */
    final AppHost host;

    public LogoutJobsTest() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so no host outlives its test.
        host.close();
    }

    /** Signs in, leaves the first profile and waits until the first sync is done. */
    SyncService signInAndSync(String key) throws Exception {
        host.signInAtHome(key);
        // Returned so a test can watch the sync that logout waits for, or cut the sync service's
        // socket.
        return WishExploreApp.getSyncService();
    }

    /**
     * Opens the settings section, taps logout, checks the confirmation text and accepts it; idle()
     * then lets the main looper run the work the positive button posted.
     */
    void confirmLogoutInSettings() throws Exception {
        host.click(host.activity.getString(R.string.title_section3));
        host.click(host.activity.getString(R.string.menu_logout));
        assertEquals(host.activity.getString(R.string.confirm_logout), AppHost.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    @Test
    public void logoutWaitsForTheRunningSyncSetsTheDataAsideAndEndsTheSession() throws Exception {
        // A list is created just before logout so a sync is still pending; logout must show the
        // waiting dialog, let that sync run, move the data aside, end the server session and
        // return to the login view.
        SyncService sync = signInAndSync("lou");
        String userID = LoginController.getLoggedInUserID();
        String session = LoginController.getLoggedInUser().getSession();
        ItemID list = ItemID.generateNewID(null, ItemID.listType);
        WishDB.Access db = WishDB.writeLock("new list", true); // a change: its sync starts in 10 s
        WishList root = ItemID.rootItemID(null).loadList(db);
        root.content.add(new WishList.SubItemRef(list));
        root.save(db);
        new WishList(list).save(db);
        db.unlock();
        // Path of the list's main file relative to the user directory, so the same relative path
        // can be looked up under the suspended user's directory afterwards.
        String listFile = Loader.getUserDir(null).toURI().relativize(WishDB.getMainFile_unchecked(list).toURI()).getPath();
        confirmLogoutInSettings();
        assertEquals(host.activity.getString(R.string.sync_waiting), shadowOf(host.activity.progressDialog).getMessage().toString());
        // Kept in a local so its dismissal can still be checked after the logout has finished.
        Dialog waiting = host.activity.progressDialog;
        // Passes either when no sync is active or when the active one has started, so a sync that
        // already finished does not make the wait time out.
        host.waitUntil("sync started", () -> sync.getActiveSyncForUser(null) == null || sync.getActiveSyncForUser(null).started);
        host.waitUntil("login view", () -> host.controllerIn(0) instanceof LoginController);
        assertTrue(shadowOf(waiting).hasBeenDismissed());
        assertNull(LoginController.getLoggedInUser());
        assertTrue(new File(Loader.getSuspendedUserDir(userID), listFile).exists());
        // Together with the check above, the user's files now exist only under the suspended
        // directory.
        assertFalse(Loader.getUserDir(null).exists());
        try {
            // The old session token must be refused: the call is expected to throw an IOException
            // whose message ends with the 401 status.
            AppHost.Device.withSession(session).call("GET", "sessions", null);
            fail("the ended session still works");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(": 401"));
        }
        // A new device signed in with the same key still finds the list, so the pending sync
        // reached the server before the session ended.
        assertNotNull(new AppHost.Device("lou").item(list.toString()));
    }

    @Test
    public void logoutWithoutConnectionAsksForOne() throws Exception {
        // With the socket cut, logout is refused with a request for a connection, and both the
        // signed-in user and the user file stay in place.
        SyncService sync = signInAndSync("nina");
        sync.disconnectSocket();
        confirmLogoutInSettings();
        assertEquals(host.activity.getString(R.string.error_need_connection_for_logout), AppHost.dialogMessage());
        assertEquals("nina", LoginController.getLoggedInUser().getName());
        assertTrue(WishUser.getUserFileForMe().exists());
    }

    @Test
    public void switchingToASubProfileLogsOutAndSignsInAsTheSubUser() throws Exception {
        // Creates a sub-user over the API with the parent's session and picks it in the sub-users
        // view; the app must end at home as that sub-user with the parent's data suspended.
        signInAndSync("pat");
        String parentID = LoginController.getLoggedInUserID();
        JsonObject parent = AppHost.Device.withSession(LoginController.getLoggedInUser().getSession()).call("POST", "users/me/subusers", JsonParser.parseString("{\"name\":\"kit\"}")).getAsJsonObject();
        // The server's answer lists the new sub-user's ID first in its subusers array.
        String kitID = parent.getAsJsonArray("subusers").get(0).getAsString();
        host.activity.replaceMainFragment(SubUsersController.arguments(false));
        host.click("kit");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(host.activity.getString(R.string.login_with_profile), popup.getMenu().getItem(0).getTitle().toString());
        // Calls the popup's listener directly, as a tap on its first item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        host.waitUntil("home as kit", () -> kitID.equals(LoginController.getLoggedInUserID()) && host.controllerIn(0) instanceof MenuController);
        assertEquals("kit", WishUser.loadWithID(null).getName());
        assertTrue(Loader.getSuspendedUserDir(parentID).isDirectory());
    }

    /** Dialogs shown so far with this message. */
    static int dialogsSaying(String message) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            count += text != null && message.equals(text.getText().toString()) ? 1 : 0;
        }
        return count;
    }

    /**
     * EventBus subscriber that counts HttpError401 events; count is volatile because events can be
     * posted on another thread while the test polls it.
     */
    public static class Count401 {
        public volatile int count;

        public void onEvent(API.HttpError401 event) {
            count++;
        }
    }

    @Test
    public void aSessionEndedElsewhereBringsTheReLoginDialogOnce() throws Exception {
        // Ends this device's session from a second device, then opens the sessions screen so an
        // API call meets 401; the app meets it twice yet shows the re-login dialog only once, and
        // accepting that dialog logs out.
        signInAndSync("rob");
        // Deleting the session keyed by this device's ID ends the app's own session on the server.
        new AppHost.Device("rob").call("DELETE", "sessions/" + API.getCurrentDevID(), null);
        Count401 seen = new Count401();
        // Registered before the failing calls and unregistered in finally, so a failed assertion
        // never leaves it on the app-wide bus.
        EventBus.getDefault().register(seen);
        try {
            host.click(host.activity.getString(R.string.title_section3));
            host.click(host.activity.getString(R.string.title_sessions));
            String error401 = host.activity.getString(R.string.error_401);
            host.waitUntil("re-login dialog", () -> dialogsSaying(error401) == 1);
            // Polls for up to 15 s, enough to cover the retry delay, and stops as soon as two 401s
            // have been seen.
            for (long end = System.currentTimeMillis() + 15000; seen.count < 2 && System.currentTimeMillis() < end; )
                Thread.sleep(50); // the app tries again 10 s later and meets the 401 again
            host.idle();
            assertEquals(2, seen.count);
            assertEquals(1, dialogsSaying(error401));
        } finally {
            EventBus.getDefault().unregister(seen);
        }
        // The re-login dialog's positive button leads back to the login view and clears the
        // signed-in user.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitUntil("login view", () -> host.controllerIn(0) instanceof LoginController);
        assertNull(LoginController.getLoggedInUser());
    }
}
