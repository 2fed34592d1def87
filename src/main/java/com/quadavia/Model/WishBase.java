/*
 * Holds an item's attributes as a list of JSON objects, each carrying id, title and value fields,
 * and saves and loads that list under the "attrs" key. Lookups scan the list in order, either by
 * exact id or by id prefix, and inserts append attribute objects built by makeAttr. Pattern
 * inserts generate ids of the form pattern/0, pattern/1 and so on, and reuse the first slot whose
 * value is empty. The list starts null, so loadNew or loadFromJson must run before inserts can add
 * anything; lookups on a null list report not found.
 */
package com.quadavia.Model;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.WishExploreApp;

import java.util.ArrayList;
import java.util.List;

public abstract class WishBase extends ItemBase {

    /**
     * Null until loadNew or loadFromJson fills it; while null, lookups return -1 or null and
     * insertNewAttributeWithPattern returns without change.
     */
    public List<JsonObject> attrs = null;

    /**
     * Action codes passed to isNextActionPossible; each subclass checks them together with an int
     * state.
     */
    public static final int DefaultAction = 0;
    public static final int EditAction    = 1;
    public static final int AddAction     = 2;
    public static final int DelAction     = 3;

    // return true if the action is possible in the given state, else false.
    abstract public boolean isNextActionPossible(int state, int actionCode);

