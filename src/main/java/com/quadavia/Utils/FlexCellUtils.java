/*
 * Builds list-cell descriptions for users and keeps a displayed list of users up to date. userCell
 * picks the cell image in priority order: a local, current profile picture (only when isSelf is
 * set), then a remote thumbnail URL, then text made from the name. UserIDFetcher asks its listener
 * for IDs, loads each user locally and displays them at once, and when data is missing or stale
 * and fetching is allowed it requests user info on a network worker. The response is handled on
 * the main thread: users are updated and saved, profile pictures are deleted or downloaded, and
 * the list is shown again without another fetch. FilesChangedEvent reaches the fetcher only
 * between onResume and onPause, which register it with the EventBus.
 */
package com.quadavia.Utils;

import android.text.TextUtils;

import com.quadavia.Controllers.API;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.Sync.ServerItem;
import com.quadavia.Controllers.Sync.ServerSnapshotData;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.Events.FilesChangedEvent;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.SharePref;
import com.quadavia.Model.WishDB;
import com.quadavia.R;
import com.quadavia.WishExploreApp;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility functions for creating list cells from specific types of data.
 */
public class FlexCellUtils {
    /**
     * Returns null for a null user.
     */
    public static FlexCellDesc userCell(WishUser user, boolean isSelf) {
        if (user == null)
            return null;
        FlexCellDesc.ImgData imgData = null;
        String phoneNumber = user.phone;
        if (isSelf) {
            WishUser loggedInUser = LoginController.getLoggedInUser();
            // Precondition for isSelf: LoginController.getLoggedInUser() must return a user. For
            // the logged-in user the picture item ID is built from null rather than from the user
            // object.
            ItemID itemID = ItemID.profileJpgItemID(user.getUserID() == loggedInUser.getUserID()  ?  null:user);
            ServerSnapshotData snapshotData = new ServerSnapshotData(itemID);
            boolean fileExists = itemID.fileExists();
            // The local picture is used only if it exists and its snapshot revision is at least
            // profileJpgRev. For example, local revision 3 against profileJpgRev 4 falls through
            // to the remote thumbnail.
            boolean snapshotIsUptodate = snapshotData.localSnapshotRev() >= user.profileJpgRev;
            if (fileExists && snapshotIsUptodate)
                imgData = new FlexCellDesc.LocalUserImgData(itemID, null);
        }
        if (imgData == null && !TextUtils.isEmpty(user.thumbnailUrl))
            imgData = new FlexCellDesc.RemoteImgData(user.thumbnailUrl, true, false);
        if (imgData == null)
            imgData = new FlexCellDesc.TextImgData(user.getName());
        // A null name shows as "?"; the phone number becomes the subtext and the user object is
        // stored as the cell's tag.
        String heading = user.getName();
        if (heading == null)
            heading = "?";
        FlexCellDesc cell = FlexCellDesc.cellWithImgTextAndSubtext(imgData, heading, phoneNumber);
        cell.setTag(user);
        return cell;
    }


    /**
     * getUserIDsToDisplay is asked again after each server response, so the displayed IDs may
     * change between the request and the redisplay.
     */
    public static interface OnUserFetchListener {
        void displayUsers(List<WishUser> userList);
        List<String> getUserIDsToDisplay();
    }

    public static class UserIDFetcher {
        /**
         * Time of the last handled server response; null until the first one, which forces a
         * fetch.
         */
        Date lastFetch = null;
        OnUserFetchListener controller;
        public UserIDFetcher(OnUserFetchListener controller) {
            this.controller = controller;
        }

        public void showUsers(boolean fetchLatest) {
            List<String> userIDs = controller.getUserIDsToDisplay();
            showUsersWithIDs(userIDs, fetchLatest, null);
        }

        /**
         * imgUrlMap is passed only on the redisplay after a response, and then it overwrites every
         * user's thumbnailUrl, with null for IDs that have no thumbnail. A null or empty ID list
         * still calls displayUsers, with an empty list.
         */
        void showUsersWithIDs(List<String> userIDs, boolean fetchFromServer, Map<String,String> imgUrlMap) {
            ArrayList<WishUser> userList = new ArrayList<>();
            if (userIDs != null && !userIDs.isEmpty()) {
                // refetch when the last fetch is older than 10 minutes
                boolean fetchLatest = lastFetch==null
                        || new Date().getTime() - lastFetch.getTime() > 10 * 60 * 1000;
                for (String userID : userIDs) {
                    WishUser user = WishUser.loadWithID(userID);
                    // A user with no local record is shown as an empty placeholder and forces one
                    // fetch for the whole list.
                    if (user == null) {
                        user = WishUser.createEmptyUserWithID(userID);
                        fetchLatest = true;
                    }
                    // This check runs only while fetchLatest is false, so once it turns true it
                    // stays true for the rest of the loop. A user forces a fetch when its picture
                    // revision is above 0 and the local snapshot hasn't reached it.
                    if (!fetchLatest) {
                        ItemID itemID = ItemID.profileJpgItemID(user);
                        ServerSnapshotData snapshotData = new ServerSnapshotData(itemID);
                        boolean snapshotIsUptodate = snapshotData.localSnapshotRev() >= user.profileJpgRev;
                        fetchLatest = user.profileJpgRev > 0  &&  !snapshotIsUptodate;
                    }
                    if (imgUrlMap != null)
                        user.thumbnailUrl = imgUrlMap.get(userID);
                    userList.add(user);
                }
                // One request covers all IDs, and users still without a name show the localized
                // loading text until the response arrives.
                if (fetchLatest  &&  fetchFromServer) {
                    fetchFromService(userIDs);
                    String loadingMsg = WishExploreApp.getApp().getString(R.string.loading);
                    for (WishUser user : userList) {
                        if (user.getName() == null)
                            user.setName(loadingMsg);
                    }
                }

            }
            controller.displayUsers(userList);
        }

