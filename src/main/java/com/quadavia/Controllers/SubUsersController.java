/*
 * Manages the logged-in user's sub-users as a list: the main profile cell with a quota subtitle, a
 * spacer, then one cell per sub-user. The "edit" flag in the constructor's JSON selects a plain or
 * an edit-mode instance, and switching between them replaces the controller via arguments(). The
 * class implements FlexCellUtils.OnUserFetchListener: getUserIDsToDisplay returns the sub-user IDs
 * and displayUsers turns WishUsers into cells. Adding, deleting and refreshing the main user run
 * on MyThreads.networkWorker. Their results go to LoginController's stored login, and list
 * rebuilds are posted back to the main thread.
 */
package com.quadavia.Controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.FlexList.Model.FlexCellViewHolder;
import com.quadavia.MainActivity;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.FlexCellUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.FlexListViewFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.functions.Action1;

public class SubUsersController extends BaseController<MainActivity, FlexListViewFragment> implements FlexCellUtils.OnUserFetchListener {
    /**
     * Set once from the constructor's params; the controller is replaced rather than toggled when
     * edit mode changes.
     */
    boolean editing = false;
    FlexCellUtils.UserIDFetcher userIDFetcher = new FlexCellUtils.UserIDFetcher(this);

    public SubUsersController(JsonObject params) {
        super();
        titleID = R.string.title_subusers;
        // A missing "edit" key means a plain instance, so arguments(false) and a bare params
        // object behave alike.
        editing = params.has("edit") && params.get("edit").getAsBoolean();
    }

    /**
     * Builds the params that ControllerHub.getController uses to create this controller; "class"
     * names the type and "edit" feeds the constructor.
     */
    static public JsonObject arguments(boolean editing) {
        JsonObject params = new JsonObject();
        params.addProperty("class", SubUsersController.class.getName());
        params.addProperty("edit", editing);
        return params;
    }

    /**
     * Both calls are needed after any change to the sub-user set: the fetcher redisplays the users
     * and the title bar is refreshed.
     */
    void reloadAndDisplay() {
        userIDFetcher.showUsers(!editing);
        fragment.updateTitleBar();
    }

    @Override
    public List<String> getUserIDsToDisplay() {
        WishUser mainUser = LoginController.getLoggedInUser();
        // A null sub-user list from the logged-in user is turned into an empty list, so callers
        // such as onFillOptionsMenu can call isEmpty without a null check.
        return mainUser.getSubUsers() == null ? new ArrayList<String>() : mainUser.getSubUsers();
        
    }

    @Override
    public void displayUsers(List<WishUser> users) {
        // The callback may arrive with no fragment attached; returning early avoids touching
        // views.
        if (fragment == null)
            return;
        List<FlexCellDesc> result = new ArrayList<>();
        WishUser mainUser = LoginController.getLoggedInUser();
        String subtitle;
        // For example, with a maximum of 5 and 2 sub-users the subtitle reads main_profile, then
        // ", 2/5 ", then title_subusers. A maximum of 0 or less shows no_subusers_possible
        // instead.
        if (mainUser.getMaxSubUsers() > 0) {
            int numUsers = mainUser.getSubUsers() == null ? 0 : mainUser.getSubUsers().size();
            subtitle = activity.getString(R.string.main_profile) + ", " + numUsers + "/" + mainUser.getMaxSubUsers() +
                    " " + activity.getString(R.string.title_subusers);
        } else {
            subtitle = activity.getString(R.string.no_subusers_possible);
        }
        FlexCellDesc userCell = FlexCellUtils.userCell(mainUser, true);
        userCell.Subtitle = subtitle;
        result.add(userCell);
        // The main cell takes position 0 and this 10dp spacer position 1, so sub-user cells start
        // at position 2. The selection positions used for deletion index into this same adapter
        // order.
        result.add(FlexCellDesc.separator((int) CmnUtils.dpToPx(10)));
        if (users != null) {
            for (WishUser user : users) {
                FlexCellDesc cell = FlexCellUtils.userCell(user, true);
                cell.Subtitle = activity.getString(R.string.sub_profile);
                // Only sub-user cells get userCellController; the main profile cell and the spacer
                // have none.
                cell.cellController = userCellController;
                result.add(cell);
            }
        }
        // Rebuilds the adapter from scratch on every call, so repeated fetches never leave
        // duplicate cells.
        listAdapter.clear();
        listAdapter.addAll(result);
    }

