/*
 * Robolectric tests of the menu pane and Home: the menu cells, the menu key popup, the search
 * cell, the welcome hint, the guest-account cell, the suggestion cards and the error and retry
 * when suggestions fail to load. Each test gets a fresh AppHost, points the shared test server at
 * a fixed list of suggestions and signs in at home as a new user. It then checks which controller
 * sits in which pane or which texts are shown. The menu is in pane 0, a view opened from the menu
 * lands in pane 1, and one opened from Home lands in pane 2.
 */
package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.quadavia.Controllers.API;
import com.quadavia.Controllers.ActivityController;
import com.quadavia.Controllers.ContactsController;
import com.quadavia.Controllers.ControllerHub;
import com.quadavia.Controllers.HomeController;
import com.quadavia.Controllers.ProductSearchController;
import com.quadavia.Controllers.SettingsController;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.Controllers.WebSearchController;
import com.quadavia.Views.WebViewFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MenuHomeTest {
    /** What the server suggests to Home. */
    static final String SUGGESTIONS = "[{title:'Reading lamp',color:'#E0A030'},{title:'Tea set',color:'#3080C0'}]";
    /**
     * Static, so it keeps counting across test instances and each test signs in with a new name:
     * menu1, menu2 and so on.
     */
    static int users;
    final AppHost host;

    public MenuHomeTest() throws Exception {
        host = new AppHost();
        // Set before any sign-in, so Home's first fetch already gets these suggestions.
        AppHost.server.setSuggestions(SUGGESTIONS);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    void signInAtHome() throws Exception {
        host.signInAtHome("menu" + ++users); // a new user each test: the server keeps what others stored
    }

    @Test
    public void menuCellsOpenTheirViewsBesideTheMenu() throws Exception {
        signInAtHome();
        host.click(host.activity.getString(R.string.title_section1));
        assertTrue(host.controllerIn(1) instanceof ActivityController);
        host.click(host.activity.getString(R.string.title_section2));
        assertTrue(host.controllerIn(1) instanceof ContactsController);
        host.click(host.activity.getString(R.string.title_section3));
        assertTrue(host.controllerIn(1) instanceof SettingsController);
        host.click(host.activity.getString(R.string.title_homeScreen));
        assertTrue(host.controllerIn(1) instanceof HomeController);
        assertEquals(2, host.activity.panesDelegate.getNumPanes());
    }

    @Test
    public void menuKeyShowsTheRightPanesOptionsAsPopup() throws Exception {
        signInAtHome();
        host.waitUntil("suggestions", () -> host.viewWithText("Reading lamp") != null);
        host.click("Reading lamp"); // the in-app browser, whose menu adds the page
        // Waits until the browser fragment in pane 2 is visible, since the menu key shows the
        // options of the right pane.
        host.waitUntil("visible browser", () -> host.activity.visibleFragments.contains(host.activity.getFragment(2)));
        // Sends the menu key's up event straight to the activity.
        host.activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem add = popup.getMenu().getItem(0);
        assertEquals(host.activity.getString(R.string.add_button_dlg), add.getTitle());
        // The listener returning true means it handled the add item.
        assertTrue(shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(add));
        // The add action opens a dialog whose views contain the page's title.
        host.waitUntil("share dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppHost.viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Reading lamp") != null);
    }

    @Test
    public void homeSearchCellOpensProductSearch() throws Exception {
        signInAtHome();
        // Home's search cell is row 0 of pane 1.
        host.clickRow(1, 0);
        assertTrue(host.controllerIn(2) instanceof ProductSearchController);
    }

    @Test
    public void welcomeHintShowsForAnEmptySyncedRootList() throws Exception {
        signInAtHome();
        host.click(host.activity.getString(R.string.title_homeScreen));
        assertTrue(host.shownTexts().contains(host.activity.getString(R.string.text_welcome)));
        AppHost.addList(null, "Books");
        host.click(host.activity.getString(R.string.title_homeScreen));
        assertFalse(host.shownTexts().contains(host.activity.getString(R.string.text_welcome)));
    }

    @Test
    public void guestAccountCellOpensTheGuestsListsOnlyWhenThereAreSome() throws Exception {
        signInAtHome();
        String guestCell = host.activity.getString(R.string.show_guest_account);
        AppHost.addList(null, "Books");
        host.click(host.activity.getString(R.string.title_homeScreen));
        assertFalse(host.shownTexts().contains(guestCell));

        WishUser guest = new WishUser(); // what an earlier offline guest left at log-out
        guest.copyFrom(API.getOfflineUser(false));
        // Saved as the guest ID's user file, beside the signed-in user's data.
        guest.saveToFile(WishUser.getUserFile(API.guestID));
        AppHost.addList(guest, "Kept from guest days");
        host.click(host.activity.getString(R.string.title_homeScreen));
        host.click(guestCell);
        host.waitUntil("guest list", () -> host.viewWithText("Kept from guest days") != null);
        assertTrue(host.controllerIn(1) instanceof ActivityController);
    }

    @Test
    public void suggestionsShowAsCardsAndOpenInTheBrowser() throws Exception {
        signInAtHome();
        host.waitUntil("suggestions", () -> host.viewWithText("Reading lamp") != null);
        ImageView picture = ((View) host.viewWithText("Reading lamp").getParent()).findViewById(R.id.image);
        host.waitUntil("its picture", () -> picture.getDrawable() instanceof BitmapDrawable // not a 64 px placeholder
                && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() > 64);
        host.click("Reading lamp");
        assertTrue(host.controllerIn(2) instanceof WebSearchController);
        WebViewFragment web = (WebViewFragment) host.activity.getFragment(2);
        // The first suggestion opens the server's /suggest/0 URL in the browser's web view.
        assertEquals(AppHost.server.url() + "/suggest/0", shadowOf(web.webView).getLastLoadedUrl());
    }

    @Test
    public void failedSuggestionsShowAnErrorAndAreRetried() throws Exception {
        signInAtHome();
        // Reaches the private static controllerCache by reflection and drops Home's entry, so the
        // next Home click builds a controller that fetches again.
        Field cache = ControllerHub.class.getDeclaredField("controllerCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).remove(HomeController.arguments().toString()); // nothing fetched yet
        // once connected, the sync service has set up API with the server it got a ticket from
        host.waitUntil("socket", () -> WishExploreApp.getSyncService().isConnected());
        // Port 9 on localhost is not the test server, so the next suggestions fetch fails.
        API.initAPI(new API("http://127.0.0.1:9"));
        ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the error adds the no-internet line.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.click(host.activity.getString(R.string.title_homeScreen));
        // The expected text is the loading error and the no-internet error joined by a newline.
        String error = host.activity.getString(R.string.error_loading) + "\n" + host.activity.getString(R.string.error_no_internet);
        host.waitUntil("error", () -> host.viewWithText(error) != null);

        API.initAPI(new API(AppHost.server.url()));
        // The real server is back; advancing the main looper 15 s of virtual time lets the
        // scheduled retry run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        host.waitUntil("suggestions after retry", () -> host.viewWithText("Reading lamp") != null);
    }
}
