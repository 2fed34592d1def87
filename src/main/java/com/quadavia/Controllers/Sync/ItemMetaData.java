/*
 * Reads and writes an item's delete flag as JSON through WishDB. metaDataForItem deserialises the
 * file, a caller changes the flag, and save writes the whole object back using the access the
 * caller passes in. Unlike ServerSnapshotData, this class takes no lock of its own.
 */
package com.quadavia.Controllers.Sync;

import com.quadavia.Model.ItemID;
import com.quadavia.Model.WishDB;
import com.quadavia.Utils.CmnUtils;

/**
 * The .meta sidecar of an item, as Gson JSON. It records a local delete that the next sync still
 * has to commit to the server.
 */
public class ItemMetaData {
    boolean markedForDelete = false;

    /**
     * Returns null when the item has no metadata yet or it cannot be read.
     */
    public static ItemMetaData metaDataForItem(ItemID itemID) {
        String json = WishDB.readFile(itemID, WishDB.SubFiles.Meta);
        if (json == null || json.isEmpty())
            return null;
        try {
            return CmnUtils.gson().fromJson(json, ItemMetaData.class);
        } catch (Throwable e) {
            CmnUtils.handleException(e);
            return null;
        }
    }

    public boolean isMarkedForDelete() {
        return markedForDelete;
    }

    public void setMarkedForDelete(boolean marked) {
        markedForDelete = marked;
    }

    public boolean save(WishDB.Access dbAccess, ItemID itemID) {
        // Returns saveFile's result. The in-memory flag is already set whether or not the write
        // succeeds.
        return WishDB.saveFile(itemID, WishDB.SubFiles.Meta, CmnUtils.gson().toJson(this), dbAccess);
    }
}
