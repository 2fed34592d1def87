/*
 * Hosts a multi-pane screen in which a TabletDelegate lays fragments out in horizontally scrolling
 * panes, with pane 0 holding the menu or login fragment and MyPaneSizer choosing each pane's
 * width. Controllers built by ControllerHub create the fragments. The activity pauses and resumes
 * its set of active controllers, the top of its dialog-controller stack and a static worker
 * controller in step with its own lifecycle. Pane scrolling schedules two deferred tasks: one
 * moves the single animated navigation icon onto the right title bar, the other recomputes the
 * visible panes to decide where the soft keyboard goes. Back, home and MENU presses go first to
 * the top fragment's controller and then pop panes, and activity results are routed to the
 * controller whose arguments were stored before the request.
 */
package com.quadavia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.JsonObject;
import com.mapsaurus.paneslayout.PanesLayout;
import com.mapsaurus.paneslayout.PanesSizer;
import com.mapsaurus.paneslayout.TabletDelegate;
import com.quadavia.Controllers.API;
import com.quadavia.Controllers.ActivityController;
import com.quadavia.Controllers.BaseController;
import com.quadavia.Controllers.ControllerHub;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.LoginController2;
import com.quadavia.Controllers.MenuController;
import com.quadavia.Controllers.Sharing.ShareController;
import com.quadavia.Controllers.WorkerController;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.Permissions;
import com.quadavia.Model.WishDB;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.WEFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import rx.functions.Action1;

public class FlexActivity extends FragmentActivity {
    public static boolean useToolbarMenu = true;
    /**
     * Static, so it is shared by every instance and holds whatever the most recently created
     * activity read from ViewConfiguration in onCreate.
     */
    public static boolean hasHardwareMenuKey;
    public TabletDelegate panesDelegate;
    /**
     * Static so the worker outlives a single activity instance; it is attached with
     * setWorkerController, detached with removeWorkerController, and paused or resumed from
     * onPause and onResume.
     */
    static WorkerController workerController;

    /**
     * One drawable instance is moved between title bars by reparentNavIconTask; navIconFragment is
     * the fragment whose title bar currently shows it, or null.
     */
    MaterialMenuDrawable navIconDrawable = null;
    int drawerPreviewWidth;
    int drawerWidth;
    WEFragment navIconFragment = null;

    /**
     * Screen classification computed once in onCreate from the resource configuration.
     */
    int screenLayoutSize = 0;
    boolean screenLayoutLandscape = false;
    boolean normalScreenLayout = false;
    boolean largeScreenLayout = false;
    public Configuration resConfiguration;

