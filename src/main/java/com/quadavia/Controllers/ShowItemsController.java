/*
 * Shows a list of items added through addItem, one cell per item built by cellForItem, rebuilt on
 * each resume. The list order follows the order the items were added. createDialogClickListener
 * returns a listener that calls showDialog with the context it was given.
 */
package com.quadavia.Controllers;

import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.MainActivity;
import com.quadavia.Model.AttrIDs;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.WishBase;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.FlexListViewFragment;
import com.quadavia.WishExploreApp;

import java.util.ArrayList;
import java.util.List;

public class ShowItemsController extends BaseController<MainActivity,FlexListViewFragment> {

	/**
	 * Only the title is set; the list is empty until addItem is called.
	 */
	public ShowItemsController(@StringRes int tID) {
		titleID = tID;
	}

	@Override
	public void onResumeController() {
		super.onResumeController();
		refillView();
	}

	/**
	 * Filled by addItem and read by every refill.
	 */
	List<WishBase> items = new ArrayList<>();

	/**
	 * Picks the cell by item kind. The root gets a fixed icon and title string. Lists and other
	 * items use the item's own image with different fallback drawables. This is static, so it
	 * needs no controller instance.
	 */
	public static FlexCellDesc cellForItem(WishBase wls) {
		if (wls.id.isRoot()) {
			FlexCellDesc.LocalImgData imgRez = new FlexCellDesc.LocalItemImgData(null,R.drawable.lists32);
			return FlexCellDesc.cellWithImgTextAndSubtext(imgRez, WishExploreApp.getApp().getString(R.string.title_root_list), null);
		}

		String title = wls.getAttrValue(AttrIDs._title);
		if (wls.id.isListID()) {
			FlexCellDesc.LocalImgData imgRez = new FlexCellDesc.LocalItemImgData(wls.getImageItemID(),R.drawable.no_list64);
			return FlexCellDesc.cellWithImgTextAndSubtext(imgRez, title, null);
		}
		else {
			FlexCellDesc.LocalImgData imgRez = new FlexCellDesc.LocalItemImgData(wls.getImageItemID(),R.drawable.no_wish64);
			return FlexCellDesc.cellWithImgTextAndSubtext(imgRez, title, null);
		}
	}

	public void addItem(ItemID itemID) {
		try {
			// A null result or a thrown error adds nothing to the list; errors go to
			// handleException.
			WishBase wl = itemID.loadWishBase(false);
			if (wl != null)
				items.add(wl);
		} catch (Throwable th) {
			CmnUtils.handleException(th);
		}
	}

	@Override
	public boolean refillView()
	{
		listAdapter.clear();
		addCellsForItems(items);
		return true;
	}

	void addCellsForItems(List<WishBase> items) {
		for (int i=0;i<items.size();i++) {
			WishBase wb = items.get(i);
			FlexCellDesc cell = cellForItem(wb);
			// Each cell is tagged with the item it shows.
			cell.setTag(wb);
			listAdapter.add(cell);
		}
	}

	/**
	 * Its context is set by createDialogClickListener before use.
	 */
	class OnClickListener extends MyThreads.View_OnClickListener {
		FragmentActivity context;
		@Override
		public void onClick_secure(View v) {
			showDialog(context);
		}
	}

	public View.OnClickListener createDialogClickListener(final FragmentActivity context) {
		OnClickListener rez = new OnClickListener();
		rez.context = context;
		return rez;
	}

}
