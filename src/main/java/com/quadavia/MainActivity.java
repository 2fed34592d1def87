package com.quadavia;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.quadavia.Controllers.ActivityController;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Model.ItemID;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.WEFragment;

/**
 * The launcher: menu pane plus Home for a logged-in user, the login view otherwise. A recreated
 * activity gets its panes back from the saved state instead.
 */
public class MainActivity extends FlexActivity {
    /**
     * The living instance; it stays set while the activity is paused behind ShareActivity.
     */
    public static MainActivity activeInstance = null;
    /**
     * Set by the share flow in ShareActivity; shown once pane 0 exists, then cleared.
     */
    public static ItemID itemToShowAtStart = null;

    /**
     * The creation arguments of the top-most pane that shows an ActivityController, or null.
     */
    public static JsonObject getTopActivityControllerID() {
        MainActivity activity = activeInstance;
        if (activity == null || activity.panesDelegate == null)
            return null;
        for (int i = activity.panesDelegate.getNumPanes() - 1; i >= 0; i--) {
            Fragment fragment = activity.panesDelegate.getFragment(i);
            if (fragment instanceof WEFragment && ((WEFragment) fragment).controller instanceof ActivityController)
                return ((WEFragment) fragment).controller.createArgs;
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeInstance = this;
        if (savedInstanceState == null) {
            if (LoginController.getLoggedInUser() == null)
                switchToLoginView();
            else
                switchToHomeView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activeInstance = this;
        // Posted, so the panes added in onCreate are in place first.
        if (itemToShowAtStart != null)
            MyThreads.generalMainThreadHandler.post(showItemAtStart);
    }

    final Runnable showItemAtStart = new MyThreads.Runnable0() {
        @Override
        public void run_secure() {
            if (itemToShowAtStart != null && !isPaused && LoginController.getLoggedInUser() != null && panesDelegate.getFragment(0) != null) {
                ItemID itemID = itemToShowAtStart;
                itemToShowAtStart = null;
                showItem(itemID);
            }
        }
    };

    @Override
    protected void onDestroy() {
        if (activeInstance == this)
            activeInstance = null;
        super.onDestroy();
    }
}