    /**
     * Every controller here is paused in onPause, resumed in onResume and told about touch-down
     * events, so each must share the activity's paused state when those run; the assertions check
     * this.
     */
    public Set<BaseController> activeControllers = new HashSet<>(); // of all types
    /**
     * Only the top entry runs: pushing a new controller pauses the old top, and popping the top
     * resumes the next one unless the activity is paused.
     */
    Stack<BaseController> activeDialogControllerStack = new Stack<>();
    /**
     * Arguments of the controller waiting for onActivityResult; saved as a string in the instance
     * state so the routing survives the activity being recreated while another activity is in
     * front.
     */
    public JsonObject activityResultControllerID = null;
    /**
     * Starts true so nothing counts as running until the first onResume; checkVisibleFragments and
     * setWorkerController both read it.
     */
    public boolean isPaused = true;
    /**
     * At most one progress dialog exists; null means none is showing.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getDimension returns pixels, truncated to int here; these widths are used by MyPaneSizer
        // and by both scheduled tasks.
        drawerPreviewWidth = (int)getResources().getDimension(R.dimen.nav_drawer_preview_width);
        drawerWidth = (int)getResources().getDimension(R.dimen.nav_drawer_width);
        ViewConfiguration config = ViewConfiguration.get(this);
        hasHardwareMenuKey = config.hasPermanentMenuKey();
        resConfiguration = getResources().getConfiguration();
        // The mask keeps only the size-class bits of screenLayout; both LARGE and XLARGE count as
        // a large layout.
        screenLayoutSize = resConfiguration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        screenLayoutLandscape = resConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        normalScreenLayout = screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_NORMAL;
        largeScreenLayout = (screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
                (screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        super.onCreate(savedInstanceState);
        // Overridable hook for the layout; setAppBackground looks up app_bgnd_container in
        // whatever layout is set here.
        setContentView();
        if (savedInstanceState != null) {
            // Restores the controller arguments written by onSaveInstanceState.
            activityResultControllerID = CmnUtils.parseJson(savedInstanceState.getString("activityResultControllerID"));
        }
        navIconDrawable = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        // The delegate is created after the content view and gets the custom sizer before any pane
        // is sized by it.
        panesDelegate = new TabletDelegate(this);
        panesDelegate.onCreate(savedInstanceState);
        panesDelegate.setPaneSizer(new MyPaneSizer());
        // scrollPos is a fractional pane position; for 1.003 the rounded value 1 differs by 0.003,
        // under 0.01, so the scroll counts as settled and visibility is rechecked, while 1.5 only
        // moves the nav icon.
        panesDelegate.panesLayout.onScrolled = new Action1<Double>() {
            @Override
            public void call(Double scrollPos) {
                scheduleReparentNavIconTask();
                if (Math.abs(Math.round(scrollPos) - scrollPos) < 0.01) { // scrolling settled on a whole pane position
                    checkVisibleFragments.reschedule();
                }
            }
        };
        // to provide updated security providers to API 20 and lower.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                ProviderInstaller.installIfNeeded(this);
            } catch (GooglePlayServicesRepairableException e) {
                GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), this, 0).show();
            } catch (GooglePlayServicesNotAvailableException e) {
                CmnUtils.handleException(e);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    void setContentView() {
        setContentView(R.layout.activity_empty);
    }

    /**
     * Only ACTION_SEND is handled. Without a logged-in user an alert is shown and nothing else
     * happens; otherwise every open dialog is cancelled first, and the share controller is started
     * only if ControllerHub returned one.
     */
    public void showViewForShareIntent(Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            if (LoginController.getLoggedInUser() == null) {
                new AlertDialog.Builder(this).setMessage(getString(R.string.error_unauthorized))
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }
            cancelDialogStack();
            ShareController controller = (ShareController)ControllerHub.getController(ShareController.arguments(intent));
            if (controller != null) controller.start(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (panesDelegate != null) panesDelegate.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (panesDelegate != null) panesDelegate.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Any failure while saving state is reported and swallowed, so the pane state may be
        // missing from outState afterwards.
        try {
            super.onSaveInstanceState(outState);
            if (activityResultControllerID != null) outState.putString("activityResultControllerID", activityResultControllerID.toString());
            if (panesDelegate != null) panesDelegate.onSaveInstanceState(outState);
        } catch (Throwable t) {
            CmnUtils.handleException(t);
        }
    }

    @Override
    protected void onPause() {
        try {
            // isPaused is set first, so tasks that check it stop acting as soon as pausing begins.
            isPaused = true;
            for (BaseController controller : activeControllers) {
                // Each active controller must still be running here; the assertion flags a
                // controller paused twice.
                CmnUtils.Assert(!controller.isPaused, "FA.op1");
                controller.pauseController();
            }
            if (getTopDialogController() != null) {
                CmnUtils.Assert(!getTopDialogController().isPaused, "FA.op2");
                getTopDialogController().pauseController();
            }
            // The worker is paused only while attached to an activity.
            if (workerController != null && workerController.activity != null) workerController.onPauseActivity();
            EventBus.getDefault().unregister(this);
            // Clearing the list makes the next check after resume treat every visible pane as
            // newly visible, so keyboard focus is decided again.
            visibleFragments.clear();
        } catch (Throwable t) {
            CmnUtils.handleException(t);
        }
        // super.onPause sits outside the try so it runs even when pausing a controller throws;
        // Android requires the super call.
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Registering enables the onEventMainThread handlers, which greenrobot EventBus calls
            // on the main thread.
            EventBus.getDefault().register(this);
            isPaused = false;
            for (BaseController controller : activeControllers) {
                CmnUtils.Assert(controller.isPaused, "FA.or1");
                controller.resumeController();
            }
            if (getTopDialogController() != null) {
                CmnUtils.Assert(getTopDialogController().isPaused, "FA.or2");
                getTopDialogController().resumeController();
            }
            // The worker is attached to this instance on every resume, even if it was last
            // attached to another activity.
            if (workerController != null) workerController.onResumeActivity(this);
            checkVisibleFragments.ensureScheduled(); // get our visible fragments
        } catch (Throwable t) {
            CmnUtils.handleException(t);
        }
    }

