/*
 * Tests of the settings screen: help and legal links, the account row and what it opens, and the
 * devices list with signing out another device. Each test signs in a user named after the test,
 * backs out of the profile a first sign-in opens, and opens settings from the menu, which places
 * settings at position 1 and deeper screens at 2. Links are checked through the ACTION_VIEW intent
 * the app queues for the browser, read off the host activity.
 */
package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Browser;
import android.view.View;

import com.google.gson.JsonArray;
import com.quadavia.Controllers.API;
import com.quadavia.Controllers.ControllerHub;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.MenuController;
import com.quadavia.Controllers.ProfileController;
import com.quadavia.Controllers.SessionsController;
import com.quadavia.Controllers.SettingsController;
import com.quadavia.FlexList.View.FlexView;
import com.quadavia.Utils.CmnUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings and sessions jobs (J-SETTINGS-HELP, -ACCOUNT, -LEGAL, J-SESSIONS-*). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    @Rule
    public TestName test = new TestName();
    final AppHost host;
    String name;

    public SettingsJobsTest() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    void openSettings() throws Exception {
        host.activity.onBackPressed(); // the profile a first sign-in opens
        host.click(host.activity.getString(R.string.title_section3));
        host.waitUntil("settings", () -> host.controllerIn(1) instanceof SettingsController);
    }

    void signIn() throws Exception {
        name = "ann-" + test.getMethodName();
        host.signIn(name);
        openSettings();
    }

    /** Opens the row with this text and gives the address of the page it asks the browser for. */
    String page(String row) throws Exception {
        SettingsController settings = (SettingsController) host.controllerIn(1);
        // Scrolls to the row with this title so the list binds it and host.click can find its
        // text. If several rows match, the last one wins; if none match, nothing scrolls.
        for (int i = 0; i < settings.listAdapter.getItemCount(); i++) {
            if (row.equals(settings.listAdapter.getItem(i).getTitleString()))
                settings.getFragment().listView.scrollToPosition(i); // the user scrolls down to it
        }
        host.idle();
        host.click(row);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The app always tags browser intents with its own package name.
        assertEquals(host.activity.getPackageName(), intent.getStringExtra(Browser.EXTRA_APPLICATION_ID));
        return intent.getDataString();
    }

    @Test
    public void helpOpensTheQuestionsPageOrAMailToTheDevelopers() throws Exception {
        signIn();
        assertEquals("https://www.listmaker.example/faq/", page(host.activity.getString(R.string.faq)));
        // The mail address is the app's own contact link, so the test compares against the same
        // constant.
        assertEquals(CmnUtils.contactMailLink, page(host.activity.getString(R.string.menu_mail_dev)));
    }

    @Test
    public void legalPagesOpenInTheBrowser() throws Exception {
        signIn();
        assertEquals("https://www.listmaker.example/terms-of-service/", page("Terms of Service"));
        assertEquals("https://www.listmaker.example/privacy-policy/", page("Privacy Policy"));
        assertEquals("https://www.listmaker.example/acceptable-use/", page("Acceptable Use Policy"));
    }

    @Test
    public void theAccountShowsTheSignInProviderAndOpensProfileAndDevices() throws Exception {
        // An Amazon account on this device, chosen on the sign-in page.
        Context app = RuntimeEnvironment.getApplication();
        // The account, named after the test, is added under that account type before host.start,
        // so the sign-in page's account chooser can list it.
        String account = test.getMethodName() + "@example.org";
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.amazon.account"));
        host.start();
        ((LoginController) ControllerHub.getController(LoginController.arguments())).signInWithAmazon();
        // There is only one account of that type, so item 0 is the one just added.
        shadowOf(host.amazonAccountDialog()).clickOnItem(0);
        host.waitUntil("home after sign-in", () -> host.controllerIn(0) instanceof MenuController);
        openSettings();

        // The account row shows the account type's prefix followed by the account name.
        assertNotNull(host.viewWithText("amazon: " + account));
        host.click(host.activity.getString(R.string.menu_profile));
        // The profile opens at position 2 above settings; the back press returns to settings
        // before the devices screen is opened.
        host.waitUntil("profile", () -> host.controllerIn(2) instanceof ProfileController);
        host.activity.onBackPressed();
        host.click(host.activity.getString(R.string.title_sessions));
        host.waitUntil("devices", () -> host.controllerIn(2) instanceof SessionsController);
    }

    /** The row (a child of the list) that shows this text. */
    View row(String text) {
        View view = host.viewWithText(text);
        // Walks up to the list's direct child. If the text is not shown, viewWithText gives
        // nothing and the walk fails.
        while (!(view.getParent() instanceof FlexView))
            view = (View) view.getParent();
        return view;
    }

    JsonArray sessionsOnServer() throws Exception {
        return AppHost.Device.withSession(API.getTicketID()).call("GET", "sessions", null).getAsJsonObject().getAsJsonArray("sessions");
    }

    @Test
    public void devicesListThisDeviceFirstAndSignOutAnother() throws Exception {
        signIn();
        // The constructor signs the same user in on the server as a second session named "tablet".
        new AppHost.Device(name, "tablet"); // the same account signed in on a second device
        host.activity.showFragment(host.activity.getFragment(1), SessionsController.arguments());
        host.waitUntil("tablet", () -> host.viewWithText("tablet") != null);
        SessionsController devices = (SessionsController) host.controllerIn(2);
        // The current device comes first, with no delete button; other devices carry a "last seen"
        // subtitle.
        assertEquals(host.activity.getString(R.string.current_device), devices.listAdapter.getItem(0).getSubtitleString());
        assertNull(row(devices.listAdapter.getItem(0).getTitleString()).findViewById(R.id.delete_button));
        assertTrue(devices.listAdapter.getItem(1).getSubtitleString().startsWith(host.activity.getString(R.string.last_seen) + " "));

        row("tablet").findViewById(R.id.delete_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the device to be signed out.
        assertEquals(String.format(host.activity.getString(R.string.confirm_session_delete), "tablet"), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitUntil("tablet signed out", () -> host.viewWithText("tablet") == null);
        // Only this device's own session is left on the server.
        assertEquals(1, sessionsOnServer().size());
    }
}
