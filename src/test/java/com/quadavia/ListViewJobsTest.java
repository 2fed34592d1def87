package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadavia.Controllers.ActivityController;
import com.quadavia.Controllers.ContactsController;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.MenuController;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.SharePref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J-LIST-VIEW, J-LIST-CONTACT-HEADER, J-LIST-LOGIN-HINT. */
@RunWith(RobolectricTestRunner.class)
public class ListViewJobsTest extends ListsJobs {

    public ListViewJobsTest() throws Exception {
    }

    @Test
    public void ownRootListAndWishShowTheirRowsTotalsAndEmptyHint() throws Exception {
        signIn("viewer");
        ItemID party = make(ItemID.rootItemID(null), ItemID.listType, "Party\nin May");
        make(party, ItemID.wishType, "Lamp", "price/0", "EUR 10.50");
        make(party, ItemID.wishType, "Book", "price/0", "EUR 5");
        make(party, ItemID.wishType, "Game", "price/0", "USD 20");
        make(party, ItemID.listType, "Extras");
        ActivityController lists = myLists();
        assertEquals("My lists", lists.getTitle());
        // a title's first line only; the count and who sees it below
        assertEquals("Items: 4, Friends", lists.listAdapter.getItem(row(lists, "Party...")).Subtitle);

        tap(lists, "Party...");
        ActivityController list = pane(2);
        assertEquals("Party\nin May", list.getTitle());
        assertEquals("EUR 10.50", list.listAdapter.getItem(row(list, "Lamp")).Subtitle);
        assertEquals("No items", list.listAdapter.getItem(row(list, "Extras")).Subtitle);
        String total = list.listAdapter.getItem(list.listAdapter.getItemCount() - 2).getTitleString();
        assertTrue(total, total.startsWith("Total: ") && total.contains("EUR 15.5") && total.contains("USD 20") && total.contains(" + "));

        tap(list, "Extras");
        host.waitUntil("empty hint", () -> pane(3).getFragment().getAlternativeView("empty_hint") != null);
        assertTrue(pane(3).getFragment().getAlternativeView("empty_hint").text1.getText().toString().startsWith("This list is empty"));

        tap(list, "Lamp");
        ActivityController wish = pane(3);
        assertEquals("Lamp", wish.getTitle());
        assertEquals("EUR 10.50", wish.listAdapter.getItem(row(wish, "price/0")).Subtitle);
    }

    @Test
    public void anotherUsersRootShowsTheirNameAndAvatarAndAddsThemAsContact() throws Exception {
        signIn("ann");
        String me = LoginController.getLoggedInUserID();
        String[] bob = AppHost.otherUser("bob",
                "list_party", "{\"attrs\":[{\"id\":\"_title\",\"value\":\"Bob's party\"}],\"content\":[]}",
                "list_root", "{\"attrs\":[],\"content\":[{\"id\":\"list_party\"}]}",
                "pref_share", "{\"contacts\":{\"users\":[\"" + me + "\"]},\"share\":{}}");
        // known on this device, as the contacts list leaves him
        WishUser bobUser = WishUser.createEmptyUserWithID(bob[0]);
        bobUser.setName("Bob");
        bobUser.saveToFile(WishUser.getUserFile(bob[0]));

        host.activity.showFragment(host.activity.getFragment(0), ActivityController.arguments(bobUser, null, null, null));
        host.waitUntil("Bob's lists", () -> host.controllerIn(1) instanceof ActivityController && hasRow(pane(1), "Bob's party"));
        ActivityController root = pane(1);
        View bar = root.getFragment().titleBar;
        assertEquals("Bob", ((TextView) bar.findViewById(R.id.action_bar_title)).getText().toString());
        assertNotNull(((ImageView) bar.findViewById(R.id.action_bar_logo)).getDrawable());

        clickable(bar.findViewById(R.id.action_bar_additional_area)).performClick();
        host.idle();
        assertEquals(host.activity.getString(R.string.contact_added), ShadowToast.getTextOfLatestToast());
        assertTrue(SharePref.load().getContacts().contains(bob[0]));
        // now the button leads to the contacts
        View button = clickable(bar.findViewById(R.id.action_bar_additional_area));
        assertEquals(host.activity.getString(R.string.button_in_contacts), ((TextView) button).getText().toString());
        button.performClick();
        host.idle();
        assertTrue(host.controllerIn(1) instanceof ContactsController);

        // a user who shares nothing: the contacts' empty hint
        WishUser carl = WishUser.createEmptyUserWithID(AppHost.otherUser("carl")[0]);
        host.activity.showFragment(host.activity.getFragment(0), ActivityController.arguments(carl, null, null, null));
        host.waitUntil("contact's empty hint", () -> pane(1).getFragment().getAlternativeView("empty_hint") != null);
        assertTrue(pane(1).getFragment().getAlternativeView("empty_hint").text1.getText().toString().startsWith("No lists yet"));

        // the signed-in user's own data shown as a user's: no button to add oneself
        host.activity.showFragment(host.activity.getFragment(0), ActivityController.arguments(LoginController.getLoggedInUser(), null, null, null));
        host.idle();
        assertEquals(0, ((FrameLayout) pane(1).getFragment().titleBar.findViewById(R.id.action_bar_additional_area)).getChildCount());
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
        assertFalse(hasRow(lists, hint)); // not over an empty list
        make(ItemID.rootItemID(null), ItemID.listType, "Mine");
        lists.reloadDataFromDiskAndDisplay();
        assertEquals(1, row(lists, hint)); // above the lists
        tapRight(lists, hint);
        assertFalse(hasRow(lists, hint));
        assertTrue(hasRow(lists, "Mine"));
        lists.reloadDataFromDiskAndDisplay();
        assertFalse(hasRow(lists, hint));
    }
}
