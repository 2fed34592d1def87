/*
 * Runs drag-and-drop reordering for a FlexView: a drag begins with startDragDropWithPosition, and
 * each drag event then goes through onDrag. While the finger moves, onNewLocation moves the
 * dragged row's data through the listener and the adapter, and mDragPosition follows the row. Near
 * either edge a self-reposting runnable scrolls the list. During the drag the adapter asks
 * getItemViewType and bindViewHolder, so the dragged position shows a landing-pad cell until the
 * drop or drag end rebinds the real item. mIsReordering, mDragPosition and lastDropPoint are state
 * shared by all of these steps.
 */
package com.quadavia.FlexList.View;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;

import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.FlexList.Model.FlexCellViewHolder;
import com.quadavia.Utils.MyThreads;

@TargetApi(11)
public class DragDropSupport implements View.OnDragListener {

    /**
     * Drags whose clip description lacks this MIME type are refused in onDrag, so drags from other
     * sources are ignored.
     */
    static final String MIME_TYPE = "x-com-quadavia/wishitem";

    DragDropListener listener;

    FlexCellDesc dropCell = null;
    FlexView flexView;

    private Handler scrollHandler = new Handler();

    private boolean isScrolling = false;

    private int scrollDistance;

    /**
     * Runs on the main-thread handler and reposts itself every 25 ms until isScrolling is cleared;
     * scrollDistance is signed, so negative values scroll toward the start.
     */
    private Runnable scrollRunnable = new MyThreads.Runnable0() {
        @Override
        public void run_secure() {
            if (isScrolling) {
                // The reference point moves with the content, so a finger held still travels on
                // through the cells that scroll under it.
                if (flexView.isVerticalList()) {
                    flexView.scrollBy(0, scrollDistance);
                    if (lastDropPoint != null) lastDropPoint.offset(0, -scrollDistance);
                } else {
                    flexView.scrollBy(scrollDistance, 0);
                    if (lastDropPoint != null) lastDropPoint.offset(-scrollDistance, 0);
                }
                // The position is rechecked with the last touch point because scrolling moves new
                // cells under a finger that has not moved.
                onNewLocation(flexView.lastTouchX, flexView.lastTouchY);
                scrollHandler.postDelayed(this, 25);
            }
        }
    };

    public interface DragDropListener {
        boolean moveCellData(int fromInd, int toInd);

        void onDragDropStart(int draggedCellPos);
    }

    public DragDropSupport(FlexView flexView, DragDropListener listener) {
        this.listener = listener;
        this.flexView = flexView;
        this.flexView.setOnDragListener(this);
    }

    // event is passed because ACTION_DRAG_STARTED doesn't call onDrag()
    boolean onDragEvent(DragEvent event) {
        return onDrag(null, event);
    }

