/*
 * A user record that joins the server's UserData with local sync state: last server time, dirty
 * items and the profile image's revision. Gson writes it to user.json in a per-user directory, and
 * the signed-in user's file uses the null ID. loadWithID maps the signed-in user's ID to that null
 * ID. copyFrom merges fresh server data and reports whether anything changed.
 */
package com.quadavia.Controllers.Sync;

import com.quadavia.Controllers.API;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.Loader;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class WishUser {
    API.UserData userData = new API.UserData();
    public String phone = null;
    public Date lastSyncServerTime;
    public DirtyItems dirtyItems = new DirtyItems();

    /**
     * Transient, so Gson neither saves nor loads it; it is null after loadFromFile until copyFrom
     * sets it.
     */
    public transient String thumbnailUrl = null;
    public int profileJpgRev = 0;
    public boolean profileJpgDel = false;

    public static class MeChanged {
    }

    public static File getUserFileForMe() {
        return getUserFile(null);
    }

    public static File getUserFile(String userID) {
        return new File(Loader.getUserDir(userID), "user.json");
    }

    public String getUserID() {
        return userData.id;
    }

    public String getSession() {
        return userData.session;
    }

    public String getName() {
        return userData.name;
    }
    public void setName(String name) {
        this.userData.name = name;
    }

    public int getMaxSubUsers() {
        return userData.maxSubUsers;
    }

    public List<String> getSubUsers() {
        return userData.subusers;
    }

    public List<API.UserData.ProviderData> getProviders() {
        return userData.provider;
    }

    public boolean isOfflineGuestUser() {
        return  userData.offlineUser;
    }

    public static WishUser createEmptyUserWithID(String userID) {
        WishUser u = new WishUser();
        u.userData.id = userID;
        return u;
    }

    /**
     * For the signed-in user, userID is already null when the id is filled in, so a file without
     * an id keeps a null id.
     */
    public static WishUser loadWithID(String userID) {
        if (userID != null && userID.equals(LoginController.getLoggedInUserID()))
            userID = null;

         WishUser user = loadFromFile(getUserFile(userID));
        if (user != null && user.userData.id == null) {
            user.userData.id = userID;
        }
         return  user;
    }

    /**
     * Returns null when no stream is available or reading or parsing fails.
     */
    public static WishUser loadFromFile(File file) {
        try (InputStream is = FileUtils.inputStreamForFile(file)) {
            return (is == null) ? null : CmnUtils.gson().fromJson(new InputStreamReader(is), WishUser.class);
        } catch (Throwable e) {
            CmnUtils.handleException(e);
            return null;
        }
    }

    public boolean saveToFile(File file) {
        return FileUtils.saveStringToFile(CmnUtils.gson().toJson(this), file);
    }

    /**
     * Returns true if the user data differed or the profile image's rev or del flag changed; a new
     * thumbnailUrl alone does not count.
     */
    public boolean copyFrom(API.UserData user) {
        boolean changed = false;
        if (!userData.equals(user)) {
            userData.copyFrom(user);
            changed = true;
        }

        if (user instanceof API.UserInfo) {
            API.UserInfo userInfo = (API.UserInfo)user;
            API.ItemsResponse.Element ele = null;
            if (userInfo.items != null) {
                // The profile image is looked up in the items map under the string form of its
                // item ID.
                ele = userInfo.items.get(ItemID.profileJpgItemID(this).toString());
            }
            if (ele != null && (profileJpgRev != ele.rev || profileJpgDel != ele.del)) {
                profileJpgRev = ele.rev;
                profileJpgDel = ele.del;
                changed = true;
            }

            this.thumbnailUrl = userInfo.thumbnail;
        }

        return changed;
    }

    /**
     * Two nulls are equal, since both stand for the signed-in user. Null and non-null are never
     * equal. Otherwise IDs are compared, and two null IDs also match.
     */
    public static boolean equalID(WishUser user1, WishUser user2) {
        if (user1 == null) return user2 == null;
        if (user2 == null) return false;
        return Objects.equals(user1.getUserID(), user2.getUserID());
    }
}
