/*
 * Shows a controller's list in a FlexView inside a width-limited container, and manages three
 * extras around it: alternative cells stacked above the list by category, a selection highlight
 * driven by the arguments of the fragment opened to the right, and a swappable floating action
 * menu. bindToView looks up the views, attachController wires the layout manager, adapter and
 * dividers before the base class attaches, and detachController clears the adapter and the
 * dividers. Alternative cells are built with the controller's own adapter, so they render like
 * list rows.
 */
package com.quadavia.Views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.JsonObject;
import com.quadavia.Controllers.BaseController;
import com.quadavia.Controllers.FlexCellController;
import com.quadavia.FlexList.Model.FlexCellAdapter;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.FlexList.Model.FlexCellViewHolder;
import com.quadavia.FlexList.View.FlexView;
import com.quadavia.FlexList.View.SelectionSupport;
import com.quadavia.FlexList.View.SimpleListDividerDecorator;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.WishExploreApp;

import java.util.HashMap;

public class FlexListViewFragment extends WEFragment {
    /**
     * View to hold the listView and other views attached to the controller
     * Usually viewContainer has max width, while the app content view is full screen.
     * viewContainer has main and alternative views (attached to the same controller)
     */
    public MaxWidthLayout viewContainer = null;
    /**
     * Holds the alternative cells; each new one is inserted at index 0, so the latest appears
     * first.
     */
    public ViewGroup alternativeViewContainer = null;
    public FlexView listView = null;

    /**
     * Kept so detachController can remove exactly the decoration added on attach.
     */
    SimpleListDividerDecorator itemDecoration = null;

    // different alternative views:
    public HashMap<String, FlexCellViewHolder> alternativeViews = new HashMap<>();

    /**
     * Null while selection support is disabled, which updateTitleBar checks for.
     */
    SelectionSupport selectionSupport = null;
    /**
     * Floating menus keyed by layout resource id, so each layout is inflated once and the same
     * view is reused on later switches.
     */
    HashMap<Integer, View> floatingMenuCache = new HashMap<Integer, View>();
    /**
     * Background color for selected cells; -1 until bindToView sets the gray color.
     */
    int selectColor = -1;
    /**
     * Saved into and restored from the instance-state bundle under the key "DividerHeight".
     */
    public int DividerHeight = -1;

    public FlexListViewFragment() {
        super(R.layout.fragment_flexview);
    }

    /**
     * Each enable call creates a fresh SelectionSupport; disabling drops it.
     */
    public void enableSelectionSupport(boolean enable) {
        selectionSupport = enable ? new SelectionSupport(this) : null;
    }

    public SelectionSupport getSelectionSupport() {
        return selectionSupport;
    }

    /**
     * Sets the gray selection color first, then finds the container, the alternative container and
     * the list inside the container. Any exception goes to CmnUtils.handleException, which can
     * leave the later fields null.
     */
    @Override protected void bindToView(View view, Bundle savedInstanceState) {
        try {
            setGraySelectColor();
            viewContainer = view.findViewById(R.id.viewContainer);
            alternativeViewContainer = view.findViewById(R.id.alternativeViewContainer);
            listView = viewContainer.findViewById(R.id.flexView);

            if (savedInstanceState!=null) DividerHeight = savedInstanceState.getInt("DividerHeight");
        } catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
    }

    @Override public void updateTitleBar() {
        super.updateTitleBar();
        if (selectionSupport!=null) selectionSupport.updateViews();
    }

    /**
     * Runs its own wiring before the base attach. The layout manager is created only once per list
     * view, and the adapter is set only when it differs, so reattaching the same controller does
     * not reset the list.
     */
    @Override protected void attachController(BaseController controller) {
        if (controller!=null) {
            if (listView.getLayoutManager() == null) {
                listView.setHasFixedSize(true);
                // use a linear layout manager
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                listView.setLayoutManager(mLayoutManager);
            }

            if (listView.getAdapter()!=controller.listAdapter) {
                listView.setAdapter(controller.listAdapter);
            }

            // dividers
            if (controller.showListDividers) {
                // A new decoration is added on each attach with dividers; detachController removes
                // it, so attach and detach cycles do not stack dividers.
                itemDecoration = new SimpleListDividerDecorator(WishExploreApp.getApp().getResources().getDrawable(R.drawable.flexview_line_divider), false);
                listView.addItemDecoration(itemDecoration);
            }
        }

        super.attachController(controller);
    }

