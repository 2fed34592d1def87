/*
 * Checks the sync run between the app's local database and the test server, with AppHost.Device
 * acting as a second device of the same user. The helpers write items under WishDB write locks as
 * the app's screens do, start a sync of the signed-in user without its delay, and plant the data a
 * user left on the device at sign-out. The tests compare local files and titles with what the
 * other device reads from the server. They cover uploading a wish and its image, a delete, the
 * conflict dialog, sign-in over left data, end-of-sync repair of the list tree, the guest's
 * offline pass, and contacts' names, pictures and listeners.
 */
package com.quadavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.quadavia.Controllers.API;
import com.quadavia.Controllers.ControllerHub;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.MenuController;
import com.quadavia.Controllers.Sync.SyncController;
import com.quadavia.Controllers.Sync.SyncService;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.Model.AttrIDs;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.Loader;
import com.quadavia.Model.SharePref;
import com.quadavia.Model.WishBase;
import com.quadavia.Model.WishDB;
import com.quadavia.Model.WishList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import javax.imageio.ImageIO;

/** J-SYNC-RUN and what hangs on it, between the app and a second device of the same user. */
@RunWith(RobolectricTestRunner.class)
public class SyncRunTest {
    final AppHost host;
    final SyncService sync = WishExploreApp.getSyncService();

    public SyncRunTest() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Signs in and waits for the first sync (all dirty) to end, at home. */
    void signedIn(String key) throws Exception {
        host.signInAtHome(key);
    }

    /** A sync of "me" now, as a write's unlock asks for one (without its 10 s delay). */
    SyncController syncNow() throws Exception {
        // Captures the current last sync so that the wait below ends only on a newer
        // SyncController, never on one that had already finished.
        SyncController before = sync.lastSyncForMe;
        sync.startSyncUser(null, 0);
        host.waitUntil("sync", () -> sync.lastSyncForMe != null && sync.lastSyncForMe != before);
        // Returns the finished controller so callers can check its errorOccurred flag.
        return sync.lastSyncForMe;
    }

    /**
     * The root list, which add links new items into and which the server holds as list_root.
     */
    static final ItemID root = ItemID.rootItemID(null);

    /** A new wish or list in the lists given, as the list screen adds one. */
    static ItemID add(String type, String title, ItemID img, ItemID... parents) throws Exception {
        // One write lock covers the item and all of its parent lists, and the finally block
        // releases it even if a save throws.
        WishDB.Access access = WishDB.writeLock("test", false);
        try {
            WishBase item = ItemID.generateNewID(null, type).loadWishBase(false, access);
            item.setExistingAttrValue(AttrIDs._title, title);
            // The image link is the image item's ID as a string, so the wish syncs with a
            // reference to it.
            if (img != null)
                item.setExistingAttrValue(AttrIDs._img, img.toString());
            item.save(access);
            // With no parents the item is saved but sits in no list, which the lost-item test
            // relies on; with two parents it appears in both, which the double-parent test relies
            // on.
            for (ItemID parent : parents) {
                WishList list = parent.loadList(access);
                list.insertChildIfNeed(item.id);
                list.save(access);
            }
            return item.id;
        } finally {
            access.unlock();
        }
    }

    static String title(ItemID id) throws Exception {
        return id.loadWishBase(false).getAttrValue(AttrIDs._title);
    }

    /**
     * A blank 40 by 30 RGB image; the tests compare its bytes across separate calls with
     * assertArrayEquals.
     */
    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void newWishAndImageReachTheServerAndAnotherDevicesChangeComesBack() throws Exception {
        signedIn("runner");
        ItemID img = ItemID.generateNewID(null, ItemID.jpgType);
        // The image file is written straight into the database folder under its own ID, before the
        // wish refers to it, so the sync finds a file to upload.
        File imgFile = WishDB.getMainFile_unchecked(img);
        imgFile.getParentFile().mkdirs();
        Files.write(imgFile.toPath(), jpeg());
        ItemID wish = add(ItemID.wishType, "Kite", img, root);
        SyncController done = syncNow();
        // errorOccurred false means the whole run, image included, went through.
        assertFalse(done.errorOccurred);

        AppHost.Device other = new AppHost.Device("runner");
        assertArrayEquals(jpeg(), other.get(img.toString()));
        String onServer = new String(other.get(wish.toString()), StandardCharsets.UTF_8);
        assertTrue(onServer, onServer.contains("Kite"));
        // list_root holding the wish ID shows that the link into the root list also reached the
        // server.
        assertTrue(new String(other.get("list_root"), StandardCharsets.UTF_8).contains(wish.toString()));

        // A write by the other device; the app must pick it up by itself, with no syncNow here.
        other.put(wish.toString(), onServer.replace("Kite", "Red kite").getBytes(StandardCharsets.UTF_8));
        host.waitUntil("the other device's change", () -> "Red kite".equals(title(wish)));
    }

