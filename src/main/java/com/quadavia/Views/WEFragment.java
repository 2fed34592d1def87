/*
 * Builds a fragment's screen from an outer layout that wraps an inner one, and lets it run either
 * embedded with a toolbar or as an AlertDialog, bound to a controller chosen from its arguments.
 * The view is built in onCreateView or onCreateDialog, and subclasses wire their widgets in
 * bindToView. After that, attachControllerFromArguments links the controller to this fragment and
 * to the hosting FlexActivity. It registers the controller in the activity's controller lists and
 * resumes it unless the activity is paused. onDestroyView undoes this through detachController.
 * Toolbar helpers let the controller fill in the logo, titles and menu, or a temporary custom view
 * (done or search bar) that takes over those fields.
 */
package com.quadavia.Views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.menu.ActionMenuItem;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quadavia.Controllers.BaseController;
import com.quadavia.Controllers.ControllerHub;
import com.quadavia.FlexActivity;
import com.quadavia.FlexList.Model.FlexCellAdapter;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.MyThreads;

/**
 * ControllerT is the controller type this fragment hosts; subclasses pass the inner layout to the
 * constructor and implement bindToView to look up their widgets.
 */
public abstract class WEFragment<ControllerT extends BaseController> extends DialogFragment
{
    /**
     * Set in onCreateView from R.id.my_toolbar; it stays null when shown as a dialog or when the
     * layout has no such toolbar, and every toolbar helper checks it first.
     */
    public Toolbar titleBar = null;
    /**
     * The view added by createCustomBar, or null; while set, hasCustomToolbarView is true and
     * title, subtitle and logo are written into this view instead of the toolbar.
     */
    public View titleBarCustomView = null;
    public int titleBarCustomViewResID = 0;
    /**
     * Cleared by createDoneBar and set again by removeCustomBar, each time asking the activity to
     * schedule its nav icon task.
     */
    public boolean showNavIcon = true;
    /**
     * Both layout IDs are written to the saved state and read back before inflation, so a
     * recreated fragment inflates the same layouts.
     */
    public int innerResourceID;
    public int outerResourceID = R.layout.fragment_with_titlebar;
    /**
     * Set by attachController; detachController leaves this field pointing at the old controller,
     * which replaceController relies on to swap list adapters.
     */
    public ControllerT controller = null;

    ControllerT getController(){
        return controller;
    }

    public WEFragment(int innerResourceID_) {
        innerResourceID = innerResourceID_;
    }

    /*
    lifecycle:
        - onAttach(activity)
        - onCreate
        - onCreateView
        - onActivityCreated(the attached activity)
        - onViewStateRestored
        - onStart
        - onResume
        - onPause
        - onStop
        - onDestroyView
        - onDestroy
        - onDetach
     */
    @Override
    public void onDestroyView () { // called before onDetach
        // Detaching before super pauses the controller and removes it from the activity's lists
        // while the view still exists.
        detachController();
        super.onDestroyView();
    }

    View inflate(){ //in case of Dialog, getActivity() seems to be OK
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The outer layout is inflated without a parent, then the inner layout goes into
        // innerParent if the outer layout has one, otherwise into the outer root; since a root is
        // given, the inner views are attached there.
        ViewGroup outerView = (ViewGroup)inflater.inflate(outerResourceID, null);
        ViewGroup inner_parent = outerView.findViewById(R.id.innerParent);
        inflater.inflate(innerResourceID, inner_parent != null ? inner_parent : outerView);
        return outerView;
    }

    //General function for showing normal fragments as dialogs (non-Alert Dialog!): it goes in fragment
    public void showFragmentAsDialog(FragmentActivity activity){
        // Showing through the fragment manager makes the dialog path run, so onCreateDialog builds
        // the view instead of an embedded onCreateView.
        show(activity.getSupportFragmentManager(), null);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(savedInstanceState != null){
            innerResourceID = savedInstanceState.getInt("innerResourceID");
            outerResourceID = savedInstanceState.getInt("outerResourceID");
        }

        View rootView = inflate();
        bindToView(rootView, savedInstanceState);
        // In dialog mode the controller is attached here, right after binding, so its titleID and
        // onCreatingDialog can shape the builder; attachController may dismiss the dialog when no
        // paused controller is found.
        attachControllerFromArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);

