// Stand-in for the pane-sizing interface of the com.mapsaurus.paneslayout library (not served by
// any registry); written from the app's callers (FlexActivity.MyPaneSizer).
package com.mapsaurus.paneslayout;

public class PanesSizer {
    /**
     * Sets pane.containerWidth (and optionally pane.maxInnerWidth) for a pane laid out in a
     * PanesLayout whose inner width is contentWidth.
     */
    public interface PaneSizer {
        void calcWidth(PanesLayout.PaneInfo pane, int contentWidth, int paneType);
    }
}
