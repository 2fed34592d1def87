// Stand-in for com.mapsaurus.paneslayout.TabletDelegate (the library is not served by any
// registry); written from the app's callers: it puts a PanesLayout over the activity's content and
// keeps one fragment in each pane.
package com.mapsaurus.paneslayout;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

public class TabletDelegate {
    /** View ids of the pane containers count up from here (below the generated and aapt ids). */
    private static final int PANE_ID_BASE = 0x00f0a000;
    private static final String STATE_PANES = "paneslayout.panes";
    private static final String STATE_INDEX = "paneslayout.index";

    private final FragmentActivity activity;
    private int nextPaneId = PANE_ID_BASE;
    public PanesLayout panesLayout;

    public TabletDelegate(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Adds the panes over the content view. After a restart the panes come back with their saved
     * container ids before the fragment manager re-attaches its fragments to them.
     */
    public void onCreate(Bundle savedInstanceState) {
        panesLayout = new PanesLayout(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(panesLayout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int[] saved = savedInstanceState == null ? null : savedInstanceState.getIntArray(STATE_PANES);
        if (saved == null) return;
        // three ints a pane: container id, flags, type
        for (int i = 0; i + 2 < saved.length; i += 3) {
            PanesLayout.PaneInfo info = new PanesLayout.PaneInfo();
            info.moveWithTouch = (saved[i + 1] & 1) != 0;
            info.useFullWidth = (saved[i + 1] & 2) != 0;
            info.transparentOnOverlap = (saved[i + 1] & 4) != 0;
            info.type = saved[i + 2];
            PanesLayout.PaneView pane = new PanesLayout.PaneView(activity, info, saved[i]);
            pane.fragment = activity.getSupportFragmentManager().findFragmentById(saved[i]);
            panesLayout.addPane(pane);
            nextPaneId = Math.max(nextPaneId, saved[i] + 1);
        }
        panesLayout.currentIndex = Math.min(savedInstanceState.getInt(STATE_INDEX), Math.max(0, getNumPanes() - 1));
        panesLayout.scrollPos = panesLayout.currentIndex;
    }

    public void onPostCreate(Bundle savedInstanceState) {
        // the panes were rebuilt in onCreate; nothing is left to do
    }

    public void onConfigurationChanged(Configuration newConfig) {
        panesLayout.requestLayout();
    }

    public void onSaveInstanceState(Bundle outState) {
        int[] saved = new int[getNumPanes() * 3];
        for (int i = 0; i < getNumPanes(); i++) {
            PanesLayout.PaneView pane = panesLayout.panes.get(i);
            PanesLayout.PaneInfo info = pane.paneInfo;
            saved[i * 3] = pane.getId();
            saved[i * 3 + 1] = (info.moveWithTouch ? 1 : 0) | (info.useFullWidth ? 2 : 0) | (info.transparentOnOverlap ? 4 : 0);
            saved[i * 3 + 2] = info.type;
        }
        outState.putIntArray(STATE_PANES, saved);
        outState.putInt(STATE_INDEX, panesLayout.currentIndex);
    }

    public void setPaneSizer(PanesSizer.PaneSizer sizer) {
        panesLayout.sizer = sizer;
        panesLayout.requestLayout();
    }

    public int getNumPanes() {
        return panesLayout.panes.size();
    }

    /** The fragment of pane index, or null for an index out of range. */
    public Fragment getFragment(int index) {
        return index >= 0 && index < getNumPanes() ? panesLayout.panes.get(index).fragment : null;
    }

    public Fragment getMenuFragment() {
        return getFragment(0);
    }

    public Fragment getTopFragment() {
        return getFragment(getNumPanes() - 1);
    }

    public int getIndex(Fragment fragment) {
        for (int i = 0; fragment != null && i < getNumPanes(); i++) {
            if (panesLayout.panes.get(i).fragment == fragment) return i;
        }
        return -1;
    }

    public int getVisiblePaneWidth(int index) {
        return panesLayout.getVisiblePaneWidth(index);
    }

    public int findPaneIndexFromView(View view) {
        return panesLayout.findPaneIndex(view);
    }

    /** Drops every pane and makes the fragment pane 0, in place when this returns. */
    public void setMenuFragment(PanesLayout.PaneInfo info, Fragment fragment) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        removePanesFrom(0, ft);
        addPane(info, fragment, ft);
        ft.commitAllowingStateLoss();
        activity.getSupportFragmentManager().executePendingTransactions();
        panesLayout.moveTo(0, false);
    }

    /**
     * Puts the fragment in the pane right of ref (pane 1 if ref is not a pane), dropping the panes
     * that were there and after it, and moves to it.
     */
    public void addFragment(Fragment ref, PanesLayout.PaneInfo info, Fragment fragment) {
        int refIndex = getIndex(ref);
        int index = Math.min(refIndex >= 0 ? refIndex + 1 : 1, getNumPanes());
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        removePanesFrom(index, ft);
        addPane(info, fragment, ft);
        ft.commitAllowingStateLoss();
        panesLayout.moveTo(index, true);
    }

    /**
     * Drops the fragment's pane and the panes after it, at once: callers read what the dropped
     * panes saved on their way out.
     */
    public void clearFragment(Fragment fragment) {
        int index = getIndex(fragment);
        if (index < 0) return;
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        removePanesFrom(index, ft);
        ft.commitNowAllowingStateLoss();
        panesLayout.moveTo(panesLayout.currentIndex, false);
    }

    /** Moves one pane left; false at the first pane. */
    public boolean onBackPressed() {
        if (panesLayout.currentIndex <= 0) return false;
        panesLayout.moveTo(panesLayout.currentIndex - 1, true);
        return true;
    }

    /** Moves one pane right; false at the last pane. */
    public boolean onForwardPressed() {
        if (panesLayout.currentIndex >= getNumPanes() - 1) return false;
        panesLayout.moveTo(panesLayout.currentIndex + 1, true);
        return true;
    }

    private void addPane(PanesLayout.PaneInfo info, Fragment fragment, FragmentTransaction ft) {
        PanesLayout.PaneView pane = new PanesLayout.PaneView(activity, info, nextPaneId++);
        pane.fragment = fragment;
        panesLayout.addPane(pane);
        ft.add(pane.getId(), fragment);
    }

    private void removePanesFrom(int index, FragmentTransaction ft) {
        for (int i = getNumPanes() - 1; i >= index; i--) {
            Fragment fragment = getFragment(i);
            if (fragment != null) ft.remove(fragment);
            panesLayout.removePane(i);
        }
    }
}