    boolean isToolbarInEditMode() {
        // A pending selection puts the toolbar in edit mode even in a plain instance.
        return editing || fragment.getSelectionSupport().hasSelection();
    }

    @Override
    public void onFillOptionsMenu(Menu menu) {
        if (!isToolbarInEditMode()) {
            // The Edit action appears only in a plain instance that has at least one sub-user to
            // edit.
            if (!editing && ! getUserIDsToDisplay().isEmpty())
                MenuItemCompat.setShowAsAction(menu
                                .add(0, R.id.OptMenuEdit, 0, R.string.action_edit)
                                .setIcon(R.drawable.b_edit140_w),
                        MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
        else {
            MenuItemCompat.setShowAsAction(menu
                            .add(0, R.id.OptMenuDel, 0, R.string.action_del)
                            .setIcon(android.R.drawable.ic_menu_delete),
                    MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            // Called only in edit mode, after the Delete item has been added.
            fragment.getSelectionSupport().updateToolbarIcon();
        }
    }

    @Override
    public void onUpdateFloatingActionMenu() {
        WishUser mainUser = LoginController.getLoggedInUser();
        int numUsers = mainUser.getSubUsers() == null ? 0 : mainUser.getSubUsers().size();
        // Hides the add button in edit mode or when the quota is reached. With a maximum of 0,
        // numUsers 0 >= 0 holds, so the button never appears.
        if (isToolbarInEditMode() || (numUsers >= mainUser.getMaxSubUsers())) {
            fragment.removeFloatingActionMenu();
        } else {
            FloatingActionButton button = (FloatingActionButton) fragment.setFloatingActionMenu(R.layout.fam_addbutton);
            // setFloatingActionMenu may return null, in which case no listener is attached.
            if (button != null) {
                button.setOnClickListener(onClickAddSubUser);
            }
        }
    }

    /**
     * Creates a sub-user named name on the network worker while a "progress" view covers the list.
     */
    void addSubUser(String name) {
        fragment.showProgress(activity.getString(R.string.preparingAccount), "progress");
        MyThreads.networkWorker.schedule(new MyThreads.Action0_1<String>(name) {
            @Override
            public void call_secure(String name) throws Exception {
                API.UserData additionalData = new API.UserData();
                additionalData.name = name;
                API.UserData result;
                try {
                    result = API.v1().addSubUser(additionalData);
                    WishUser me = LoginController.getLoggedInUser();
                    // The server's answer is copied into the stored login only when its id equals
                    // the logged-in user's ID. The login is saved only when copyFrom reports a
                    // change.
                    if (me != null && me.getUserID().equals(result.id))
                        if (me.copyFrom(result))
                            LoginController.saveCurrentLogin();
                } catch (Throwable e) {
                    API.ErrorResponse errorResponse = CmnUtils.deserializeErrorResponse(e);
                    if (errorResponse != null && errorResponse.message != null)
                        CmnUtils.makeAndShowToast(errorResponse.message);
                    else
                        CmnUtils.makeAndShowToast("Cannot create user");
                    // Rethrowing after the toast skips the reload posted below, so a failed add
                    // leaves the list as it was.
                    throw e;
                } finally {
                    // Runs on success and failure alike, so the progress view is always removed.
                    fragment.removeAlternativeView("progress");
                }
                // The reload is posted to the main thread because it updates the adapter and title
                // bar.
                MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable0() {
                    @Override
                    public void run_secure() {
                        reloadAndDisplay();
                    }
                });
            }
        });
    }

    /**
     * Asks for a name in an edit dialog, then hands it to addSubUser.
     */
    View.OnClickListener onClickAddSubUser = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View v) {
            CmnUtils.showEditDlg(activity, new Action1<String>() {
                @Override
                public void call(String name) {
                    addSubUser(name);
                }
            });
        }
    };

