package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;

import com.google.gson.JsonObject;
import com.quadavia.Controllers.ActivityController;
import com.quadavia.Controllers.ProductSearchController;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.WishBase;
import com.quadavia.Model.WishList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J-ITEM-ADD, J-ITEM-DISCARD, J-ITEM-EDIT, J-WISH-ATTR-ADD, J-WISH-TITLE-SEARCH. */
@RunWith(RobolectricTestRunner.class)
public class ItemEditJobsTest extends ListsJobs {

    public ItemEditJobsTest() throws Exception {
    }

    @Test
    public void floatingButtonsAddListsAndWishesButNoEmptyOne() throws Exception {
        signIn("adder");
        ActivityController lists = myLists();
        fab(lists, R.id.add_list_button);
        assertTrue(pane(2).isEditMode());
        type(pane(2), "_title", "Birthday");
        done(pane(2));
        ActivityController list = pane(2); // the new list, opened to look at
        assertFalse(list.isEditMode());
        assertEquals("Birthday", list.getTitle());
        assertTrue(hasRow(lists, "Birthday"));

        fab(list, R.id.add_wish_button);
        type(pane(3), "_title", "Bike");
        done(pane(3));
        assertTrue(hasRow(list, "Bike"));
        // the whole menu, for a sub-list
        fab(list, R.id.more_button);
        host.waitUntil("whole menu", () -> list.getFragment().getFloatingActionMenu().findViewById(R.id.add_list_button) != null);
        fab(list, R.id.add_list_button);
        type(pane(3), "_title", "Tools");
        done(pane(3));
        assertEquals("Tools", pane(3).getTitle());
        WishList birthday = (WishList) load(list.itemID);
        assertEquals(2, birthday.content.size());
        assertEquals("Bike", load(birthday.content.get(0).id).getAttrValue("_title"));

        // nothing typed: not saved
        ActivityController tools = pane(3);
        fab(tools, R.id.add_wish_button);
        done(pane(4));
        assertEquals(host.activity.getString(R.string.didnt_save_empty_item), ShadowToast.getTextOfLatestToast());
        assertTrue(((WishList) load(tools.itemID)).content.isEmpty());
        assertEquals(4, host.activity.panesDelegate.getNumPanes());
    }

    @Test
    public void discardThrowsAwayTheNewItemAskingOnlyWhenItHoldsSomething() throws Exception {
        signIn("discarder");
        make(ItemID.rootItemID(null), ItemID.listType, "Party");
        tap(myLists(), "Party");
        ActivityController list = pane(2);
        fab(list, R.id.add_wish_button);
        Object dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu(pane(3), ActivityController.MENU_DISCARD_ITEM));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog()); // not asked
        assertEquals(3, host.activity.panesDelegate.getNumPanes());

        fab(list, R.id.add_wish_button);
        ItemID junk = pane(3).itemID;
        type(pane(3), "_title", "Junk");
        assertTrue(menu(pane(3), ActivityController.MENU_DISCARD_ITEM));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, host.activity.panesDelegate.getNumPanes());
        assertTrue(((WishList) load(list.itemID)).content.isEmpty());
        assertFalse(junk.fileExists());
        assertFalse(menu(list, ActivityController.MENU_DISCARD_ITEM)); // only while adding
    }

    @Test
    public void editChangesTitlesAndAttributesWithEventNamesOffered() throws Exception {
        signIn("editor");
        ItemID party = make(ItemID.rootItemID(null), ItemID.listType, "Party");
        ItemID bike = make(party, ItemID.wishType, "Bike", "price/0", "EUR 100", "note/0", "blue");
        ActivityController lists = myLists();
        tap(lists, "Party");
        assertTrue(menu(pane(2), 101));
        ActivityController list = pane(2);
        assertTrue(list.isEditMode());
        AutoCompleteTextView title = (AutoCompleteTextView) holder(list, row(list, "_title")).editText;
        title.setText("an");
        host.waitUntil("suggestions", () -> "Anniversary".equals(title.getAdapter().getItem(0)));
        assertTrue(title.getAdapter().getCount() > 1 && title.getAdapter().getCount() < 6);
        type(list, "_title", "Summer party");
        done(list);
        assertFalse(pane(2).isEditMode());
        assertEquals("Summer party", load(party).getAttrValue("_title"));
        assertTrue(hasRow(lists, "Summer party"));

        tap(pane(2), "Bike");
        assertTrue(menu(pane(3), 101));
        ActivityController wish = pane(3);
        type(wish, "price/0", "EUR 120");
        tapRight(wish, "note/0");
        done(wish);
        WishBase saved = load(bike);
        assertEquals("EUR 120", saved.getAttrValue("price/0"));
        assertNull(saved.findAttr("note/0"));
        assertEquals("EUR 120", pane(2).listAdapter.getItem(row(pane(2), "Bike")).Subtitle);
    }

    @Test
    public void wishGetsPriceLinkAndNoteFromTheFloatingButtons() throws Exception {
        signIn("attributes");
        ItemID party = make(ItemID.rootItemID(null), ItemID.listType, "Party");
        ItemID bike = make(party, ItemID.wishType, "Bike", "price/0", "EUR 100");
        tap(myLists(), "Party");
        tap(pane(2), "Bike");
        assertTrue(menu(pane(3), 101));
        ActivityController wish = pane(3);
        fab(wish, R.id.add_price_button);
        assertEquals("USD ", wish.listAdapter.getItem(row(wish, "price/1")).Subtitle);
        fab(wish, R.id.add_link_button);
        type(wish, "link/0", "shop.example/bike");
        fab(wish, R.id.add_note_button);
        type(wish, "note/0", "red");
        fab(wish, R.id.add_note_button); // an empty note's place is taken again
        type(wish, "price/1", "USD 110");
        done(wish);
        WishBase saved = load(bike);
        assertEquals("USD 110", saved.getAttrValue("price/1"));
        assertEquals("shop.example/bike", saved.getAttrValue("link/0"));
        assertEquals("red", saved.getAttrValue("note/0"));
        assertEquals("", saved.getAttrValue("note/1"));
        assertNull(saved.findAttr("note/2"));
    }

    @Test
    public void wishTitleSearchButtonSearchesTheWebForTheTitle() throws Exception {
        signIn("searcher");
        ItemID party = make(ItemID.rootItemID(null), ItemID.listType, "Party");
        make(party, ItemID.wishType, "Red bike");
        tap(myLists(), "Party");
        tap(pane(2), "Red bike");
        assertTrue(menu(pane(3), 101));
        tapRight(pane(3), "_title");
        popup(ActivityController.CM_SEARCH_INTERNET);
        assertTrue(host.controllerIn(4) instanceof ProductSearchController);
        JsonObject args = host.controllerIn(4).createArgs;
        assertEquals("Red bike", args.get("text").getAsString());
    }
}
