/*
 * Backs a RecyclerView with a list of FlexCellDesc items, building each row from an outer layout
 * chosen by the item's outer view mode, with an inner layout chosen by its mode placed inside the
 * outer layout's itemarea container. getItemViewType packs both modes into one int, and
 * onCreateViewHolder unpacks it; when the adapter is attached to a FlexView, that view's drag-drop
 * support may claim a position's view type and binding first. Binding fills the optional left
 * gripper, top header and right component areas, adds a rotated corner banner and asks the owning
 * list fragment for a selection background, and onViewRecycled undoes the per-item parts. Methods
 * that add or remove items send the matching RecyclerView notification and also request a deferred
 * refresh of the FlexView's empty-list hint.
 */
package com.quadavia.FlexList.Model;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quadavia.Controllers.BaseController;
import com.quadavia.Controllers.FlexCellController;
import com.quadavia.FlexActivity;
import com.quadavia.FlexList.View.FlexView;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.FlexListViewFragment;
import com.quadavia.Views.WEFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FlexCellAdapter extends RecyclerView.Adapter<FlexCellViewHolder> {
    /**
     * Set only when attached to a FlexView and cleared on detach, so drag-drop and the hint task
     * check it for null before use.
     */
    private FlexView flexView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (recyclerView instanceof FlexView) {
            this.flexView = (FlexView) recyclerView;
        }
        // Asks for a hint refresh now that there is a view whose listener can show it.
        scheduleUpdateEmptyListHintTask();
    }


    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The adapter tracks one FlexView at a time; clearing it makes later calls skip drag-drop
        // and hint updates.
        CmnUtils.Assert(this.flexView == recyclerView, "FCA.OD");
        this.flexView = null;
    }

    static int viewsCreated = 0;
    static int viewsRecycled = 0;
    @Override
    public int getItemViewType(int position) {
        // Without a FlexView or drag-drop support this is -1, and any negative value falls through
        // to the item's own encoded type.
        int dragDropViewType = (flexView != null && flexView.getDragDropSupport() != null) ?
                flexView.getDragDropSupport().getItemViewType(position) : -1;
        if (dragDropViewType >= 0) {
            return dragDropViewType;
        }
        FlexCellDesc item = getItem(position);
        return getItemViewType(item);
    }

    public int getItemViewType(FlexCellDesc item) {
        int outerVType = item.getOuterViewMode().ordinal();
        int innerVType = item.mode.ordinal();
        // Example: if innerModeMax were 10, outer ordinal 2 and inner ordinal 3 give 23; decoding
        // in onCreateViewHolder needs every Mode ordinal to stay below innerModeMax.
        return outerVType * FlexCellDesc.innerModeMax + innerVType;
    }

    @Override
    public FlexCellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int innerModeOffset = FlexCellDesc.innerModeMax;
        // Reverses getItemViewType: with innerModeMax 10, type 23 gives mode ordinal 23 % 10 = 3
        // and outer ordinal 23 / 10 = 2.
        int modeId = viewType % innerModeOffset;
        FlexCellDesc.Mode mode = FlexCellDesc.Mode.values()[modeId];
        int outerModeId = viewType / innerModeOffset;
        int innerViewId = FlexCellDesc.getInnerViewID(mode);

        // The outer layout must contain an itemarea ViewGroup; the inner layout is inflated with
        // it as parent and then added as its child.
        View view = CmnUtils.createViewFromXml(FlexCellDesc.getOuterViewID(
                FlexCellDesc.OuterViewMode.values()[outerModeId]), parent);
        ViewGroup areaView = view.findViewById(R.id.itemarea);
        View itemView = CmnUtils.createViewFromXml(innerViewId, areaView);
        areaView.addView(itemView);

        return new FlexCellViewHolder(view, itemView);
    }

    @Override
    public void onBindViewHolder(FlexCellViewHolder holder, int position) {
        // A position handled by drag-drop support skips the normal bind, including the boundCell
        // bookkeeping.
        if (flexView != null && flexView.getDragDropSupport() != null) {
            boolean handled = flexView.getDragDropSupport().bindViewHolder(holder);
            if (handled) {
                return;
            }
        }
        FlexCellDesc item = getItem(position);
        bindViewHolder(holder, item);
    }

    @Override
    public void onViewRecycled(FlexCellViewHolder holder) {
        // Undoes bindViewHolder: tells the visibility listener, removes the banner and clears
        // boundCell so the assertion on the next bind holds.
        if (holder.boundCell != null) {
            if (holder.boundCell.visibilityListener != null) {
                holder.boundCell.visibilityListener.onRecycled(holder.boundCell, holder);
            }
            if (holder.boundCell.banner != null && holder.innerView != null) {
                // The inner view's parent is the itemarea frame; the banner is added after the
                // inner view, so it sits at index 1.
                FrameLayout frameLayout = (FrameLayout) holder.innerView.getParent();
                int tvCount = frameLayout.getChildCount();
                if (tvCount > 1) {
                    frameLayout.removeViewAt(1); // remove banner
                }
            }
            holder.boundCell = null;
        }

        super.onViewRecycled(holder);
    }

    public void bindViewHolder(FlexCellViewHolder holder, FlexCellDesc item) {
        View outerView = holder.getOuterView();
        // Clears any selection background left by the previous item; the fragment may set a new
        // one at the end of this method.
        outerView.setBackgroundDrawable(null);
        FrameLayout innerViewFrameLayout = (FrameLayout)holder.innerView.getParent();
        // A holder must be recycled, which clears boundCell, before it can be bound again.
        CmnUtils.Assert(holder.boundCell == null, "Bound cell check failed");
        item.refreshViews(holder);
        holder.boundCell = item;

        if (item.visibilityListener != null) {
            item.visibilityListener.onShowed(item,  holder);
        }

        if (item.banner != null) {
            // Here dp holds the pixel size of 10dp; at density 2 it is 20px, so the banner is
            // 200px wide, shifted -50px on x and +36px on y, then turned -45 degrees into a corner
            // ribbon.
            float dp = CmnUtils.dpToPx(10);
            TextView tv = new TextView(innerViewFrameLayout.getContext());
            tv.setLayoutParams(new FrameLayout.LayoutParams((int) (10 * dp), FrameLayout.LayoutParams.WRAP_CONTENT));
            tv.setText(item.banner.text);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);
            tv.setBackgroundColor(item.banner.color);
            tv.setTranslationX(2.5f*dp - 5*dp);
            tv.setTranslationY(2.5f*dp - 0.7f*dp);
            tv.setRotation(-45);
            innerViewFrameLayout.addView(tv);
        }

        if (item.getOuterViewMode() == FlexCellDesc.OuterViewMode.outerview_empty) {
            // pad the inner view by the cell's border width
            View innerView = holder.innerView;
            // Example: a border of 6px pads left and right by 6px and top and bottom by 3px each.
            int borderWidth = (int) CmnUtils.dpToPx(item.borderWidthDP);
            innerView.setPadding(borderWidth, borderWidth / 2, borderWidth, borderWidth / 2);
        }
        else {
            holder.innerView.setPadding(0, 0, 0, 0);
            // Outer modes other than empty get zero inner padding and have their optional side
            // areas rebuilt.
            refreshArea(outerView, R.id.leftarea, item);
            refreshArea(outerView, R.id.toparea, item);
            refreshArea(outerView, R.id.rightarea, item);
        }

        // A selection background is applied only for a FlexCellController whose fragment is a
        // FlexListViewFragment inside an activity; the next fragment's createArgs are passed on.
        if (item.cellController instanceof FlexCellController) {
            BaseController fc = ((FlexCellController) item.cellController).getFragmentController();
            FlexActivity flexActivity = fc.activity;
            WEFragment fragment = fc.getFragment();
            if (flexActivity != null && fragment instanceof FlexListViewFragment) {
                WEFragment nextFrag = flexActivity.getNextFragment(fragment);
                // Null when no fragment follows or it has no controller.
                JsonObject nextFragArgs = nextFrag != null && nextFrag.controller != null ?
                        nextFrag.controller.createArgs : null;
                ((FlexListViewFragment)fragment).updateSelectionBackgroundForCell(item, holder, nextFragArgs);
            }
        }
    }


    /**
     * Get the data item associated with the specified position in the data set.
     */
    public FlexCellDesc getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Index order equals adapter position; every change must be followed by the matching notify
     * call so RecyclerView's view of the data stays consistent.
     */
    List<FlexCellDesc> items = new ArrayList<>();

    public boolean isEmpty(){
        return items.isEmpty();
    }

    public void clear() {
        // An already empty list sends no notification and schedules no hint update.
        if (items.size() > 0) {
            scheduleUpdateEmptyListHintTask();
            items.clear();
            notifyDataSetChanged();
        }
    }

    public void onItemChanged(int position) {
        // Only tells RecyclerView to rebind; the caller has already changed the item in place.
        notifyItemChanged(position);
    }

    public void remove(int position) {
        scheduleUpdateEmptyListHintTask();
        items.remove(position);
        // Later items shift down by one, which notifyItemRemoved reports.
        notifyItemRemoved(position);
    }

    public void removeRange(int position, int range) {
        if (range <=0) {
            return;
        }
        scheduleUpdateEmptyListHintTask();
        // Removes from the highest index downward so the indices still to be removed do not shift;
        // position 2, range 3 removes 4, 3, then 2.
        for (int i = position + range - 1; i >= position; --i) {
            items.remove(i);
        }
        notifyItemRangeRemoved(position, range);
    }

    public void add(FlexCellDesc fd) {
        scheduleUpdateEmptyListHintTask();
        items.add(fd);
        // Appended at the end, so its position is the new size minus one.
        notifyItemInserted(items.size() - 1);
    }

    public void add(int position, FlexCellDesc item) {
        scheduleUpdateEmptyListHintTask();
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void addAll(Collection<? extends FlexCellDesc> newItems) {
        if (newItems.isEmpty()) {
            return;
        }
        scheduleUpdateEmptyListHintTask();
        for (FlexCellDesc i : newItems) {
            items.add(i);
        }
        // Example: 5 existing items plus 3 new ones give size 8, so the inserted range starts at 8
        // - 3 = 5 with count 3.
        notifyItemRangeInserted(items.size() - newItems.size(), newItems.size());
    }

    public void moveItem(int fromPosition, int toPosition) {
        // The item count does not change, so no hint update is requested.
        CmnUtils.moveInList(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    public int getCellPositionByTag(String tagString) {
        for (int i = 0; i < items.size(); ++i) {
            // Items with a null tag are skipped; returns the first match, or -1 if none.
            String itag = items.get(i).getTagAsString();
            if (itag != null && itag.equals(tagString)) {
                return i;
            }
        }
        return -1;
    }

    public int getCellPositionByMode(FlexCellDesc.Mode cellMode) {
        for (int i = 0; i < items.size(); ++i) {
            FlexCellDesc item = items.get(i);
            // Returns the first item with this mode, or -1 if none.
            if (item.mode.equals(cellMode)) {
                return i;
            }
        }
        return -1;
    }

    public FlexCellViewHolder getCellHolderByMode(FlexCellDesc.Mode mode) {
        int index = getCellPositionByMode(mode);
        // Needs the adapter attached, since flexView is dereferenced; a missing mode passes -1
        // through.
        return flexView.findFlexHolderForPosition(index);
    }

    MyThreads.RunnableSchedule updateEmptyListHintTask = new MyThreads.RunnableSchedule() {
        @Override
        public void run_secure() {
            // Checked when the task runs, since the adapter may have been detached after
            // scheduling.
            if (flexView != null && flexView.emptyViewListener != null) {
                flexView.emptyViewListener.updateEmptyViewHint();
            }
        }
    };

    public void scheduleUpdateEmptyListHintTask() {
        updateEmptyListHintTask.ensureScheduled();
    }

    public void scheduleUpdateEmptyListHintTask(long delayMs) {
        // Leaves an already pending run as it is instead of moving it to the new delay.
        if (!updateEmptyListHintTask.isScheduled()) {
            updateEmptyListHintTask.reschedule(delayMs);
        }
    }


    void refreshArea(View outerView, int areaViewId, FlexCellDesc item) {
        ViewGroup areaView = outerView.findViewById(areaViewId);
        if (areaView == null) {
            return;
        }
        // The first child, if any, is offered to the area getter for reuse; areas missing from
        // this outer layout are skipped.
        View prevNestedView = areaView.getChildCount() > 0 ? areaView.getChildAt(0) : null;
        View newNestedView = getAreaView(areaViewId, areaView, prevNestedView, item);
        // The area is changed only when the getter returns a different view; returning the same
        // one keeps it in place.
        if (prevNestedView != newNestedView) {
            if (areaView.getChildCount() > 0) {
                areaView.removeAllViews();
            }
            if (newNestedView != null) {
                areaView.addView(newNestedView);
            }
        }
    }

    View getAreaView(int areaViewId, ViewGroup areaView, View prevNestedView, FlexCellDesc item) {
        if (areaViewId == R.id.toparea) {
            return getTopAreaView(areaView, prevNestedView, item);
        }
        else if (areaViewId == R.id.leftarea) {
            return getLeftAreaView(areaView, prevNestedView, item);
        }
        else if (areaViewId == R.id.rightarea) {
            return getRightView(areaView, prevNestedView, item);
        }
        else {
            // An unknown area id keeps its current content.
            return prevNestedView;
        }
    }

    View getTopAreaView(ViewGroup areaView, View prevNestedView, FlexCellDesc item) {
        // The header appears when either a title or a switch is given; otherwise null clears the
        // top area.
        if (item.headerSwitch != null || item.headerTitle != null) {
            if (prevNestedView == null) {
                // Inflated once and then reused on later binds of the same holder.
                prevNestedView = CmnUtils.createViewFromXml(R.layout.listcell_area_optionheader, areaView);
            }

            TextView label = prevNestedView.findViewById(R.id.adapterTitle);
            SwitchCompat switchView = prevNestedView.findViewById(R.id.switchView);

            if (label != null) {
                if (item.headerTitle != null) {
                    label.setVisibility(View.VISIBLE);
                    label.setText(item.headerTitle);
                } else {
                    // INVISIBLE keeps the label's space, while a missing switch uses GONE and
                    // takes none.
                    label.setVisibility(View.INVISIBLE);
                }
            }
            if (switchView != null) {
                if (item.headerSwitch != null) {
                    switchView.setVisibility(View.VISIBLE);
                    // The previous cell's listener must not see this cell's state.
                    switchView.setOnCheckedChangeListener(null);
                    switchView.setChecked(item.headerSwitch.isOn);
                    // The listener reads the item from this tag, so it always updates the cell
                    // bound last.
                    switchView.setTag(item);
                    switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            FlexCellDesc item = (FlexCellDesc)buttonView.getTag();
                            item.headerSwitch.isOn = isChecked;
                            item.headerSwitch.listener.call();
                        }
                    });
                } else {
                    switchView.setVisibility(View.GONE);
                }
            }

            return prevNestedView;
        }
        else {
            return null;
        }
    }

    View getLeftAreaView(ViewGroup areaView, View prevNestedView, FlexCellDesc item) {
        // The gripper area exists only for items with a gripper touch handler.
        if (item.onGripperTouch == null) {
            return null;
        }
        if (prevNestedView == null) {
            prevNestedView = CmnUtils.createViewFromXml(R.layout.listcell_area_gripper, areaView);
        }
        // Set on every bind so a reused gripper view calls the current item's handler.
        prevNestedView.setOnTouchListener(item.onGripperTouch);
        return prevNestedView;
    }

    View getRightView(ViewGroup areaView, View prevNestedView, FlexCellDesc item) {
        // The component gets the previous view to reuse if it chooses; the subclasses in
        // FlexCellComponent build a new view each time, so refreshArea replaces the right area on
        // every bind for them.
        return item.rightComponent != null ? item.rightComponent.createView(prevNestedView, areaView, item) : null;
    }

}