    /**
     * After the base detach it clears the adapter's items and removes the divider decoration,
     * nulling the field so a second detach leaves the list alone.
     */
    @Override public void detachController() {
        super.detachController();
        controller.listAdapter.clear();
        if (itemDecoration!=null) {
            listView.removeItemDecoration(itemDecoration);
            itemDecoration=null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("DividerHeight", DividerHeight);
    }

    /**
     * Called off the main thread, it reposts itself to the main handler and returns at once, so
     * the view is removed later rather than before the caller continues.
     */
    public void removeAlternativeView(final String category) {
        if (!MyThreads.isMainThread()) {
            MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable1<String>(category) {
                @Override
                public void run_secure(String category) {
                    removeAlternativeView(category);
                }
            });
            return;
        }

        FlexCellViewHolder holder = alternativeViews.get(category);
        if (holder != null) {
            alternativeViewContainer.removeView(holder.getOuterView());
            alternativeViews.remove(category);
        }
    }

    /**
     * Off the main thread it returns null, because the holder is only created when the reposted
     * call runs; callers must accept null.
     */
    public FlexCellViewHolder showProgress(final String msg, final String category) {
        if (!MyThreads.isMainThread()) {
            MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable2<String, String>(msg, category) {
                @Override
                public void run_secure(String msg, String category) {
                    showProgress(msg, category);
                }
            });
            return null;
        }

