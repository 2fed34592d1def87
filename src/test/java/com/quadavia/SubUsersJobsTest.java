/*
 * Drives the sub-profile screen against the test server. Each test signs in a fresh user named
 * after the test method. It then seeds or checks sub-profiles by calling the server as another
 * device of the same account, opens SubUsersController as the main fragment, and compares the rows
 * shown with the account's subusers array. signIn must come before server, because server borrows
 * the session from API.getTicketID(). The tests cover the header count, adding with the floating
 * button up to five, deleting a selection, and deleting a profile that is already gone from the
 * server.
 */
package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadavia.Controllers.API;
import com.quadavia.Controllers.SubUsersController;
import com.quadavia.Utils.MyThreads;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sub-profile jobs (J-SUBUSER-*). Nothing in the app opens this screen; it is opened as the code
 * creates controllers, through ControllerHub with SubUsersController.arguments().
 */
@RunWith(RobolectricTestRunner.class)
public class SubUsersJobsTest {
    /**
     * Supplies the running test's method name, which signIn uses so that each test gets its own
     * account on the shared server.
     */
    @Rule
    public TestName test = new TestName();
    /**
     * Created per test instance and closed in tearDown; every wait, click and view lookup goes
     * through it.
     */
    final AppHost host;
    /**
     * Set by open and read again from pane 1 after the edit menu item, so later calls reach the
     * controller that pane 1 holds at that moment.
     */
    SubUsersController screen;