        if(controller != null){
            builder.setTitle(controller.titleID);
            controller.onCreatingDialog(builder);
        }

        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // As a dialog the view was already built in onCreateDialog, so the default implementation
        // is used instead of inflating again.
        if(getShowsDialog()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        if(savedInstanceState != null){
            innerResourceID = savedInstanceState.getInt("innerResourceID");
            outerResourceID = savedInstanceState.getInt("outerResourceID");
        }

        View viewObj = inflate();
        bindToView(viewObj, savedInstanceState);

        //reset the custom title bar state
        titleBarCustomView = null;
        // A new toolbar was just inflated, so a custom view remembered from an earlier view
        // belongs to the old toolbar and must not count as present.
        titleBarCustomViewResID = 0;

        titleBar = viewObj.findViewById(R.id.my_toolbar);
        if(titleBar != null) { // this lets WEFragment to be used without a toolbar
            // A one-element array gives a flat background in the primary color.
            setTitlebarColors(new int[]{CmnUtils.getPrimaryColor()});

            titleBar.setNavigationOnClickListener(new MyThreads.View_OnClickListener() {
                final ActionMenuItem mNavItem = new ActionMenuItem(getActivity(), 0, android.R.id.home, 0, 0, "home"); //we create a dummy MenuItem as an activity parameter to onOptionsItemSelected (which is predefined to simply represent the home button)
                @Override
                public void onClick_secure(View v) {
                    getActivity().onOptionsItemSelected(mNavItem); // clicking on the home button is accepted as a click on the menu item (and its handled by the base activity)
                }
            });
            titleBar.setOnMenuItemClickListener(onTitleBarMenuItemClick);
        }

        return viewObj;
    }

