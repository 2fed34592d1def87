/*
 * Sharing preferences stored as the single item pref/share: contact user IDs with their raw source
 * object, share levels per item ID, and saved links. Loading and saving go through ItemBase and
 * ItemID, and Gson maps the fields to JSON by reflection. A share level equal to the default
 * "contacts" is never stored, so an item missing from the map reads as "contacts".
 */
package com.quadavia.Model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadavia.Utils.AccessPermissions;
import com.quadavia.Utils.CmnUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SharePref extends ItemBase
{
	public final static ItemID sharePrefID = new ItemID(null, "pref", "share");
	Contacts contacts = new Contacts();
	HashMap<String, String> share = new HashMap<>();
	HashMap<String, ArrayList<String>> savedlinks = new HashMap<>();

	/**
	 * Static, so Gson does not write it; saveToJson adds it as "defaultShare".
	 */
	final static String defaultShareLevel = "contacts";

	//-------------------------------------------------------------------------
	/** synchronously reads */
	public static SharePref load() throws WishDB.DBAccessException
	{
		String json = WishDB.readFile(sharePrefID);
		return (SharePref)sharePrefID.loadBaseFromText(false, json);
	}

	/** synchronously reads */
	public static SharePref load(WishDB.Access reader)
	{
		return (SharePref)sharePrefID.loadBaseFromDB(false, reader);
	}

	public SharePref()
	{
		id = sharePrefID;
	}

	//-------------------------------------------------------------------------
	@Override
	public void loadFromJson(JsonObject o, boolean fillCache)
	{
		// These are cleared first, so a null object leaves no contacts and no share levels.
		contacts.users.clear();
		share.clear();

		if (o != null)
		{
			Gson gson = CmnUtils.gson();
			// Gson builds a whole SharePref, and its field objects then replace this one's.
			SharePref ret = gson.fromJson(o, SharePref.class);
			contacts = ret.contacts;
			share = ret.share;
			savedlinks = ret.savedlinks;
		}
	}

	//-------------------------------------------------------------------------
	@Override
	JsonObject saveToJson()
	{
		Gson gson = CmnUtils.gson();
		JsonObject ret = (JsonObject)gson.toJsonTree(this);
		ret.addProperty("defaultShare", defaultShareLevel);
		// The ID is fixed by the constructor, so it is dropped from the stored JSON.
		ret.remove("id");
		return ret;
	}

	//-------------------------------------------------------------------------
	public boolean addContact(String userID)
	{
		// Returns false without adding if the user ID is already present, which keeps the list
		// free of duplicates.
		int l = contacts.users.size();
		for (int i = 0; i < l; i++)
		{
			if (contacts.users.get(i).equals(userID))
				return false;
		}
		contacts.users.add(userID);
		return true;
	}

	//-------------------------------------------------------------------------
	public boolean delContact(String userID)
	{
		int l = contacts.users.size();
		for (int i = 0; i < l; i++)
		{
			if (contacts.users.get(i).equals(userID))
			{
				contacts.users.remove(i);
				return true;
			}
		}
		return false;
	}

	//-------------------------------------------------------------------------
	public List<String> getContacts()
	{
		// Returns the live list, so changes made to it show up in the next save.
		return contacts.users;
	}

	//-------------------------------------------------------------------------
	public JsonObject getContactsSrc()
	{
		return contacts.src;
	}

	//-------------------------------------------------------------------------
	public boolean setShareLevelForItem(String itemID, String levelForUsers)
	{
		String oldStr = shareLevelForItem(itemID);
		// The default level is turned into null so it is stored as absence. If the item has level
		// "a" stored and "contacts" is set, the entry is removed and true is returned. With
		// nothing stored, setting "contacts" changes nothing and returns false.
		if (levelForUsers != null && defaultShareLevel.equals(levelForUsers))
			levelForUsers = null;

		if (levelForUsers == null && oldStr != null)
		{
			//level removed
			share.remove(itemID);
			return true;
		}

		// True only when a different non-default level is written.
		if (levelForUsers != null && !levelForUsers.equals(oldStr))
		{
			share.put(itemID, levelForUsers);
			return true;
		}

		return false;
	}

	//-------------------------------------------------------------------------
	private String shareLevelForItem(String itemID)
	{
		return share.get(itemID);
	}

	//-------------------------------------------------------------------------
	public String getShareLevelForItem(String itemID)
	{
		String level = this.shareLevelForItem(itemID);
		// Items with no stored entry report the default level.
		return level == null
				? defaultShareLevel
				: level;
	}

	//-------------------------------------------------------------------------
	public static String getShareLevelForItemAsString2(String shareLevel)
	{
		return new AccessPermissions(shareLevel).toString();
	}

	static class Contacts
	{
		public List<String> users = new ArrayList<String>();
		/**
		 * Raw contact source JSON, passed through to getContactsSrc.
		 */
		JsonObject src;
	}
}
