/*
 * Drives a product search screen. The available search engines appear as tabs, there is a search
 * box with suggestions from the active engine, and the previous search terms appear below it as a
 * history. The search cell always sits at position 0; the history cells and an optional
 * clear-history cell are rebuilt after it whenever the saved search data changes. Each search path
 * goes through startBrowser, which records the term, saves the user data and opens the engine's
 * search URL in a web view. Saved search data is reloaded on resume and whenever the matching
 * preference file changes.
 */
package com.quadavia.Controllers;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SlidingTabLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quadavia.Events.FilesChangedEvent;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.FlexList.Model.FlexCellViewHolder;
import com.quadavia.MainActivity;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.SearchProvider;
import com.quadavia.Model.SearchProviderManager;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.FlexListViewFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action2;

public class ProductSearchController extends BaseController<MainActivity, FlexListViewFragment>
{
	/**
	 * The engine used for searches and suggestions. It is set from the active engine in refillView
	 * and from tab taps. While it is null, startBrowser opens nothing and the filter returns no
	 * suggestions.
	 */
	SearchProvider searchProvider = null;

	/**
	 * The tab index maps straight into the engines list, because the tab strip's pager adapter
	 * takes its titles from the same list in the same order.
	 */
	Action2<View, Integer> onSearchProviderTabClick = new Action2<View, Integer>()
	{
		@Override
		public void call(View view, Integer index)
		{
			SearchProvider provider = SearchProviderManager.getEngines().get(index);
			
			SearchProviderManager.setActive(provider);
			searchProvider = provider;
		}
	};

	View.OnClickListener onHistoryItemClick = new MyThreads.View_OnClickListener()
	{
		@Override
		public void onClick_secure(View v)
		{
			FlexCellDesc cell = fragment.listView.getFlexCellForChildView(v);
			if (cell != null)
				startBrowser(cell.getTitleString());
		}
	};

	View.OnClickListener onHistoryDeleteClick = new MyThreads.View_OnClickListener()
	{
		@Override
		public void onClick_secure(View v)
		{
			// Empties the saved history, saves it and then rebuilds the history cells; the
			// clear-history cell vanishes because the list is now empty.
			SearchProviderManager.getLastSearches().clear();
			SearchProviderManager.saveUserData();
			
			refillLastSearchItems();
		}
	};

