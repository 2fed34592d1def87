/*
 * A list item that adds, on top of the shared attributes, an ordered array of child references,
 * each an item id with an optional src string. saveToJson appends the references under "content",
 * and loadFromJson rebuilds them only when full content is requested, recording that in
 * loadedWithContent. Removing a child updates and saves this list, clears sharing for children
 * whose id has no user, and marks the child and its image for deletion through the caller's
 * Access. Finding a child's ancestors walks nested lists depth first, loading each one from
 * storage.
 */
package com.quadavia.Model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;

import java.util.ArrayList;
import java.util.List;

public class WishList extends WishBase {

    /**
     * Child references in stored order; insertChildIfNeed adds an id only if it is not already
     * present.
     */
    public ArrayList<SubItemRef> content;
    /**
     * Set on every load; removeChild asserts it on a child list before relying on that list's
     * empty content.
     */
    boolean loadedWithContent = false;  // used for assertions

    public static class SubItemRef {
        public ItemID id;
        public String src;

        public SubItemRef(ItemID id) {
            this.id = id;
            this.src = null;
        }
        public SubItemRef(ItemID id, String src) {
            this.id = id;
            this.src = src;
        }
    }

    public WishList(ItemID id) {
        this.id = id;
        this.content = new ArrayList<>();
    }

    /**
     * Adding is allowed in any state. Editing needs state 0 and either children or a non-root id,
     * so an empty root list cannot be edited.
     */
    @Override public boolean isNextActionPossible(int state, int actionCode) {
        if (actionCode == AddAction)
            return true;

        if (state == 0) {
            if (actionCode == EditAction) {
                return !content.isEmpty() || !id.isRoot();
            }
        }
        return false;
    }

    @Override public JsonObject saveToJson() {
        JsonObject jsonObject = super.saveToJson();
        if (jsonObject == null)
            return null;

        try {
            JsonArray array = new JsonArray();
            // Each reference is written as an object holding the id string and, only when it is
            // set, the src field.
            for (SubItemRef ref : content) {
                JsonObject obj = new JsonObject();
                obj.addProperty(AttrFields.id, ref.id.toString());
                if (ref.src != null)
                    obj.addProperty(AttrFields.src, ref.src);
                array.add(obj);
            }
            jsonObject.add("content", array);
        }
        catch(Throwable ex) {
            CmnUtils.handleException(ex);
        }

        return jsonObject;
    }

    @Override void loadFromJson(JsonObject jsonObject, boolean fullContent) {
        super.loadFromJson(jsonObject, fullContent);

        // Content is cleared on every load, so a load without full content leaves the reference
        // list empty even if the stored JSON has one.
        content.clear();
        if (fullContent && jsonObject != null) {
            JsonArray array = jsonObject.getAsJsonArray("content");
            if (array != null) {
                for (int index = 0; index < array.size(); index++) {
                    JsonObject obj = array.get(index).getAsJsonObject();
                    String sId = AttrFields.getIDField(obj);
                    String src = CmnUtils.attrAsString(obj, AttrFields.src);
                    if (sId != null) {
                        // Child ids are parsed in this list's user context; entries without an id
                        // or that fail to parse are skipped.
                        ItemID idContent = ItemID.parse(id.user, sId);
                        if (idContent != null) {
                            SubItemRef ref = new SubItemRef(idContent, src);
                            content.add(ref);
                        }
                    }
                }
            }
        }
        loadedWithContent = fullContent;
    }

    public int getIndexForContentObj(String id) {
        // Compares by id string and returns the first matching index, or -1.
        for (int index = 0; index < content.size(); index++) {
            if (content.get(index).id.toString().equals(id))
                return index;
        }
        return -1;
    }

    public boolean insertChildIfNeed(ItemID id) {
        // Appends a reference without src only when no reference with the same id exists; true
        // means it was added.
        if (getIndexForContentObj(id.toString()) == -1) {
            content.add(new SubItemRef(id));
            return true;
        }
        else
            return false;
    }

    /*  return false if item is absent in list
    */
    public boolean removeChildIDFromContentIfNeed(String wsid) {
        int index = getIndexForContentObj(wsid);
        if (index >= 0) {
            content.remove(index);
            return true;
        }
        else {
            return false;
        }
    }

    public boolean removeChild(WishBase child, WishDB.Access dbAccess) {
        // A child list must have been loaded with content and be empty; otherwise a toast is shown
        // and false is returned before anything changes.
        if (child.id.isListID()) {
            WishList childList = (WishList) child;
            CmnUtils.Assert(childList.loadedWithContent, "WL.rc1");
            if (!childList.content.isEmpty()) {
                CmnUtils.makeAndShowToast(R.string.error_cannot_delete_nonempty_list);
                return false;
            }
        }

        boolean changeData = removeChildIDFromContentIfNeed(child.id.toString());
        // This list is saved only if the child's reference was actually present and removed.
        if (changeData) {
            this.save(dbAccess);
        }

        // For a child whose id has no user, its share level is cleared, and the share preferences
        // are saved only when that call returns true.
        if (child.id.user == null) { // delete from shared if needed
            SharePref pref = SharePref.load(dbAccess);
            if (pref != null) {
                if (pref.setShareLevelForItem(child.id.toString(), null)) {
                    pref.save(dbAccess);
                }
            }
        }

        // Stops at the first failed mark; by then this list may already have been saved without
        // the child.
        if (!child.id.markForDelete(dbAccess)) {
            return false;
        }

        ItemID idIMG = child.getImageItemID();
        if (idIMG != null) {
            if (!idIMG.markForDelete(dbAccess))
                return false;
        }
        return true;
    }

    /**
     * Returns the chain of list ids from this list down to the direct parent of childID, or null
     * if it is not found. Direct children are checked first, then each child that loads as a list
     * is searched recursively and this id is prepended to its result. Example: root contains A and
     * A contains the child, so A returns [A] and root returns [root, A].
     */
    public List<ItemID> getParentIDsForChild(ItemID childID, WishDB.Access dbAccess) {
        List<ItemID> result;
        if (content != null) {
            for (SubItemRef subItem : content) {
                if (subItem.id.equals(childID)) {
                    result = new ArrayList<>();
                    result.add(id);
                    return result;
                }
            }

            for (SubItemRef subItem : content) {
                WishList list = subItem.id.loadList(dbAccess);
                if (list != null) {
                    result = list.getParentIDsForChild(childID, dbAccess);
                    if (result != null) {
                        result.add(0, id);
                        return result;
                    }
                }
            }
        }
        return null;
    }
}
