/*
 * Base for items stored as JSON files. A subclass supplies loadFromJson and saveToJson. Both save
 * methods serialize with saveToJson; one writes to the file a WishDB.Access gives for id, the
 * other goes through WishDB.saveFile and may throw DBAccessException.
 */
package com.quadavia.Model;

import com.google.gson.JsonObject;
import com.quadavia.Utils.FileUtils;

import java.io.File;

public abstract class ItemBase
{
	abstract void loadFromJson(JsonObject o, boolean fillCache);

	abstract JsonObject saveToJson();

	/**
	 * Must be set before either save, since it picks the target file.
	 */
	public ItemID id = null;

	//-------------------------------------------------------------------------
	public boolean save(WishDB.Access dbAccess)
	{
		JsonObject json = saveToJson();
		String jsonStr = json.toString();

		File f = dbAccess.fileForID(id);
		return FileUtils.saveStringToFile(jsonStr, f);
	}

	//-------------------------------------------------------------------------
	public boolean save() throws WishDB.DBAccessException
	{
		JsonObject json = saveToJson();
		String jsonStr = json.toString();

		return WishDB.saveFile(id, jsonStr);
	}
}
