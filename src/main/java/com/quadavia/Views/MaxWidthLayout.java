/*
 * Frame layout that caps its measured width: inside a PanesLayout pane it uses the pane's
 * maxInnerWidth, and elsewhere the maxListWidth dimension.
 */
package com.quadavia.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.mapsaurus.paneslayout.PanesLayout;
import com.quadavia.R;

public class MaxWidthLayout extends FrameLayout {
    public MaxWidthLayout(Context context) {
        super(context);
    }

    public MaxWidthLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Limit the width to the pane's (or list's) max width
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        int maxWidth = getMaxWidth();

        // The cap applies only when it is positive and narrower than the offered size, and the
        // parent's mode is kept; for example, a 1200 px offer with a 700 px cap measures children
        // against 700.
        if (maxWidth>0 && maxWidth<parentWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    int getMaxWidth() {
        PanesLayout.PaneInfo paneInfo = getPaneInfo(getParent());

        if (paneInfo!=null) return paneInfo.maxInnerWidth;

        // no InnerWidth - will use maxListWidth for lists
        return (int)getResources().getDimension(R.dimen.maxListWidth);
    }

    /**
     * Walks up the parent chain until it finds a PaneView, returning null once a parent has no
     * parent of its own.
     */
    static PanesLayout.PaneInfo getPaneInfo(ViewParent parent) {
        if (parent instanceof PanesLayout.PaneView) return ((PanesLayout.PaneView)parent).paneInfo;
        if (parent.getParent()!=null) return getPaneInfo(parent.getParent());
        return null;
    }

}
