/*
 * Robolectric tests of the sign-in flows, run from the start screen through the provider screen to
 * home. They cover a guest keeping its data across sign-ins, the hidden dummy button, the hint and
 * legal links, a plain sign-in, and Amazon and Google sign-in with their cancel and error paths.
 * AppHost sets up the app and the test server and fakes the Amazon and Google parts. Tests
 * register device accounts on the AccountManager shadow and decide whether Play services are
 * installed before openProviders(), because the provider screen depends on both. Each test gets a
 * fresh AppHost and closes it afterwards.
 */
package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.quadavia.Controllers.API;
import com.quadavia.Controllers.HomeController;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.LoginController2;
import com.quadavia.Controllers.MenuController;
import com.quadavia.Controllers.ProfileController;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.Controllers.WebViewController;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.Loader;
import com.quadavia.Model.WishDB;
import com.quadavia.Views.WebViewFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Created for each test instance and closed in tearDown.
     */
    final AppHost host;

    public LoginJobsTest() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    void openProviders() throws Exception {
        host.start();
        // At start the first pane is the login screen; its login button leads to the provider
        // screen.
        assertTrue(host.controllerIn(0) instanceof LoginController);
        host.activity.findViewById(R.id.login).performClick();
        host.waitUntil("provider screen", () -> host.activity.getTopFragment().controller instanceof LoginController2);
        // The start screen's app name is no longer among the shown texts once the provider screen
        // covers it.
        assertFalse(host.shownTexts().contains(host.activity.getString(R.string.app_name))); // the start screen, covered
    }

    @Test
    public void guestSignInBringsEarlierGuestDataBack() throws Exception {
        openProviders();
        host.click(host.activity.getString(R.string.login_guest));
        host.waitUntil("home", () -> host.controllerIn(0) instanceof MenuController);
        ItemID list = ItemID.generateNewID(null, ItemID.listType);
        // An empty list stored while signed in as a guest; the next step checks what happens to
        // it.
        WishDB.saveFile(list, "{}"); // a list the guest made
        host.click(host.activity.getString(R.string.title_section3));
        host.click(host.activity.getString(R.string.title_login)); // Settings' sign-in for guests
        host.waitUntil("provider screen", () -> host.activity.getTopFragment().controller instanceof LoginController2);
        // Going back to the provider screen leaves a "me.guest.user" directory behind, and the
        // list is no longer found.
        assertTrue(new File(Loader.getFilesDir(), "me.guest.user").isDirectory());
        assertFalse(WishDB.exist(list));

        host.click(host.activity.getString(R.string.login_guest));
        host.waitUntil("home", () -> host.controllerIn(0) instanceof MenuController);
        // Signing in as a guest again finds the list once more, and the user is an offline guest.
        assertTrue(WishDB.exist(list));
        assertTrue(LoginController.getLoggedInUser().isOfflineGuestUser());
    }

    @Test
    public void facebookIsNotImplementedAndTheHiddenDummyButtonStillSignsIn() throws Exception {
        openProviders();
        host.activity.findViewById(R.id.signFb).performClick();
        assertEquals("not implemented", ShadowToast.getTextOfLatestToast());

        View dummy = host.activity.findViewById(R.id.signDummy);
        // The dummy button is hidden, yet performClick still runs its listener and opens the name
        // dialog.
        assertEquals(View.GONE, dummy.getVisibility());
        dummy.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("dora");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitUntil("home", () -> host.controllerIn(0) instanceof MenuController);
        assertEquals("dora", LoginController.getLoggedInUser().getName());
    }

    @Test
    public void providerHintAndLegalLinks() throws Exception {
        openProviders();
        host.activity.findViewById(R.id.signHint).performClick();
        assertTrue(AppHost.dialogMessage().contains(host.activity.getString(R.string.login_provider_hint_full)));
        // Dismissed so the web pages opened by the links are not covered.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        TextView legal = host.activity.findViewById(R.id.signHint2);
        ClickableSpan[] links = ((Spanned) legal.getText()).getSpans(0, legal.getText().length(), ClickableSpan.class);
        // Exactly two links, in the order terms of service then privacy policy.
        assertEquals(2, links.length);
        String[] pages = { "terms-of-service.html", "privacy-policy.html" };
        for (int i = 0; i < 2; i++) {
            links[i].onClick(legal);
            host.idle();
            assertTrue(host.activity.getTopFragment().controller instanceof WebViewController);
            WebView web = ((WebViewFragment) host.activity.getTopFragment()).webView;
            assertEquals("file:///android_asset/html/" + pages[i], shadowOf(web).getLastLoadedUrl());
            // Back returns to the provider screen before the next link is clicked.
            host.activity.onBackPressed();
            host.idle();
        }
    }

    @Test
    public void signInSavesTheUserShowsHomeAndOpensTheProfileWithoutAServerImage() throws Exception {
        host.signIn("erin");
        // The user file saved for a null id belongs to the signed-in user and holds the given
        // name.
        WishUser saved = WishUser.loadWithID(null);
        assertEquals(LoginController.getLoggedInUserID(), saved.getUserID());
        assertEquals("erin", saved.getName());
        assertTrue(host.controllerIn(1) instanceof HomeController);
        // Home is shown in pane 1, and the profile then opens on top of it.
        host.waitUntil("profile", () -> host.activity.getTopFragment().controller instanceof ProfileController);
    }

    @Test
    public void amazonSignInThroughTheAuthorizeDialog() throws Exception {
        // One Amazon account on the device, so the authorize dialog has an item to pick.
        shadowOf(AccountManager.get(host.context())).addAccount(new Account("amy@example.com", "com.amazon.account"));
        openProviders();
        // installGooglePlayServices was not called, so the Google button is hidden.
        assertEquals(View.GONE, host.activity.findViewById(R.id.signGgl).getVisibility());
        host.activity.findViewById(R.id.login_with_amazon).performClick();
        // Picks the only account, item 0.
        shadowOf(host.amazonAccountDialog()).clickOnItem(0);
        host.waitUntil("home", () -> host.controllerIn(0) instanceof MenuController);
        assertEquals("amazon", LoginController.getLoggedInUser().getProviders().get(0).name);
    }

    @Test
    public void amazonCancelAndErrorOnlyHideTheProgress() throws Exception {
        openProviders();
        // Without a device account the flow goes to its error path.
        host.activity.findViewById(R.id.login_with_amazon).performClick(); // no Amazon account: onError
        host.waitUntil("progress hidden", () -> host.activity.progressDialog == null);
        shadowOf(AccountManager.get(host.context())).addAccount(new Account("amy@example.com", "com.amazon.account"));
        host.activity.findViewById(R.id.login_with_amazon).performClick();
        host.amazonAccountDialog().cancel();
        host.waitUntil("progress hidden", () -> host.activity.progressDialog == null);
        // Cancel and error both leave the provider screen up, with no user and no toast.
        assertTrue(host.activity.getTopFragment().controller instanceof LoginController2);
        assertNull(LoginController.getLoggedInUser());
        assertNull(ShadowToast.getLatestToast());
    }

    /** Taps the Google button and answers the account chooser with the account, or cancels it. */
    void pickGoogleAccount(String name) {
        host.activity.findViewById(R.id.signGgl).performClick();
        // The Google button starts the account chooser for a result, limited to "com.google"
        // accounts.
        Intent chooser = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google", chooser.getStringArrayExtra("allowableAccountTypes")[0]);
        // A name gives RESULT_OK; null gives RESULT_CANCELED with a null name extra.
        shadowOf(host.activity).receiveResult(chooser, name != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
    }

    @Test
    public void googleSignInWithAnAccountOfThisDevice() throws Exception {
        shadowOf(AccountManager.get(host.context())).addAccount(new Account("gus@example.com", "com.google"));
        // Passing false installs Play services in a usable state, so the account picked on the
        // chooser completes the sign-in.
        host.installGooglePlayServices(false);
        openProviders();
        pickGoogleAccount("gus@example.com");
        host.waitUntil("home", () -> host.controllerIn(0) instanceof MenuController);
        // The first provider records the Google name and the chosen account.
        assertEquals("google: gus@example.com", LoginController.getLoggedInUser().getProviders().get(0).name
                + ": " + LoginController.getLoggedInUser().getProviders().get(0).userid);
    }

    @Test
    public void googleWithoutAccountWithoutPlayServicesAndRefusedByTheServer() throws Exception {
        shadowOf(AccountManager.get(host.context())).addAccount(new Account("gus@example.com", "com.google"));
        openProviders();
        pickGoogleAccount(null);
        // A canceled chooser shows the no-account toast.
        assertEquals(host.activity.getString(R.string.error_login_no_google_account), ShadowToast.getTextOfLatestToast());

        host.installGooglePlayServices(true); // the Play Store, but not Play services
        pickGoogleAccount("gus@example.com");
        String needPlayServices = host.activity.getString(R.string.error_need_play_services);
        // Waits for both the toast and the store activity, since they can arrive in either order.
        host.waitUntil("toast and store page", () -> needPlayServices.equals(ShadowToast.getTextOfLatestToast())
                && shadowOf(host.activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult install = shadowOf(host.activity).getNextStartedActivityForResult();
        // The install runs under REQUEST_TOKEN_PLAYSERVICES_REQUIRED, so canceling it leads to the
        // try-again toast.
        assertEquals(LoginController.REQUEST_TOKEN_PLAYSERVICES_REQUIRED, install.requestCode);
        assertEquals("com.android.vending", install.intent.getPackage());
        shadowOf(host.activity).receiveResult(install.intent, Activity.RESULT_CANCELED, null);
        assertEquals(host.activity.getString(R.string.error_try_again_with_play_services), ShadowToast.getTextOfLatestToast());

        host.installGooglePlayServices(false);
        // API is pointed at the test server's "/elsewhere/" path, where the sign-in is refused.
        API.initAPI(new API(AppHost.server.url() + "/elsewhere/")); // a server that refuses the sign-in
        pickGoogleAccount("gus@example.com");
        // The expected text has "{1}" replaced by the guest button label; no user is signed in
        // afterwards.
        String cannotLogin = host.activity.getString(R.string.hint_cannot_login).replace("{1}", host.activity.getString(R.string.login_guest));
        host.waitUntil("cannot-login dialog", () -> cannotLogin.equals(AppHost.dialogMessage()));
        assertNull(LoginController.getLoggedInUser());
    }
}
