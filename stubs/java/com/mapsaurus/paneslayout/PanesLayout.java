// Stand-in for com.mapsaurus.paneslayout.PanesLayout (the library is not served by any registry);
// written from the app's callers: panes side by side, sized by a PaneSizer, scrolled in whole panes.
package com.mapsaurus.paneslayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * Panes side by side, each a PaneView holding one fragment, later panes drawn over earlier ones.
 * The scroll position counts panes. At a whole position k, panes 0..k start at x = 0 if they fit;
 * otherwise pane k ends at the right edge and the panes before it pile up to its left, never left
 * of 0. The panes after k follow on the right. Between whole positions the panes move linearly.
 */
public class PanesLayout extends ViewGroup {
    public static class PaneInfo {
        public boolean moveWithTouch;
        public boolean useFullWidth;
        public int type;
        public boolean transparentOnOverlap;
        /** Position of the pane, kept by the layout. */
        public int index;
        /** Width of the pane's container, set by the sizer. */
        public int containerWidth;
        /** Widest the pane's content may be; 0 or less means no cap. */
        public int maxInnerWidth;
    }

    /** The container of one pane's fragment. */
    public static class PaneView extends FrameLayout {
        public PaneInfo paneInfo;
        Fragment fragment;

        PaneView(Context context, PaneInfo paneInfo, int id) {
            super(context);
            this.paneInfo = paneInfo;
            setId(id);
        }
    }

    /** Called with the scroll position on every change, and once more when it settles. */
    public Action1<Double> onScrolled;

    final List<PaneView> panes = new ArrayList<>();
    PanesSizer.PaneSizer sizer;
    int currentIndex;
    double scrollPos;
    private ValueAnimator animator;
    private String lastGeometry = "";
    private final int touchSlop;
    private float downX, downY, lastX;
    private boolean canDrag, dragging;

    public PanesLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The whole position the layout rests at or is moving to. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    void addPane(PaneView pane) {
        pane.paneInfo.index = panes.size();
        panes.add(pane);
        addView(pane);
    }