    @TargetApi(11)
    @Override
    public boolean onDrag(View v, DragEvent event) {
        ClipDescription description = event.getClipDescription();
        // Outside a reorder, events are left unhandled; a missing clip description, as on drag
        // end, still passes.
        if (!mIsReordering) {
            return false;
        }
        if (description != null && !description.hasMimeType(MIME_TYPE)) {
            return false;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
            flexView.lastTouchX = x;
            flexView.lastTouchY = y;
            boolean isVertical = flexView.isVerticalList();
            int measuredDim = isVertical ? y : x;

            // Example with a height of 800: scrollDistance is 100 and the trigger band is 50. At y
            // = 30 the list scrolls by -100/6 = -16 pixels per tick, and at y = 780 (770 from the
            // top edge, 20 from the bottom) it scrolls by +16.
            int smallDim = isVertical ? flexView.getHeight() : flexView.getWidth();
            int largeDim = smallDim - measuredDim;
            scrollDistance = smallDim / 8;

            int distanceToTriggerScroll = scrollDistance / 2;
            if (measuredDim <= distanceToTriggerScroll && largeDim >= distanceToTriggerScroll) {
                scrollDistance = -scrollDistance / 6;
                // The isScrolling check keeps a second copy of the runnable from being posted
                // while one is already running.
                if (!isScrolling) {
                    scrollHandler.post(scrollRunnable);
                    isScrolling = true;
                }
            } else if (measuredDim >= distanceToTriggerScroll && largeDim <= distanceToTriggerScroll) {
                scrollDistance = scrollDistance / 6;
                if (!isScrolling) {
                    scrollHandler.post(scrollRunnable);
                    isScrolling = true;
                }
            } else {
                scrollHandler.removeCallbacks(scrollRunnable);
                isScrolling = false;
            }

            // The drag point has entered a new cell or is still in the same cell
            onNewLocation(x, y);

        } else if (event.getAction() == DragEvent.ACTION_DROP) {
            scrollHandler.removeCallbacks(scrollRunnable);
            isScrolling = false;
            onDragEndForAdapter();
        } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
            // Reordering is cleared before the adapter is notified, so the rebind shows the real
            // item instead of the landing pad; after a drop, this second end call does nothing
            // because mDragPosition is already reset.
            setIsReordering(false);
            scrollHandler.removeCallbacks(scrollRunnable);
            isScrolling = false;
            onDragEndForAdapter();
        }
        return true;
    }

    private boolean mIsReordering = false;

    void setIsReordering(boolean isReordering) {
        mIsReordering = isReordering;
    }

    private static final int INVALID_POS = -1;
    private int mDragPosition = INVALID_POS;

    Point lastDropPoint;

    void onNewLocation(float x, float y) {
        // On the first call the reference point is the current point, so the distance check below
        // returns at once.
        if (lastDropPoint == null) lastDropPoint = new Point((int) x, (int) y);

        // The squared distance is compared with 400, so the point must move at least 20 pixels;
        // for example, (100,100) to (110,115) gives 100 + 225 = 325 and no move.
        if (Math.pow(x - lastDropPoint.x, 2) + Math.pow(y - lastDropPoint.y, 2) < 400)
            return; // not yet

        int newCellPos = RecyclerView.NO_POSITION;
        View v = flexView.findChildViewUnder(x, y);

        if (v != null) {
            newCellPos = flexView.getChildPosition(v);
            if (newCellPos != RecyclerView.NO_POSITION) {
                RecyclerView.ViewHolder holder = flexView.findViewHolderForPosition(newCellPos);
                if (holder == null || !holder.isRecyclable()) {
                    /* too much to handle attaching and detaching our complicated sub-views --
                        not supporting moving here, yet
                     */
                    newCellPos = RecyclerView.NO_POSITION;
                }
            }
        }

        if (newCellPos != mDragPosition && newCellPos != RecyclerView.NO_POSITION) {
            // The adapter and reference point change only when the listener accepts the move; if
            // it is refused, the same cell is tried again on later events.
            if (listener.moveCellData(mDragPosition, newCellPos)) {
                flexView.getAdapter().moveItem(mDragPosition, newCellPos);

                mDragPosition = newCellPos;
                lastDropPoint = new Point((int) x, (int) y);

            }
        }
    }

    void onDragEndForAdapter() {
        if (mDragPosition != INVALID_POS) {
            // The data state at mDragPosition has been updated to reflect the item being dropped.
            // A call to notifyItemChanged will now show the actual item being dropped.
            flexView.getAdapter().notifyItemChanged(mDragPosition);
            // The reset makes repeated end calls harmless and stops getItemViewType from matching
            // any row.
            mDragPosition = INVALID_POS;
        }
    }

    final boolean startDragDropWithPosition(int reorderPos) {
        // Each of the three checks throws, so callers must catch; FlexView.startDragDrop clears
        // the flag on IllegalStateException.
        if (mIsReordering) throw new IllegalStateException(
                "Cannot start reordering if a reordering operation is already in progress");

        if (flexView != null && flexView.getAdapter() != null) {
            if (reorderPos < 0 || reorderPos >= flexView.getAdapter().getItemCount()) {
                throw new IndexOutOfBoundsException(
                        "Cannot start a reorder operation if the position is out of the bounds of the adapter");
            }
        } else {
            throw new IllegalStateException(
                    "Cannot start a reorder operation if there is no adapter set");
        }

        final View v = flexView.findViewHolderForPosition(reorderPos).itemView;
        View.DragShadowBuilder dragShadowBuilder =
                new View.DragShadowBuilder(v) {
                    @Override
                    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
                        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);

                        float xTranslation = ViewCompat.getTranslationX(v);
                        float yTranslation = ViewCompat.getTranslationY(v);

                        // Get the touch location in the coordinate system of the originally dragged
                        // ViewHolder. The shadow's touchX and touchY are relative to itself, not the
                        // item.
                        int touchX = (int) (flexView.lastTouchX - xTranslation - v.getLeft());
                        // The touch offset inside the item comes from the last recorded touch,
                        // minus the view's translation and position, so the shadow stays under the
                        // finger where it was grabbed.
                        int touchY = (int) (flexView.lastTouchY - yTranslation - v.getTop());

                        if (touchX < 0
                                || touchX > v.getWidth()
                                || touchY < 0
                                || touchY > v.getHeight()) {
                            // Do not translate and just pretend as if the shadow touch point is in
                            // the middle of child view.
                        } else {
                            outShadowTouchPoint.set(touchX, touchY);
                        }
                    }
                };

        // Start the rest of the drag-drop

        ClipDescription description =
                new ClipDescription("TestLabel", new String[] {MIME_TYPE});
        ClipData.Item clipDataItem = new ClipData.Item("");
        ClipData data = new ClipData(description, clipDataItem);
        final boolean dragStarted = flexView.startDrag(data, dragShadowBuilder, null, 0);
        if (dragStarted) {
            // State is set only when the platform accepted the drag, so a refused drag leaves no
            // reorder in progress.
            setIsReordering(true);

            mDragPosition = reorderPos;

            lastDropPoint = null;

            int normalHeight = 0;
            FlexCellViewHolder vHolder = flexView.findFlexHolderForPosition(reorderPos);
            // The landing pad takes the inner view's height, or 0 when no holder or inner view is
            // found.
            if (vHolder != null) normalHeight = vHolder.innerView != null ? vHolder.innerView.getHeight() : normalHeight;
            dropCell = FlexCellDesc.landingPadCell(normalHeight);
            listener.onDragDropStart(mDragPosition);
            // Rebinding the dragged row makes getItemViewType and bindViewHolder replace it with
            // the landing pad.
            flexView.getAdapter().notifyItemChanged(mDragPosition);

        }
        return dragStarted;
    }

    public int getItemViewType(int position) {
        if (mIsReordering && position == mDragPosition) {
            // Returns -1 for every other position, so -1 means no override.
            return FlexCellDesc.Mode.landingPad.ordinal();
        }
        return -1;
    }

    public boolean bindViewHolder(FlexCellViewHolder holder) {
        // Returns true only when it bound the landing pad; otherwise the holder is left for normal
        // binding.
        if (mIsReordering && holder.getPosition() == mDragPosition && dropCell != null) {
            flexView.getAdapter().bindViewHolder(holder, dropCell);
            return true;
        }
        return false;
    }
}