    /**
     * Shows a ToastEvent posted on the bus from any thread as a long toast on the main thread.
     */
    public void onEventMainThread(CmnUtils.ToastEvent tEvent) {
        Toast.makeText(this, tEvent.msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Keeps repeated 401 events from stacking dialogs; set once the dialog is shown and cleared
     * when the user picks login or cancels.
     */
    boolean showing401Message = false;
    public void onEventMainThread(API.HttpError401 event) {
        // We ran into an authorization error; ask the user whether to log in again.
        WEFragment fragment = getTopFragment();
        // No dialog is needed if the login controller already owns the top pane.
        if (fragment != null && fragment.controller instanceof LoginController) return; // already on login controller, either because user logged out, or we got a 401.
        if (showing401Message) return;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getString(R.string.error_401))
                .setPositiveButton(R.string.title_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showing401Message = false;
                        try {
                            LoginController.logOutUser(FlexActivity.this, null, false, true);
                        } catch (Throwable t) {
                            CmnUtils.handleException(t);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showing401Message = false;
                    }
                }).show();
        // Set after show(); both dialog callbacks run later on the main thread, so they always see
        // it set.
        showing401Message = true;
    }

    public BaseController getTopDialogController() {
        return activeDialogControllerStack.empty() ? null : activeDialogControllerStack.peek();
    }

    /**
     * The current top is paused only if it is still running; the pushed controller is not resumed
     * here.
     */
    public void addActiveDialogController(BaseController controller) {
        if (getTopDialogController() != null && !getTopDialogController().isPaused)
            getTopDialogController().pauseController();
        activeDialogControllerStack.push(controller);
    }

    /**
     * Removing from an empty stack is an assertion failure. Example: with stack A, B, C, removing
     * C pops it and resumes B unless the activity is paused; removing A only drops it and leaves C
     * running.
     */
    public void removeDialogController(BaseController controller) {
        if (activeDialogControllerStack.empty()) {
            CmnUtils.AssertFalse("FA.pdc");
            return;
        }
        if (getTopDialogController() == controller) {
            activeDialogControllerStack.pop();
            if (!activeDialogControllerStack.isEmpty() && !isPaused) {
                getTopDialogController().resumeController();
            }
        } else {
            activeDialogControllerStack.remove(controller);
        }
    }

