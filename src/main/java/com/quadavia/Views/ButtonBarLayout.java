/*
 * Lays out a row of buttons that collapses when space runs short. In horizontal orientation it
 * first measures the children with a near-unlimited width. If they then overflow, it shrinks inner
 * children to zero width from right to left and passes them to the last child, the dropdown,
 * through its tag. Vertical orientation is measured as a plain LinearLayout.
 */
package com.quadavia.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ButtonBarLayout extends LinearLayout {
    /**
     * Implemented by objects stored in a child's tag; a child whose tag returns true from
     * mustBeVisible() is never collapsed.
     */
    public static interface Button {
        boolean mustBeVisible();
    }

    public ButtonBarLayout(Context context) {
        super(context);
    }

    public ButtonBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getOrientation()==LinearLayout.VERTICAL) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            // First calculate all measurements, assuming there's no limit for width
            super.onMeasure(MeasureSpec.makeMeasureSpec(100000, MeasureSpec.AT_MOST), heightMeasureSpec);

            int measuredWidth = getMeasuredWidth();
            List<View> toHide = new ArrayList<View>();
            // Example: limit 300 and total 420; the second-to-last child, 80 wide, leaves 340, the
            // one before it, 60 wide, leaves 280, and the loop stops.
            if (measuredWidth>widthSize) {
                int secondLastChild = getChildCount() - 2;
                // Starts before the dropdown and stops before index 0, so the first and last
                // children are never collapsed here.
                for (int i = secondLastChild; i > 0 && measuredWidth > widthSize; --i) {
                    View child = getChildAt(i);
                    if (child.getTag() instanceof Button && ((Button)child.getTag()).mustBeVisible()) {
                        continue;
                    }

                    int childMeasure = child.getMeasuredWidth();
                    child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.AT_MOST), heightMeasureSpec);
                    measuredWidth -= childMeasure;
                    // Inserting at the front keeps the hidden list in left-to-right order.
                    toHide.add(0, child);
                }
            }

            if (getChildCount()>1) {
                // the last item is the Drop Down Button - after all other buttons. It collapses when nothing is hidden, otherwise it gets the hidden buttons attached
                View dropdownView = getChildAt(getChildCount() - 1);
                if (toHide.isEmpty()) {
                    dropdownView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.AT_MOST), heightMeasureSpec);
                } else {
                    dropdownView.setTag(toHide);
                }
            }
            // The width left after collapsing, within the parent's limit.
            setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec), getMeasuredHeight());
        }
    }

}
