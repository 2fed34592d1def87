/*
 * Pairs an item with its server snapshot for the sync. Whether serverData is present decides both
 * the revision reported and whether the content counts as changed.
 */
package com.quadavia.Controllers.Sync;

import com.quadavia.Model.ItemID;
import com.quadavia.Model.WishDB;

/**
 * An item found in the local wishes directory during a sync. serverData is null while the item was
 * never synced.
 */
class LocalSyncItem {
    ItemID itemID;
    ServerSnapshotData serverData;

    LocalSyncItem(ItemID itemID) {
        this.itemID = itemID;
        ServerSnapshotData data = new ServerSnapshotData(itemID);
        // A snapshot file without a checksum counts as absent, so such an item is treated as never
        // synced.
        serverData = data.checksum != null ? data : null;
    }

    boolean markedForDelete() {
        ItemMetaData metaData = ItemMetaData.metaDataForItem(itemID);
        return metaData != null && metaData.isMarkedForDelete();
    }

    int localSnapshotRev() {
        // For example, an item with no snapshot reports revision 0.
        return serverData != null ? serverData.localSnapshotRev() : 0;
    }

    void saveServerSnapshot(int rev, String checksum) throws WishDB.DBAccessException {
        // serverData is assigned only after saveServerSnapshot returns, so when that call throws,
        // a never-synced item keeps serverData null.
        ServerSnapshotData data = serverData != null ? serverData : new ServerSnapshotData(itemID);
        data.saveServerSnapshot(rev, checksum);
        serverData = data;
    }

    boolean hasChecksumChanged() throws WishDB.DBAccessException {
        // A never-synced item always counts as changed. Otherwise the current MD5 of the file is
        // compared with the checksum recorded at the last synced revision.
        return serverData == null || !WishDB.getCurrentMD5Checksum(itemID).equals(serverData.checksum);
    }

    String getContentType() {
        // Picture items are sent as JPEG, and every other item as JSON.
        return itemID.isJpgID() ? "image/jpeg" : "application/json";
    }
}
