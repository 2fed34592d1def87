/*
 * A RecyclerView decoration that draws a divider drawable with its intrinsic height under each
 * child. When overlap is false, the same height is reserved below every item. onDrawOver uses the
 * drawn positions of children, including translation, so the dividers follow moving items and are
 * drawn only between rows that touch and share an elevation.
 */
package com.quadavia.FlexList.View;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A {@link android.support.v7.widget.RecyclerView.ItemDecoration}, that draws a
 * divider below each list item that is directly followed by another visible item.
 */
public class SimpleListDividerDecorator extends RecyclerView.ItemDecoration {
    private final Drawable mDividerDrawable;

    /**
     * When true, no space is reserved and dividers are drawn over the top of the next item.
     */
    private boolean mOverlap;

    private final int mDividerHeight;

    public SimpleListDividerDecorator(Drawable drawable, boolean overlap) {
        mDividerDrawable = drawable;
        mDividerHeight = mDividerDrawable.getIntrinsicHeight();
        mOverlap = overlap;
    }

    /**
     * These two counts are public settings that onDrawOver and getItemOffsets do not read.
     */
    public int topPositionsToIgnore = 0;
    public int bottomPositionsToIgnore = 0;

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int ic = parent.getChildCount();

        // Don't force more than one pixel apart.

        final float deltaThreshold = mOverlap ? 1 : 1 + this.mDividerHeight;

        if (ic == 0) return;

        final int saveCount = c.save();
        // Clipping to the padded area keeps dividers of partly scrolled rows from being drawn over
        // the padding.
        c.clipRect(
                parent.getLeft() + parent.getPaddingLeft(),
                parent.getTop() + parent.getPaddingTop(), parent.getRight() - parent.getPaddingRight(),
                parent.getBottom() - parent.getPaddingBottom());

        // Only neighbouring pairs in child order are checked, so the last child never gets a
        // divider.
        for (int i = 0; i < ic - 1; i++) {
            final View child = parent.getChildAt(i);
            final View child2 = parent.getChildAt(i+1);
            if (child.getVisibility() != View.VISIBLE || child2.getVisibility() != View.VISIBLE) continue;
            final float childBottom = child.getBottom() + ViewCompat.getTranslationY(child);
            final float child2Top = child2.getTop() + ViewCompat.getTranslationY(child2);
            final float delta = Math.abs(child2Top - childBottom);
            // Only draw between adjacent items at about the same elevation.
            if (delta < deltaThreshold) {
                final float el1 = ViewCompat.getTranslationZ(child) + ViewCompat.getElevation(child);
                final float el2 = ViewCompat.getTranslationZ(child2) + ViewCompat.getElevation(child2);
                if (Math.abs(el2 - el1) < 1) {
                    float a1 = ViewCompat.getAlpha(child);
                    float a2 = ViewCompat.getAlpha(child2);

                    final int translationX = (int) (ViewCompat.getTranslationX(child) + 0.5f);
                    final int translationY = (int) (ViewCompat.getTranslationY(child) + 0.5f);
                    final int left = child.getLeft();
                    final int right = child.getRight();
                    final int top = child.getBottom();
                    final int bottom = top + mDividerHeight;
                    // The alpha is the mean of the two children's alphas scaled to 0–255: both at
                    // 1 give 255, and 1 with 0 gives 128.
                    mDividerDrawable.setAlpha((int) (127.5f * (a1 + a2) + 0.5f));
                    // The bounds start at the child's layout bottom and are shifted by the child's
                    // rounded translation, so the divider moves with a translated row.
                    mDividerDrawable.setBounds(left + translationX, top + translationY,
                            right + translationX, bottom + translationY);
                    mDividerDrawable.draw(c);
                }
            }
        }
        c.restoreToCount(saveCount);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {

        if (mOverlap) {
            outRect.set(0, 0, 0, 0);
        } else {
            // Reserves the divider height below every item, including the last, so the gap between
            // rows equals the divider's height.
            outRect.set(0, 0, 0, mDividerHeight);
        }

    }
}
