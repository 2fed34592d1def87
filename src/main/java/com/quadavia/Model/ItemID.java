/*
 * Identifies a stored item by its owner user, a type and a guid, and converts to and from text
 * forms such as "wish_abc" and "abc.wish". It also loads items: text is read through a
 * WishDB.Access or directly through WishDB, then loadBaseFromText picks WishList, WishEntity or
 * SharePref from the type and fills it from the parsed JSON. Existence checks, delete marks and
 * new-ID generation go through WishDB. equals and hashCode use type, guid and the user's ID, so
 * IDs can serve as map keys.
 */
package com.quadavia.Model;

import com.google.gson.JsonObject;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.FileUtils;

import java.io.File;
import java.util.Objects;
import java.util.UUID;

public class ItemID
{
	public static String jpgType = "jpg";
	public static String wishType = "wish";
	public static String listType = "list";
	/**
	 * type is one of the type strings above or "pref", or "" when parse matched no known form;
	 * guid is the rest of the ID.
	 */
	String type, guid;
	/**
	 * May be null; equals then matches only another ID whose user is also null.
	 */
	WishUser user = null;


	//-------------------------------------------------------------------------
	public static ItemID profileJpgItemID(WishUser user)
	{
		return new ItemID(user, jpgType, "profile");
	}

	//-------------------------------------------------------------------------
	public static ItemID rootItemID(WishUser user)
	{
		// With no user the shared Loader.rootFolderID is returned. It is equal to any list/root ID
		// that has a null user, because equals compares values.
		return user == null ? Loader.rootFolderID : new ItemID(user, listType, "root");
	}

	//-------------------------------------------------------------------------
	public ItemID(WishUser user, String type, String guid)
	{
		this.user = user;
		this.type = type;
		this.guid = guid;
	}

	//-------------------------------------------------------------------------
	public WishUser getUser()
	{
		return user;
	}

	//-------------------------------------------------------------------------
	public String getType()
	{
		return type;
	}

	//-------------------------------------------------------------------------
	public boolean isListID()
	{
		return type.equals(listType);
	}

	//-------------------------------------------------------------------------
	public boolean isWishID()
	{
		return type.equals(wishType);
	}

	//-------------------------------------------------------------------------
	public boolean isJpgID()
	{
		return type.equals(jpgType);
	}

	//-------------------------------------------------------------------------
	public boolean isPrefID()
	{
		return type.equals("pref");
	}

	//-------------------------------------------------------------------------
	public boolean isSharePref()
	{
		// The same values as SharePref.sharePrefID, so that ID passes this check.
		return isPrefID() && guid.equals("share");
	}

	//-------------------------------------------------------------------------
	public boolean isRoot()
	{
		return isListID() && guid.equals("root");
	}

	//-------------------------------------------------------------------------
	public boolean isProfileJpg()
	{
		return isJpgID() && guid.equals("profile");
	}

	//-------------------------------------------------------------------------
	public static ItemID parse(WishUser user, String id)
	{
		String type = "";
		// The type is read from a prefix form ("wish_abc") or a suffix form ("abc.wish"), the same
		// two forms toString and lastIDComponentInSuffixFormat produce.
		if (id.startsWith("wish_") || id.startsWith("list_") || id.startsWith("pref_"))
		{
			// The three prefixes are four letters plus an underscore, so "list_abc" gives type
			// "list" and guid "abc".
			type = id.substring(0, 4);
			id = id.substring(5, id.length());
		}
		else if (id.startsWith("jpg_"))
		{
			type = jpgType;
			id = id.substring(4, id.length());
		}
		else if (id.endsWith(".wish") || id.endsWith(".list") || id.endsWith(".pref"))
		{
			// "abc.pref" gives type "pref" (the last four characters) and guid "abc" (everything
			// before the dot).
			type = id.substring(id.length() - 4);
			id = id.substring(0, id.length() - 5);
		}
		else if (id.endsWith(".jpg"))
		{
			type = jpgType;
			id = id.substring(0, id.length() - 4);
		}
		// If no form matched, type stays "" and the whole string becomes the guid, so none of the
		// is...ID checks hold for the result.
		return new ItemID(user, type, id);
	}


	//-------------------------------------------------------------------------
	@Override
	public String toString()
	{
		return type + "_" + guid;
	}