    @Test
    public void localDeleteReachesTheServer() throws Exception {
        signedIn("deleter");
        ItemID wish = add(ItemID.wishType, "Old shoes", null, root);
        syncNow();
        WishDB.Access access = WishDB.writeLock("test", false);
        try {
            // Removing the child from the root list is how the local delete is made here.
            root.loadList(access).removeChild(wish.loadWishBase(false, access), access);
        } finally {
            access.unlock();
        }
        syncNow();
        AppHost.Device other = new AppHost.Device("deleter");
        // The server keeps the item as a record with del set rather than dropping it.
        assertTrue(other.item(wish.toString()).get("del").getAsBoolean());
        assertFalse(new String(other.get("list_root"), StandardCharsets.UTF_8).contains(wish.toString()));
        // After the sync the item's local folder is gone as well.
        assertFalse(WishDB.getMainFile_unchecked(wish).getParentFile().exists());
    }

    static void setTitle(ItemID id, String title) throws Exception {
        WishDB.Access access = WishDB.writeLock("test", false);
        try {
            WishBase wish = id.loadWishBase(false, access);
            wish.setExistingAttrValue(AttrIDs._title, title);
            wish.save(access);
        } finally {
            access.unlock();
        }
    }

    @Test
    public void conflictShowsTheDialogAndDiscardingTakesTheServersVersion() throws Exception {
        signedIn("conflicted");
        ItemID wish = add(ItemID.wishType, "Lamp", null, root);
        syncNow();
        AppHost.Device other = new AppHost.Device("conflicted");
        String onServer = new String(other.get(wish.toString()), StandardCharsets.UTF_8);

        // Both sides change the title after the last sync: Desk lamp locally and Floor lamp on the
        // server, which the next sync must treat as a conflict.
        setTitle(wish, "Desk lamp");
        other.put(wish.toString(), onServer.replace("Lamp", "Floor lamp").getBytes(StandardCharsets.UTF_8));
        String message = host.activity.getString(R.string.error_sync_conflict);
        host.waitUntil("conflict dialog", () -> AppHost.alertShowing(message) != null);
        AlertDialog conflict = AppHost.alertShowing(message);
        // While the dialog is open the local title stays as it is.
        assertEquals("Desk lamp", title(wish));

        // The positive button opens a further dialog that shows the local version, found by its
        // text in that dialog's decor view.
        conflict.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertNotNull(AppHost.viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Desk lamp"));
        // The negative button discards the local change, so the item takes the server's title.
        conflict.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.waitUntil("the server's version", () -> "Floor lamp".equals(title(wish)));
    }

    /** An item of the data a user left on this device at sign-out, synced at rev (0: never). */
    static File leftItem(String userID, String id, String content, int rev) throws Exception {
        ItemID item = ItemID.parse(null, id);
        // The folder sits under the suspended user's directory, named by the ID's last component
        // in suffix form.
        File dir = new File(Loader.getSuspendedUserDir(userID), "wishes/" + item.lastIDComponentInSuffixFormat());
        dir.mkdirs();
        Files.write(new File(dir, "attrs.json").toPath(), content.getBytes(StandardCharsets.UTF_8));
        // A rev above 0 adds the .sss file with that rev and the checksum "x"; rev 0 writes none,
        // meaning never synced.
        if (rev > 0)
            Files.write(new File(dir, "attrs.json.sss").toPath(), ("{\"rev\":" + rev + ",\"checksum\":\"x\"}").getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    @Test
    public void signInAgainTakesTheServersStateAndAcknowledges() throws Exception {
        AppHost.Device other = new AppHost.Device("returning");
        // The server's root lists wish_a and wish_c but not wish_b.
        other.put("list_root", "{\"attrs\":[],\"content\":[{\"id\":\"wish_a\"},{\"id\":\"wish_c\"}]}".getBytes(StandardCharsets.UTF_8));
        other.put("wish_a", "{\"attrs\":[]}".getBytes(StandardCharsets.UTF_8));
        // wish_a is put twice, so the server's copy is newer than the rev 1 its left copy was
        // synced at.
        other.put("wish_a", "{\"attrs\":[{\"id\":\"_title\",\"value\":\"Server title\"}]}".getBytes(StandardCharsets.UTF_8));
        other.put("wish_c", "{\"attrs\":[{\"id\":\"_title\",\"value\":\"Same\"}]}".getBytes(StandardCharsets.UTF_8));
        leftItem(other.userID, "wish_a", "{\"attrs\":[{\"id\":\"_title\",\"value\":\"Local title\"}]}", 1);
        // wish_b was synced once but is neither on the server nor listed, so the sign-in should
        // drop it.
        File gone = leftItem(other.userID, "wish_b", "{\"attrs\":[]}", 1);
        leftItem(other.userID, "wish_c", "{\"attrs\":[{\"id\":\"_title\",\"value\":\"Same\"}]}", 1);

        signedIn("returning");
        // The newer server copy wins over the left local title.
        assertEquals("Server title", title(ItemID.parse(null, "wish_a")));
        assertEquals("Same", title(ItemID.parse(null, "wish_c")));
        assertFalse(new File(Loader.getWishesDir(null), gone.getName()).exists());
        // The unchanged wish_c is acknowledged at rev 1 for this session's ticket.
        assertEquals(Integer.valueOf(1), AppHost.server.acked(API.getTicketID()).get("wish_c"));
    }

    static String content(ItemID list) throws Exception {
        File f = WishDB.getMainFile_unchecked(list);
        // An empty string for a missing file lets the waits below call contains without a null
        // check.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void endOfSyncReattachesLostItemsAndDropsDoubleParents() throws Exception {
        signedIn("gardener");
        ItemID first = add(ItemID.listType, "First", null, root);
        ItemID second = add(ItemID.listType, "Second", null, root);
        ItemID twice = add(ItemID.wishType, "Twice", null, first, second);
        ItemID lost = add(ItemID.wishType, "Lost", null);
        syncNow();
        // Repair means the lost item is in root with src reparent, and twice is in exactly one of
        // the two lists; the != expresses this, since true != false holds and true != true does
        // not.
        host.waitUntil("repair", () -> content(root).contains("{\"id\":\"" + lost + "\",\"src\":\"reparent\"}")
                && content(first).contains(twice.toString()) != content(second).contains(twice.toString()));

        AppHost.Device other = new AppHost.Device("gardener");
        // The repair reaches the server only with a later sync, hence the 30-second wait.
        host.waitUntil("the repair on the server", 30, () -> new String(other.get(root.toString()), StandardCharsets.UTF_8).contains(lost.toString()));
    }

    @Test
    public void guestGetsTheLocalPassOnlyAndStaysOffline() throws Exception {
        // Data the guest left at sign-out: one item folder named lost.wish that no list contains,
        // which root should later list as wish_lost.
        File kept = new File(Loader.getSuspendedUserDir(API.guestID), "wishes/lost.wish");
        kept.mkdirs();
        Files.write(new File(kept, "attrs.json").toPath(), "{\"attrs\":[]}".getBytes(StandardCharsets.UTF_8));
        host.start();
        ((LoginController) ControllerHub.getController(LoginController.arguments())).onSignedInUserDataFromServer(API.getOfflineUser(false), null);
        host.waitUntil("home", () -> host.controllerIn(0) instanceof MenuController);

        WishDB.Access access = WishDB.writeLock("test", true); // a write asks for a sync of "me"
        access.unlock();
        // Only the local pass runs, yet it still re-attaches the lost item to root.
        host.waitUntil("lost item re-attached", () -> content(root).contains("wish_lost"));
        assertFalse(sync.isConnected());
        host.click(host.activity.getString(R.string.offline)); // the menu's own row
        // Tapping the offline row asks the guest to log in.
        assertNotNull(AppHost.alertShowing(host.activity.getString(R.string.hint_please_login)));
    }

    @Test
    public void contactsNameAndPictureComeFromTheServerAndTheirListsAreListenedTo() throws Exception {
        AppHost.Device bob = new AppHost.Device("sync-bob");
        JsonObject name = new JsonObject();
        name.addProperty("name", "Robert");
        // Bob sets a display name on the server, which the app should show in place of his user
        // ID.
        bob.call("PUT", "users/me", name);
        bob.put("jpg_profile", jpeg());
        signedIn("sync-alice");
        WishDB.Access access = WishDB.writeLock("test", false);
        try {
            // The contact is added under a write lock, as the app itself stores its preferences.
            SharePref pref = SharePref.load(access);
            pref.addContact(bob.userID);
            pref.save(access);
        } finally {
            access.unlock();
        }

        // Opens the contacts section, whose rows load each contact's name from the server.
        host.click(host.activity.getString(R.string.title_section2));
        host.waitUntil("contact's name", () -> host.viewWithText("Robert") != null);
        // The picture is stored locally under the contact's profile image ID.
        File picture = WishDB.getMainFile_unchecked(ItemID.profileJpgItemID(WishUser.loadWithID(bob.userID)));
        host.waitUntil("contact's picture", 30, () -> picture.exists());
        assertArrayEquals(jpeg(), Files.readAllBytes(picture.toPath()));

        // Opening the contact's lists must register one listener on Bob at the server.
        host.click("Robert"); // the contact's lists: the app listens on the contact while they show
        host.waitUntil("listening on the contact", () -> AppHost.server.listeners(bob.userID) == 1);
        host.click(host.activity.getString(R.string.title_homeScreen)); // leaves them
        // Three minutes of looper time, 180 seconds, covers the same grace period the connect test
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        host.waitUntil("stop-listen", () -> AppHost.server.listeners(bob.userID) == 0);
        // The app's listener on its own user is left untouched.
        assertEquals(1, AppHost.server.listeners(LoginController.getLoggedInUserID()));
    }
}