        return showCellAsAlternativeView(FlexCellDesc.progressCell(msg, null), category);
    }

    /**
     * Replaces any view under the same category. The holder is created and bound through the
     * controller's adapter using the cell's view type, then registered and added at the top of the
     * alternative container. Unlike the two methods above, it does not move itself to the main
     * thread.
     */
    public FlexCellViewHolder showCellAsAlternativeView(FlexCellDesc cellDesc, String category) {
        removeAlternativeView(category);

        int viewType = controller.listAdapter.getItemViewType(cellDesc);
        FlexCellViewHolder holder = controller.listAdapter.createViewHolder(alternativeViewContainer, viewType);
        controller.listAdapter.bindViewHolder(holder, cellDesc);

        alternativeViews.put(category, holder);
        alternativeViewContainer.addView(holder.getOuterView(), 0);

        return holder;
    }

    public FlexCellViewHolder getAlternativeView(String category) {
        return alternativeViews.get(category);
    }

    @Override public void onFragmentOnTheRightChanged(JsonObject rightFragmentArgs) {
        refreshSelectedStateForAllCells(rightFragmentArgs);
    }

    /**
     * Recomputes highlights from the createArgs of the controller of the next fragment to the
     * right, or from null when there is none.
     */
    public void refreshSelectedStateForAllCells() {
        if (controller==null || controller.activity==null) return;

        WEFragment nextFragment = controller.activity.getNextFragment(this);
        JsonObject args = nextFragment!=null && nextFragment.controller!=null ? nextFragment.controller.createArgs : null;
        refreshSelectedStateForAllCells(args);
    }

    void refreshSelectedStateForAllCells(JsonObject rightFragmentArgs) {
        if (controller==null || controller.listAdapter==null) return;
        try {
            FlexCellAdapter listAdapter = controller.listAdapter;

            for(int i=0; i<listView.getChildCount(); i++) {
                View cell = listView.getChildAt(i);
                FlexCellViewHolder holder = listView.getFlexHolderForChildView(cell);
                if (holder!=null) {
                    int position = holder.getPosition();
                    // Positions outside the adapter's range are skipped, so getItem is never
                    // called with an unset or stale position.
                    if (position>=0 && position<listAdapter.getItemCount()) {
                        FlexCellDesc cellDesc = listAdapter.getItem(position);
                        if (cellDesc.cellController instanceof FlexCellController) {
                            updateSelectionBackgroundForCell(cellDesc, holder, rightFragmentArgs);
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
    }

    /**
     * The cell's controller decides through shouldShowSelected. A selected cell gets selectColor,
     * and any other cell has its background removed entirely, including one set by its layout.
     */
    public void updateSelectionBackgroundForCell(FlexCellDesc cellDesc, FlexCellViewHolder holder, JsonObject rightFragmentArgs) {
        if (cellDesc==null || holder==null || holder.getOuterView()==null || !(cellDesc.cellController instanceof FlexCellController)) return;

        View cell = holder.getOuterView();

        FlexCellController flexCellController = (FlexCellController)cellDesc.cellController;
        boolean selected =  flexCellController.shouldShowSelected(cellDesc, holder, rightFragmentArgs);

        if (selected)
            cell.setBackgroundColor(selectColor);
        else {
            cell.setBackgroundDrawable(null);
        }
    }

    public void setBlueSelectColor() {
        selectColor = getActivity().getResources().getColor(R.color.select_color_blue);
    }

    public void setGraySelectColor() {
        selectColor = getActivity().getResources().getColor(R.color.select_color_gray);
    }

    /**
     * A negative layout id means no menu, so the current one is only removed.
     */
    public void removeFloatingActionMenu() {
        setFloatingActionMenu(-1);
    }

    /**
     * Finds the current menu by R.id.fam among the container's direct children and swaps it for
     * the cached or newly inflated menu of layoutId. Nothing changes when both are the same view,
     * and the listeners are set each time a menu is added. Returns null when the container is not
     * bound yet or layoutId is negative.
     */
    public View setFloatingActionMenu(int layoutId) {
        if (viewContainer == null) return null;

        View prevFam = CmnUtils.findChildViewByIdAtTopLevel(viewContainer, R.id.fam);

        View nextFam = null;
        if (layoutId>=0) {
            nextFam = floatingMenuCache.get(layoutId);
            if (nextFam==null) {
                nextFam = CmnUtils.createViewFromXml(layoutId, viewContainer);
                floatingMenuCache.put(layoutId, nextFam);
            }
        }

        if (prevFam != nextFam) {
            if (prevFam!=null) viewContainer.removeView(prevFam);
            if (nextFam!=null) {
                viewContainer.addView(nextFam);
                nextFam.setOnTouchListener(famTouchListener);
                if (nextFam instanceof FloatingActionsMenu)
                    ((FloatingActionsMenu)nextFam).setOnFloatingActionsMenuUpdateListener(onFamListener);
            }
        }

        return nextFam;
    }

    public View getFloatingActionMenu() {
        return CmnUtils.findChildViewByIdAtTopLevel(viewContainer, R.id.fam);
    }

    public View.OnLongClickListener onLongClickCell = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return listView.startDragDrop(v);
        }
    };

    /**
     * Starts a drag on ACTION_DOWN but returns false, so the touch still reaches other handlers.
     */
    public View.OnTouchListener onGripperTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            int action = e.getAction();
            if (action == MotionEvent.ACTION_DOWN)
                listView.startDragDrop(v);
            return false;
        }
    };

    /**
     * When the menu is expanded, a touch down that hits one of its action buttons other than the
     * expand button clicks that button and consumes the event. A touch that hits none collapses
     * the menu and lets the event pass on.
     */
    View.OnTouchListener famTouchListener = new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent e) {
            int action = e.getAction();
            if(action == MotionEvent.ACTION_DOWN) {
                if (v instanceof FloatingActionsMenu) {
                    FloatingActionsMenu fam = (FloatingActionsMenu) v;
                    // Special FloatingActionsMenu treatment - processing for exact FloatingActionButton here
                    if (fam.isExpanded()) {
                        int marginX = -1000, marginY=-10; // extra margins for the hit test
                        for (int i = 0; i < fam.getChildCount(); ++i) {
                            View child = fam.getChildAt(i);
                            if (child instanceof FloatingActionButton) {
                                if (child.getId() != R.id.fab_expand_menu_button && CmnUtils.isPointInView(child, (int) e.getX(), (int) e.getY(), marginX, marginY)) {
                                    child.performClick();
                                    return true; // do not move forward
                                }
                            }
                        }
                        fam.collapse();
                    }
                }
            }
            return false;
        }
    };

    /**
     * Hides the soft keyboard whenever the menu expands.
     */
    FloatingActionsMenu.OnFloatingActionsMenuUpdateListener onFamListener = new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
        @Override
        public void onMenuExpanded() {
            CmnUtils.hideSoftKeyboard(getActivity());
        }

        @Override
        public void onMenuCollapsed() {
        }
    };

    /**
     * Collapses an expanded menu when the touch falls outside the rectangle given by its window
     * location and size; a menu that is not visible counts as not containing the touch. Example: a
     * menu at (600, 1200) sized 200x300 covers x 600 to 799 and y 1200 to 1499, so a touch at x
     * 550 collapses it.
     */
    @Override public void preDispatchTouchEvent(MotionEvent ev) {
        super.preDispatchTouchEvent(ev);

        View fam = getFloatingActionMenu();
        if(fam instanceof FloatingActionsMenu) {
            FloatingActionsMenu fabMenu = (FloatingActionsMenu) fam;
            if(fabMenu.isExpanded()) {
                // Collapse the expanded menu when the touch is outside of it
                int[] fam_loc = new int[2];
                fam.getLocationInWindow(fam_loc);
                boolean fam_contains = fam.getVisibility()==View.VISIBLE &&
                                       ev.getX() >= fam_loc[0] &&
                                       ev.getX() < fam_loc[0] + fam.getWidth() &&
                                       ev.getY() >= fam_loc[1] &&
                                       ev.getY() < fam_loc[1] + fam.getHeight();
                if (!fam_contains) fabMenu.collapse();
            }
        }
    }

    /**
     * Forwards dialog cancellation to the controller when one is attached.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (controller!=null) controller.onCancelDialog();
    }
}
