/*
 * Rebuilds the dialog's rows each time the controller resumes, from two sources. The first is the
 * items held by the activity's panes; the second is a depth-first walk over the own lists in
 * WishDB under a read lock. Flags set before the dialog shows decide which opened items appear,
 * whether section headers are drawn and which subtrees are pruned. Each row keeps its item as its
 * tag, and one shared click listener reads the tag back to call the listener.
 */
package com.quadavia.Controllers.Sharing;

import android.support.v4.app.Fragment;
import android.view.View;

import com.quadavia.Controllers.ActivityController;
import com.quadavia.Controllers.BaseController;
import com.quadavia.Controllers.ShowItemsController;
import com.quadavia.FlexActivity;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.Model.AttrIDs;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.NewItemID;
import com.quadavia.Model.WishBase;
import com.quadavia.Model.WishDB;
import com.quadavia.Model.WishList;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.FlexListViewFragment;
import com.quadavia.Views.WEFragment;
import com.quadavia.WishExploreApp;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog of targets: the own items opened in the panes, then all own lists, optionally a new
 * list. Tapping one dismisses the dialog and hands the item to the listener on the main thread.
 */
public class TargetChooseController extends BaseController<FlexActivity, FlexListViewFragment> {

    public interface TargetChooseListener {
        void onTargetChosen(WishBase target);
    }

    TargetChooseListener listener;
    /**
     * These flags are read in refillView, so a change takes effect on the next refill.
     */
    public boolean showOpenedWish = true;
    public boolean showOpenedLists = true;
    public boolean addSectionTitles = true;
    /** left out together with their sub-lists */
    public List<ItemID> itemsToIgnore = null;
    /**
     * When set, an unnamed placeholder list is appended after all lists under its own header.
     */
    boolean showCreateNewListItem = false;

    public TargetChooseController(int titleRes, TargetChooseListener listener) {
        titleID = titleRes;
        this.listener = listener;
    }

    /**
     * Fills targetItems with the own wishes and lists opened in the panes, top pane first, and
     * possibleParents with the lists among them.
     */
    static void getOpenedItems(FlexActivity a, List<WishBase> targetItems, List<WishBase> possibleParents) {
        // Without panes nothing counts as opened, and both output lists stay as they were.
        if (a == null || a.panesDelegate == null)
            return;
        // Index numPanes-1 is taken to be the top pane; with three panes, for example, the visit
        // order is 2, 1, 0.
        for (int i = a.panesDelegate.getNumPanes() - 1; i >= 0; i--) {
            Fragment fragment = a.panesDelegate.getFragment(i);
            if (!(fragment instanceof WEFragment) || !(((WEFragment) fragment).controller instanceof ActivityController))
                continue;
            WishBase item = ((ActivityController) ((WEFragment) fragment).controller).responseObject;
            // A non-null user marks another user's item. Only own wishes and lists qualify; other
            // item kinds are skipped.
            if (item == null || item.id.getUser() != null || (!item.id.isListID() && !item.id.isWishID()))
                continue;
            targetItems.add(item);
            if (item.id.isListID())
                possibleParents.add(item);
        }
    }

    /**
     * Adds root and every list below it, depth first, leaving out itemsToIgnore and what they hold.
     */
    static void getAllListsFromDB(ItemID root, List<WishBase> out, List<ItemID> itemsToIgnore) {
        // Declared outside the try so that finally can release a lock even when the walk throws. A
        // failure is reported, and out keeps whatever it held so far.
        WishDB.Access access = null;
        try {
            access = WishDB.readLock("all lists");
            addListsFromDB(root, out, itemsToIgnore, access);
        } catch (Throwable e) {
            CmnUtils.handleException(e);
        } finally {
            if (access != null)
                access.unlock();
        }
    }

    /**
     * Each list is added before its sub-lists. For example, root R holding A, where A holds B,
     * followed by C gives R, A, B, C.
     */
    static void addListsFromDB(ItemID listID, List<WishBase> out, List<ItemID> itemsToIgnore, WishDB.Access access) {
        if (itemsToIgnore != null && itemsToIgnore.contains(listID))
            return;
        // This check also keeps a cycle of lists from recursing forever. It scans out linearly, so
        // the walk is quadratic in the number of lists.
        for (WishBase listed : out) {
            if (listed.id.equals(listID))
                return; // already reached through another parent
        }
        WishList list = listID.loadList(access);
        // A list that can't be loaded is skipped together with its sub-lists.
        if (list == null)
            return;
        out.add(list);
        if (list.content != null) {
            for (WishList.SubItemRef subItem : list.content) {
                if (subItem.id.isListID())
                    addListsFromDB(subItem.id, out, itemsToIgnore, access);
            }
        }
    }

    static WishBase getNewListPlaceholder() {
        // A new list with no user, titled as unnamed. Its id being a NewItemID is how addCells
        // tells it apart.
        WishBase list = (WishBase) new NewItemID(null, ItemID.listType).loadBaseFromText(true, null);
        list.setExistingAttrValue(AttrIDs._title, WishExploreApp.getApp().getString(R.string.unnamed));
        return list;
    }

    static FlexCellDesc cellForItem(WishBase item) {
        return ShowItemsController.cellForItem(item);
    }

    @Override
    public void onResumeController() {
        super.onResumeController();
        refillView();
    }

    @Override
    public boolean refillView() {
        // Cleared first so that a repeated resume doesn't duplicate rows.
        listAdapter.clear();
        List<WishBase> openedItems = new ArrayList<>();
        // The list of possible parents is filled but not used here.
        getOpenedItems(activity, openedItems, new ArrayList<WishBase>());
        List<WishBase> opened = new ArrayList<>();
        for (WishBase item : openedItems) {
            // Lists are checked against showOpenedLists and wishes against showOpenedWish. Ignored
            // items are dropped here too, but only the item itself, not its sub-lists.
            if ((item.id.isListID() ? showOpenedLists : showOpenedWish) && (itemsToIgnore == null || !itemsToIgnore.contains(item.id)))
                opened.add(item);
        }
        addCells(opened, R.string.target_opened);

        List<WishBase> lists = new ArrayList<>();
        // An opened list can show up again in this section, since the two sources aren't checked
        // against each other.
        getAllListsFromDB(ItemID.rootItemID(null), lists, itemsToIgnore);
        if (showCreateNewListItem)
            lists.add(getNewListPlaceholder());
        addCells(lists, R.string.title_section1);
        return true;
    }

    void addCells(List<WishBase> items, int sectionTitleID) {
        for (int i = 0; i < items.size(); i++) {
            WishBase item = items.get(i);
            FlexCellDesc cell = cellForItem(item);
            // The placeholder always gets its own header, even with section titles off. Otherwise
            // only a section's first row gets one, so an empty section shows no header.
            if (item.id instanceof NewItemID)
                cell.setHeaderTitle(R.string.add_to_new_list);
            else if (i == 0 && addSectionTitles)
                cell.setHeaderTitle(sectionTitleID);
            cell.setTag(item);
            cell.cellController = onClickTarget;
            listAdapter.add(cell);
        }
    }

    /**
     * The dialog is dismissed before the listener is called. A click on a row whose tag isn't a
     * WishBase does nothing.
     */
    MyThreads.View_OnClickListener onClickTarget = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View v) {
            FlexCellDesc cell = getFragment().listView.getFlexCellForChildView(v);
            if (cell != null && cell.getTag() instanceof WishBase) {
                dismissDialog();
                listener.onTargetChosen((WishBase) cell.getTag());
            }
        }
    };
}
