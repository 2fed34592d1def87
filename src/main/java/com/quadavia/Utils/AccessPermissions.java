/*
 * Parses a semicolon-separated share string into a public-link flag plus a list of access groups,
 * and turns that state back into either a compact notation string or a readable, localized
 * summary. An empty notation stands for sharing with contacts only, and "private" means no groups,
 * so both directions treat these two cases specially. The group-edit methods change the same list
 * in place between parse and output.
 */
package com.quadavia.Utils;

import android.text.TextUtils;

import com.quadavia.R;
import com.quadavia.WishExploreApp;

import java.util.ArrayList;
import java.util.List;

public class AccessPermissions {
    public boolean accessWithPubLink = false;
    public List<String> accessGroups = new ArrayList<>();
    static String defaultShareLevel = "contacts";
    public AccessPermissions(String access) {
        // An empty or null input falls back to the default, so "" parses to the single group
        // "contacts"; "private" is dropped, leaving no groups.
        String access_str_arr[] = TextUtils.isEmpty(access) ? defaultShareLevel.split(";") : access.split(";");
        for(String a : access_str_arr) {
            if("pub_link".equals(a)) {
                accessWithPubLink = true;
            } else if(!"private".equals(a)) {
                accessGroups.add(a);
            }
        }
    }
    /**
     * Inverse of the constructor: ["contacts"] with no link gives "", no groups plus a link gives
     * "private;pub_link", and ["contacts"] plus a link gives "contacts;pub_link".
     */
    public String getShareNotation() {
        List<String> share_notation = new ArrayList<>(accessGroups);
        if(share_notation.isEmpty())
            share_notation.add("private");

        if(accessWithPubLink)
            share_notation.add("pub_link");

        if(share_notation.size() == 1 && share_notation.get(0).equals("contacts"))
            return "";

        String privacy_data = TextUtils.join(";", share_notation);
        return privacy_data;
    }
    @Override
    public String toString() {
        String privilege_str = "";
        boolean shared_with_public = false;
        for(String a : accessGroups) {
            if(!privilege_str.isEmpty()) {
                privilege_str += ", ";
            }
            if("contacts".equals(a)) {
                privilege_str += WishExploreApp.getApp().getString(R.string.shared_with_contacts);
            } else if("public".equals(a)) {
                privilege_str += WishExploreApp.getApp().getString(R.string.share_public);
                shared_with_public = true;
            } else {
                CmnUtils.AssertFalse("SP.gsl2");
                privilege_str += a;
            }
        }
        // The link label is left out when "public" is already listed, since the public label
        // covers it.
        if(accessWithPubLink && !shared_with_public) {
            if(!privilege_str.isEmpty()) {
                privilege_str += ", ";
            }
            privilege_str += WishExploreApp.getApp().getString(R.string.share_link);
        }
        if(privilege_str.isEmpty())
            privilege_str += WishExploreApp.getApp().getString(R.string.shared_private);
        return privilege_str;
    }
    public boolean hasAccessForGroup(String group) {
        return accessGroups.contains(group);
    }
    /**
     * With exclusive set, the list is replaced first, so enabling leaves only this group and
     * disabling clears every group. Adding a group that is already present does nothing, so no
     * duplicates arise.
     */
    public void setAccessForGroup(String group, boolean enabled, boolean exclusive) {
        if(exclusive) {
            accessGroups = new ArrayList<>();
        }
        int index = accessGroups.indexOf(group);
        if(index>=0 && !enabled) {
            accessGroups.remove(index);
        } else if (index<0 && enabled) {
            accessGroups.add(group);
        }
    }
}
