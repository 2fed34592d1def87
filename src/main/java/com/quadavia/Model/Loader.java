/*
 * Works out where user data lives under the app's files directory and holds the shared root list
 * ID. The files directory is looked up once and cached. No user maps to files/me.user, the guest
 * ID to files/me.<id>.user, and any other ID to files/me.user/<id>.user. Each user's wishes go in
 * a "wishes" subfolder of that directory.
 */
package com.quadavia.Model;

import com.quadavia.Controllers.API;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.WishExploreApp;

import java.io.File;

import org.json.JSONObject;

public class Loader
{
	public static ItemID rootFolderID = new ItemID(null, ItemID.listType, "root");
	JSONObject responseNotSignedIn;
	private static File _filesDir = null;

	public static void init()
	{
		if (_filesDir == null)
			_filesDir = WishExploreApp.getApp().getFilesDir();
	}

	static public File getFilesDir()
	{
		if (_filesDir == null)
			init();
		return _filesDir;
	}
	static public File getWishesDir(WishUser user)
	{
		return new File(getUserDir(user == null ? null : user.getUserID()), "wishes");
	}
	static public File getUserDir(String id)
	{
		if (id == null)
			return new File(getFilesDir(), "me.user");
		else if (id.equals(API.guestID))
			return getSuspendedUserDir(id);
		else
			return new File(getUserDir(null), id + ".user");
	}

	static public File getSuspendedUserDir(String id)
	{
		return new File(getFilesDir(), "me." + id + ".user");
	}

	/**
	 * Private, so only this class can create one. It builds the not-signed-in error response and
	 * reports any failure to parse it.
	 */
	private Loader()
	{
		try
		{
			responseNotSignedIn = new JSONObject("{ error:'not signed in' }");
		}
		catch (Throwable e)
		{
			CmnUtils.handleException(e);
		}
	}
}
