/*
 * Base class for the list and wish job tests. It owns one AppHost per test and closes it after
 * each test. The static helpers write items straight to disk and find rows by title or tag. The
 * instance helpers act on the panes as a user would: tap, pick a menu item, answer a dialog, drag.
 * Each of these ends with host.idle(), so posted work has finished before the next step or
 * assertion. Row lookups go through the controller's list adapter, while clicks go through
 * holders. holder() scrolls first, so rows that are off screen still get a bound view.
 */
package com.quadavia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.quadavia.Controllers.ActivityController;
import com.quadavia.Controllers.BaseController;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.FlexList.Model.FlexCellViewHolder;
import com.quadavia.FlexList.View.FlexView;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.WishBase;
import com.quadavia.Model.WishDB;
import com.quadavia.Model.WishList;
import com.quadavia.Views.FlexListViewFragment;

import org.junit.After;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** What the list and wish job tests share: a signed-in user's items on disk and in the panes. */
abstract class ListsJobs {
    /**
     * Root id for a null argument, evaluated once when the class loads; make() uses it as the
     * parent of top-level items.
     */
    static final ItemID ROOT = ItemID.rootItemID(null);
    /**
     * Created by each test instance's constructor and closed in tearDown.
     */
    final AppHost host;

    ListsJobs() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Signs in (a key of its own for each test), waits for the first sync and goes home. */
    void signIn(String key) throws Exception {
        host.signInAtHome(key);
    }

    void showUser(WishUser user) {
        host.activity.showFragment(host.activity.getFragment(0), ActivityController.arguments(user, null, null, null));
        host.idle();
    }

    /**
     * Another user (named as this device knows him, or null) who shares items with the signed-in
     * user: id and JSON in turns, the first his root's only child, which shows title. His root is opened.
     */
    AppHost.Device contact(String key, String name, String title, String... items) throws Exception {
        // The given items are followed by the user's root, whose only child is items[0]. An empty
        // items array therefore throws here.
        List<String> all = new ArrayList<>(Arrays.asList(items));
        // The share preference lists the signed-in user's id, so a user must be signed in before
        // contact() is called.
        Collections.addAll(all, "list_root", "{\"attrs\":[],\"content\":[{\"id\":\"" + items[0] + "\"}]}",
                "pref_share", "{\"contacts\":{\"users\":[\"" + LoginController.getLoggedInUserID() + "\"]}}");
        AppHost.Device user = new AppHost.Device(key);
        // Ids and JSON are stored in pairs; a trailing id without JSON is skipped.
        for (int i = 0; i + 1 < all.size(); i += 2)
            user.put(all.get(i), all.get(i + 1).getBytes(StandardCharsets.UTF_8));
        WishUser known = WishUser.createEmptyUserWithID(user.userID);
        known.setName(name);
        // The user file is saved only when a name is given; otherwise this device knows the user
        // only by id.
        if (name != null)
            known.saveToFile(WishUser.getUserFile(user.userID));
        showUser(known);
        // Waits until pane 1 shows the root child's title, since the user's items arrive
        // asynchronously.
        host.waitUntil("the contact's lists", () -> hasRow(pane(1), title));
        return user;
    }

    /** Opens "My lists" from the menu. */
    ActivityController myLists() throws Exception {
        host.click(host.activity.getString(R.string.title_section1));
        // Waits until pane 1 holds an ActivityController before returning it.
        host.waitUntil("my lists", () -> host.controllerIn(1) instanceof ActivityController);
        return pane(1);
    }

    ActivityController pane(int index) {
        return (ActivityController) host.controllerIn(index);
    }

    /** Stores a new item under parent as the editor does; attrs: id and value in turns. */
    static ItemID make(ItemID parent, String type, String title, String... attrs) throws Exception {
        // One write lock covers both saves, so the new item and its parent list are stored under
        // the same access; finally releases it even when a save throws.
        WishDB.Access access = WishDB.writeLock("test item", false);
        try {
            ItemID id = ItemID.generateNewID(null, type);
            WishBase item = id.loadWishBase(true, access);
            item.setExistingAttrValue("_title", title);
            for (int i = 0; i + 1 < attrs.length; i += 2) {
                // The attribute id is also passed as the second argument. When the insert returns
                // false, the existing value is overwritten instead.
                if (!item.insertNewAttrValue(attrs[i], attrs[i], attrs[i + 1]))
                    item.setExistingAttrValue(attrs[i], attrs[i + 1]);
            }
            item.save(access);
            WishList list = parent.loadList(access);
            // The new id goes into the parent list, which the tests show is appended: Bike, Lamp,
            // then Full.
            list.insertChildIfNeed(id);
            list.save(access);
            return id;
        } finally {
            access.unlock();
        }
    }

