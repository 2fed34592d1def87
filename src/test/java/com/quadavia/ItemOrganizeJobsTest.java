package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quadavia.Controllers.ActivityController;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.FlexList.View.FlexView;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.WishBase;
import com.quadavia.Model.WishDB;
import com.quadavia.Model.WishList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J-ITEM-DELETE, J-ITEM-SELECT-DELETE, J-ITEM-MOVE, J-ITEM-COPY, J-ITEM-REORDER. */
@RunWith(RobolectricTestRunner.class)
public class ItemOrganizeJobsTest extends ListsJobs {

    public ItemOrganizeJobsTest() throws Exception {
    }

    static List<String> titles(ItemID list) throws Exception {
        List<String> titles = new ArrayList<>();
        for (WishList.SubItemRef ref : ((WishList) load(list)).content)
            titles.add(load(ref.id).getAttrValue("_title"));
        return titles;
    }

    /** Opens "Party" (holding the given wishes and "Full", a list with one wish) and "Other". */
    ItemID party(String key, String... wishes) throws Exception {
        signIn(key);
        ItemID party = make(ItemID.rootItemID(null), ItemID.listType, "Party");
        for (String wish : wishes)
            make(party, ItemID.wishType, wish);
        make(make(party, ItemID.listType, "Full"), ItemID.wishType, "Inside");
        make(ItemID.rootItemID(null), ItemID.listType, "Other");
        tap(myLists(), "Party");
        return party;
    }

    /** Chooses a target list in the dialog the menu opened. */
    void target(String title) {
        tap(host.activity.getTopDialogController(), title);
    }

    @Test
    public void deleteTakesAWishOrAnEmptyListButNoFullOne() throws Exception {
        ItemID party = party("deleter", "Bike");
        ActivityController list = pane(2);
        assertFalse(menu(list, ActivityController.MENU_DELETE_ITEM));
        tap(list, "Bike");
        ItemID bike = pane(3).itemID;
        assertTrue(menu(pane(3), ActivityController.MENU_DELETE_ITEM));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, host.activity.panesDelegate.getNumPanes());
        assertFalse(bike.fileExists());
        assertFalse(hasRow(list, "Bike"));