	/**
	 * Wires the search box every time its cell is bound to a view, since holders are reused and
	 * may hold another cell's listeners.
	 */
	FlexCellDesc.FlexCellVisibilityListener onSearchCellVisibility = new FlexCellDesc.FlexCellVisibilityListener()
	{
		@Override
		public void onShowed(FlexCellDesc cell, FlexCellViewHolder holder)
		{
			if (!(holder.editText instanceof AutoCompleteTextView))
				return;

			final AutoCompleteTextView acView = (AutoCompleteTextView) holder.editText;

			acView.setAdapter(new AutoCompleteAdapter(activity, R.layout.autocomplete_list_item));
			acView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					String str = (String) parent.getItemAtPosition(position);
					startBrowser(str);
				}
			});
			
			// Searches the typed text on any editor action and closes the suggestion list;
			// returning false leaves the default action handling in place.
			acView.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{								
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					String str = v.getText().toString();
					startBrowser(str);
					acView.dismissDropDown();
					return false;
				}
			});	
		}

		@Override
		public void onRecycled(FlexCellDesc cell, FlexCellViewHolder holder)
		{
			// Closes an open suggestion dropdown, so it does not stay attached to a holder that is
			// being reused.
			if (holder.editText instanceof AutoCompleteTextView)
				((AutoCompleteTextView) holder.editText).dismissDropDown();
		}
	};
	

	public ProductSearchController(JsonObject createArgs)
	{
		titleID = R.string.title_searchProducts;
		titleBarMode = TitleBarMode.withTitleBarAndTabs;
	}

	public static JsonObject arguments()
	{
		JsonObject args = new JsonObject();
		args.addProperty("class", ProductSearchController.class.getName());
		return args;
	}

	@Override
	public void onResumeController()
	{
		super.onResumeController();

		// Loads the saved search data before registering for events and filling the list, so the
		// first fill shows the current history.
		SearchProviderManager.loadUserData();
		EventBus.getDefault().register(this);

		refillView();
	}

	@Override
	protected void onPauseController()
	{
		super.onPauseController();

		EventBus.getDefault().unregister(this);
	}

	@Override
	public View getViewToFocus()
	{
		// Focus goes to the search text field when its cell is bound; otherwise the base
		// controller chooses.
		FlexCellViewHolder searchHolder = listAdapter.getCellHolderByMode(FlexCellDesc.Mode.searchProducts);
		if (searchHolder != null)
			return searchHolder.editText;

		return super.getViewToFocus();
	}


	public void onEventMainThread(FilesChangedEvent evt)
	{
		List<ItemID> changedFiles = evt.getChangedFiles();

		// Only a change to this one preference item reloads the search data; other file changes
		// are ignored.
		boolean filesChanged = !changedFiles.isEmpty() && changedFiles.contains(new ItemID(null, "pref", "search"));

		if (filesChanged)
		{
			SearchProviderManager.loadUserData();
			refillLastSearchItems();
		}
	}

	public void refillSearchProviders()
	{
		View root = fragment.getView();
		// Returns quietly if the fragment has no view yet or its layout has no tab strip.
		if (root == null)
			return;

		SlidingTabLayout tabLayout = root.findViewById(R.id.tabs);
		if (tabLayout == null)
			return;

		SearchProviderManager.getEngines();
		int activeIndex = SearchProviderManager.getActiveProviderIndex();

		tabLayout.setSelectedIndicatorColors(activity.getResources().getColor(R.color.primary_material_fab));
		tabLayout.onTabClick = onSearchProviderTabClick;

		tabLayout.setCustomTabView(R.layout.titlebar_tab_view, 0);

		// The adapter only supplies a count and a title for each engine so that the strip can
		// build its tabs; it backs no pages, so isViewFromObject always returns false.
		PagerAdapter pagerAdapter = new PagerAdapter()
		{
			List<SearchProvider> engines = SearchProviderManager.getEngines();
			
			@Override
			public int getCount()
			{
				return engines.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object o)
			{
				return false;
			}

			@Override
			public CharSequence getPageTitle(int position)
			{
				return engines.get(position).desc.name;
			}
		};

		tabLayout.populateTabStrip(pagerAdapter, activeIndex);
		// The first tab is selected by default, so only a later active index needs the selection
		// applied, 100 ms after the strip is populated.
		if (activeIndex > 0)
		{
			// Select the active tab with a short delay after populating the strip
			MyThreads.generalMainThreadHandler.postDelayed(new MyThreads.Runnable2<SlidingTabLayout, Integer>(tabLayout, activeIndex)
			{
				@Override
				public void run_secure(SlidingTabLayout tab, Integer index)
				{
					tab.setSelectedTab(index);
				}
			}, 100);
		}
	}

	void startBrowser(String searchTerm)
	{
		// Empty terms are not added to the history, but a provider still receives them for a URL.
		if (!TextUtils.isEmpty(searchTerm))
		{
			SearchProviderManager.addLastSearchTerm(searchTerm);
			SearchProviderManager.saveUserData();
			refillLastSearchItems();
		}

		if (searchProvider != null)
		{
			String searchURL = searchProvider.getSearchURL(searchTerm);
			activity.showFragment(fragment, WebSearchController.arguments(searchURL));
		}
	}

	@Override
	public boolean refillView()
	{
		// ----------------------------
		// clear
		// ----------------------------
		listAdapter.clear();
		// ----------------------------
		// Search providers
		// ----------------------------
		refillSearchProviders();
		// Read after the tabs are built, so the field matches the tab the strip marks as active.
		searchProvider = SearchProviderManager.getActive();
		// ----------------------------
		// Search term cell
		// ----------------------------
		FlexCellDesc searchCell = new FlexCellDesc(FlexCellDesc.Mode.searchProducts);
		// Pre-fills the search box with the "text" value of the creation arguments, if one is
		// present.
		searchCell.Subtitle = CmnUtils.attrAsString(createArgs, "text");
		searchCell.visibilityListener = onSearchCellVisibility;
		listAdapter.add(searchCell);
		// ----------------------------
		// Last search items
		// ----------------------------
		refillLastSearchItems();
		// ----------------------------
		// Done
		// ----------------------------
		return true;
	}

	void refillLastSearchItems()
	{
		// Clears every row after position 0 and keeps the search cell that refillView adds first;
		// this lets history changes redraw without rebuilding the search box.
		listAdapter.removeRange(1, listAdapter.getItemCount() - 1);
		for (String s : SearchProviderManager.getLastSearches())
		{
			FlexCellDesc cell = FlexCellDesc.cellWithText(s);
			cell.cellController = onHistoryItemClick;
			listAdapter.add(cell);
		}
		// ---------------------------
		// Delete cell
		// ---------------------------
		if (!SearchProviderManager.getLastSearches().isEmpty())
		{
			FlexCellDesc cell = FlexCellDesc.cellWithText(activity.getString(R.string.clear_history), FlexCellDesc.Mode.text_centered);
			cell.cellController = onHistoryDeleteClick;
			listAdapter.add(cell);
		}
	}

	/**
	 * Holds the latest suggestions for the search box; the filter replaces or clears resultList,
	 * and the count and item overrides read from it.
	 */
	private class AutoCompleteAdapter extends ArrayAdapter<String> implements Filterable
	{
		private List<String> resultList = new ArrayList<String>();

		public AutoCompleteAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
		}

		@Override
		public int getCount()
		{
			return resultList == null ? 0 : resultList.size();
		}

		@Override
		public String getItem(int index)
		{
			// An index past the end yields an empty string instead of throwing.
			if (resultList != null && index < resultList.size())
				return resultList.get(index);
			else
				return "";
		}

		@Override
		public Filter getFilter()
		{
			Filter filter = new Filter()
			{
				@Override
				protected FilterResults performFiltering(CharSequence constraint)
				{
					// Runs on the filter's worker thread; without a text or a provider there are
					// no results, and publishResults then clears the list.
					if (constraint == null || searchProvider == null)
						return null;

					List<String> list = searchProvider.getSuggestions(constraint.toString());
					if (list == null)
						return null;

					FilterResults filterResults = new FilterResults();
					filterResults.values = list;
					filterResults.count = list.size();
					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results)
				{
					// Adopts the provider's list when it has entries; an empty or missing result
					// clears the suggestions and invalidates the dropdown.
					if (results != null && results.count > 0)
					{
						resultList = (List<String>) results.values;
						notifyDataSetChanged();
					}
					else
					{
						resultList.clear();
						notifyDataSetInvalidated();
					}
				}
			};
			return filter;
		}
	}
}
