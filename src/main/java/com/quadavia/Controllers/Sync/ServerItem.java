/*
 * Holds one item's server-side sync state (its ID, server revision, deletion flag and conflict
 * flag) and packages the ID and revision for API use.
 */
package com.quadavia.Controllers.Sync;

import com.google.gson.JsonObject;
import com.quadavia.Controllers.API;
import com.quadavia.Model.ItemID;

public class ServerItem {
	public boolean hasConflict = false;
	public ItemID itemID;
	int serverRev;
	boolean deleted;

	public ServerItem(ItemID itemID, int serverRev, boolean deleted) {
		this.itemID = itemID;
		this.serverRev = serverRev;
		this.deleted = deleted;
	}

	public JsonObject knownContent;
	public String knownUrl;

	/**
	 * Converts the ID to its string form and pairs it with the stored server revision.
	 */
	public API.IDAndRevData getIDAndRev() {
		return new API.IDAndRevData(itemID.toString(), serverRev);
	}
}