        tap(list, "Full");
        ActivityController full = pane(3);
        assertFalse(menu(full, ActivityController.MENU_DELETE_ITEM));
        tap(full, "Inside");
        assertTrue(menu(pane(4), ActivityController.MENU_DELETE_ITEM));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(menu(full, ActivityController.MENU_DELETE_ITEM)); // empty now
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(new ArrayList<String>(), titles(party));
    }

    @Test
    public void selectedItemsAreDeletedButAFullListStays() throws Exception {
        ItemID party = party("selector", "Bike", "Lamp", "Book");
        assertTrue(menu(pane(2), 101));
        ActivityController list = pane(2);
        tap(list, "Bike");
        tap(list, "Full");
        tap(list, "Book");
        assertTrue(menu(list, 102));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(host.activity.getString(R.string.error_cannot_delete_nonempty_list), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Lamp", "Full"), titles(party));
        assertFalse(hasRow(list, "Bike"));
        assertTrue(hasRow(list, "Full"));
    }

    @Test
    public void moveTakesItemsToTheChosenList() throws Exception {
        ItemID party = party("mover", "Bike", "Lamp", "Book");
        ActivityController list = pane(2);
        tap(list, "Bike");
        assertTrue(menu(pane(3), ActivityController.MENU_MOVE_ITEM));
        assertFalse(hasRow(host.activity.getTopDialogController(), "Bike"));
        target("Other");
        assertEquals(3, host.activity.panesDelegate.getNumPanes()); // its pane closed
        ItemID other = ((WishList) load(ItemID.rootItemID(null))).content.get(1).id;
        assertEquals(List.of("Bike"), titles(other));

        assertTrue(menu(list, 101));
        tap(pane(2), "Lamp");
        tap(pane(2), "Full");
        assertTrue(menu(pane(2), 103));
        assertFalse(hasRow(host.activity.getTopDialogController(), "Full")); // not into itself
        target("Party"); // where they are: nothing happens
        assertEquals(List.of("Lamp", "Book", "Full"), titles(party));
        assertTrue(menu(pane(2), 103));
        target("Other");
        assertEquals(List.of("Book"), titles(party));
        assertEquals(List.of("Bike", "Lamp", "Full"), titles(other));
    }

    @Test
    public void copyMakesADeepCopyOfOwnOrAnotherUsersItem() throws Exception {
        ItemID party = party("copier", "Bike");
        ActivityController list = pane(2);
        ItemID picture = ItemID.generateNewID(null, ItemID.jpgType);
        WishDB.saveFile(picture, "jpeg");
        WishBase full = load(((WishList) load(party)).content.get(1).id);
        full.setExistingAttrValue("_img", picture.toString());
        full.save();
        list.reloadDataFromDiskAndDisplay();
        tap(list, "Full");
        assertTrue(menu(pane(3), 104));
        target("Other");
        answer(DialogInterface.BUTTON_POSITIVE); // show the copy
        ItemID other = ((WishList) load(ItemID.rootItemID(null))).content.get(1).id;
        ItemID copy = ((WishList) load(other)).content.get(0).id;
        assertEquals(copy, pane(3).itemID);
        assertEquals(List.of("Inside"), titles(copy));
        assertNotEquals(full.id, copy);
        assertNotEquals(((WishList) full).content.get(0).id, ((WishList) load(copy)).content.get(0).id);
        ItemID copiedPicture = load(copy).getImageItemID();
        assertNotEquals(picture, copiedPicture);
        assertTrue(copiedPicture.fileExists());
        assertEquals(List.of("Bike", "Full"), titles(party));

        // another user's wish, into my list
        String[] bob = AppHost.otherUser("bob-copy",
                "wish_kite", "{\"attrs\":[{\"id\":\"_title\",\"value\":\"Kite\"}]}",
                "list_root", "{\"attrs\":[],\"content\":[{\"id\":\"wish_kite\"}]}",
                "pref_share", "{\"contacts\":{\"users\":[\"" + LoginController.getLoggedInUserID() + "\"]}}");
        host.activity.showFragment(host.activity.getFragment(0), ActivityController.arguments(WishUser.createEmptyUserWithID(bob[0]), null, null, null));
        host.waitUntil("Bob's wish", () -> hasRow(pane(1), "Kite"));
        tap(pane(1), "Kite");
        assertTrue(menu(pane(2), 104));
        target("Party");
        answer(DialogInterface.BUTTON_NEGATIVE); // stay
        assertEquals(List.of("Bike", "Full", "Kite"), titles(party));
    }

    DragEvent drag(int action, View at) {
        return DragEventBuilder.newBuilder().setAction(action).setX(at.getLeft() + 10).setY((at.getTop() + at.getBottom()) / 2f).build();
    }

    /** The system's drag events after a drag began on row from: over row to, dropped there. */
    void dragTo(ActivityController c, int from, int to) {
        FlexView list = c.getFragment().listView;
        View start = holder(c, from).itemView, end = holder(c, to).itemView;
        list.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, start));
        list.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_LOCATION, start));
        list.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_LOCATION, end));
        list.dispatchDragEvent(drag(DragEvent.ACTION_DROP, end));
        list.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, end));
        host.idle();
    }

    @Test
    public void dragAndDropReordersSubItemsAndAttributes() throws Exception {
        ItemID party = party("dragger", "Bike", "Lamp");
        ActivityController list = pane(2);
        assertTrue(holder(list, row(list, "Bike")).innerView.performLongClick());
        dragTo(list, row(list, "Bike"), row(list, "Full"));
        assertEquals(List.of("Lamp", "Full", "Bike"), titles(party)); // saved at once

        tap(list, "Lamp");
        ItemID lamp = pane(3).itemID;
        assertTrue(menu(pane(3), 101));
        ActivityController wish = pane(3);
        wish.getFragment().getFloatingActionMenu().findViewById(R.id.add_note_button).performClick();
        type(wish, "note/0", "white");
        View gripper = ((ViewGroup) holder(wish, row(wish, "note/0")).getOuterView().findViewById(R.id.leftarea)).getChildAt(0);
        gripper.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        dragTo(wish, row(wish, "note/0"), row(wish, "price/0"));
        gripper = ((ViewGroup) holder(wish, row(wish, "note/0")).getOuterView().findViewById(R.id.leftarea)).getChildAt(0);
        gripper.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        dragTo(wish, row(wish, "note/0"), row(wish, "_title")); // the title keeps its place
        done(wish);
        List<String> ids = new ArrayList<>();
        for (com.google.gson.JsonObject attr : load(lamp).attrs)
            ids.add(attr.get("id").getAsString());
        assertTrue(ids.toString(), ids.indexOf("note/0") < ids.indexOf("price/0"));
        assertEquals(0, ids.indexOf("_title"));
    }
}