        /**
         * Runs on the network worker. A null response shows an error toast and a null user list is
         * ignored; a list is posted to the main-thread handler, so onUserInfoReceived and the
         * listener run there.
         */
        void fetchFromService(final List<String> userIDs) {
            MyThreads.networkWorker2.schedule(new MyThreads.Action0_1<List<String>> (userIDs) {
                @Override
                public void call_secure (List<String> userIDs) throws Exception {
                    API.UserResponse userResponse = API.v1().getUsersInfo(userIDs);
                    if (userResponse == null)
                        CmnUtils.makeAndShowToast(R.string.error_failed_get_users);
                    else {
                        final ArrayList<API.UserInfo> infoList = userResponse.users;
                        if (infoList != null) {
                            MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable1<List<API.UserInfo>> (infoList) {
                                @Override
                                public void run_secure (List<API.UserInfo> infoList) {
                                    onUserInfoReceived(infoList);
                                }
                            });
                        }
                    }
                }
            });
        }

        /**
         * The fetch time is recorded first. The closing showUsersWithIDs passes
         * fetchFromServer=false, so a response can never trigger another request.
         */
        void onUserInfoReceived(List<API.UserInfo> infoList) {
            lastFetch = new Date();
            HashMap<String, String> imgUrlMap = new HashMap<>();
            for (API.UserInfo info : infoList) {
                if (info.thumbnail != null)
                    imgUrlMap.put(info.id, info.thumbnail);
                WishUser user = WishUser.loadWithID(info.id);
                if (user == null)
                    user = WishUser.createEmptyUserWithID(info.id);
                // A server message becomes a parenthesised suffix on the name. An existing name
                // ending in ")" is cut at its first "(" and trailing space is trimmed, so suffixes
                // don't pile up: "Ann (old)" with message "away" becomes "Ann (away)". "unknown
                // user" is first replaced with localized text, and an empty name leaves only the
                // suffix.
                if (info.message != null) {
                    if (info.message.equals("unknown user"))
                        info.message = WishExploreApp.getApp().getString(R.string.unknown_or_deleted);

                    info.message = "(" + info.message + ")";
                    String name = info.name;
                    if (TextUtils.isEmpty(info.name))
                        name = info.name = user.getName();
                    if (name == null)
                        name = "";
                    if (name.endsWith(")")) {
                        int index = name.indexOf('(');
                        if (index >= 0)
                            name = name.substring(0, index);
                    }
                    name = StringUtils.trimRight(name);
                    info.name = name;
                    if (!TextUtils.isEmpty(name))
                        info.name += " ";
                    info.name += info.message;
                }
                // The user is saved only when copyFrom reports a change.
                if (user.copyFrom(info))
                    user.saveToFile(WishUser.getUserFile(user.getUserID()));

                //<imagecode>
                if (!info.id.equals(LoginController.getLoggedInUserID())) {
                    ServerSnapshotData snapshotData = new ServerSnapshotData(ItemID.profileJpgItemID(user));
                    if (snapshotData.localSnapshotRev() < user.profileJpgRev) {
                        if (user.profileJpgDel) {
                            WishDB.Access access = null;
                            try {
                                access = WishDB.writeLock("image update (FC.UIR)", false);
                                File file = access.fileForID(snapshotData.itemID);
                                file.delete();
                                snapshotData.saveServerSnapshot(user.profileJpgRev, "0");
                            }
                            catch (Throwable ex) {
                            }
                            // The lock is released here if it was obtained, even when the deletion
                            // threw.
                            if (access != null)
                                access.unlock();
                        }
                        else {
                            ServerItem item = new ServerItem(snapshotData.itemID, user.profileJpgRev, false);
                            WishExploreApp.getSyncService().startDL(item);
                        }
                    }
                }
                //</imagecode>
            }
            showUsersWithIDs(controller.getUserIDsToDisplay(), false, imgUrlMap);
        }

        public void onResume() {
            EventBus.getDefault().register(this);
        }

        public void onPause() {
            EventBus.getDefault().unregister(this);
        }

        /**
         * Events without changed files are ignored. A change to the share preferences reloads with
         * a server fetch. Otherwise the list is redisplayed without fetching, and only when some
         * contact's profile picture is among the changed files.
         */
        public void onEventMainThread(FilesChangedEvent event) {
            try {
                List<ItemID> changedFiles = event.getChangedFiles();
                if (changedFiles.isEmpty())
                    return;
                boolean reloadAll = false;
                boolean found = false;
                if (changedFiles.contains(SharePref.sharePrefID))
                    found = reloadAll = true;
                if (!found) {
                    SharePref sharePref = SharePref.load();
                    Iterable<String> contacts = sharePref.getContacts();
                    for (String userID : contacts) {
                        WishUser user = WishUser.loadWithID(userID);
                        if (user != null &&  event.containsProfileJpg(user)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (found)
                    showUsers(reloadAll);
            }
            catch (Throwable ex) {
                CmnUtils.handleException(ex);
            }
        }
    }

}