    public Toolbar.OnMenuItemClickListener onTitleBarMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Returns false, leaving the click unhandled, when no controller is attached.
            return controller != null && controller.onOptionsItemSelected(item);
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // For embedded fragments the controller is attached here, once onCreateView has built and
        // bound the view and set up the toolbar.
        attachControllerFromArguments();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("innerResourceID", innerResourceID);
        outState.putInt("outerResourceID", outerResourceID);
    }

    public void attachControllerFromArguments() {
        // determine the controller from the arguments
        ControllerT pendingController = null;
        // With no arguments nothing is looked up and attachController is called with null.
        if (getArguments() != null) {
            String fragmentCArgs = getArguments().getString("fragmentCArgs");
            // A non-empty fragmentCArgs JSON string wins and is parsed and passed to
            // ControllerHub; only when it is empty or missing does a dialog fall back to its
            // dialogFragmentID.
            if(!TextUtils.isEmpty(fragmentCArgs)) {
                @SuppressWarnings("unchecked")
                ControllerT curController = (ControllerT) ControllerHub.getController(CmnUtils.parseJson(fragmentCArgs));
                pendingController = curController;
            }else if(this.getShowsDialog()){ //for dialogs, get the controller registered for this dialog fragment
                // getInt returns 0 when the key is absent.
                int dialogID = getArguments().getInt("dialogFragmentID");
                @SuppressWarnings("unchecked")
                ControllerT dialogController = (ControllerT) ControllerHub.getDialogControllerByFragmentID(dialogID);
                pendingController = dialogController;
            }
        }

        //attach the controller to this
        attachController(pendingController);
    }

    //W A R N I N G!: doesn't pause the previous controller
    protected void attachController(ControllerT pendingController){
        FlexActivity activity = null;
        // Outside a FlexActivity nothing is attached and the controller field keeps its previous
        // value.
        if (this.getActivity() instanceof FlexActivity) {
            activity = (FlexActivity)this.getActivity();
        }

        if (activity != null) {
            // A dialog needs a controller that is currently paused; with none, or one already
            // running, the dialog is dismissed and the field is left unchanged.
            if (this.getShowsDialog()) {
                if (pendingController == null){
                    CmnUtils.Assert((pendingController != null) , "WEF.acn");
                    this.dismiss();
                    return;
                }else if (!pendingController.isPaused) {
                    CmnUtils.Assert(pendingController.isPaused, "WEF.acp");
                    this.dismiss();
                    return;
                }
            }

            controller = pendingController;
            CmnUtils.Assert((controller != null), "WEF.ac1");
            if (controller != null) {
                controller.activity = activity;
                controller.setFragment(this);
            }
            // Embedded controllers join activeControllers, which must not already contain them;
            // dialog controllers go through addActiveDialogController instead.
            if (!this.getShowsDialog()) {
                CmnUtils.Assert((!activity.activeControllers.contains(controller)), "WEF.ac2");
                activity.activeControllers.add(controller);
            }else{
                activity.addActiveDialogController(controller);
            }
            if (controller != null) {
                // The controller is expected to arrive paused and is resumed only while the
                // activity is running; otherwise it stays paused here.
                CmnUtils.Assert((controller.isPaused), "WEF.ac3");
                if (!activity.isPaused) {
                    controller.resumeController(); //if the activity is paused, the controller is not resumed here
                }
            }
        }
    }

    /**
     * Pauses and unregisters the controller and clears its links to the activity and this
     * fragment, but keeps the controller field itself.
     */
    public void detachController(){
        if(controller != null) {
            // Pausing first means a controller is never removed from the activity's lists while
            // still resumed.
            if (!controller.isPaused)
                controller.pauseController();
            if(controller.activity != null) {
                if (!this.getShowsDialog()) {
                    CmnUtils.Assert(controller.activity.activeControllers.contains(controller), "WEF.dc1");
                    controller.activity.activeControllers.remove(controller);
                } else {
                    controller.activity.removeDialogController(controller);
                }
            }
            controller.activity = null; // cut the relation to the activity
            controller.setFragment(null); // we don't want to keep a reference of non-existing view
        }
    }

    public void replaceController(ControllerT nextC){
        // The old controller is paused and its custom bar removed while it is still attached, so
        // the updateTitleBar inside removeCustomBar still sees it, and only then detached.
        if (this.controller != null) {
            if (!this.controller.isPaused)
                this.controller.pauseController();

            //remove custom actionbar
            removeCustomBar();

            //detach the controller from this fragment
            detachController();

            //switch buffer arrays
            FlexCellAdapter bufferFlexAdapter = this.controller.listAdapter;
            // The two controllers exchange list adapters, so the new one takes over the adapter
            // the old one held.
            this.controller.listAdapter = nextC.listAdapter;
            nextC.listAdapter = bufferFlexAdapter;
        }

        //write and override the arguments of this fragment (the new controller arguments, instead of calling init constructor)
        nextC.writeArgsIntoFragment(this);

        // The new controller reaches this fragment only through the arguments it just wrote, so it
        // goes through the same lookup and checks as a first attach.
        attachControllerFromArguments();//shift the new controller to this fragment
        // A refused attach leaves the detached controller here, without an activity.
        if (controller != null && controller.activity != null)
            controller.activity.scheduleCheckVisibleFragments(true);
    }

    public void updateTitleBar() {
        // Runs logo, texts, options menu and floating action menu in that order; any throwable
        // goes to CmnUtils.handleException instead of reaching the caller.
        if(controller != null && titleBar != null) {
            try {
                setLogoInTitleBar(); // it replaces your icon
                controller.updateTitleBarTexts();
                refreshOptionsMenu();

                controller.onUpdateFloatingActionMenu();
            }catch (Throwable e){
                CmnUtils.handleException(e);
            }
        }
    }

    public void setLogoInTitleBar() {
        if(controller != null && titleBar != null) {
            // With a custom toolbar view the logo goes into its action_bar_logo image if present,
            // since createCustomBar blanked the toolbar's own logo.
            if (hasCustomToolbarView()) {
                ImageView logoImg = titleBar.findViewById(R.id.action_bar_logo);
                if(logoImg != null)
                    logoImg.setImageDrawable(controller.titleBarLogo);
            } else
                titleBar.setLogo(controller.titleBarLogo);
        }
    }

    public void setTitleInTitleBar(CharSequence title) {
        if(controller != null && titleBar != null) {
            // Same split as the logo: the custom view's action_bar_title when one is shown, else
            // the toolbar title.
            if (hasCustomToolbarView()) {
                TextView titleTv = titleBar.findViewById(R.id.action_bar_title);
                if(titleTv != null)
                    titleTv.setText(title);
            }else
                titleBar.setTitle(title);
        }
    }
    public void setSubTitleInTitleBar(CharSequence subTitle) {
        if (controller != null && titleBar != null) {
            if (hasCustomToolbarView()) {
                TextView subTitleTv = titleBar.findViewById(R.id.action_bar_subtitle);
                if (subTitleTv != null)
                    subTitleTv.setText(subTitle);
            } else
                titleBar.setSubtitle(subTitle);
        }
    }

    public void refreshOptionsMenu(){
        // Acts only when FlexActivity.useToolbarMenu is set; the controller refills the menu from
        // scratch on each call.
        if (controller != null && titleBar != null && FlexActivity.useToolbarMenu) {
            try {
                Menu optionsMenu = titleBar.getMenu();
                if (optionsMenu != null) {
                    optionsMenu.clear(); // otherwise items are added again on every refresh
                    controller.onFillOptionsMenu(optionsMenu);
                }
            }catch (NoClassDefFoundError e){
                // Missing classes get their own handler before the general throwable case.
                CmnUtils.handleNoClassDefFoundError(e);
            }catch (Throwable e){
                CmnUtils.handleException(e);
            }
        }
    }

    /**
     * Called right after inflation with the outer view and the saved state, which is null on first
     * creation, before any controller is attached.
     */
    protected abstract void bindToView(View viewObj, Bundle savedInstanceState);

    /*
    //%%%%%%%   TOOL BARS HELPERS
     */

    public void setTitlebarColors(int[] colors) {
        // Null, empty input or a missing toolbar does nothing. One color sets a flat background;
        // two or more make a top-to-bottom gradient, so {red, blue} is red at the top fading to
        // blue.
        if(titleBar != null && colors != null && colors.length>= 1) {
            if(colors.length == 1){
                titleBar.setBackgroundColor(colors[0]);
            }else {
                // An existing TOP_BOTTOM GradientDrawable is recolored in place on API 16 and up;
                // otherwise a new gradient drawable replaces the background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                 && titleBar.getBackground() instanceof GradientDrawable
                 && ((GradientDrawable) titleBar.getBackground()).getOrientation() == GradientDrawable.Orientation.TOP_BOTTOM)
                ((GradientDrawable) titleBar.getBackground()).setColors(colors);
                else {
                    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    titleBar.setBackgroundDrawable(gd);
                }
            }
        }
    }

    public void removeCustomBar(){
        // Does nothing unless a custom view is shown. After removal updateTitleBar refills the
        // toolbar's own logo and titles, and a nav icon hidden by createDoneBar is brought back.
        if(titleBar != null && titleBarCustomView != null) {
            titleBar.removeView(titleBarCustomView);
            titleBarCustomView = null;
            titleBarCustomViewResID = 0;
            updateTitleBar();
            if(!showNavIcon && controller != null && controller.activity != null) {
                showNavIcon = true;
                controller.activity.scheduleReparentNavIconTask();
            }
        }
    }
    public void createCustomBar(int resourceID){
        // create the custom view in the ActionBar
        if(titleBar != null) {
            // Removing first keeps at most one custom view on the toolbar.
            removeCustomBar();
            LayoutInflater li = (LayoutInflater) titleBar.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            titleBarCustomView = li.inflate(resourceID, null);

            titleBarCustomViewResID = resourceID;
            titleBar.addView(titleBarCustomView);

            // The custom layout carries its own logo and title fields, so the toolbar's are
            // blanked.
            titleBar.setLogo(null);
            titleBar.setTitle(null);
            titleBar.setSubtitle(null);
        }
    }
    public void createDoneBar(View.OnClickListener listener){
        // create the custom view in the ActionBar
        if(titleBar != null) {
            createCustomBar(R.layout.actionbar_custom_view_done);

            View bbVRef = titleBar.findViewById(R.id.actionbar_done);
            bbVRef.setOnClickListener(listener);

            updateTitleBar();
            // The done button takes the nav icon's place, so the icon stays hidden until
            // removeCustomBar.
            if(showNavIcon && controller != null && controller.activity != null) {
                showNavIcon = false;
                controller.activity.scheduleReparentNavIconTask();
            }
        }
    }

    public SearchView createSearchBar(){
        createCustomBar(R.layout.actionbar_search);

        updateTitleBar();

        SearchView searchView = titleBar.findViewById(R.id.search_edit);
        // Not iconified, so the search field appears as an open text box and takes focus at once.
        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();

        return searchView;
    }

    public boolean hasCustomToolbarView(){
        return titleBarCustomView != null;
    };

    /*
    //%%%%%%%
     */

    public void onFragmentOnTheRightChanged(JsonObject fragJsonArgs) {
    }

    public void preDispatchTouchEvent(MotionEvent ev){
    }
}
