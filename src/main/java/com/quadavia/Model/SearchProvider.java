/*
 * A single search engine built from a SearchEngineDesc, turning a query into a search URL or a
 * list of autocomplete suggestions. Both paths pick a URL pattern from a map keyed by option ID,
 * preferring the option for the device country, then the engine's default, then any entry. The
 * {searchTerms} and {lang} placeholders are then filled with URL-encoded values.
 */
package com.quadavia.Model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.LocationUtils;
import com.quadavia.Utils.NetUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchProvider
{
	public String id;
	public SearchProviderManager.SearchEngineDesc desc;

	public SearchProvider(String id, SearchProviderManager.SearchEngineDesc desc) //don't call directly - call getEngines() to reload everything
	{
		this.id = id;
		this.desc = desc;
	}

	//-------------------------------------------------------------------------
	public SearchProviderManager.OptionDesc getMyOption()
	{
		if (desc.options == null)
			return null;
		// The first option whose country or countries list matches the two-letter device country
		// wins, so option order in the JSON matters.
		String country = LocationUtils.getCountry_2ch();
		for (SearchProviderManager.OptionDesc opt : desc.options)
			if (opt.matchesCountry(country))
				return opt;
		return null;
	}

	//-------------------------------------------------------------------------
	String getURL(HashMap<String, String> patternsForCountries)
	{
		// With a single pattern the country lookup is skipped and that pattern is used.
		if (patternsForCountries.size() > 1)
		{
			SearchProviderManager.OptionDesc myOption = getMyOption();
			if (myOption != null)
			{
				String ret = patternsForCountries.get(myOption.optionID);
				if (ret != null)
					return ret;
			}
		}

		if (!patternsForCountries.isEmpty())
		{
			if (desc.defaultOption != null)
			{
				String ret = patternsForCountries.get(desc.defaultOption);
				if (ret != null)
					return ret;
			}
			// Falls back to whichever key the HashMap yields first, which is not a defined order.
			return patternsForCountries.get(patternsForCountries.keySet().toArray()[0]);
		}
		return null;
	}


	//-------------------------------------------------------------------------
	public List<String> getSuggestions(String query)
	{
		List<String> ret = null;
		try
		{
			String urlpttrn = getURL(desc.autocompleteURLs);
			if (urlpttrn == null)
				return null;
			urlpttrn = urlpttrn
					.replace("{searchTerms}", URLEncoder.encode(query, "utf8"))
					.replace("{lang}", URLEncoder.encode(LocationUtils.getLanguage_2ch(), "utf8"));
			JsonArray json = NetUtils.loadArrayFromURL(urlpttrn);
			// Expects a JSON array whose second element is the list of suggestion strings, e.g.
			// ["shoe", ["shoes", "shoe rack"]]; a missing or shorter array returns null.
			if (json == null || json.size() < 2)
				return ret;
			ret = new ArrayList<>();
			try
			{
				// If an entry is not a string, the suggestions read so far are still returned.
				JsonArray suggestions = json.get(1).getAsJsonArray();
				for (JsonElement entry : suggestions)
					ret.add(entry.getAsString());
			}
			catch (Exception ignored)
			{
			}
		}
		catch (Exception ignored)
		{
		}
		return ret;
	}

	//-------------------------------------------------------------------------
	public String getSearchURL(String query)
	{
		String urlpttrn = getURL(desc.searchURLs);
		if (urlpttrn == null)
			return null;
		try
		{
			return urlpttrn
					.replace("{searchTerms}", URLEncoder.encode(query, "utf8"))
					.replace("{lang}", URLEncoder.encode(LocationUtils.getLanguage_2ch(), "utf8"));
		}
		catch (Exception e)
		{
			CmnUtils.handleException(e);
			return null;
		}
	}
}