    void removePane(int index) {
        removeView(panes.remove(index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < panes.size(); i++) {
            PaneInfo info = panes.get(i).paneInfo;
            info.index = i;
            info.containerWidth = width;
            if (sizer != null) sizer.calcWidth(info, width, info.type);
            panes.get(i).measure(MeasureSpec.makeMeasureSpec(Math.max(0, info.containerWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        placePanes();
        // When the size or a pane's width changed, the visible panes change too: report it.
        StringBuilder geometry = new StringBuilder().append(getWidth());
        for (PaneView pane : panes) geometry.append(',').append(pane.getMeasuredWidth());
        if (!geometry.toString().equals(lastGeometry)) {
            lastGeometry = geometry.toString();
            notifyScrolled();
        }
    }

    private int paneWidth(int i) {
        return panes.get(i).getMeasuredWidth();
    }

    /** x of each pane at whole position k. */
    private int[] positionsAt(int k) {
        int n = panes.size();
        int[] x = new int[n];
        int sum = 0;
        for (int i = 0; i <= k; i++) sum += paneWidth(i);
        if (sum <= getWidth()) {
            for (int i = 1; i < n; i++) x[i] = x[i - 1] + paneWidth(i - 1);
        } else {
            x[k] = Math.max(0, getWidth() - paneWidth(k));
            for (int i = k - 1; i >= 0; i--) x[i] = Math.max(0, x[i + 1] - paneWidth(i));
            for (int i = k + 1; i < n; i++) x[i] = x[i - 1] + paneWidth(i - 1);
        }
        return x;
    }

    /** x of each pane at the current scroll position. */
    private int[] positions() {
        int n = panes.size();
        if (n == 0) return new int[0];
        int a = Math.min((int) Math.floor(scrollPos), n - 1);
        int[] x = positionsAt(a);
        int[] next = positionsAt(Math.min(a + 1, n - 1));
        double f = scrollPos - a;
        for (int i = 0; i < n; i++) x[i] += (int) Math.round((next[i] - x[i]) * f);
        return x;
    }

    private void placePanes() {
        int[] x = positions();
        for (int i = 0; i < x.length; i++) {
            View pane = panes.get(i);
            pane.layout(x[i], 0, x[i] + pane.getMeasuredWidth(), pane.getMeasuredHeight());
        }
        hideOverlapped(x);
    }

    /** A pane marked transparentOnOverlap is not drawn while a later pane lies over it. */
    private void hideOverlapped(int[] x) {
        for (int i = 0; i < x.length; i++) {
            boolean covered = false;
            for (int j = i + 1; j < x.length; j++) covered |= paneWidth(j) > 0 && x[j] < x[i] + paneWidth(i);
            if (panes.get(i).paneInfo.transparentOnOverlap) panes.get(i).setVisibility(covered ? INVISIBLE : VISIBLE);
        }
    }

    /** Pixels of the pane on screen and not covered by later panes; 0 for an invalid index. */
    int getVisiblePaneWidth(int index) {
        if (index < 0 || index >= panes.size()) return 0;
        int[] x = positions();
        int right = Math.min(x[index] + paneWidth(index), getWidth());
        for (int j = index + 1; j < x.length; j++) {
            if (paneWidth(j) > 0) right = Math.min(right, x[j]);
        }
        return Math.max(0, right - Math.max(0, x[index]));
    }

    /** Index of the pane that holds the view, or -1. */
    int findPaneIndex(View view) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (v instanceof PaneView && ((View) v).getParent() == this) return panes.indexOf(v);
        }
        return -1;
    }

    /** Topmost pane under x, or -1. */
    private int paneAt(float x) {
        int[] xs = positions();
        for (int i = xs.length - 1; i >= 0; i--) {
            if (x >= xs[i] && x < xs[i] + paneWidth(i)) return i;
        }
        return -1;
    }

    /** Moves to whole position index (kept within the panes), animated if asked. */
    void moveTo(int index, boolean animate) {
        if (animator != null) animator.cancel();
        int last = Math.max(0, panes.size() - 1);
        currentIndex = Math.max(0, Math.min(index, last));
        scrollPos = Math.min(scrollPos, last);
        if (!animate || scrollPos == currentIndex) {
            setScrollPos(currentIndex);
            return;
        }
        animator = ValueAnimator.ofFloat((float) scrollPos, currentIndex);
        animator.setDuration(250);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setScrollPos((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /** Scrolling moves the panes as they are; laying them out here would skip a pending measure. */
    private void setScrollPos(double pos) {
        scrollPos = pos;
        int[] x = positions();
        for (int i = 0; i < x.length; i++) panes.get(i).offsetLeftAndRight(x[i] - panes.get(i).getLeft());
        hideOverlapped(x);
        invalidate();
        notifyScrolled();
    }

    private void notifyScrolled() {
        if (onScrolled != null) onScrolled.call(scrollPos);
    }

    /** Pixels that the pane after whole position a moves while going to a + 1. */
    private float travel(int a) {
        a = Math.max(0, Math.min(a, panes.size() - 2));
        if (a + 1 >= panes.size()) return 1;
        return Math.max(1, Math.abs(positionsAt(a)[a + 1] - positionsAt(a + 1)[a + 1]));
    }

    // Horizontal drags move the panes; a drag starts only on a pane that moves with touch, and
    // only when the move is clearly horizontal, so vertical scrolling inside panes keeps working.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackTouch(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackTouch(ev);
        return canDrag;
    }

    private void trackTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                int pane = paneAt(downX);
                canDrag = panes.size() > 1 && pane >= 0 && panes.get(pane).paneInfo.moveWithTouch;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (canDrag && !dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > 4 * Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    if (animator != null) animator.cancel();
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    float step = ev.getX() - lastX;
                    // dragging right goes back, to the lower whole position
                    int a = step > 0 ? (int) Math.ceil(scrollPos) - 1 : (int) Math.floor(scrollPos);
                    setScrollPos(Math.max(0, Math.min(scrollPos - step / travel(a), panes.size() - 1)));
                }
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) moveTo((int) Math.round(scrollPos), true);
                canDrag = dragging = false;
                break;
        }
    }
}
