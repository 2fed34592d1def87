/*
 * Tracks which adapter positions are selected for a FlexListViewFragment. Each change to the
 * selection updates the cells, the select color and the toolbar, and then tells the optional
 * listener. The toolbar shows a done bar with a count of selected items while anything is
 * selected, and allowToChangeToolbar controls whether the done bar may be added or removed.
 */
package com.quadavia.FlexList.View;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.quadavia.Controllers.BaseController;
import com.quadavia.FlexActivity;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.FlexListViewFragment;
import com.quadavia.WishExploreApp;

import java.util.ArrayList;
import java.util.List;

public class SelectionSupport {

    FlexListViewFragment fragment;

    public boolean allowToChangeToolbar = true;

    public SelectionSupport(FlexListViewFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Holds positions, not items, so moving rows does not carry the selection with them;
     * onItemsDropped clears it for that reason.
     */
    ArrayList <Integer> selectedPositions = new ArrayList<Integer>();

    public boolean hasSelection() { return !selectedPositions.isEmpty(); }
    /**
     * Returns the live list, so callers see later changes and their own edits change the
     * selection.
     */
    public List<Integer> getSelectedPositions() { return selectedPositions; }

    public boolean isSelected(int pos) {
        return selectedPositions.contains(pos);
    }

    public void toggleSelected(int pos) {
        setSelected(pos, !isSelected(pos));
    }

    public void setSelected(int pos, boolean selected) {
        // Negative positions and duplicates are ignored; removal uses Integer.valueOf so the value
        // is removed, not the element at that index.
        if (selected && !selectedPositions.contains(pos) && pos >= 0) selectedPositions.add(pos);
        else if (!selected) selectedPositions.remove(Integer.valueOf(pos));
        updateViews();
        if (selectionListener != null) selectionListener.onSelectionChanged();
    }
    public void clearSelected() {
        selectedPositions.clear();
        updateViews();
        if (selectionListener != null) selectionListener.onSelectionChanged();
    }

    public interface SelectionListener {
        void onSelectionChanged();
    }

    public SelectionListener selectionListener = null;

    public void updateViews() {

        if (selectedPositions.isEmpty()) fragment.setGraySelectColor(); else fragment.setBlueSelectColor();
        fragment.refreshSelectedStateForAllCells();
        // When allowToChangeToolbar is false, an empty selection goes to the else branch, which
        // keeps the toolbar and sets the count text to null.
        if (
                selectedPositions.isEmpty()
                        && allowToChangeToolbar
        ) {
            if (fragment.titleBarCustomView != null && fragment.titleBarCustomView.getId() == R.id.doneBar)
                fragment.removeCustomBar();
        } else {
            if (!fragment.hasCustomToolbarView() && allowToChangeToolbar)
                fragment.createDoneBar(new MyThreads.View_OnClickListener() { public void onClick_secure(View v) {
                    // The done bar's button clears the whole selection, which runs updateViews
                    // again and removes the bar.
                    clearSelected();
                } });
            TextView selectionText = fragment.titleBar.findViewById(R.id.actionbar_text2);
            if (selectionText != null) selectionText.setText(
                    !selectedPositions.isEmpty() ?
                            String.format(WishExploreApp.getApp().getString(R.string.n_selected), selectedPositions.size())
                            : null
            );

            updateToolbarIcon();
        }
    }

    public void updateToolbarIcon() {
        try {
            if (!FlexActivity.useToolbarMenu) return;
            Menu menu = fragment.titleBar.getMenu();
            if (menu == null) return;
            MenuItem item = menu.findItem(BaseController.MENU_DELETE_SUBITEM);
            if (item == null) return;
            boolean enabled = !selectedPositions.isEmpty();
            item.setEnabled(enabled);
            // A disabled delete icon is drawn at alpha 130 of 255, so it looks dimmed.
            item.getIcon().setAlpha(enabled ? 255 : 130);
        }
        catch (NoClassDefFoundError e) {
            CmnUtils.handleNoClassDefFoundError(e);
        }
        catch (Throwable t) {
            CmnUtils.handleException(t);
        }

    }

    public void onItemsDropped() {
        // Unlike clearSelected, this does not run updateViews; only the listener is told.
        selectedPositions.clear();
        if (selectionListener != null) selectionListener.onSelectionChanged();
    }

}