    static WishBase load(ItemID id) throws Exception {
        return id.loadWishBase(true);
    }

    /** The row whose title or tag is text, else -1. */
    static int find(BaseController c, String text) {
        // The first row matching title or tag wins, so duplicate titles resolve to the upper row.
        for (int i = 0; i < c.listAdapter.getItemCount(); i++) {
            FlexCellDesc cell = c.listAdapter.getItem(i);
            if (text.equals(cell.getTitleString()) || text.equals(cell.getTagAsString()))
                return i;
        }
        return -1;
    }

    static boolean hasRow(BaseController c, String text) {
        return find(c, text) >= 0;
    }

    static int row(BaseController c, String text) {
        // Fails the test with "a row <text>" rather than returning -1.
        assertTrue("a row " + text, hasRow(c, text));
        return find(c, text);
    }

    static FlexCellDesc cell(BaseController c, String text) {
        return c.listAdapter.getItem(row(c, text));
    }

    FlexCellViewHolder holder(BaseController c, int row) {
        FlexView list = ((FlexListViewFragment) c.getFragment()).listView;
        // Scrolls and idles before the lookup, so a holder is bound for rows that were off screen.
        list.scrollToPosition(row);
        host.idle();
        return list.findFlexHolderForPosition(row);
    }

    /** Taps a row as the user does. */
    void tap(BaseController c, String text) {
        holder(c, row(c, text)).innerView.performClick();
        host.idle();
    }

    /** Taps the button at the right end of a row (delete, search). */
    void tapRight(ActivityController c, String text) {
        // The right area's clickable view is used, not the row itself.
        clickable(holder(c, row(c, text)).getOuterView().findViewById(R.id.rightarea)).performClick();
        host.idle();
    }

    static View clickable(View view) {
        // Depth first: a view that has a listener or is not a group is returned as is. Otherwise
        // the first child whose result has a listener is returned, and the view itself if none has
        // one.
        for (int i = 0; !view.hasOnClickListeners() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found.hasOnClickListeners())
                return found;
        }
        return view;
    }

    void type(ActivityController c, String tag, String text) {
        // Sets the text directly with no idle afterwards; done() later stores it.
        holder(c, row(c, tag)).editText.setText(text);
    }

    /** Picks a title bar menu item as the user does; false when the menu doesn't offer it. */
    boolean menu(ActivityController c, int id) {
        // The menu is refreshed first, so the enabled state matches the current pane; a missing or
        // disabled item returns false and nothing is clicked.
        c.getFragment().refreshOptionsMenu();
        MenuItem item = c.getFragment().titleBar.getMenu().findItem(id);
        if (item == null || !item.isEnabled())
            return false;
        // The fragment's own title bar listener handles the click, as a real tap on the menu
        // would.
        c.getFragment().onTitleBarMenuItemClick.onMenuItemClick(item);
        host.idle();
        return true;
    }

    void fab(ActivityController c, int button) {
        c.getFragment().getFloatingActionMenu().findViewById(button).performClick();
        host.idle();
    }

    /** Picks an item of the latest popup menu. */
    void popup(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Goes through the popup's click listener with the item of that id.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        host.idle();
    }

    void done(ActivityController c) {
        c.getFragment().titleBar.findViewById(R.id.actionbar_done).performClick();
        host.idle();
    }

    /** Presses a button of the latest dialog. */
    void answer(int which) {
        // The newest dialog is used, so earlier dialogs that are still open are ignored; no dialog
        // fails the test.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog", dialog);
        dialog.getButton(which).performClick();
        host.idle();
    }

    static String message(AlertDialog dialog) {
        // Reads the message from the dialog's shadow.
        return shadowOf(dialog).getMessage().toString();
    }
}