    public View.OnClickListener userCellController = new FlexCellController() {
        @Override
        public void onClick_secure(View v) {
            // In edit mode a tap only toggles the tapped row's selection; no popup is shown.
            if (isToolbarInEditMode()) {
                fragment.getSelectionSupport().toggleSelected(fragment.listView.getFlexCellPositionForChildView(v));
                return;
            }
            FlexCellDesc cell = fragment.listView.getFlexCellForChildView(v);
            final WishUser clickedUser = cell == null ? null : cell.getTagAsUser();
            if (clickedUser == null)
                return;
            PopupMenu popup = new PopupMenu(activity, v);
            // The string resource ID also serves as the menu item ID; the popup offers only this
            // one entry.
            popup.getMenu().add(0, R.string.login_with_profile, 0, R.string.login_with_profile);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // Failures are passed to CmnUtils.handleException, and the click still
                        // counts as handled.
                        LoginController.logOutUser(activity, clickedUser, false, false);
                    } catch (Throwable e) {
                        CmnUtils.handleException(e);
                    }
                    return true;
                }
            });
            popup.show();
        }

        @Override
        public boolean shouldShowSelected(FlexCellDesc cell, FlexCellViewHolder holder, JsonObject appState) {
            // In edit mode the highlight follows the selection state.
            if (isToolbarInEditMode())
                return fragment.getSelectionSupport().isSelected(holder.getPosition());
            WishUser cellUser = cell == null ? null : cell.getTagAsUser();
            // Outside edit mode, the cell whose user ID equals appState's "user_id" is
            // highlighted. A null appState or a cell without a user gives no highlight.
            return appState != null && cellUser != null && cellUser.getUserID().equals(CmnUtils.attrAsString(appState, "user_id"));
        }

        @Override
        public BaseController getFragmentController() {
            return SubUsersController.this;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.OptMenuEdit:
                // Edit mode is entered by swapping in a new instance built with edit=true.
                fragment.replaceController(ControllerHub.getController(arguments(true)));
                return true;
            case R.id.OptMenuDel:
                // Nothing is deleted unless the positive button is pressed; dismissing the dialog
                // keeps the selection.
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.confirm_delete)
                        .setPositiveButton(R.string.action_del, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteSelectedSubItems();
                            }
                        })
                        .show();
                return true;
            default:
                return false;
        }
    }

    /**
     * The progress view stays up for the whole chain; deleteNextLastSelectedSubItem removes it at
     * the end or on failure.
     */
    void deleteSelectedSubItems() {
        fragment.showProgress(activity.getString(R.string.loading), "progress");
        deleteNextLastSelectedSubItem();
    }

    void deleteNextLastSelectedSubItem() {
        // Deletes one selected item at a time, starting with the highest position; the next one follows after the server answered
        List<Integer> allSelected = fragment.getSelectionSupport().getSelectedPositions();
        if (allSelected.isEmpty()) {
            fragment.removeAlternativeView("progress");
            reloadAndDisplay();
            return;
        }
        Collections.sort(allSelected); // else it may not be the last in the array
        // Using the highest position means removing that row below does not shift any lower
        // selected position. For example, with positions {2, 4}, position 4 goes first and 2 still
        // points to its cell.
        int lastPos = allSelected.get(allSelected.size() - 1);
        FlexCellDesc cell = listAdapter.getItem(lastPos);
        if (cell != null)
            deleteCellData(cell, lastPos);
        // Deselects and removes the row at once, without waiting for the server, so the next step
        // sees one fewer selected position.
        fragment.getSelectionSupport().setSelected(lastPos, false);
        listAdapter.remove(lastPos);
    }

    /**
     * Deletes the cell's user on the server, then continues or ends the deletion chain on the main
     * thread.
     */
    void deleteCellData(final FlexCellDesc cell, final int pos) {
        MyThreads.networkWorker.schedule(new MyThreads.Action0_2<FlexCellDesc, Integer>(cell, pos) {
            @Override
            public void call_secure(FlexCellDesc cell, Integer posInteger) {
                try {
                    WishUser user = cell.getTagAsUser();
                    API.UserData result = API.v1().deleteUser(user);
                    WishUser me = LoginController.getLoggedInUser();
                    // Only an answer whose id matches the logged-in user continues the chain. Its
                    // data is copied into the stored login first.
                    if (me != null && me.getUserID().equals(result.id)) {
                        if (me.copyFrom(result))
                            LoginController.saveCurrentLogin();
                        MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable0() {
                            @Override
                            public void run_secure() {
                                deleteNextLastSelectedSubItem();
                            }
                        });
                        // Returning here skips the cleanup below, so the chain goes on with the
                        // next selected row.
                        return;
                    }
                } catch (Throwable e) {
                    API.ErrorResponse errorResponse = CmnUtils.deserializeErrorResponse(e);
                    if (errorResponse != null && errorResponse.message != null)
                        CmnUtils.makeAndShowToast(errorResponse.message);
                    else
                        CmnUtils.makeAndShowToast("Cannot delete user");
                }
                // general error
                MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable0() {
                    @Override
                    public void run_secure() {
                        fragment.removeAlternativeView("progress");
                        reloadAndDisplay();
                    }
                });

            }
        });
    }

    @Override
    public void onResumeController() {
        super.onResumeController();
        // Selection must be enabled before getSelectionSupport() is used on the next line.
        fragment.enableSelectionSupport(true);
        // Only a plain instance lets a selection switch the toolbar; an edit instance shows the
        // done bar instead.
        fragment.getSelectionSupport().allowToChangeToolbar = !editing;
        userIDFetcher.onResume();
        if (editing) {
            // The done bar leaves edit mode by swapping in a plain instance.
            fragment.createDoneBar(new MyThreads.View_OnClickListener() {
                @Override
                public void onClick_secure(View v) {
                    fragment.replaceController(ControllerHub.getController(arguments(false)));
                }
            });
        }
        // Shows the cached sub-users at once; the network refresh below may redraw them.
        reloadAndDisplay();

        MyThreads.networkWorker.schedule(new MyThreads.Action0_0() { // making sure the main user with subusers is up to date
            @Override
            public void call_secure() {
                API.UserData user;
                try {
                    // Fetches the logged-in user again; a redraw is posted only when copyFrom
                    // reports that the data changed.
                    user = API.v1().getUser(null);
                    WishUser me = LoginController.getLoggedInUser();
                    if (me != null && me.getUserID().equals(user.id)) {
                        if (me.copyFrom(user)) {
                            LoginController.saveCurrentLogin();
                            MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable0() {
                                @Override
                                public void run_secure() {
                                    reloadAndDisplay();
                                }
                            });
                        }
                        return;

                    }
                } catch (Throwable e) {
                    API.ErrorResponse errorResponse = CmnUtils.deserializeErrorResponse(e);
                    if (errorResponse != null && errorResponse.message != null)
                        CmnUtils.makeAndShowToast(errorResponse.message);
                    else
                        CmnUtils.handleException(e);
                }
            }
        });
    }

    @Override
    protected void onPauseController() {
        super.onPauseController();
        // The selection is dropped on pause, so resuming never shows rows selected in an earlier
        // visit.
        fragment.getSelectionSupport().onItemsDropped();
        userIDFetcher.onPause();
    }
}
