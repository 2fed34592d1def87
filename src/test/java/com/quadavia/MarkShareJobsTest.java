/*
 * Robolectric journeys for marks on wishes, list visibility, share links, opening a wish's link
 * and repairing a wish from its link's page. The class builds on helpers inherited from ListsJobs
 * (signIn, make, tap, pane, menu, popup, cell, load and others) to drive and inspect the panes. It
 * adds a contact fixture that shares a list, a wait for the progress dialog to close, a share
 * helper that returns the chooser's text, and a helper that clicks a wish's link. Each test signs
 * in with its own key, creates data locally or through a contact device, then checks the UI, the
 * local model, the share prefs or the contact's copy on the server.
 */
package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadavia.Controllers.ActivityController;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.WebSearchController;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.SharePref;
import com.quadavia.Model.WishBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** J-MARK-OWN, J-MARK-CONTACT, J-ITEM-VISIBILITY, J-ITEM-SHARE-LINK, J-ITEM-OPEN-LINK, J-ITEM-REPAIR. */
@RunWith(RobolectricTestRunner.class)
public class MarkShareJobsTest extends ListsJobs {

    public MarkShareJobsTest() throws Exception {
    }

    /** Bob shares "Bob's list" (Kite with a link, Ball reserved by someone) with the signed-in user. */
    AppHost.Device bob(String key) throws Exception {
        // The contact's list and its two wishes are given as ID and JSON pairs; the ball's mark
        // names a user ID other than the signed-in one.
        AppHost.Device bob = contact(key, null, "Bob's list",
                "list_bob", "{\"attrs\":[{\"id\":\"_title\",\"value\":\"Bob's list\"}],\"content\":[{\"id\":\"wish_kite\"},{\"id\":\"wish_ball\"}]}",
                "wish_kite", "{\"attrs\":[{\"id\":\"_title\",\"value\":\"Kite\"},{\"id\":\"link/0\",\"value\":\"http://127.0.0.1/kite\"}]}",
                "wish_ball", "{\"attrs\":[{\"id\":\"_title\",\"value\":\"Ball\"},{\"id\":\"_mark\",\"value\":\"reserved\",\"user\":\"uSomeoneElse\"}]}");
        // Opening the shared list from pane 1 leaves it in pane 2 for the caller.
        tap(pane(1), "Bob's list");
        return bob;
    }

    @Test
    public void ownMarkIsSetAndRemovedAndAHiddenOneStaysHidden() throws Exception {
        signIn("ownmarks");
        ItemID party = make(ROOT, ItemID.listType, "Party");
        make(party, ItemID.wishType, "Bike");
        WishBase lamp = load(make(party, ItemID.wishType, "Lamp"));
        // The mark names another user and carries a hide-until time, which keeps it out of the
        // owner's own view.
        JsonObject mark = WishBase.makeAttr("_mark", "", "reserved");
        mark.addProperty("user", "uFriend");
        mark.addProperty("hideToOwnerUntil", "2099-01-01T00:00:00.000Z");
        lamp.attrs.add(mark);
        lamp.save();
        tap(myLists(), "Party");
        ActivityController list = pane(2);
        assertNull(cell(list, "Lamp").banner); // hidden from me for now
        tap(list, "Lamp");
        assertFalse(hasRow(pane(3), "_mark"));

        tap(list, "Bike");
        assertTrue(menu(pane(3), 101));
        ActivityController bike = pane(3);
        fab(bike, R.id.add_mark_button);
        popup(ActivityController.MENU_MARK_BOUGHT);
        // The cell and the banner show Bought, while the stored value is purchased.
        assertTrue(cell(bike, "_mark").getTitleString().contains("Bought"));
        done(bike);
        assertEquals("purchased", load(bike.itemID).getAttrValue("_mark"));
        assertEquals("Bought", cell(list, "Bike").banner.text);
        assertTrue(menu(pane(3), 101));
        tap(pane(3), "_mark");
        popup(ActivityController.MENU_MARK_REMOVE);
        done(pane(3));
        assertNull(load(bike.itemID).findAttr("_mark"));
        assertNull(cell(list, "Bike").banner);
    }

