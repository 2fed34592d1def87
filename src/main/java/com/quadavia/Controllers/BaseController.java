/*
 * Holds the per-screen state and lifecycle hooks for one fragment, and builds that fragment by
 * reading its own generic superclass to find the second type argument. Subclasses override the
 * empty hooks, such as menus, back, activity results and dialog building. pauseController and
 * resumeController wrap the pause and resume hooks, flip isPaused and report a screen view.
 * createArgs travels as JSON text in the fragment's arguments under "fragmentCArgs", and is also
 * stored on the activity before it starts another activity for a result.
 */
package com.quadavia.Controllers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonObject;
import com.mapsaurus.paneslayout.PanesLayout;
import com.quadavia.FlexActivity;
import com.quadavia.FlexList.Model.FlexCellAdapter;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Views.FlexListViewFragment;
import com.quadavia.Views.WEFragment;
import com.quadavia.WishExploreApp;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class BaseController<ActivityT extends FlexActivity, FragmentT extends WEFragment>
{
  /**
   * Set from outside this class; startNewActivityForResult and showNextFragment do nothing while
   * it is null.
   */
  public ActivityT activity = null;
  FragmentT fragment = null;

  public FragmentT getFragment()
  {
    return fragment;
  }

  public void setFragment(FragmentT fragment)
  {
    this.fragment = fragment;
  }

  /**
   * Starts true; resumeController clears it and pauseController sets it again, and showDialog only
   * proceeds while it is true.
   */
  public boolean isPaused = true;
  public Drawable titleBarLogo = null;
  public int titleID = R.string.app_name;
  /**
   * Read by createFragment to choose the fragment's outer layout.
   */
  enum TitleBarMode { withoutTitleBar, withTitleBar, overlappingTitleBar, withTitleBarAndTabs }
  public TitleBarMode titleBarMode = TitleBarMode.withTitleBar;
  public JsonObject createArgs = null;
  /**
   * A value of -1 means not yet registered; getDialogFragmentID registers lazily and caches the
   * result here.
   */
  private int dialogFragmentID = -1;

  public static final int MENU_EDIT = 101;
  public static final int MENU_DELETE_SUBITEM = 102;
  public static final int MENU_MOVE_SUBITEM = 103;
  public static final int MENU_COPY_ITEM = 104;

  /**
   * Read by createPaneInfo: a modal pane takes the full width and does not move with touch.
   */
  public boolean modalFragment = false;
  public boolean transparentOnOverlap = false;
  public FlexCellAdapter listAdapter = new FlexCellAdapter();
  public boolean showListDividers = true;

  public BaseController()
  {
  }

  public boolean refillView()
  {
    return false;
  }

  public View getViewToFocus()
  {
    return null;
  }

  protected void onResumeController()
  {
  }

  public void onUpdateFloatingActionMenu()
  {
  }

  protected void onPauseController()
  {
  }

  public void onFillOptionsMenu(Menu menu)
  {
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    return false;
  }

  public boolean onBack()
  {
    return false;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
  }

  public void onCancelDialog()
  {
  }

  public void onCreatingDialog(final AlertDialog.Builder dialogBuilder)
  {
  }

  /**
   * The early return means a dialog is only shown while this controller is paused, not while it is
   * showing. titleBarMode is set before createFragment because createFragment reads it to choose
   * the dialog's layout.
   */
  public void showDialog(final FragmentActivity fragmentActivity)
  {
    if (!isPaused)
      return;

    //- create the dialog fragment and show it
    titleBarMode = TitleBarMode.withoutTitleBar;

    final WEFragment dialogFragment = createFragment();
    if (dialogFragment.getArguments() == null)
      dialogFragment.setArguments(new Bundle());

    // The string is empty only when writeArgsIntoFragment wrote nothing because createArgs was
    // null. Such a fragment gets the ID under which this controller is registered with
    // ControllerHub instead.
    if (TextUtils.isEmpty(dialogFragment.getArguments().getString("fragmentCArgs")))
      dialogFragment.getArguments().putInt("dialogFragmentID", getDialogFragmentID());

    dialogFragment.showFragmentAsDialog(fragmentActivity);
  }

  public void dismissDialog()
  {
    if (this.fragment != null)
      this.fragment.dismiss();
  }

  //-----------------------------------------------------------------------------------------------

  public void prepareDialogForSoftKeyboard()
  {
    if (this.fragment != null)
    {
      final Dialog dlg = this.fragment.getDialog();
      if (dlg != null)
        CmnUtils.prepareWindowForSoftKeyboard(dlg.getWindow());
    }
  }

  /**
   * Uses the concrete subclass's class name as both the Answers content type and the Analytics
   * screen name, so each controller type counts as its own screen.
   */
  public void track()
  {
    final String name = getClass().getName();

    Answers.getInstance().logContentView(new ContentViewEvent().putContentType(name));

    WishExploreApp.tracker.setScreenName(name);
    WishExploreApp.tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  public void pauseController()
  {
    onPauseController();
    // The flag is set after the hook, so onPauseController still sees isPaused as false.
    this.isPaused = true;
  }

  public void resumeController()
  {
    //-------------------------------------------
    //- resume the Controller
    this.isPaused = false;

    // Failures in the hook or in tracking are handled here, so the title bar update below still
    // runs.
    try
    {
      onResumeController();

      track();
    }
    catch (Throwable e)
    {
      CmnUtils.handleException(e);
    }

    // Needs fragment to be set before the controller is resumed.
    fragment.updateTitleBar();
  }

  public String getTitle()
  {
    return WishExploreApp.getApp().getString(this.titleID);
  }

  public void updateTitleBarTexts()
  {
    this.fragment.setTitleInTitleBar(this.getTitle());
  }

  /**
   * The first call registers this controller and stores the returned ID; later calls return the
   * stored ID as long as it is not negative.
   */
  public int getDialogFragmentID()
  {
    if (this.dialogFragmentID < 0)
      this.dialogFragmentID = ControllerHub.registerDialogFragment(this);

    return this.dialogFragmentID;
  }

  public PanesLayout.PaneInfo createPaneInfo()
  {
    final PanesLayout.PaneInfo paneInfo = new PanesLayout.PaneInfo();

    // For example, modalFragment true gives moveWithTouch false and useFullWidth true.
    paneInfo.moveWithTouch = !this.modalFragment;
    paneInfo.useFullWidth = this.modalFragment;
    paneInfo.type = 0;
    paneInfo.transparentOnOverlap = this.transparentOnOverlap;

    return paneInfo;
  }

  public WEFragment createFragment()
  {
    WEFragment weFragment = null;

    try
    {
      Class fragmentClass = null;

      //- find the FragmentT (second type argument of this class) and instantiate it
      Class tempClass = this.getClass();
      // Walks up at most three classes. For ContactsController, the first generic superclass is
      // BaseController<MainActivity, FlexListViewFragment>, so index 1 yields
      // FlexListViewFragment. A raw subclass of it moves one level up and finds the same argument.
      for (int i = 0; i < 3 && tempClass != null; i++, tempClass = tempClass.getSuperclass())
      {
        final Type type = tempClass.getGenericSuperclass();
        if (type instanceof ParameterizedType)
        {
          fragmentClass = (Class)((ParameterizedType)type).getActualTypeArguments()[1];
          //- found!
          break;
        }
      }

      // Used when no parameterized superclass is found within three levels.
      if (fragmentClass == null)
        fragmentClass = FlexListViewFragment.class;

      // Requires the fragment class to have a public no-argument constructor.
      weFragment = (WEFragment)fragmentClass.newInstance();

      //- set the layout for the outer view
      switch (titleBarMode)
      {
        case withoutTitleBar:
          weFragment.outerResourceID = R.layout.fragment_without_titlebar;
          break;
        case overlappingTitleBar:
          weFragment.outerResourceID = R.layout.fragment_with_overlap_titlebar;
          break;
        case withTitleBarAndTabs:
          weFragment.outerResourceID = R.layout.fragment_with_titlebar_and_tabs;
          break;
        default:
          weFragment.outerResourceID = R.layout.fragment_with_titlebar;
          break;
      }

      //- write the controller-creation args into the arguments
      writeArgsIntoFragment(weFragment);
    }
    catch (Throwable e)
    {
      // On any failure the error is handled and null, or a fragment not yet set up, is returned.
      CmnUtils.handleException(e);
    }

    return weFragment;
  }

  public void writeArgsIntoFragment(final WEFragment weFragment)
  {
    // With null createArgs nothing is written and any existing arguments stay untouched.
    if (this.createArgs != null)
    {
      if (weFragment.getArguments() == null)
        weFragment.setArguments(new Bundle());

      weFragment.getArguments().putString("fragmentCArgs", this.createArgs.toString());
    }
  }

  public void startNewActivityForResult(final Intent intent, final int request)
  {
    CmnUtils.Assert(BaseController.this.activity != null, "BC.sa1");
    CmnUtils.Assert(BaseController.this.createArgs != null, "BC.sa2");

    if (this.activity != null)
    {
      // Stores this controller's creation args on the activity before starting, under the field
      // activityResultControllerID.
      this.activity.activityResultControllerID = this.createArgs;

      this.activity.startActivityForResult(intent, request);
    }
  }

  void showNextFragment(final JsonObject newControllerArgs)
  {
    // Hands the current fragment and the next controller's args to the activity.
    if (this.activity != null)
      this.activity.showFragment(this.fragment, newControllerArgs);
  }
}