    /**
     * Writes only the attribute list; WishList adds its content array to the object returned here.
     */
    @Override public JsonObject saveToJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("attrs", CmnUtils.listToJsonArray(attrs));
        return jsonObject;
    }

    /**
     * Builds a fresh attribute list with a localized default title: lists get the list title,
     * other items get the wish title plus a price attribute. Because the list is new, the price
     * attribute always lands on slot 0, giving the id pricePttrn + "/0". Every new item also gets
     * an image attribute with an empty value.
     */
    void loadNew() {
        attrs = new ArrayList<>();
        if (this instanceof WishList) {
            insertNewAttrValue(AttrIDs._title, WishExploreApp.getApp().getString(R.string.default_list_title_title), "");
        }
        else {
            insertNewAttrValue(AttrIDs._title, WishExploreApp.getApp().getString(R.string.default_wish_title_title), "");
            insertNewAttributeWithPattern(AttrIDs.pricePttrn, WishExploreApp.getApp().getString(R.string.attr_price), "");
        }
        insertNewAttrValue(AttrIDs._img, "", "");
    }

    /**
     * A null object means there is no stored data, so defaults are created instead; the content
     * flag is not used here and is read by WishList.
     */
    @Override void loadFromJson(JsonObject jsonObject, boolean loadedWithContent) {
        if (jsonObject == null)
            loadNew();
        else {
            // Replaces the whole list with the stored "attrs" array, dropping any attributes held
            // before.
            attrs = CmnUtils.jsonArrayToList(jsonObject.getAsJsonArray("attrs"));
        }
    }

    public String getAttrValue(String id) { return getAttrField(id, AttrFields.value); }

    /**
     * Resolves the attribute by id and reads one field as a string; when no attribute matches,
     * CmnUtils.attrAsString is handed null.
     */
    public String getAttrField(String id, String attrField) {
        return CmnUtils.attrAsString(findAttr(id), attrField);
    }

    // ---------------------------- attr DB

    public JsonObject findAttr(String id) {
        int index = findAttrIndex(id);
        if (index >= 0)
            return attrs.get(index);
        else
            return null;
    }

    public JsonObject findAttrWithPattern(String id) {
        int index = findAttrIndexWithPattern(id);
        if (index >= 0)
            return attrs.get(index);
        else
            return null;
    }

    // return index of attr with 'id'.
    // if attr not found return -1.
    public int findAttrIndex(String id) {
        if (attrs == null || id == null)
            return -1;

        // The first matching id wins, so if loaded JSON holds duplicate ids, the later ones are
        // never returned by id lookups.
        for (int index = 0; index < attrs.size(); index++) {
            if (id.equals(AttrFields.getIDField(attrs.get(index))))
                return index;
        }
        return -1;
    }

    // return index of attr with 'pattern'.
    // if attr not found return -1.
    public int findAttrIndexWithPattern(String pattern) {
        if (attrs == null || pattern == null)
            return -1;

        // Prefix match via startsWith: pattern "ab" matches ids "ab/0" and "abc/1" alike, and the
        // first such attribute in list order is returned.
        for (int index = 0; index < attrs.size(); index++) {
            String id = AttrFields.getIDField(attrs.get(index));
            if (id != null && id.startsWith(pattern)) {
                return index;
            }
        }
        return -1;
    }

    public void insertNewLinkAttribute(String description, String defaultValue) {
        insertNewAttributeWithPattern(AttrIDs.linkPttrn, description, defaultValue);
    }

    // will overwrite  other attr with same pattern if it has empty value.
    public void insertNewAttributeWithPattern(String pattern, String description, String value) {
        try {
            if (attrs == null) {
                return;
            }
            String id, destId;
            // Probes pattern/0, pattern/1, and so on until it reaches an unused id or a used one
            // whose value is empty. Example: if pattern/0 has a value and pattern/1 is empty,
            // pattern/1 is removed and re-added at the end of the list with the new title and
            // value.
            for (int index = 0; ; index++) {
                destId = id = pattern + "/" + Integer.toString(index);
                int destIndex = findAttrIndex(id);
                if (destIndex >= 0) {
                    if (AttrFields.isValueFieldEmpty(attrs.get(destIndex))) {// replace with same pattern
                        // Removal must come first because insertNewAttrValue refuses ids that are
                        // already present; the replacement is appended, not put back at its old
                        // position.
                        attrs.remove(destIndex);
                        break;
                    }
                    continue;
                }
                break;
            }
            insertNewAttrValue(destId, description, value);
        }
        catch(Throwable ex) { CmnUtils.handleException(ex);
        }
    }

    // return false if value already exists.
    public boolean insertNewAttrValue(String id, String description, String value) {
        // Rejects an id that already exists, so inserts never add a second attribute with the same
        // id.
        if (findAttr(id) != null)
            return false;

        try {
            attrs.add(makeAttr(id, description, value));
        }
        catch(Throwable ex) { CmnUtils.handleException(ex);
        }
        // True means no attribute with this id existed before the call.
        return true;
    }

    /**
     * Builds one attribute object with id, title and value properties; if building throws, the
     * error goes to CmnUtils.handleException and null is returned.
     */
    public static JsonObject makeAttr(String id, String description, String value) {
        try {
            JsonObject attr = new JsonObject();
            attr.addProperty(AttrFields.id, id);
            attr.addProperty(AttrFields.title, description);
            attr.addProperty(AttrFields.value, value);
            return attr;
        }
        catch(Throwable ex) { CmnUtils.handleException(ex);
        }
        return null;
    }

    // set attribute value if attr with 'id' exists.
    public boolean setExistingAttrValue(String id, String value) {
        return setExistingAttrField(id, AttrFields.value, value, false);
    }

    /**
     * With removeIfEmpty set, a null or empty value deletes the field instead of storing it;
     * otherwise null is stored as an empty string. The result is true whether or not an attribute
     * with this id exists.
     */
    public boolean setExistingAttrField(String id, String field, String value, boolean removeIfEmpty) {
        JsonObject attr = findAttr(id);
        if (attr != null) {
            if (removeIfEmpty && TextUtils.isEmpty(value))
                attr.remove(field);
            else
                attr.addProperty(field, value == null ? "" : value);
        }
        return true;
    }

    public ItemID getImageItemID() {
        // The image attribute's value is an item id string, parsed in the context of this item's
        // user; an empty or absent value gives null.
        String imageUid = this.getAttrValue(AttrIDs._img);
        if (!TextUtils.isEmpty(imageUid)) {
            return ItemID.parse(id.user, imageUid);
        }
        return null;
    }
}