    void waitForProgress() throws Exception {
        // Server-bound mark and share actions show a progress dialog, and the field returning to
        // null means the answer has arrived.
        host.waitUntil("the server's answer", () -> host.activity.progressDialog == null);
    }

    @Test
    public void contactsWishIsMarkedOnTheServerHiddenForMonthsWithItsAnswersHandled() throws Exception {
        signIn("marker");
        AppHost.Device bob = bob("bob-mark");
        ActivityController list = pane(2);
        tap(list, "Kite");
        ActivityController kite = pane(3);
        assertTrue(menu(kite, ActivityController.MENU_MARK_BOUGHT));
        ((Spinner) holder(host.activity.getTopDialogController(), 0).innerView.findViewById(R.id.spinner)).setSelection(2);
        host.idle(); // hidden for two months
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForProgress();
        // The new mark is read from the contact's stored copy as its third attribute, after title
        // and link.
        JsonObject mark = JsonParser.parseString(new String(bob.get("wish_kite"), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("attrs").get(2).getAsJsonObject();
        assertEquals("purchased", mark.get("value").getAsString());
        assertEquals(LoginController.getLoggedInUserID(), mark.get("user").getAsString());
        // The two timestamps are compared as text; the hide-until time must lie after the mark's
        // stamp.
        assertTrue(mark.get("hideToOwnerUntil").getAsString().compareTo(mark.get("stamp").getAsString()) > 0);
        // the contact's copy on this device follows with the next sync of his data
        host.waitUntil("mark synced", () -> hasRow(kite, "_mark"));
        assertTrue(cell(kite, "_mark").getTitleString().contains("by you"));

        tap(list, "Ball");
        // The ball's mark belongs to another user ID, so removing it fails with the user-mismatch
        // message.
        assertTrue(menu(pane(3), ActivityController.MENU_MARK_REMOVE));
        waitForProgress();
        host.idle();
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains(host.activity.getString(R.string.mark_failed_user_mismatch)));

        // from here the device hears nothing of Bob's changes
        WishExploreApp.getSyncService().disconnectSocket();
        // The contact clears the mark on the server while this device still shows it.
        bob.call("POST", "users/me/items/wish_kite", JsonParser.parseString("{\"attrs\":[{\"id\":\"_mark\",\"value\":\"\"}]}"));
        tap(list, "Kite");
        assertTrue(menu(pane(3), ActivityController.MENU_MARK_REMOVE));
        waitForProgress();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); // "nothing to do": silent
        // With the contact's share prefs emptied, the server answers the next mark with a no such
        // item error.
        bob.put("pref_share", "{}".getBytes(StandardCharsets.UTF_8));
        assertTrue(menu(pane(3), ActivityController.MENU_MARK_RESERV));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForProgress();
        host.idle();
        assertEquals("no such item", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void visibilityOfATopLevelListIsChosenAndKept() throws Exception {
        signIn("visible");
        ItemID party = make(ROOT, ItemID.listType, "Party");
        make(party, ItemID.listType, "Inner");
        ActivityController lists = myLists();
        tap(lists, "Party");
        assertTrue(menu(pane(2), 101));
        tap(pane(2), "Visible to");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0); // not only friends
        shadowOf(dialog).clickOnItem(1); // but everyone
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("public", SharePref.load().getShareLevelForItem(party.toString()));
        assertEquals(host.activity.getString(R.string.share_public_hint), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("Items: 1, Public", cell(lists, "Party").Subtitle);
        done(pane(2));
        tap(pane(2), "Inner");
        assertTrue(menu(pane(3), 101));
        assertFalse(hasRow(pane(3), "Visible to")); // not a top-level list
    }

    /** Shares the list shown in the pane; the text the chooser got. */
    String share(ActivityController c) throws Exception {
        assertTrue(menu(c, ActivityController.MENU_SHARE_ITEM));
        // Waits for any running sync to end and then for the progress dialog to close, so the
        // chooser has been started before it is read.
        host.waitUntil("sync", () -> WishExploreApp.getSyncService().getActiveSyncForUser(null) == null);
        waitForProgress();
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and that intent's EXTRA_TEXT
        // holds the message with the link.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareLinkOpensTheListByLinkAndSendsTheInvitation() throws Exception {
        signIn("linker");
        ItemID party = make(ROOT, ItemID.listType, "Party");
        make(party, ItemID.wishType, "Bike");
        ActivityController lists = myLists();
        String text = share(lists);
        assertTrue(text, text.startsWith("Have a look at my wish list: " + AppHost.server.url() + "/s/"));

        tap(lists, "Party");
        text = share(pane(2));
        // The share level is a semicolon-separated string, and pub_link must be its second field.
        assertEquals("pub_link", SharePref.load().getShareLevelForItem(party.toString()).split(";")[1]);
        // The link starts at the first http in the shared text and runs to its end.
        String page = new String(new URL(text.substring(text.indexOf("http"))).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Party") && page.contains("Bike"));
    }

    /**
     * Finds the text2 view of the link/0 row and fires its first ClickableSpan, as a tap on the
     * link would; idle() lets the resulting navigation run.
     */
    void openLink(ActivityController wish) {
        TextView value = holder(wish, row(wish, "link/0")).innerView.findViewById(R.id.text2);
        Spanned text = (Spanned) value.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(value);
        host.idle();
    }

    @Test
    public void linkOfAWishOpensInTheWebViewWithAMarkHintOnceForContacts() throws Exception {
        signIn("surfer");
        make(make(ROOT, ItemID.listType, "Party"), ItemID.wishType, "Bike", "link/0", "http://127.0.0.1/bike");
        tap(myLists(), "Party");
        tap(pane(2), "Bike");
        // Remembered so the test can prove that no new alert appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        openLink(pane(3));
        assertEquals("http://127.0.0.1/bike", host.controllerIn(4).createArgs.get("url").getAsString());
        assertTrue(host.controllerIn(4) instanceof WebSearchController);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog()); // no hint over own wishes

        bob("bob-link");
        tap(pane(2), "Kite");
        openLink(pane(3));
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.activity.getString(R.string.mark_hint), message(hint));
        assertTrue(host.controllerIn(4) instanceof WebSearchController);
        openLink(pane(3));
        assertSame(hint, ShadowAlertDialog.getLatestAlertDialog()); // once only
    }

    @Test
    public void repairReadsTheLinksPageAgainIntoTheWish() throws Exception {
        // Port 0 binds a free local port; the handler serves a page with a title and og price
        // metadata.
        HttpServer shop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        shop.createContext("/bike", exchange -> {
            byte[] page = ("<html><head><title>Blue bike</title><meta property=\"og:price:amount\" content=\"199\">"
                    + "<meta property=\"og:price:currency\" content=\"EUR\"></head></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        shop.start();
        try {
            String link = "http://127.0.0.1:" + shop.getAddress().getPort() + "/bike";
            signIn("repairer");
            // The link value has text before the URL, and after the repair link/0 must hold just
            // the URL.
            ItemID bike = make(make(ROOT, ItemID.listType, "Party"), ItemID.wishType, "Bike", "link/0", "Great bike " + link);
            tap(myLists(), "Party");
            tap(pane(2), "Bike");
            tap(pane(3), host.activity.getString(R.string.wish_repair));
            // The repair finishes in the background; its end shows as the title changing to the
            // page's title.
            host.waitUntil("repaired", () -> "Blue bike".equals(load(bike).getAttrValue("_title")));
            WishBase repaired = load(bike);
            assertEquals(link, repaired.getAttrValue("link/0"));
            // The amount 199 and the currency EUR from the meta tags are joined with a space.
            assertEquals("199 EUR", repaired.getAttrValue("price/0"));
            // The repair row is gone once the wish has been repaired.
            assertFalse(hasRow(pane(3), host.activity.getString(R.string.wish_repair)));
        } finally {
            // Stopped in finally so the port is released even when the test fails.
            shop.stop(0);
        }
    }
}