    /**
     * Walks from the top down, so the remaining indices stay valid if cancelling a dialog removes
     * its controller from the stack; controllers without a fragment or dialog are skipped.
     */
    void cancelDialogStack() {
        for (int i = activeDialogControllerStack.size() - 1; i >= 0; i--) {
            BaseController c = activeDialogControllerStack.get(i);
            if (c.getFragment() != null && c.getFragment().getDialog() != null) {
                c.getFragment().getDialog().cancel();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is forwarded to each active controller's fragment, before the normal
        // dispatch runs.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            for (BaseController controller : activeControllers) {
                controller.getFragment().preDispatchTouchEvent(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Static, so it can detach the worker without an activity; the worker is paused first when
     * attached.
     */
    public static void removeWorkerController() {
        if (workerController != null) {
            // if the worker is attached to an activity, pause it
            if (workerController.activity != null) {
                workerController.onPauseActivity();
            }
            workerController = null;
        }
    }

    /**
     * The old worker is paused and dropped first. The new one is attached now only if this
     * activity is resumed, otherwise onResume attaches it, and startWork runs in both cases.
     */
    public void setWorkerController(WorkerController workerController) {
        removeWorkerController();
        FlexActivity.workerController = workerController;
        if (!isPaused) {
            FlexActivity.workerController.onResumeActivity(this);
        }
        workerController.startWork();
    }

    public void setAppBackground(@LayoutRes int layoutID) {
        ViewGroup bgndContainer = findViewById(R.id.app_bgnd_container);
        // 0 removes the background; any other layout is inflated only when the container is empty,
        // so a second call with another layout keeps the first one.
        if (layoutID == 0) { // remove background
            bgndContainer.removeAllViews();
        } else {
            if (bgndContainer.getChildCount() == 0) {
                View bgndView = CmnUtils.createViewFromXml(layoutID, bgndContainer);
                bgndContainer.addView(bgndView);
            }
        }
    }

    /**
     * Example with a 1000 dp content width and three panes: pane 0 gets drawerWidth, pane 1 gets
     * half, 500 dp, minus drawerPreviewWidth, and pane 2 gets 500 dp with no inner limit; on a 360
     * dp phone pane 1 gets 360 dp minus the preview width.
     */
    class MyPaneSizer implements PanesSizer.PaneSizer {
        private static final int UNKNOWN_PANE_TYPE = -1;
        public static final int DEFAULT_PANE_TYPE = 0;

        @Override
        public void calcWidth(PanesLayout.PaneInfo pane, int contentWidth, int paneType) {
            // A full-width pane 0 skips the drawer width and is sized like a content pane.
            if (pane.index == 0 && !pane.useFullWidth) {
                pane.containerWidth = drawerWidth;
            } else {
                pane.containerWidth = contentWidth;
                pane.maxInnerWidth = (int)getResources().getDimension(R.dimen.maxListWidth);
                if (!pane.useFullWidth) {
                    if (contentWidth >= CmnUtils.dpToPx(796) && panesDelegate.getNumPanes() > 2) {
                        // The compound assignment truncates the halved width back to int.
                        pane.containerWidth *= 0.5;
                        pane.maxInnerWidth = -1;
                    }
                    if (contentWidth >= CmnUtils.dpToPx(300) && pane.index == 1) {
                        pane.containerWidth -= drawerPreviewWidth;
                    }
                }
            }
        }
    }

    /**
     * If pane 0 does not hold a MenuController fragment (for example the login view replaced it),
     * a new menu fragment is installed first; Home is then shown to the right of the menu.
     */
    public WEFragment switchToHomeView() {
        if (!(panesDelegate.getMenuFragment() instanceof WEFragment) || !(((WEFragment)panesDelegate.getMenuFragment()).controller instanceof MenuController)) {
            BaseController menuController = ControllerHub.getController(MenuController.arguments());
            panesDelegate.setMenuFragment(menuController.createPaneInfo(), menuController.createFragment());
        }
        return replaceMainFragment(ControllerHub.Views.Home);
    }

    public WEFragment switchToMyListsView() {
        return replaceMainFragment(ControllerHub.Views.MyLists);
    }

    /**
     * The login fragment replaces the menu fragment in pane 0 rather than opening to its right.
     */
    public LoginController switchToLoginView() {
        LoginController controller = (LoginController)ControllerHub.getController(LoginController.arguments());
        panesDelegate.setMenuFragment(controller.createPaneInfo(), controller.createFragment());
        return controller;
    }

    public WEFragment replaceMainFragment(ControllerHub.Views viewType) {
        return replaceMainFragment(ControllerHub.argumentsForMainView(viewType));
    }

    /**
     * The new fragment is added relative to the menu fragment, which must be a WEFragment for the
     * cast to succeed.
     */
    public WEFragment replaceMainFragment(JsonObject controllerArguments) {
        BaseController controller = ControllerHub.getController(controllerArguments);
        WEFragment newFragment = controller.createFragment();
        _showFragment((WEFragment)panesDelegate.getMenuFragment(), newFragment, controller);
        return newFragment;
    }

    /**
     * Non-modal fragments also tell the reference fragment what now sits to its right, passing the
     * controller's creation arguments; modal ones leave it unaware.
     */
    void _showFragment(WEFragment refFragment, WEFragment newFragment, BaseController controller) {
        panesDelegate.addFragment(refFragment, controller.createPaneInfo(), newFragment);
        if (!controller.modalFragment) {
            refFragment.onFragmentOnTheRightChanged(controller.createArgs);
        }
    }

    public void showFragment(WEFragment refFragment, JsonObject controllerArguments) {
        BaseController controller = ControllerHub.getController(controllerArguments);
        _showFragment(refFragment, controller.createFragment(), controller);
    }

    /**
     * Returns the fragment in the pane after the given fragment's pane.
     */
    public WEFragment getNextFragment(WEFragment fragment) {
        int paneIndex = panesDelegate.getIndex(fragment);
        return (WEFragment) panesDelegate.getFragment(paneIndex + 1);
    }

    public WEFragment getTopFragment() {
        return (WEFragment)panesDelegate.getTopFragment();
    }

    public WEFragment getFragment(int index) {
        return (WEFragment)panesDelegate.getFragment(index);
    }

    public void scheduleReparentNavIconTask() {
        reparentNavIconTask.ensureScheduled();
    }

    // we'd like to set the nav icon drawable on the toolbar of the currently visible fragment.
    MaterialMenuDrawable.IconState lastNavIconState = MaterialMenuDrawable.IconState.BURGER;
    /**
     * The loop keeps the latest pane whose fragment wants the nav icon and stops at the first such
     * pane visible at least drawerPreviewWidth wide; with panes 0 and 1 both wanting it, a visible
     * menu yields 0 and a menu scrolled fully off yields 1.
     */
    MyThreads.RunnableSchedule reparentNavIconTask = new MyThreads.RunnableSchedule() {
        @Override
        public void run_secure() {
            WEFragment hamburgerFragment;
            // Find the first fragment that has the NavIcon set and the pane is wide enough to show it as Hamburger.
            int maxPaneIndex = -1;
            for(int i=0; i<panesDelegate.getNumPanes(); i++) {
                WEFragment paneFragment = (WEFragment)panesDelegate.getFragment(i);
                if (paneFragment != null && paneFragment.showNavIcon) {
                    maxPaneIndex = i;
                    if (panesDelegate.getVisiblePaneWidth(i) >= drawerPreviewWidth) break;
                }
            }
            // set correct Nav Icon on the chosen fragment
            // if we have a NavIcon fragment, let's see what icon is it.
            int maxPaneWidth = panesDelegate.getVisiblePaneWidth(0);
            // With drawerWidth 300 px, pane 0 visible at 295 px gives X. With the menu at 0 px and
            // pane 1 chosen the icon is ARROW, and with the menu at 40 px it stays BURGER.
            boolean fullscreenMenu = maxPaneWidth > drawerWidth - 10;
            MaterialMenuDrawable.IconState currentState = MaterialMenuDrawable.IconState.BURGER;
            if (fullscreenMenu) {
                currentState = MaterialMenuDrawable.IconState.X;
            } else if (maxPaneIndex > 1 || (maxPaneIndex == 1 && maxPaneWidth <= 0)) {
                currentState = MaterialMenuDrawable.IconState.ARROW;
            }
            // Animates only when the state changes, so repeated runs during a scroll do not
            // restart the animation.
            if (lastNavIconState != currentState) { // change icon
                navIconDrawable.animateIconState(currentState, false);
                lastNavIconState = currentState;
            }
            // Find if the icon shown on the right is the right one
            hamburgerFragment = (WEFragment)panesDelegate.getFragment(maxPaneIndex);
            // The old title bar loses the icon before the new one gets it, so at most one toolbar
            // shows the drawable; navIconFragment stays null if the chosen fragment has no title
            // bar.
            if (hamburgerFragment != navIconFragment) {
                if (navIconFragment != null && navIconFragment.titleBar != null) {
                    navIconFragment.titleBar.setNavigationIcon(null);
                }
                navIconFragment = null;
                if (hamburgerFragment != null && hamburgerFragment.titleBar != null) {
                    hamburgerFragment.titleBar.setNavigationIcon(navIconDrawable);
                    navIconFragment = hamburgerFragment;
                }
            }
        }
    };

    /**
     * With clear set, every currently visible pane counts as newly visible on the next run.
     */
    public void scheduleCheckVisibleFragments(boolean clear) {
        if (clear) visibleFragments.clear();
        checkVisibleFragments.reschedule();
    }

    /**
     * Holds visible fragments in pane order, left to right; onKeyUp uses the last entry.
     */
    List<WEFragment> visibleFragments = new ArrayList<>();
    MyThreads.RunnableSchedule checkVisibleFragments = new MyThreads.RunnableSchedule() {
        @Override
        public void run_secure() {
            // Skipped while paused; onResume schedules it again.
            if (isPaused) return;
            List<WEFragment> prevVisibleFragments = visibleFragments;
            List<WEFragment> newVisibleFragments = new ArrayList<>();
            visibleFragments = new ArrayList<>();
            for(int i=0; i<panesDelegate.getNumPanes(); i++) {
                WEFragment fragment = (WEFragment)panesDelegate.getFragment(i);
                // A pane counts as visible only beyond 10 px of visible width and only when its
                // fragment has a controller.
                if (panesDelegate.getVisiblePaneWidth(i) > 10 && fragment != null && fragment.controller != null) {
                    visibleFragments.add(fragment);
                    if (!prevVisibleFragments.contains(fragment)) newVisibleFragments.add(fragment);
                }
            }
            // An unchanged list means the keyboard is left as it is.
            if (prevVisibleFragments.equals(visibleFragments)) return;
            // If we already have an open Edit Text box, let's first attempt to focus that
            View focusedView = getCurrentFocus();
            if (focusedView instanceof EditText) {
                int viewPaneNum = panesDelegate.findPaneIndexFromView(focusedView);
                if (viewPaneNum >= 0 && panesDelegate.getVisiblePaneWidth(viewPaneNum) > 10) {
                    CmnUtils.showSoftKeyboard(focusedView);
                    return;
                }
            }
            // If a new fragment became visible, let's get its view and focus it.
            for(WEFragment fragment : newVisibleFragments) {
                View viewToFocus = fragment.controller.getViewToFocus();
                if (viewToFocus != null) {
                    CmnUtils.showSoftKeyboard(viewToFocus);
                    return;
                }
            }
            CmnUtils.hideSoftKeyboard(FlexActivity.this);
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Show the options of the last visible fragment in a popup menu on MENU press.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            try {
                if (!visibleFragments.isEmpty()) {
                    final WEFragment lastVisFragment = visibleFragments.get(visibleFragments.size()-1);
                    PopupMenu pMenu = new PopupMenu(this, lastVisFragment.titleBar);
                    Menu menu = pMenu.getMenu();
                    lastVisFragment.controller.onFillOptionsMenu(menu);
                    pMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            return lastVisFragment.onTitleBarMenuItemClick.onMenuItemClick(item);
                        }
                    });
                    if (pMenu.getMenu().size() > 0) {
                        pMenu.show();
                    }
                }
            } catch (Throwable t) {
                CmnUtils.handleException(t,null,true);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home tries the top controller's back handling, then popping a pane, and finally, when
        // the nav icon sits on the menu fragment, the delegate's forward step.
        if (item.getItemId() == android.R.id.home) { // this is executed if the home icon is touched
            if (handleBackInController()) {
                return true;
            } else if (popTopFragment()) {
                return true;
            }
            else if (navIconFragment == panesDelegate.getMenuFragment()) {
                if (panesDelegate.onForwardPressed()) return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        try {
            // The activity finishes through super only when neither the controller nor the panes
            // consume the back press.
            if (handleBackInController()) return;
            else if (popTopFragment()) return;
            super.onBackPressed();
        } catch (Throwable t) {
            CmnUtils.handleException(t);
        }
    }

    /**
     * True only when the top controller consumes the back press; an exception counts as not
     * handled.
     */
    public boolean handleBackInController() {
        try {
            WEFragment topFragment = getTopFragment();
            if (topFragment != null && topFragment.controller != null) {
                if (topFragment.controller.onBack()) return true; // controller needs to cope with the back.
            }
        } catch (Throwable t) {
            CmnUtils.handleException(t);
        }
        return false;
    }

    /**
     * A modal fragment beyond pane 0 is removed directly, except for LoginController2; otherwise
     * the delegate handles back, and that fallback runs only when the current pane's fragment has
     * a controller.
     */
    public boolean popTopFragment() {
        try {
            int index = panesDelegate.panesLayout.getCurrentIndex();
            // Is this a modal view that we're responsible for dismissing?
            WEFragment topFragment = (WEFragment)panesDelegate.getFragment(index);
            if (topFragment != null && topFragment.controller != null) {
                if (index > 0 && topFragment.controller.modalFragment && !(topFragment.controller instanceof LoginController2)) {
                    panesDelegate.clearFragment(topFragment);
                    return true;
                } else if (panesDelegate.onBackPressed()) return true;
            }
        } catch (Throwable t) {
            CmnUtils.handleException(t);
        }
        return false;
    }

    public void sendBrowserIntent(String url) {
        if (url == null) return;
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            url = "http://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Does nothing when both subject and text are null; the chooser title comes from the string
     * resource.
     */
    public void sendTextIntent(String subject, String text, @StringRes int textResourceID) {
        if (subject != null || text != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(intent, getString(textResourceID)));
        }
    }

    /**
     * Routes every startActivity(Intent) call on this activity through the guarded version.
     */
    @Override
    public void startActivity(Intent intent) {
        startActivity_secure(intent);
    }

    public void startActivity_secure(Intent intent) {
        if (intent == null) return;
        try {
            super.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If the target package is set, its store page is opened instead; if that also fails,
            // the code falls through to the toasts below.
            if (intent.getPackage() != null) {
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    super.startActivity(marketIntent);
                    return;
                } catch (Throwable t) {
                }
            }
            // Without data in the intent no toast is shown; a mailto link gets the mail error, any
            // other link the general one.
            if (intent.getData() != null) {
                String urlString = intent.getData().toString();
                if (urlString != null && urlString.startsWith("mailto:")) {
                    CmnUtils.makeAndShowToast(R.string.error_no_activity_for_mail);
                } else {
                    CmnUtils.makeAndShowToast(R.string.error_no_activity_for_link);
                }
            }
        } catch (Throwable t) {
            CmnUtils.handleException(t);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityResultControllerID != null) {
            BaseController controller = ControllerHub.getController(activityResultControllerID);
            // Clearing before the call lets the controller store a new ID for another request; a
            // missing ID or controller only shows a short diagnostic toast.
            activityResultControllerID = null; // clear it before we call onActivityResult, because that may result in another request being made
            if (controller != null) {
                controller.onActivityResult(requestCode, resultCode, data);
            } else {
                CmnUtils.makeAndShowToast("oAR.nc");
            }
        } else {
            CmnUtils.makeAndShowToast("oAR.id");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are handled entirely by Permissions.
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void showOKDialog(@StringRes int msgResourceID) {
        showOKDialog(getText(msgResourceID));
    }

    /**
     * Off the main thread the call is posted to the main handler and repeated there, where the
     * dialog is built.
     */
    public void showOKDialog(final CharSequence msg) {
        if (MyThreads.isMainThread()) {
            new AlertDialog.Builder(this).setMessage(msg)
                    .setPositiveButton(R.string.ok_button_dlg, null)
                    .show();
        } else {
            MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable1<CharSequence>(msg) {
                @Override
                public void run_secure(CharSequence msg) {
                    showOKDialog(msg);
                }
            });
        }
    }

    public void showProgressDialog(String title, String msg) {
        // Later calls while a dialog is showing do not change its title or message;
        // setProgressMessage updates the text.
        if (progressDialog == null) { // don't create unless we don't have one already
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    /**
     * On the main thread the dialog is dismissed and the field is nulled, so the next show creates a
     * new dialog. From other threads the call is posted to the main thread.
     */
    public void hideProgressDialog() {
        // The null check is repeated when the posted call runs, so a dialog already dismissed by
        // then is left alone.
        if (progressDialog != null) {
            if (!MyThreads.isMainThread()) {
                MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable0() {
                    @Override
                    public void run_secure() {
                        hideProgressDialog();
                    }
                });
            } else {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Does nothing when no progress dialog exists; off the main thread the update is posted and
     * the check repeated there.
     */
    public void setProgressMessage(final CharSequence msg) {
        if (progressDialog != null) {
            if (!MyThreads.isMainThread()) {
                MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable1<CharSequence>(msg) {
                    @Override
                    public void run_secure(CharSequence msg) {
                        setProgressMessage(msg);
                    }
                });
            } else {
                progressDialog.setMessage(msg);
            }
        }
    }

    public void showItem(ItemID itemID) {
        if (itemID == null) return;
        // figure out the parents that are missing from the activityControllers
        List<ItemID> parentItemIDs = new ArrayList<>(); // order is low ---> high root level
        if (!itemID.isRoot()) {
            WishDB.Access dbA = null;
            // The read lock is released in finally; any failure leaves the list null, which raises
            // an assertion and stops.
            try {
                dbA = WishDB.readLock("item parents");
                parentItemIDs = ItemID.rootItemID(null).loadList(dbA).getParentIDsForChild(itemID, dbA);
            } catch (Throwable t) {
                CmnUtils.handleException(t);
                parentItemIDs = null;
            } finally {
                if (dbA != null) dbA.unlock();
            }
        }
        if (parentItemIDs == null) {
            CmnUtils.AssertFalse("FA.si");
            return;
        }
        WEFragment parentFragment = (WEFragment)panesDelegate.getFragment(0);
        // Nothing is shown when pane 0 holds no fragment.
        if (parentFragment == null) return;
        // Example with parents P1, P2: pane 1 is kept if it already shows P1, otherwise P1 is
        // opened to the right of pane 0 with null as third argument; pane 2 is handled the same
        // way for P2 with P1 passed.
        for (int i = 0; i < parentItemIDs.size(); i++) {
            ItemID parentItemID = parentItemIDs.get(i);
            Fragment childFragment = panesDelegate.getFragment(i + 1);
            if (childFragment instanceof WEFragment && ((WEFragment) childFragment).controller instanceof ActivityController && ((ActivityController) ((WEFragment) childFragment).controller).responseObject.id.equals(parentItemID)) {
                parentFragment = (WEFragment) childFragment; // this is what we wanted, we don't need to do anything
            } else { // need to create a new fragment
                ItemID grandParentItemID = (i != 0 ? parentItemIDs.get(i - 1) : null);
                showFragment(parentFragment, ActivityController.arguments(itemID.getUser(), parentItemID, grandParentItemID, null));
                // The newly added fragment is read back from pane i + 1 so the next parent opens
                // to its right.
                parentFragment = (WEFragment)panesDelegate.getFragment(i + 1);
            }
        }
        // The item itself opens to the right of its last parent, passing that parent as the third
        // argument, or null for a root item.
        ItemID grandParentItemID = (parentItemIDs.size() == 0 ? null : parentItemIDs.get(parentItemIDs.size()-1));
        showFragment(parentFragment, ActivityController.arguments(itemID.getUser(), itemID, grandParentItemID, null));
    }
}
