/*
 * Robolectric tests that run the item-organizing jobs (delete, delete of several rows, move, copy,
 * drag reorder) through the same taps and menus a user would make, then check the stored lists by
 * loading them from disk. party() builds the fixture for each test and opens "Party" in pane 2. It
 * also records the ids of Party and Other in the fields, which the assertions read later. A menu()
 * call must come before answer() or target(), because those two act on the dialog that the menu
 * opened.
 */
package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.quadavia.Controllers.ActivityController;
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
    /**
     * Set by each party() call and null before it; assertions use them to read the stored contents
     * of the two lists.
     */
    ItemID party, other;

    /**
     * The inherited constructor creates the AppHost. This one only repeats its checked exception.
     */
    public ItemOrganizeJobsTest() throws Exception {
    }

    /**
     * Returns the children's titles in stored order, so assertions check what was saved, not what
     * the screen shows; a non-list id fails on the WishList cast.
     */
    static List<String> titles(ItemID list) throws Exception {
        List<String> titles = new ArrayList<>();
        for (WishList.SubItemRef ref : ((WishList) load(list)).content)
            titles.add(load(ref.id).getAttrValue("_title"));
        return titles;
    }

    /** Opens "Party", holding the wishes and "Full" (a list of one wish); beside it "Other". */
    ActivityController party(String key, String... wishes) throws Exception {
        signIn(key);
        // The wishes are made first and "Full" last, so party("x", "Bike") stores Party's content
        // as Bike, Full; later assertions and content.get(1) rely on this order.
        party = make(ROOT, ItemID.listType, "Party");
        for (String wish : wishes)
            make(party, ItemID.wishType, wish);
        make(make(party, ItemID.listType, "Full"), ItemID.wishType, "Inside");
        other = make(ROOT, ItemID.listType, "Other");
        // Tapping Party in "My lists" (pane 1) opens it in pane 2, which is returned.
        tap(myLists(), "Party");
        return pane(2);
    }

    /** Chooses the target list in the dialog the menu opened. */
    void target(String title) {
        // The row is found by title among the rows of the dialog's controller.
        tap(host.activity.getTopDialogController(), title);
    }

    int panes() {
        // The assertions below compare this count with 3 to tell whether a pane was closed.
        return host.activity.panesDelegate.getNumPanes();
    }

    @Test
    public void deleteTakesAWishOrAnEmptyListButNoFullOne() throws Exception {
        ActivityController list = party("deleter", "Bike");
        // Party still holds Bike and Full, so the menu must not offer delete for a list that has
        // content.
        assertFalse(menu(list, ActivityController.MENU_DELETE_ITEM));
        tap(list, "Bike");
        // Tapping a wish opens it in the next pane, here pane 3.
        ItemID bike = pane(3).itemID;
        assertTrue(menu(pane(3), ActivityController.MENU_DELETE_ITEM));
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the confirmed delete, the wish's own pane is gone and three panes remain.
        assertEquals(3, panes());
        assertFalse(bike.fileExists() || hasRow(list, "Bike"));
        tap(list, "Full");
        ActivityController full = pane(3);
        // Full still holds "Inside", so delete is refused here until that wish is gone.
        assertFalse(menu(full, ActivityController.MENU_DELETE_ITEM));
        tap(full, "Inside");
        assertTrue(menu(pane(4), ActivityController.MENU_DELETE_ITEM));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(menu(full, ActivityController.MENU_DELETE_ITEM)); // empty now
        answer(DialogInterface.BUTTON_POSITIVE);
        // Both Bike and Full are gone, so Party is stored as empty.
        assertEquals(List.of(), titles(party));
    }

    @Test
    public void selectedItemsAreDeletedButAFullListStays() throws Exception {
        // party() returns pane 2, and menu item 101 is picked on it before the rows are tapped.
        assertTrue(menu(party("selector", "Bike", "Lamp", "Book"), 101));
        ActivityController list = pane(2);
        tap(list, "Bike");
        tap(list, "Full");
        tap(list, "Book");
        assertTrue(menu(list, 102));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The toast shows that the non-empty Full was skipped, while Bike and Book were still
        // deleted.
        assertEquals(host.activity.getString(R.string.error_cannot_delete_nonempty_list), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Lamp", "Full"), titles(party));
        assertTrue(!hasRow(list, "Bike") && hasRow(list, "Full"));
    }

    @Test
    public void moveTakesItemsToTheChosenList() throws Exception {
        ActivityController list = party("mover", "Bike", "Lamp", "Book");
        tap(list, "Bike");
        assertTrue(menu(pane(3), ActivityController.MENU_MOVE_ITEM));
        // The chooser does not list the item being moved.
        assertFalse(hasRow(host.activity.getTopDialogController(), "Bike"));
        target("Other");
        // The moved wish's pane in slot 3 closed, so three panes remain.
        assertEquals(3, panes()); // its pane closed
        assertEquals(List.of("Bike"), titles(other));

        assertTrue(menu(list, 101));
        tap(pane(2), "Lamp");
        tap(pane(2), "Full");
        assertTrue(menu(pane(2), 103));
        // Full is one of the items being moved, so it is not offered as a target.
        assertFalse(hasRow(host.activity.getTopDialogController(), "Full")); // not into itself
        target("Party"); // where they are: nothing happens
        // Order and content are unchanged after a move onto the list the items are already in.
        assertEquals(List.of("Lamp", "Book", "Full"), titles(party));
        assertTrue(menu(pane(2), 103));
        target("Other");
        // The moved items are appended after Other's Bike in their stored order, giving Bike,
        // Lamp, Full.
        assertEquals(List.of("Book"), titles(party));
        assertEquals(List.of("Bike", "Lamp", "Full"), titles(other));
    }

    @Test
    public void copyMakesADeepCopyOfOwnOrAnotherUsersItem() throws Exception {
        ActivityController list = party("copier", "Bike");
        // A file of image type is stored and set as Full's "_img", so the copy must also carry a
        // picture.
        ItemID picture = ItemID.generateNewID(null, ItemID.jpgType);
        WishDB.saveFile(picture, "jpeg");
        WishBase full = load(((WishList) load(party)).content.get(1).id);
        full.setExistingAttrValue("_img", picture.toString());
        full.save();
        tap(list, "Full");
        assertTrue(menu(pane(3), 104));
        target("Other");
        // The positive answer opens the copy, which the next assertion finds in pane 3.
        answer(DialogInterface.BUTTON_POSITIVE); // show the copy
        ItemID copy = ((WishList) load(other)).content.get(0).id;
        assertEquals(copy, pane(3).itemID);
        assertEquals(List.of("Inside"), titles(copy));
        // The copy's child has a new id, so its sub-items were copied too, not shared.
        assertNotEquals(((WishList) full).content.get(0).id, ((WishList) load(copy)).content.get(0).id);
        // The picture is copied under a new id whose file exists, while the source list keeps its
        // own.
        assertNotEquals(picture, load(copy).getImageItemID());
        assertTrue(load(copy).getImageItemID().fileExists());
        assertEquals(List.of("Bike", "Full"), titles(party));

        // The other user has a single shared wish titled Kite; with a null name, no user file is
        // saved for them.
        contact("bob-copy", null, "Kite", "wish_kite", "{\"attrs\":[{\"id\":\"_title\",\"value\":\"Kite\"}]}");
        // The other user's root is in pane 1, so Kite opens in pane 2.
        tap(pane(1), "Kite");
        assertTrue(menu(pane(2), 104));
        target("Party");
        // With the negative answer no pane is opened, yet Kite is still copied and appended to
        // Party.
        answer(DialogInterface.BUTTON_NEGATIVE); // stay
        assertEquals(List.of("Bike", "Full", "Kite"), titles(party));
    }

    /** The system's drag events after a drag began on row from: over row to, dropped there. */
    void dragTo(ActivityController c, int from, int to) {
        // Holders are fetched before the events are sent, because holder() scrolls and idles to
        // bind each row.
        FlexView list = c.getFragment().listView;
        View start = holder(c, from).itemView, end = holder(c, to).itemView;
        // The events are sent in the order the framework sends them during a drag.
        int[] actions = {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED};
        for (int i = 0; i < actions.length; i++) {
            // The first two events (start and first location) go to the start row and the rest to
            // the end row. The x value is 10 px inside the left edge and y is the row's vertical
            // middle.
            View at = i < 2 ? start : end;
            list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(actions[i]).setX(at.getLeft() + 10).setY((at.getTop() + at.getBottom()) / 2f).build());
        }
        // Lets the posted work run, so the reorder is stored before the assertions load it.
        host.idle();
    }

    void grip(ActivityController c, String tag) {
        // The touch goes to the first child of the row's leftarea. A touch there comes before each
        // dragTo on the wish pane, as a long click does on list rows.
        View gripper = ((ViewGroup) holder(c, row(c, tag)).getOuterView().findViewById(R.id.leftarea)).getChildAt(0);
        gripper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void dragAndDropReordersSubItemsAndAttributes() throws Exception {
        ActivityController list = party("dragger", "Bike", "Lamp");
        // The long click on Bike must be handled (returns true) before the drag events are sent.
        assertTrue(holder(list, row(list, "Bike")).innerView.performLongClick());
        dragTo(list, row(list, "Bike"), row(list, "Full"));
        // Bike was dropped on Full's row and now comes after it, read from disk without any done()
        // call.
        assertEquals(List.of("Lamp", "Full", "Bike"), titles(party)); // saved at once

        tap(list, "Lamp");
        // Menu item 101 on the wish pane is picked before the note is added; the wish stays in
        // pane 3.
        assertTrue(menu(pane(3), 101));
        ActivityController wish = pane(3);
        fab(wish, R.id.add_note_button);
        // The note row's tag is "note/0", which find() matches by tag rather than by title.
        type(wish, "note/0", "white");
        grip(wish, "note/0");
        dragTo(wish, row(wish, "note/0"), row(wish, "price/0"));
        grip(wish, "note/0");
        // Dropping on the title row leaves "_title" first.
        dragTo(wish, row(wish, "note/0"), row(wish, "_title")); // the title keeps its place
        // done() stores the edited attributes, which are then read back in order from disk.
        done(wish);
        List<String> ids = new ArrayList<>();
        for (JsonObject attr : load(wish.itemID).attrs)
            ids.add(attr.get("id").getAsString());
        // After both drags the note ends up just after the title and before the price.
        assertEquals(List.of("_title", "note/0", "price/0", "_img"), ids);
    }
}
