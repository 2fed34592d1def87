/*
 * Handles a submitted search ID from the search bar through to adding that user as a contact. The
 * trimmed query goes to search, which asks the server for that one ID on a network worker and
 * posts the answer to the main thread. There onUsersFound rebuilds foundUsers and refillView shows
 * one cell per found user, each with an add button. onClickAddContact then stores the user's ID
 * among the contacts in the share prefs and posts a local change for that file.
 */
package com.quadavia.Controllers;

import android.text.TextUtils;
import android.view.View;
import android.widget.SearchView;

import com.google.gson.JsonObject;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.Events.FilesChangedEvent;
import com.quadavia.FlexList.Model.FlexCellComponent;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.MainActivity;
import com.quadavia.Model.SharePref;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.FlexCellUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.FlexListViewFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds app users to add as friends. The server answers user info by user ID (it has no search by
 * name), so the search bar takes the ID a friend passes on. A found user is added to the friends
 * in the share prefs.
 */
public class UsersSearchController extends BaseController<MainActivity, FlexListViewFragment> {
    /**
     * Three states matter here: null means nothing has been searched yet, so the list stays blank;
     * an empty list means the server knew none of the IDs, so a single "unknown or deleted" cell
     * is shown.
     */
    List<WishUser> foundUsers = null;

    public static JsonObject arguments() {
        JsonObject rt = new JsonObject();
        rt.addProperty("class", UsersSearchController.class.getName());
        return rt;
    }

    public UsersSearchController(JsonObject createArgs) {
        titleID = R.string.button_add_contact;
    }

    @Override
    protected void onResumeController() {
        super.onResumeController();
        // The search bar is created only when the fragment has no custom toolbar view yet, so a
        // repeated resume does not add a second bar.
        if (!fragment.hasCustomToolbarView()) {
            SearchView searchView = fragment.createSearchBar();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    search(query.trim());
                    // Returning true marks the query as handled, so SearchView takes no default
                    // action of its own.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing alone never searches; only submitting does.
                    return false;
                }
            });
        }
        refillView();
    }

    void search(String userID) {
        // A query that is empty after trimming sends no request and leaves the list as it is.
        if (TextUtils.isEmpty(userID))
            return;
        MyThreads.networkWorker2.schedule(new MyThreads.Action0_1<String>(userID) {
            @Override
            public void call_secure(String userID) throws Exception {
                API.UserResponse response = API.v1().getUsersInfo(Collections.singletonList(userID));
                // On a failed call, only the toast appears; foundUsers and the list keep showing
                // the previous result.
                if (response == null || response.users == null) {
                    CmnUtils.makeAndShowToast(R.string.error_failed_get_users);
                    return;
                }
                // onUsersFound is run on the main thread because it changes foundUsers and the
                // list adapter.
                MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable1<List<API.UserInfo>>(response.users) {
                    @Override
                    public void run_secure(List<API.UserInfo> infos) {
                        onUsersFound(infos);
                    }
                });
            }
        });
    }

    /**
     * Users the server doesn't know come back with a message instead of data.
     */
    void onUsersFound(List<API.UserInfo> infos) {
        foundUsers = new ArrayList<>();
        for (API.UserInfo info : infos) {
            // Entries carrying a message, or no ID, are dropped. For example, a single unknown ID
            // yields an empty list and therefore the "unknown or deleted" cell.
            if (info.message == null && info.id != null) {
                WishUser user = WishUser.createEmptyUserWithID(info.id);
                user.copyFrom(info);
                foundUsers.add(user);
            }
        }
        // Without a fragment there is nothing to refill now; the next resume shows foundUsers
        // through refillView.
        if (fragment != null)
            refillView();
    }

    @Override
    public boolean refillView() {
        // The list is cleared first so that each call rebuilds it entirely from foundUsers.
        listAdapter.clear();
        if (foundUsers == null)
            return true;
        if (foundUsers.isEmpty())
            listAdapter.add(FlexCellDesc.cellWithText(activity.getString(R.string.unknown_or_deleted)));
        for (WishUser user : foundUsers) {
            FlexCellDesc cell = FlexCellUtils.userCell(user, false);
            // The cell and its right-hand button share one listener, so tapping either one adds
            // the contact.
            cell.cellController = onClickAddContact;
            cell.rightComponent = new FlexCellComponent.AddContactButton(onClickAddContact);
            listAdapter.add(cell);
        }
        return true;
    }

    /**
     * As in ActivityController: neither the logged-in user nor an existing friend is added again.
     */
    View.OnClickListener onClickAddContact = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View view) throws Exception {
            FlexCellDesc cell = fragment.listView.getFlexCellForChildView(view);
            WishUser user = cell != null ? cell.getTagAsUser() : null;
            // user is null when the tapped view does not belong to a user cell. A tap on the
            // logged-in user does nothing.
            if (user == null || user.getUserID().equals(LoginController.getLoggedInUserID()))
                return;
            SharePref sharePref = SharePref.load();
            // A user who is already a contact is neither saved again nor announced by an event.
            if (!sharePref.getContacts().contains(user.getUserID())) {
                // When addContact returns false, nothing is saved and no toast appears, but the
                // change event below is still posted.
                if (sharePref.addContact(user.getUserID())) {
                    sharePref.save();
                    CmnUtils.makeAndShowToast(R.string.contact_added);
                }
                // The event carries the share-prefs item's ID, marking that file as changed
                // locally.
                EventBus.getDefault().post(new FilesChangedEvent.LocalChanges(sharePref.id));
            }
        }
    };
}