	//-------------------------------------------------------------------------
	public String toStringTypeFirst()
	{
		// No separator between the parts, e.g. type "wish" and guid "abc" give "wishabc".
		return type + guid;
	}

	//-------------------------------------------------------------------------
	public boolean fileExists()
	{
		return WishDB.exist(this);
	}


	//-------------------------------------------------------------------------
	public WishBase loadWishBase(boolean debug, WishDB.Access dbAccess)
	{
		// The debug flag is passed on as fillCache. Jpg and pref IDs give null without reading
		// anything.
		if (isListID() || isWishID())
			return (WishBase)loadBaseFromDB(debug, dbAccess);
		else
			return null;
	}

	//-------------------------------------------------------------------------
	public WishBase loadWishBase(boolean debug) throws WishDB.DBAccessException
	{
		// The file is read before the type is checked, so readFile can throw even for an ID that
		// would then return null.
		String json = WishDB.readFile(this);
		if (isListID() || isWishID())
			return (WishBase)loadBaseFromText(debug, json);
		else
			return null;
	}

	//-------------------------------------------------------------------------
	public WishList loadList(WishDB.Access dbAccess)
	{
		if (isListID())
			return (WishList)loadBaseFromDB(true, dbAccess);
		else
			return null;
	}

	//-------------------------------------------------------------------------
	public WishList loadList() throws WishDB.DBAccessException
	{
		String json = WishDB.readFile(this);
		if (isListID())
			return (WishList)loadBaseFromText(true, json);
		else
			return null;
	}

	//-------------------------------------------------------------------------
	public ItemBase loadBaseFromDB(boolean fillCache, WishDB.Access dbAccess)
	{
		File f = dbAccess.fileForID(this);

		String json = null;
		// A missing or zero-length file leaves json null, and the item is then loaded from a null
		// object.
		if (f.exists() && f.length() > 0)
			json = FileUtils.readFileAsString(f);

		return loadBaseFromText(fillCache, json);
	}

	public ItemBase loadBaseFromText(boolean fillCache, String json)
	{
		ItemBase item = null;
		// The type picks the concrete class; any other type returns null before any parsing
		// happens.
		if (isListID())
			item = new WishList(this);
		else if (isWishID())
			item = new WishEntity(this);
		else if (isSharePref())
			item = new SharePref();
		else
			return null;

		try
		{
			JsonObject jo = json != null ? CmnUtils.parseJson(json) : null;
			item.loadFromJson(jo, fillCache);
		}
		catch (Throwable e)
		{
			// A parse or load failure is reported here, and the partly filled item is still
			// returned rather than null.
			CmnUtils.handleException(e);
		}
		return item;
	}

	//-------------------------------------------------------------------------
	public String lastIDComponentInSuffixFormat()
	{
		// Suffix form that parse accepts, e.g. guid "abc" with type "wish" gives "abc.wish".
		return guid+"."+type;
	}

	//-------------------------------------------------------------------------
	public boolean markForDelete(WishDB.Access dbAccess)
	{
		return WishDB.setMarkedForDelete(dbAccess, this, true);
	}

	//-------------------------------------------------------------------------
	public boolean markForUndelete(WishDB.Access dbAccess)
	{
		return WishDB.setMarkedForDelete(dbAccess, this, false);
	}

	//-------------------------------------------------------------------------
	public static ItemID generateNewID(WishUser user, String type)
	{
		ItemID id = new ItemID(user, type, UUID.randomUUID().toString());
		// If a file already exists for the random guid, an assertion is raised and a fresh UUID is
		// tried by recursing.
		if (WishDB.getMainFile_unchecked(id).exists())
		{
			CmnUtils.AssertFalse("II.gni");
			return generateNewID(user, type);
		}
		return id;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof ItemID))
			return false;
		ItemID otherID = (ItemID)other;
		// Users are compared by getUserID only, so two different user objects with the same ID
		// match.
		return (type == null ? otherID.type == null : type.equals(otherID.type))
				&& (guid == null ? otherID.guid == null : guid.equals(otherID.guid))
				&& (user == null ? otherID.user == null : (otherID.user != null && Objects.equals(user.getUserID(), otherID.user.getUserID())));
	}

	@Override
	public int hashCode()
	{
		// Hashes the same three values equals compares, so equal IDs always get equal hashes.
		return Objects.hash(type, guid, user == null ? null : user.getUserID());
	}
}
