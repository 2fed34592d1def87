package com.quadavia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.quadavia.Controllers.ActivityController;
import com.quadavia.Controllers.BaseController;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.FlexList.Model.FlexCellViewHolder;
import com.quadavia.FlexList.View.FlexView;
import com.quadavia.Model.AttrIDs;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.WishBase;
import com.quadavia.Model.WishDB;
import com.quadavia.Model.WishList;
import com.quadavia.Views.FlexListViewFragment;

import org.junit.After;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** What the list and wish job tests share: a signed-in user's lists on disk and in the panes. */
abstract class ListsJobs {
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
        host.signIn(key);
        host.activity.onBackPressed(); // the profile a first sign-in opens
        try {
        host.waitUntil("first sync", () -> WishUser.loadWithID(null) != null && !WishUser.loadWithID(null).dirtyItems.hasDirtyItems());
        } catch (AssertionError e) {
            com.quadavia.Controllers.Sync.SyncService ss = WishExploreApp.getSyncService();
            com.quadavia.Controllers.Sync.SyncController sc = ss.getActiveSyncForUser(null);
            System.out.println("DBG first sync timeout: connected " + ss.isConnected() + " state " + ss.connectingState + " tries " + ss.connectionTryCount + " active " + sc + (sc == null ? "" : " started " + sc.started + " err " + sc.errorOcurred + " msg " + sc.lastProgressMsg) + " last " + ss.lastSyncForMe + (ss.lastSyncForMe == null ? "" : " err " + ss.lastSyncForMe.errorOcurred));
            for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                if (t.getKey().getName().startsWith("sync-job")) { System.out.println("DBG thread " + t.getKey()); for (StackTraceElement el : t.getValue()) System.out.println("DBG    " + el); }
            throw e;
        }
    }

    /** Opens "My lists" from the menu; its pane. */
    ActivityController myLists() throws Exception {
        host.clickText(host.activity.getString(R.string.title_section1));
        host.waitUntil("my lists", () -> host.controllerIn(1) instanceof ActivityController);
        return pane(1);
    }

    ActivityController pane(int index) {
        return (ActivityController) host.controllerIn(index);
    }

    /** Stores a new item under parent as the editor does; attrs: id and value in turns. */
    static ItemID make(ItemID parent, String type, String title, String... attrs) throws Exception {
        WishDB.Access access = WishDB.writeLock("test item", false);
        try {
            ItemID id = ItemID.generateNewID(null, type);
            WishBase item = id.loadWishBase(true, access);
            item.setExistingAttrValue(AttrIDs._title, title);
            for (int i = 0; i + 1 < attrs.length; i += 2) {
                if (!item.insertNewAttrValue(attrs[i], attrs[i], attrs[i + 1]))
                    item.setExistingAttrValue(attrs[i], attrs[i + 1]);
            }
            item.save(access);
            WishList list = parent.loadList(access);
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

    /** The row whose title (or, for an edit row, tag) is the given text; fails if there is none. */
    static int row(BaseController c, String text) {
        for (int i = 0; i < c.listAdapter.getItemCount(); i++) {
            FlexCellDesc cell = c.listAdapter.getItem(i);
            if (text.equals(cell.getTitleString()) || text.equals(cell.getTagAsString()))
                return i;
        }
        fail("no row " + text);
        return -1;
    }

    static boolean hasRow(BaseController c, String text) {
        for (int i = 0; i < c.listAdapter.getItemCount(); i++) {
            if (text.equals(c.listAdapter.getItem(i).getTitleString()))
                return true;
        }
        return false;
    }

    FlexCellViewHolder holder(BaseController c, int row) {
        FlexView list = ((FlexListViewFragment) c.getFragment()).listView;
        list.scrollToPosition(row);
        host.idle();
        FlexCellViewHolder holder = list.findFlexHolderForPosition(row);
        assertNotNull("row " + row + " shown", holder);
        return holder;
    }

    /** Taps a row as the user does. */
    void tap(BaseController c, String text) {
        holder(c, row(c, text)).innerView.performClick();
        host.idle();
    }

    /** Taps the button at the right end of a row (delete, search, contact). */
    void tapRight(ActivityController c, String text) {
        View area = holder(c, row(c, text)).getOuterView().findViewById(R.id.rightarea);
        clickable((ViewGroup) area).performClick();
        host.idle();
    }

    static View clickable(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.hasOnClickListeners())
                return child;
            if (child instanceof ViewGroup && clickable((ViewGroup) child) != null)
                return clickable((ViewGroup) child);
        }
        return null;
    }

    /** Types into an edit row. */
    void type(ActivityController c, String tag, String text) {
        holder(c, row(c, tag)).editText.setText(text);
    }

    /** Picks a title bar menu item as the user does; false when the menu doesn't offer it. */
    boolean menu(ActivityController c, int id) {
        c.getFragment().refreshOptionsMenu();
        MenuItem item = c.getFragment().titleBar.getMenu().findItem(id);
        if (item == null || !item.isEnabled())
            return false;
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
        assertNotNull("a popup", popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        host.idle();
    }

    void done(ActivityController c) {
        c.getFragment().titleBar.findViewById(R.id.actionbar_done).performClick();
        host.idle();
    }

    /** Presses a button of the latest dialog. */
    void answer(int which) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog", dialog);
        dialog.getButton(which).performClick();
        host.idle();
    }
}
