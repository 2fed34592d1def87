/*
 * Robolectric tests of what list panes show: the rows, subtitles and totals of the signed-in
 * user's own lists, the title bar of another user's root with its add-to-contacts button, and the
 * login hint a guest sees above their lists. The fixtures come from the ListsJobs helpers. make()
 * writes items to disk, then taps open them pane by pane, so each pane index follows from how many
 * taps came before. hint() waits for the empty-list view, because it appears only after the pane
 * has loaded its data.
 */
package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadavia.Controllers.ActivityController;
import com.quadavia.Controllers.ContactsController;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.MenuController;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.SharePref;
import com.quadavia.Model.WishDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J-LIST-VIEW, J-LIST-CONTACT-HEADER, J-LIST-LOGIN-HINT. */
@RunWith(RobolectricTestRunner.class)
public class ListViewJobsTest extends ListsJobs {

    public ListViewJobsTest() throws Exception {
    }

    String hint(ActivityController c) throws Exception {
        // Polls until the fragment offers the "empty_hint" alternative view; reading it earlier
        // could return null.
        host.waitUntil("empty hint", () -> c.getFragment().getAlternativeView("empty_hint") != null);
        return c.getFragment().getAlternativeView("empty_hint").text1.getText().toString();
    }

    @Test
    public void ownRootListAndWishShowTheirRowsTotalsAndEmptyHint() throws Exception {
        signIn("viewer");
        // The title spans two lines, so the root row shows only its first line followed by "...".
        ItemID party = make(ROOT, ItemID.listType, "Party\nin May");
        // Prices in two currencies, so the list total has to keep the sums separate per currency.
        make(party, ItemID.wishType, "Lamp", "price/0", "EUR 10.50");
        make(party, ItemID.wishType, "Book", "price/0", "EUR 5");
        make(party, ItemID.wishType, "Game", "price/0", "USD 20");
        make(party, ItemID.listType, "Extras");
        // The whole file is rewritten with only a title, so the wish loses the price attribute
        // that make() or the editor adds.
        WishDB.saveFile(make(ROOT, ItemID.wishType, "Kite"), "{attrs:[{id:'_title',value:'Kite'}]}"); // its price deleted
        ActivityController lists = myLists();
        assertEquals("My lists", lists.getTitle());
        // Four children (three wishes plus Extras) give "Items: 4".
        assertEquals("Items: 4, Friends", cell(lists, "Party...").Subtitle); // the first line only
        assertEquals("Friends", cell(lists, "Kite").Subtitle);

        tap(lists, "Party...");
        ActivityController list = pane(2);
        assertEquals("Party\nin May", list.getTitle());
        assertEquals("EUR 10.50", cell(list, "Lamp").Subtitle);
        assertEquals("No items", cell(list, "Extras").Subtitle);
        // The total is read from the second-to-last row, so adding rows after it would move it.
        String total = list.listAdapter.getItem(list.listAdapter.getItemCount() - 2).getTitleString();
        // The sum order of currencies is not fixed. EUR 10.50 + EUR 5 is shown as "EUR 15.5",
        // beside USD 20.
        assertTrue(total, total.matches("Total: (EUR 15.5 \\+ USD 20|USD 20 \\+ EUR 15.5)"));
        tap(list, "Extras");
        // The empty Extras list opens in pane 3 with an empty-list hint.
        assertTrue(hint(pane(3)).startsWith("This list is empty"));
        tap(list, "Lamp");
        assertEquals("Lamp", pane(3).getTitle());
        // The wish pane's price row is found by its tag "price/0".
        assertEquals("EUR 10.50", cell(pane(3), "price/0").Subtitle);
    }

    @Test
    public void anotherUsersRootShowsTheirNameAndAvatarAndAddsThemAsContact() throws Exception {
        signIn("ann");
        // A name is given, so a user file is saved and the title bar can show that name rather
        // than an id.
        AppHost.Device bob = contact("bob", "Bob", "Bob's party",
                "list_party", "{\"attrs\":[{\"id\":\"_title\",\"value\":\"Bob's party\"}],\"content\":[]}");
        View bar = pane(1).getFragment().titleBar;
        assertEquals("Bob", ((TextView) bar.findViewById(R.id.action_bar_title)).getText().toString());
        assertNotNull(((ImageView) bar.findViewById(R.id.action_bar_logo)).getDrawable());
        // clickable() goes down to the view that has the listener inside the additional area.
        clickable(bar.findViewById(R.id.action_bar_additional_area)).performClick();
        host.idle();
        assertEquals(host.activity.getString(R.string.contact_added), ShadowToast.getTextOfLatestToast());
        // The user id is stored in the saved contacts.
        assertTrue(SharePref.load().getContacts().contains(bob.userID));
        TextView button = (TextView) clickable(bar.findViewById(R.id.action_bar_additional_area));
        assertEquals(host.activity.getString(R.string.button_in_contacts), button.getText().toString());
        // Once the user is a contact, the same area shows the in-contacts button, and clicking it
        // opens the contacts screen in pane 1.
        button.performClick();
        host.idle();
        assertTrue(host.controllerIn(1) instanceof ContactsController);

        // A user with no stored items, so their root shows the empty hint.
        showUser(WishUser.createEmptyUserWithID(new AppHost.Device("carl").userID)); // shares nothing
        assertTrue(hint(pane(1)).startsWith("No lists yet"));
        showUser(LoginController.getLoggedInUser()); // oneself: no button
        // The signed-in user's own root has no child views in the additional area.
        assertEquals(0, ((ViewGroup) pane(1).getFragment().titleBar.findViewById(R.id.action_bar_additional_area)).getChildCount());
    }

    @Test
    public void guestsLoginHintGoesAwayWithItsDeleteButton() throws Exception {
        host.start();
        ((LoginController) host.controllerIn(0)).onClickGetStarted();
        host.idle();
        host.activity.findViewById(R.id.signGuest).performClick();
        host.waitUntil("home", () -> host.controllerIn(0) instanceof MenuController);
        String hint = host.activity.getString(R.string.hint_please_login2);
        ActivityController lists = myLists();
        // With no lists, the hint is not shown.
        assertFalse(hasRow(lists, hint)); // not over an empty list
        make(ROOT, ItemID.listType, "Mine");
        lists.reloadDataFromDiskAndDisplay();
        // Once a list exists, the hint sits at row 1, above the list rows.
        assertEquals(1, row(lists, hint)); // above the lists
        // The button at the right end of the hint row removes it, and the list stays.
        tapRight(lists, hint);
        assertTrue(hasRow(lists, "Mine") && !hasRow(lists, hint));
        lists.reloadDataFromDiskAndDisplay();
        // A reload from disk does not bring the hint back, so its removal is kept.
        assertFalse(hasRow(lists, hint));

        // J-ITEM-VISIBILITY: a guest shares nothing
        tap(lists, "Mine");
        assertTrue(menu(pane(2), 101));
        // The visibility row of the list pane is tapped after menu item 101; a guest gets the
        // login hint dialog instead.
        tap(pane(2), host.activity.getString(R.string.visibile_to));
        assertEquals(host.activity.getString(R.string.hint_please_login), message(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
