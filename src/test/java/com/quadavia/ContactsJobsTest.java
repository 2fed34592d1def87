/*
 * Robolectric tests that drive the friends screen as a user would, through an AppHost and a fake
 * phone book. Each test signs in a new server user with READ_CONTACTS granted or denied, may write
 * a friend list into SharePref, and opens the friends pane from the menu. It then clicks, drags,
 * searches or answers dialogs, and checks the stored friends, the adapter titles, toasts and the
 * intents started. setUp builds the phone book and two other devices whose user IDs serve as
 * friends, and tearDown closes the host; every test calls signIn before anything else.
 */
package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;

import com.google.gson.JsonParser;
import com.quadavia.Controllers.ActivityController;
import com.quadavia.Controllers.BaseController;
import com.quadavia.Controllers.ContactsController;
import com.quadavia.Controllers.HomeController;
import com.quadavia.Controllers.ProfileController;
import com.quadavia.Controllers.Sync.ContactsSync;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.Controllers.UsersSearchController;
import com.quadavia.Model.SharePref;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Contacts jobs (J-CONTACTS-*, J-UNKNOWN-*, J-HOME-CONTACTS-PERM) as a user starts them. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    /**
     * Gives the running test method's name, which signIn uses so that each test signs in a server
     * user of its own.
     */
    @Rule
    public TestName test = new TestName();
    /**
     * Built in the constructor; JUnit makes a new instance for each test method, so each test gets
     * its own host, and tearDown closes it.
     */
    final AppHost host;
    /**
     * User IDs of two other devices created in setUp; tests put them into the stored friend list
     * or search for them.
     */
    String bob, cleo;

    public ContactsJobsTest() throws Exception {
        host = new AppHost();
    }

    @Before
    public void setUp() throws Exception {
        ContactsSync.phonebookContacts = new HashMap<>(); // a new app process: nothing read yet
        // One phone number with spaces, one mail entry and one number in parentheses; the tests
        // expect Carl's number to come out as +16505550100 and Bobby's to match the stored phone
        // +16505550199.
        PhoneBook.install().add("Carl", "+1 650 555 0100").add("Alma", "alma@example.org").add("Bobby", "(650) 555-0199");
        bob = new AppHost.Device("bob").userID;
        cleo = new AppHost.Device("cleo").userID;
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The permission is set before signIn, so it is already granted or denied when
     * waitForFirstSync lets the first sync run.
     */
    void signIn(boolean phoneBookAllowed) throws Exception {
        if (phoneBookAllowed)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        else
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        host.signIn("ann-" + test.getMethodName()); // a user of its own on the server
        host.activity.onBackPressed(); // the profile a first sign-in opens
        host.waitForFirstSync();
    }

    /** Friends from the menu, once the given row shows. */
    ContactsController openFriends(String shown) throws Exception {
        host.click(host.activity.getString(R.string.title_section2));
        // Both conditions are needed: pane 1 must hold the friends controller, and the given row
        // text must have appeared, because the list fills after the pane opens.
        host.waitUntil(shown, () -> host.controllerIn(1) instanceof ContactsController && host.viewWithText(shown) != null);
        return (ContactsController) host.controllerIn(1);
    }

    /** The friends as the app keeps them (pref_share's "contacts"). */
    void saveFriends(String json) throws Exception {
        // Loads the current preferences, merges the JSON into them and saves, so the app reads the
        // friend list from storage like one it wrote itself.
        SharePref pref = SharePref.load();
        pref.loadFromJson(JsonParser.parseString(json).getAsJsonObject(), false);
        pref.save();
    }

    /**
     * Titles in adapter order; in these tests index 0 is the invite row, so callers compare from
     * index 1 on.
     */
    static List<String> titles(BaseController controller) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < controller.listAdapter.getItemCount(); i++)
            titles.add(controller.listAdapter.getItem(i).getTitleString());
        return titles;
    }

    Dialog dialog() {
        // Idling first lets the dialog posted by the preceding click be shown before the latest
        // dialog is read.
        host.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsFriendsFromTheServerThenPhoneBookPeopleWhoAreNoFriends() throws Exception {
        // In order: the invite row, the known friend, the unknown ID shown as "(Unknown or
        // deleted)", an untitled row, then phone book people who are not friends (Alma, Carl).
        // Bobby is missing because his number equals bob's stored phone.
        signIn(true);
        // Bob's phone number is known as his; Bobby (the same number in the phone book) is Bob.
        saveFriends("{contacts:{users:['" + bob + "','ugone'],src:{users:{'" + bob + "':[{phone:'+16505550199'}]}}}}");
        ContactsController friends = openFriends("bob");
        // The unknown ID's row shows up only after the server lookup, so the test waits for it
        // before reading titles.
        host.waitUntil("unknown user", () -> host.viewWithText("(" + host.activity.getString(R.string.unknown_or_deleted) + ")") != null);
        List<String> titles = titles(friends);
        assertTrue(titles.get(0).endsWith(host.activity.getString(R.string.invite_friend)));
        assertEquals(Arrays.asList("bob", "(Unknown or deleted)", "", "Alma", "Carl"), titles.subList(1, titles.size()));
        assertEquals("bob", WishUser.loadWithID(bob).getName()); // kept on disk
    }

    @Test
    public void tappingAFriendOpensTheirListsAndTheInviteRowOffersTheInviteText() throws Exception {
        signIn(true);
        saveFriends("{contacts:{users:['" + bob + "']}}");
        ContactsController friends = openFriends("bob");
        host.click("bob");
        host.waitUntil("bob's lists", () -> host.controllerIn(2) instanceof ActivityController);
        // The lists pane is opened for the tapped friend, whose ID arrives as the user_id create
        // argument.
        assertEquals(bob, host.controllerIn(2).createArgs.get("user_id").getAsString());
        host.controllerIn(2).getFragment().getView().findViewById(R.id.action_bar_title).performClick(); // bob's profile
        host.waitUntil("bob's profile", () -> host.controllerIn(3) instanceof ProfileController);
        View name = AppHost.viewWithText(host.controllerIn(3).getFragment().getView(), "bob");
        assertTrue(name != null && !(name instanceof EditText)); // another user's profile: not editable
        host.activity.onBackPressed();

        // A second back press returns to the friends pane, so its invite row can be clicked.
        host.activity.onBackPressed();
        host.click(friends.listAdapter.getItem(0).Title);
        // The invite opens a chooser that wraps the ACTION_SEND intent carrying the invite text.
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(host.activity.getString(R.string.invite_friend_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void findLooksAUserUpByIdAndAddsThem() throws Exception {
        signIn(true);
        openFriends("Carl");
        ContactsController friends = (ContactsController) host.controllerIn(1);
        // The floating button of the friends pane opens the user search in pane 2.
        friends.getFragment().getFloatingActionMenu().performClick();
        host.waitUntil("search", () -> host.controllerIn(2) instanceof UsersSearchController);
        SearchView search = (SearchView) host.controllerIn(2).getFragment().getView().findViewById(R.id.search_edit);

        // An ID nobody has shows the unknown-or-deleted text instead of a user.
        search.setQuery("nobody", true);
        host.waitUntil("not found", () -> host.viewWithText(host.activity.getString(R.string.unknown_or_deleted)) != null);

        search.setQuery(cleo, true);
        host.waitUntil("cleo", () -> host.viewWithText("cleo") != null);
        host.click("cleo");
        assertEquals(host.activity.getString(R.string.contact_added), ShadowToast.getTextOfLatestToast());
        // No friends were saved before, so after the tap the stored list holds only cleo.
        assertEquals(Arrays.asList(cleo), SharePref.load().getContacts());
        host.waitUntil("cleo among friends", () -> titles(friends).contains("cleo"));
    }

    @Test
    public void deleteInEditModeRemovesTheSelectedFriendAndClosesTheirLists() throws Exception {
        signIn(true);
        saveFriends("{contacts:{users:['" + bob + "','" + cleo + "']}}");
        openFriends("cleo");
        // The friend's lists are opened in pane 2 first, so the test can check afterwards that
        // deleting the friend closes that pane.
        host.click("bob");
        host.waitUntil("bob's lists", () -> host.controllerIn(2) instanceof ActivityController);
        host.controllerIn(1).onOptionsItemSelected(new RoboMenuItem(BaseController.MENU_EDIT));
        host.idle();
        // Pane 1 is read again after idling, once edit mode is in place.
        ContactsController editing = (ContactsController) host.controllerIn(1);
        // In edit mode this tap selects the row that the delete item then acts on.
        host.click("bob");
        editing.onOptionsItemSelected(new RoboMenuItem(BaseController.MENU_DELETE_SUBITEM));
        // Deleting asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(Arrays.asList(cleo), SharePref.load().getContacts());
        assertFalse(titles(editing).contains("bob"));
        assertFalse(host.controllerIn(2) instanceof ActivityController);
    }

    @Test
    public void draggingAFriendReordersTheStoredFriends() throws Exception {
        signIn(true);
        saveFriends("{contacts:{users:['" + bob + "','" + cleo + "']}}");
        ContactsController friends = openFriends("cleo");
        View list = friends.getFragment().listView;
        View bobRow = row("bob"), cleoRow = row("cleo");
        // The long click starts the drag; drag() later reads the clip description of the drag it
        // started.
        assertTrue(bobRow.performLongClick());
        drag(list, DragEvent.ACTION_DRAG_STARTED, bobRow);
        // Location events over the row being moved and then over its target, as a finger would
        // pass them, before the drop on cleo's row.
        drag(list, DragEvent.ACTION_DRAG_LOCATION, bobRow);
        drag(list, DragEvent.ACTION_DRAG_LOCATION, cleoRow);
        drag(list, DragEvent.ACTION_DROP, cleoRow);
        drag(list, DragEvent.ACTION_DRAG_ENDED, cleoRow);
        // The drop both reorders the stored IDs and the shown rows; rows 1 and 2 skip the invite
        // row.
        assertEquals(Arrays.asList(cleo, bob), SharePref.load().getContacts());
        assertEquals(Arrays.asList("cleo", "bob"), titles(friends).subList(1, 3));
    }

    View row(String text) {
        // Climbs from the text view to the nearest ancestor with a click listener, which is the
        // whole row.
        View view = host.viewWithText(text);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        return view;
    }

    /** A drag event at the middle of a row, in the list's coordinates. */
    void drag(View list, int action, View row) {
        // Window coordinates are made relative to the list and the row's middle is added; with the
        // row at window y 300, the list at y 100 and a row 80 high, y is 300 - 100 + 40 = 240.
        int[] at = new int[2], origin = new int[2];
        row.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // getLastDragClipData is only set after a drag has started, so a long click must come
        // before the first call.
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(at[0] - origin[0] + row.getWidth() / 2f)
                .setY(at[1] - origin[1] + row.getHeight() / 2f).setClipDescription(ShadowWindowManagerGlobal.getLastDragClipData().getDescription()).build());
        // Idles so that work posted while handling the event runs before the next event or
        // assertion.
        host.idle();
    }

    @Test
    public void phoneBookPeopleAreInvitedBySmsOrMail() throws Exception {
        signIn(true);
        openFriends("Carl");
        host.click("Carl");
        // Tapping a phone book person who is not a friend opens a dialog offering an invite.
        Dialog dialog = dialog();
        host.click(dialog.getWindow().getDecorView(), host.activity.getString(R.string.invite));
        Uri sms = shadowOf(host.activity).getNextStartedActivity().getData();
        assertEquals("sms", sms.getScheme());
        // The phone book number comes out without spaces, +16505550100, followed by the invite
        // text as the body.
        assertTrue(sms.toString().startsWith("sms:+16505550100?body="));
        // Everything after "body=" is the encoded message; decoded it must be exactly the invite
        // text.
        assertEquals(host.activity.getString(R.string.invite_friend_text), Uri.decode(sms.toString().split("body=")[1]));
        host.idle();
        // After the invite is sent, the dialog is no longer shown.
        assertFalse(dialog.isShowing());

        host.click("Alma");
        host.click(dialog().getWindow().getDecorView(), host.activity.getString(R.string.invite));
        // A phone book person with only a mail address is invited by a mailto link that carries a
        // subject and a body.
        assertTrue(shadowOf(host.activity).getNextStartedActivity().getData().toString().startsWith("mailto:alma@example.org?subject=Wish%20Explorer&body="));
    }

    @Test
    public void phoneBookPeopleGetAListLinkBySms() throws Exception {
        signIn(true);
        openFriends("Carl");
        host.click("Carl");
        Dialog unknown = dialog();
        // Sharing asks which list to share in a second dialog, and the root list is chosen there.
        host.click(unknown.getWindow().getDecorView(), host.activity.getString(R.string.share_list));
        host.click(dialog().getWindow().getDecorView(), host.activity.getString(R.string.title_root_list));
        // A one-element array lets the lambda store the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] sms = new Intent[1];
        host.waitUntil("sms", () -> (sms[0] = shadowOf(host.activity).getNextStartedActivity()) != null);
        String uri = sms[0].getData().toString();
        assertTrue(uri, uri.startsWith("sms:+16505550100?body="));
        // The greedy leading ".*" makes the capture the last word starting with "http" in the
        // body, up to whitespace.
        String link = Uri.decode(uri.split("body=")[1]).replaceAll(".*(http\\S+).*", "$1");
        assertEquals(String.format(host.activity.getString(R.string.share_list_invite_text), link), Uri.decode(uri.split("body=")[1]));
        // The link must answer HTTP 200, so the shared list has to be reachable on the server.
        assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
        assertFalse(unknown.isShowing());

        host.click("Alma");
        host.click(dialog().getWindow().getDecorView(), host.activity.getString(R.string.share_list));
        host.click(dialog().getWindow().getDecorView(), host.activity.getString(R.string.title_root_list));
        host.waitUntil("mail", () -> (sms[0] = shadowOf(host.activity).getNextStartedActivity()) != null);
        // The mailto link has an empty subject and a body that starts with the sharing text.
        assertTrue(sms[0].getData().toString().startsWith("mailto:alma@example.org?subject=&body=Have%20a%20look"));
    }

    @Test
    public void homeAsksForThePhoneBookAndReadsItOnceAllowed() throws Exception {
        // Denied at sign-in, so the home pane stays in pane 1 and shows the ask row.
        signIn(false);
        assertTrue(host.controllerIn(1) instanceof HomeController);
        String ask = host.activity.getString(R.string.allow_contact_permission);
        String[] contacts = {Manifest.permission.READ_CONTACTS};

        host.click(ask);
        assertEquals(Arrays.asList(contacts), Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
        // Robolectric shows no system permission dialog, so the answer is passed back by hand with
        // the request code the activity used.
        host.activity.onRequestPermissionsResult(shadowOf(host.activity).getLastRequestedPermission().requestCode, contacts, new int[]{PackageManager.PERMISSION_DENIED});
        host.idle();
        // After a denial the ask row stays so the user can ask again.
        assertNotNull(host.viewWithText(ask));

        host.click(ask);
        // The permission is granted on the application as well as in the callback, so checks of
        // the granted state made by the app agree with the answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(contacts);
        host.activity.onRequestPermissionsResult(shadowOf(host.activity).getLastRequestedPermission().requestCode, contacts, new int[]{PackageManager.PERMISSION_GRANTED});
        host.idle();
        assertNull(host.viewWithText(ask));
        // Once allowed, the phone book is read and Carl appears among the friends.
        openFriends("Carl");
    }
}