    public SubUsersJobsTest() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed, so the next AppHost starts without
        // this test's state.
        host.close();
    }

    void signIn() throws Exception {
        // For example, the first test signs in as
        // pat-listShowsTheMainProfileAndTheSubProfilesTheServerHolds, so two tests never share
        // sub-profiles.
        host.signIn("pat-" + test.getMethodName());
        host.activity.onBackPressed(); // the profile a first sign-in opens
        // Waits for the first sync so the screen opened next starts from synced data rather than
        // racing it.
        host.waitForFirstSync();
    }

    void open(String shown) throws Exception {
        // Replacing the main fragment puts the controller in pane 1, which is where
        // controllerIn(1) looks for it.
        host.activity.replaceMainFragment(SubUsersController.arguments(false));
        // Needs both conditions because the rows fill only after the server answers: with Kit and
        // Lou seeded, Lou showing means the list has arrived.
        host.waitUntil(shown, () -> host.controllerIn(1) instanceof SubUsersController && host.viewWithText(shown) != null);
        screen = (SubUsersController) host.controllerIn(1);
    }

    /** What another device of the same account does on the server. */
    static JsonObject server(String method, String path, String body) throws Exception {
        // The Device shares this app's session ticket, so its changes look to the app as if made
        // elsewhere. A null body sends no JSON, and the answer is always read as an object.
        return AppHost.Device.withSession(API.getTicketID()).call(method, path, body == null ? null : JsonParser.parseString(body)).getAsJsonObject();
    }

    static JsonArray subUsersOnServer() throws Exception {
        // Reads the account from the server on every call, so counts reflect what the server
        // stores, not what the screen shows.
        return server("GET", "users/me", null).getAsJsonArray("subusers");
    }

    void addWithTheButton(String name) {
        screen.getFragment().getFloatingActionMenu().performClick();
        // Takes the newest dialog, which is the name prompt the click just opened, so nothing else
        // may open a dialog in between.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        // The add reaches the server after this returns, so callers must wait for its effect
        // before asserting.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listShowsTheMainProfileAndTheSubProfilesTheServerHolds() throws Exception {
        signIn();
        server("POST", "users/me/subusers", "{\"name\":\"Kit\"}");
        server("POST", "users/me/subusers", "{\"name\":\"Lou\"}");
        open("Lou");
        assertTrue(host.viewWithText("Kit") != null);
        // The header joins the main profile label with count over limit and the sub-profile title;
        // two seeded profiles give ", 2/5 ".
        String main = host.activity.getString(R.string.main_profile) + ", 2/5 " + host.activity.getString(R.string.title_subusers);
        assertTrue(host.viewWithText(main) != null);
        // Position 2 comes after the first two rows, so it is a sub-profile row and must carry the
        // sub_profile subtitle.
        assertEquals(host.activity.getString(R.string.sub_profile), screen.listAdapter.getItem(2).getSubtitleString());
    }

    @Test
    public void theButtonAddsASubProfileOnTheServerUntilTheLimit() throws Exception {
        signIn();
        // With no sub-profiles the header reads 0/5, which also shows that the screen has loaded.
        open(host.activity.getString(R.string.main_profile) + ", 0/5 " + host.activity.getString(R.string.title_subusers));
        addWithTheButton("Kim");
        host.waitUntil("Kim", () -> host.viewWithText("Kim") != null);
        // Counts on the server, not on the screen, which proves the add went through the API.
        assertEquals(1, subUsersOnServer().size());

        // One by the button plus four here makes 1 + 4 = 5, the /5 limit, so the next add must be
        // refused.
        for (int i = 0; i < 4; i++) // another device takes the remaining places
            server("POST", "users/me/subusers", "{\"name\":\"Other\"}");
        addWithTheButton("Max");
        // The refusal arrives as a toast that carries the server's message text.
        host.waitUntil("refusal", () -> "no more users allowed".equals(ShadowToast.getTextOfLatestToast()));
        // Still five: the refused Max was never stored.
        assertEquals(5, subUsersOnServer().size());
    }

    @Test
    public void deleteRemovesTheSelectedSubProfilesOneAfterTheOther() throws Exception {
        signIn();
        server("POST", "users/me/subusers", "{\"name\":\"Kit\"}");
        server("POST", "users/me/subusers", "{\"name\":\"Lou\"}");
        open("Lou");
        // Enters edit mode the way a tap on the edit menu item would.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.OptMenuEdit));
        // Lets the main looper run so that the edit screen is in place before the controller is
        // read again.
        host.idle();
        screen = (SubUsersController) host.controllerIn(1);
        // In edit mode a tap selects a row; both rows are selected here.
        host.click("Kit");
        host.click("Lou");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.OptMenuDel));
        // Confirms the delete dialog; the deletions then run on the server one after the other.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list is empty only after the last deletion has returned.
        host.waitUntil("both gone", () -> host.viewWithText("Kit") == null && host.viewWithText("Lou") == null);
        assertEquals(0, subUsersOnServer().size());
    }

    @Test
    public void deletingASubProfileGoneFromTheServerTellsWhyAndStops() throws Exception {
        signIn();
        // The POST answers with the account's subusers array; with one profile created, element 0
        // is its ID, which is kept so it can be deleted behind the app's back.
        String kit = server("POST", "users/me/subusers", "{\"name\":\"Kit\"}").getAsJsonArray("subusers").get(0).getAsString();
        open("Kit");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.OptMenuEdit));
        boolean[] refreshed = {false}; // the edit screen asks the server for the profiles first
        // A marker task on the network worker, which the test takes as a sign that the edit
        // screen's refresh queued before it has run.
        MyThreads.networkWorker.schedule(() -> refreshed[0] = true);
        host.waitUntil("refreshed", () -> refreshed[0]);
        screen = (SubUsersController) host.controllerIn(1);
        host.click("Kit");
        // Removed after the refresh: the app still lists and selects Kit, but the server no longer
        // has it.
        server("DELETE", "users/" + kit, null); // deleted on another device
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.OptMenuDel));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's refusal shows as a "not allowed" toast, and the test expects no further
        // deletion to follow.
        host.waitUntil("refusal", () -> "not allowed".equals(ShadowToast.getTextOfLatestToast()));
        host.waitUntil("list again", () -> host.viewWithText("Kit") != null); // as the stored profile still has it
    }
}
