/*
 * Reads an item's snapshot file once, in the constructor, and writes it under WishDB's write lock.
 * The JSON has the shape {"rev":3,"checksum":"..."}. The fields change only after a successful
 * write, so the in-memory values match what is on disk.
 */
package com.quadavia.Controllers.Sync;

import com.google.gson.JsonObject;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.WishDB;
import com.quadavia.Utils.CmnUtils;

/**
 * The .sss sidecar of an item: the server revision last synced and the MD5 checksum the local file
 * had at that revision. Without the file the item was never synced: revision 0, checksum null.
 */
public class ServerSnapshotData {
    public ItemID itemID;
    int rev = 0;
    String checksum = null;

    public ServerSnapshotData(ItemID itemID) {
        this.itemID = itemID;
        JsonObject data = CmnUtils.parseJson(WishDB.readFile(itemID, WishDB.SubFiles.SrvSnapshot));
        if (data != null) {
            // A file without "rev" reads as revision 0, the same as an item with no file at all.
            rev = data.has("rev") ? data.get("rev").getAsInt() : 0;
            checksum = CmnUtils.attrAsString(data, "checksum");
        }
    }

    public int localSnapshotRev() {
        return rev;
    }

    /**
     * Takes the write lock itself; a caller already holding it re-enters it.
     */
    public void saveServerSnapshot(int rev, String checksum) throws WishDB.DBAccessException {
        JsonObject data = new JsonObject();
        data.addProperty("rev", rev);
        data.addProperty("checksum", checksum);
        WishDB.Access access = WishDB.writeLock("server snapshot " + itemID.toString(), false);
        try {
            // When saveFile reports failure, no exception is thrown and the fields keep their
            // previous values.
            if (WishDB.saveFile(itemID, WishDB.SubFiles.SrvSnapshot, data.toString(), access)) {
                this.rev = rev;
                this.checksum = checksum;
            }
        } finally {
            // The lock is released in finally, even when saveFile throws.
            access.unlock();
        }
    }
}
