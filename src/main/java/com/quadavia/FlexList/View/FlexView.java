/*
 * A RecyclerView for FlexCellAdapter content that adds three things. It scrolls a focused text
 * field back into view when the soft keyboard covers it. It records the last touch point and sends
 * drag events to an optional DragDropSupport, which handles reordering. It has helpers that go up
 * from any view inside a cell to that cell's holder, data or position.
 */
package com.quadavia.FlexList.View;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;

import com.quadavia.FlexList.Model.FlexCellAdapter;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.FlexList.Model.FlexCellViewHolder;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;

public class FlexView extends RecyclerView {

    public FlexView(Context context) {
        super(context);
    }

    public FlexView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FlexView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        // The keyboard height is estimated as device height minus status bar minus the height this
        // view was measured to; more than 128 dp counts as a shown keyboard. The context must be
        // an Activity, or the cast below throws.
        final int kHeightEnoughToBeVisibleKeyboard = 128; // dp
        int lastVisibleHeight = MeasureSpec.getSize(heightSpec);

        Activity activity = (Activity)this.getContext();

        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        int deviceHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        int keyboardHeight = deviceHeight - statusBarHeight - lastVisibleHeight;
        boolean keyboardShown = keyboardHeight > (int) CmnUtils.dpToPx(kHeightEnoughToBeVisibleKeyboard);

        // Scroll a focused text field that ends below the visible area back into view
        if (keyboardShown) {
            View focus = findFocus();
            int distanceBetween = 0;
            if (focus instanceof EditText) {
                FlexCellViewHolder holder = this.getFlexHolderForChildView(focus);
                if (holder != null) {
                    // distanceBetween is how far the bottom of the cell holding the field lies
                    // below the measured visible height; it stays 0 when no holder is found.
                    int bottomOfControl = holder.getOuterView().getBottom();

                    distanceBetween = bottomOfControl - lastVisibleHeight;
                }
                if (distanceBetween > 0) {
                    int paddingBottom = this.getPaddingBottom();
                    // Bottom padding is raised for a moment so scrollBy can move past the normal
                    // end of content, then set back to its old value.
                    setPadding(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), paddingBottom + distanceBetween);
                    this.scrollBy(0, distanceBetween);
                    setPadding(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), paddingBottom);
                }
            }
        }
    }

    // Handling drag and drop events.

    DragDropSupport dragDropSupport = null;

    public DragDropSupport getDragDropSupport() {
        return this.dragDropSupport;
    }

    public void setDragDropListener(DragDropSupport.DragDropListener dragDropListener) {
        // A null listener drops the support, which turns off startDragDrop and the drag delegation
        // in onDragEvent.
        dragDropSupport = dragDropListener == null ? null : new DragDropSupport(this, dragDropListener);
    }

    public final boolean startDragDrop(int flexCellPosition) {
        try {
            if (dragDropSupport != null) return dragDropSupport.startDragDropWithPosition(flexCellPosition);
        }
        catch (IllegalStateException e) {
            // Clears the reorder flag after a failed start, including the already-reordering case,
            // so a later start can run; the error is reported and false is returned.
            if (dragDropSupport != null) dragDropSupport.setIsReordering(false);
            CmnUtils.handleException(e, null, true);
        }
        catch (Throwable t) {
            CmnUtils.handleException(t);
        }
        return false;
    }

    public final boolean startDragDrop(View cellView) {
        int cellPos =  getFlexCellPositionForChildView(cellView);
        // A view outside any cell gives a negative position, and then no drag starts.
        return (cellPos >= 0) && startDragDrop(cellPos);
    }

    @TargetApi(11)
    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        boolean processed = super.dispatchDragEvent(event);
        // onDrag is not called when dispatch drag event for ACTION_DRAG_STARTED / ACTION_DRAG_ENDED,

        if (processed && (event.getAction() == DragEvent.ACTION_DRAG_STARTED
                || event.getAction() == DragEvent.ACTION_DRAG_ENDED)) {
            // so call onDragEvent (and therefore onDrag) explicitly
            onDragEvent(event);
            return true;
        }

        return processed;
    }

    @TargetApi(11)
    @Override
    public boolean onDragEvent(DragEvent event) {
        try {
            // If the support throws, the error is reported and the event goes to the base class.
            if (dragDropSupport != null) return dragDropSupport.onDragEvent(event);
        }
        catch (Throwable t) {
            CmnUtils.handleException(t);
        }
        return super.onDragEvent(event);

    }

    /**
     * Kept up to date by dispatchTouchEvent and by drag-location events; the drag shadow and
     * auto-scroll read it. The value is -1 before any touch.
     */
    public float lastTouchX = -1f, lastTouchY = -1f;

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        int action = e.getAction();
        // Only down and move events are recorded, so the point stays at the last finger position
        // after the finger lifts.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            lastTouchX = e.getX();
            lastTouchY = e.getY();
        }
        return super.dispatchTouchEvent(e);
    }


    @Override
    public FlexCellAdapter getAdapter() {
        // Any adapter set on this view must be a FlexCellAdapter, or this cast throws.
        return (FlexCellAdapter) super.getAdapter();
    }

    public interface EmptyViewListener {
        void updateEmptyViewHint();
    }

    public FlexCellDesc getFlexCellForChildView(View child) {
        // Walks up the parents to the view with id outer_view; if no such ancestor is found, or it
        // has no position, the result is null.
        if (child.getId() == R.id.outer_view) {
            int pos = getChildPosition(child);
            if (pos >= 0) {
                return getAdapter().getItem(pos);
            } else return null;
        } else {
            ViewParent p = child.getParent();
            if (p instanceof View) {
                View parentView = (View) p;
                return getFlexCellForChildView(parentView);
            } else return null;
        }
    }

    public int getFlexCellPositionForChildView(View child) {
        FlexCellViewHolder holder = getFlexHolderForChildView(child);
        if (holder == null) return RecyclerView.NO_POSITION;
        return holder.getPosition();
    }

    public FlexCellViewHolder getFlexHolderForChildView(View child) {
        if (child.getId() == R.id.outer_view) {
            ViewParent p = child.getParent();
            // The outer view counts as a cell only when it is a direct child of this list, or has
            // no parent; otherwise the result is null.
            if (p == null || p == this)
                return (FlexCellViewHolder) this.getChildViewHolder(child);
            else return null;
        } else {
            ViewParent p = child.getParent();
            if (p instanceof View) {
                View parentView = (View) p;
                return getFlexHolderForChildView(parentView);
            } else return null;
        }
    }

    public FlexCellViewHolder findFlexHolderForPosition(int position) {
        return (FlexCellViewHolder) findViewHolderForAdapterPosition(position);
    }

    public EmptyViewListener emptyViewListener = null;

    public boolean isVerticalList() {
        // Any layout manager that is not a vertical LinearLayoutManager counts as horizontal, and
        // drag auto-scroll then moves along x.
        return getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager)getLayoutManager()).getOrientation() == LinearLayoutManager.VERTICAL;
    }

    public int getFirstVisiblePosition() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        View view = getChildAt(0);
        // Returns 0 when there is no layout manager or no child, which is the same value as the
        // first position.
        return layoutManager == null || view == null ? 0 : layoutManager.getPosition(view);
    }

}
