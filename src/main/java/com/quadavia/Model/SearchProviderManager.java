/*
 * Keeps the list of search engines, loaded once from the searchengines.json asset, along with
 * per-user search preferences. getEngines builds the list lazily with double-checked locking.
 * reload parses the engine descriptions, places each engine by its order value, then drops empty
 * slots. It also loads UserData (the active engine ID and recent searches) from the pref_search
 * item through WishDB. saveUserData writes that item back.
 */
package com.quadavia.Model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.quadavia.Utils.CmnUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchProviderManager
{
	//Singleton
	private static Object lock = new Object();
	/**
	 * Volatile so a thread that reads it outside the lock sees a fully built list.
	 */
	static private volatile List<SearchProvider> engines = null;
	static HashMap<String, SearchEngineDesc> engineDescriptions = null;
	static public UserData userData = new UserData();

	//-------------------------------------------------------------------------
	public static List<SearchProvider> getEngines()
	{
		if (engines == null)
		{
			synchronized (lock)
			{
				// Checked again under the lock so that only one thread runs reload.
				if (engines == null)
					reload();
			}
		}
		return engines;
	}

	static void reload()
	{
		List<SearchProvider> enginesVariableLength = new ArrayList<SearchProvider>();

		// Ten null placeholders let engines be inserted at positions proportional to their order.
		// The placeholders are removed at the end.
		final int MaxOrder = 10; //this defines number of dedicated order places in the fixed part of the list
		for (int i = 0; i < MaxOrder; i++)
			enginesVariableLength.add(null);
		try
		{
			String json = CmnUtils.loadFileAsStringFromAssets("searchengines.json");
			if (json != null)
			{
				Type type = new TypeToken<HashMap<String, SearchEngineDesc>>()
				{
				}.getType();
				engineDescriptions = CmnUtils.gson().fromJson(json, type);

				if (engineDescriptions != null)
				{
					for (String id : engineDescriptions.keySet())
					{
						SearchEngineDesc desc = engineDescriptions.get(id);
						SearchProvider eng = new SearchProvider(id, desc);
						// Scales order into the list as it stands. With the starting size of 10,
						// order 3 gives (2/10)*10 = 2, and the list grows to 11. Order 0 gives a
						// negative index, clamped to 0. A large order is clamped to the size,
						// which appends. Later inserts shift earlier ones, so the final order also
						// depends on HashMap iteration.
						int orderIndex = (int)((desc.order - 1) / (double)MaxOrder * enginesVariableLength.size());
						enginesVariableLength.add(
								Math.max(0, Math.min(orderIndex, enginesVariableLength.size())),
								eng);
					}
				}
			}

			// Loaded after the engines, inside the same try, so a failure in the engine JSON skips
			// this call.
			loadUserData();
		}
		catch (Throwable e)
		{
			CmnUtils.handleException(e);
		}


		//remove all nulls
		List<SearchProvider> filled = new ArrayList<SearchProvider>();
		for (int i = 0; i < enginesVariableLength.size(); i++)
			if (enginesVariableLength.get(i) != null)
				filled.add(enginesVariableLength.get(i));
		// Assigned even after a failure, so engines is never null once reload has run; it may be
		// empty or partly filled.
		engines = filled;
	}

	public static SearchProvider getEngineByID(String engineID)
	{
		List<SearchProvider> engs = getEngines();
		if (engs != null && engineID != null)
			for (SearchProvider eng : engs)
				if (engineID.equals(eng.id))
					return eng;
		return null;
	}

	public static void setActive(SearchProvider eng)
	{
		String engID = eng != null ? eng.id : null;
		userData.activeProviderID = engID;
		saveUserData();
	}


	//-------------------------------------------------------------------------
	public static int getActiveProviderIndex()
	{
		// Falls back to the "amazon" ID when no engine was chosen.
		int i = getProviderIndex(
				userData.activeProviderID != null
						? userData.activeProviderID
						: "amazon");
		// An unknown saved ID falls back to the first engine. This reads engines directly, so it
		// returns -1 until getEngines has loaded them.
		if (i > -1)
			return i;
		else if (engines != null) //safety
			return 0;
		else
			return -1;
	}

	//-------------------------------------------------------------------------
	public static SearchProvider getActive()
	{
		int i = getActiveProviderIndex();
		return i < 0 ? null : engines.get(i);
	}


	//-------------------------------------------------------------------------
	static int getProviderIndex(String engineID)
	{
		if (engineID == null || engines == null)
			return -1;
		for (int i = 0; i < engines.size(); i++)
			if (engineID.equals(engines.get(i).id))
				return i;
		return -1;
	}

	//-------------------------------------------------------------------------
	public static List<String> getLastSearches()
	{
		return userData.lastSearches;
	}

	//-------------------------------------------------------------------------
	public static void addLastSearchTerm(String searchTerm)
	{
		// Drops a duplicate, trims to at most 8 entries, then prepends, so the list holds at most
		// 9 newest-first. The change is not saved here.
		userData.lastSearches.remove(searchTerm);
		while (userData.lastSearches.size() > 8)
			userData.lastSearches.remove(userData.lastSearches.size()-1);
		userData.lastSearches.add(0, searchTerm);
	}

	//-------------------------------------------------------------------------
	static public void loadUserData()
	{
		try
		{
			ItemID id = new ItemID(null, "pref", "search");
			String json = WishDB.readFile(id);
			// If reading or parsing fails, the exception is reported and the previous userData
			// stays.
			userData = json != null
					? CmnUtils.gson().fromJson(json, UserData.class)
					: new UserData();
		}
		catch (Throwable e)
		{
			CmnUtils.handleException(e);
		}
	}

	//-------------------------------------------------------------------------
	static public void saveUserData()
	{
		try
		{
			ItemID id = new ItemID(null, "pref", "search");
			String json = CmnUtils.gson().toJson(userData);
			WishDB.saveFile(id, json);
		}
		catch (Throwable e)
		{
			CmnUtils.handleException(e);
		}
	}

	//-------------------------------------------------------------------------
	public static class SearchEngineDesc
	{
		public int order;
		public String name;
		public ArrayList<OptionDesc> options;
		/**
		 * JSON keys "sug", "dst" and "def": the two maps take option IDs to URL patterns, and def
		 * names the fallback option.
		 */
		@SerializedName("sug")
		HashMap<String, String> autocompleteURLs;
		@SerializedName("dst")
		HashMap<String, String> searchURLs;
		@SerializedName("def")
		public String defaultOption;
	}

	//-------------------------------------------------------------------------
	public static class OptionDesc
	{
		public String name;
		@SerializedName("val")
		public String optionID;
		public String tld;
		private String country;
		private ArrayList<String> countries;

		//-------------------------------------------------------------------------
		boolean matchesCountry(String countryCode2ch)
		{
			// Case-insensitive match against the single country or any entry in countries; a null
			// code never matches.
			if (countryCode2ch != null &&
					country != null &&
					0 == country.compareToIgnoreCase(countryCode2ch))
				return true;
			if (countryCode2ch != null &&
					countries != null)
				for (String cfg : countries)
					if (cfg != null && 0 == cfg.compareToIgnoreCase(countryCode2ch))
						return true;
			return false;
		}
	}

	//-------------------------------------------------------------------------
	public static class UserData
	{
		/**
		 * Null means no engine was chosen; getActiveProviderIndex then uses its fallback.
		 */
		public String activeProviderID = null;
		public ArrayList<String> lastSearches = new ArrayList<>();
	}
}
