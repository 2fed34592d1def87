/*
 * Builds the side menu as a list: a profile cell for the logged-in user, followed by fixed
 * navigation cells for home, lists, contacts and settings. Each navigation cell carries the
 * main-view arguments as its tag, and the shared cell controller hands that tag to the activity
 * when the cell is tapped. While resumed, the controller is registered on the EventBus and holds a
 * sync-service view handle, and both are released on pause. Sync progress, sync-end and connection
 * events rewrite the subtitle of the cell at position 0 and can raise a conflict dialog; user,
 * profile-picture and connection changes rebuild the whole list.
 */
package com.quadavia.Controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;

import com.google.gson.JsonObject;
import com.quadavia.Controllers.Sync.ContactsSync;
import com.quadavia.Controllers.Sync.ServerItem;
import com.quadavia.Controllers.Sync.SyncService;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.Events.FilesChangedEvent;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.FlexList.Model.FlexCellViewHolder;
import com.quadavia.MainActivity;
import com.quadavia.Model.ItemID;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.FlexListViewFragment;
import com.quadavia.WishExploreApp;

import de.greenrobot.event.EventBus;

public class MenuController extends BaseController<MainActivity, FlexListViewFragment>
{
	/**
	 * Handle returned by registerView on resume and passed back to unregisterView on pause; it
	 * stays non-null between those two calls.
	 */
	SyncService.ViewData viewSyncHandle = null;

	/**
	 * Shared by every navigation cell. It reads the cell's JsonObject tag in two ways: as the
	 * target to open when the cell is tapped, and as the value to compare with the currently
	 * selected arguments when deciding the highlight.
	 */
	FlexCellController menuCellController = new FlexCellController()
	{
		@Override
		public void onClick_secure(View v)
		{
			// Resolves the tapped child view back to its cell; a null cell or a tag that is not a
			// JsonObject makes the tap do nothing.
			FlexCellDesc cell = fragment.listView.getFlexCellForChildView(v);
			if (cell != null && cell.getTag() instanceof JsonObject)
			{
				JsonObject args = (JsonObject) cell.getTag();
				activity.replaceMainFragment(args);
			}
		}

		// A cell shows as selected only when its tag equals the selected arguments by JSON value,
		// for example the Home arguments matching the Home cell's tag; with no selection, nothing
		// is highlighted.
		@Override
		public boolean shouldShowSelected(FlexCellDesc cell, FlexCellViewHolder holder, JsonObject selectedArgs)
		{
			if (selectedArgs != null && cell.getTag() instanceof JsonObject)
			{
				JsonObject args = (JsonObject) cell.getTag();
				return selectedArgs.equals(args);
			}
			return false;
		}

		@Override
		public BaseController getFragmentController()
		{
			return MenuController.this;
		}
	};

	/**
	 * The creation arguments are not read; the menu always uses an empty title and a title bar
	 * that overlaps the content.
	 */
	public MenuController(JsonObject createArgs)
	{
		titleID = R.string.empty;
		titleBarMode = TitleBarMode.overlappingTitleBar;
	}

	/**
	 * Checks run from most to least connected, so a live connection wins over any connecting
	 * state. Among the states that are not connected, waitingForRetry gets its own text, every
	 * other non-idle state reads as connecting, and only idle reads as offline.
	 */
	String getOnlineState()
	{

		if (WishExploreApp.getSyncService().isConnected())
			return WishExploreApp.getApp().getString(R.string.online);
		else if (WishExploreApp.getSyncService().connectingState == SyncService.ConnectingState.waitingForRetry)
			return WishExploreApp.getApp().getString(R.string.waitingForRetry);
		else if (WishExploreApp.getSyncService().connectingState != SyncService.ConnectingState.idle)
			return WishExploreApp.getApp().getString(R.string.connecting);
		else
			return WishExploreApp.getApp().getString(R.string.offline);
	}

	/**
	 * Arguments carrying this class's name under "class", used to identify and create this
	 * controller.
	 */
	public static JsonObject arguments()
	{
		JsonObject args = new JsonObject();
		args.addProperty("class", MenuController.class.getName());
		return args;
	}

	@Override
	public void track() {}

	@Override
	public void onResumeController()
	{
		super.onResumeController();

		// Registration is paired with the unregister in onPauseController, so the event handlers
		// below only fire while the menu is resumed.
		EventBus.getDefault().register(this);
		viewSyncHandle = WishExploreApp.getSyncService().registerView(null);

		activity.setAppBackground(0);

		// A single transparent colour lets the overlapping title bar show the menu content beneath
		// it.
		fragment.setTitlebarColors(new int[]{Color.TRANSPARENT});

		refillView();

		// Runs after the list is built on every resume, so the contacts sync is checked each time
		// the menu becomes visible.
		ContactsSync.ensureSync();
	}

	@Override
	protected void onPauseController()
	{
		super.onPauseController();

		// Both releases mirror onResumeController; skipping either would keep event delivery or
		// the sync view registration alive after pause.
		EventBus.getDefault().unregister(this);
		WishExploreApp.getSyncService().unregisterView(viewSyncHandle);
	}

	@Override
	public boolean refillView()
	{
		// Returns false without touching the list when the fragment or its container is not ready
		// yet; a later resume or event fills it.
		if (fragment == null || fragment.viewContainer == null)
			return false;

		fragment.viewContainer.setBackgroundDrawable(null);

		// The list is rebuilt from scratch, so every event that calls this replaces all cells,
		// including the subtitle.
		listAdapter.clear();

		// ----------------------------------------------------
		// Add "me"
		// ----------------------------------------------------
		WishUser user = LoginController.getLoggedInUser();

		// With no logged-in user the profile cell is skipped, and the home cell becomes the first
		// item.
		if (user != null)
		{
			FlexCellDesc.ImgData imgData;
			// Signed-in users get their local profile picture, with their name passed along for a
			// text image; offline guest users get a fixed placeholder drawable.
			if (!user.isOfflineGuestUser())
			{
				ItemID pictureItemID = ItemID.profileJpgItemID(null);
				FlexCellDesc.TextImgData textImg = new FlexCellDesc.TextImgData(user.getName());
				imgData = new FlexCellDesc.LocalUserImgData(pictureItemID, textImg);
			}
			else
				imgData = new FlexCellDesc.ResImgData(R.drawable.no_user64);

			// The subtitle starts as the online-state text; sync events later overwrite it in
			// place.
			FlexCellDesc cell = FlexCellDesc.cellWithImgTextAndSubtext(imgData, user.getName(), getOnlineState());
			cell.mode = FlexCellDesc.Mode.img_text_subtext_profile;
			if (!user.isOfflineGuestUser())
			{
				cell.cellController = new MyThreads.View_OnClickListener()
				{
					@Override
					public void onClick_secure(View v)
					{
						// If the activity pops a top fragment, the tap only closes it and the
						// profile is not opened.
						if (activity.popTopFragment())
							return;

						JsonObject profileViewArgs = ControllerHub.argumentsForMainView(ControllerHub.Views.MyProfile);

						BaseController viewController = ControllerHub.getController(profileViewArgs);
						// The profile is shown only while its controller is paused, so a profile
						// already on screen is not pushed a second time.
						if (!viewController.isPaused)
							return;

						activity.showFragment(activity.getTopFragment(), profileViewArgs);
					}
				};
			}
			else
				cell.cellController = new MyThreads.View_OnClickListener()
				{
					@Override
					public void onClick_secure(View v)
					{
						// Guest users cannot open a profile and get a login hint instead.
						activity.showOKDialog(R.string.hint_please_login);
					}
				};

			listAdapter.add(cell);
		}

		// ----------------------------------------------------
		// Add home cell
		// ----------------------------------------------------
		FlexCellDesc homeCell = FlexCellDesc.cellWithImgTextSmall(null, activity.getString(R.string.title_homeScreen));
		// Each navigation cell uses the same 8dp border and the shared menuCellController; only
		// the label, icon and target view differ.
		homeCell.borderWidthDP = 8;
		homeCell.setImage(R.drawable.home32);
		homeCell.setTag(ControllerHub.argumentsForMainView(ControllerHub.Views.Home));
		homeCell.cellController = menuCellController;
		listAdapter.add(homeCell);
		// ----------------------------------------------------
		// Add sectionList cell
		// ----------------------------------------------------
		FlexCellDesc sectionCell = FlexCellDesc.cellWithImgTextSmall(null, activity.getString(R.string.title_section1));
		sectionCell.borderWidthDP = 8;
		sectionCell.setImage(R.drawable.lists32);
		sectionCell.setTag(ControllerHub.argumentsForMainView(ControllerHub.Views.MyLists));
		sectionCell.cellController = menuCellController;
		listAdapter.add(sectionCell);
		// ----------------------------------------------------
		// Add sectionList cell
		// ----------------------------------------------------
		sectionCell = FlexCellDesc.cellWithImgTextSmall(null, activity.getString(R.string.title_section2));
		sectionCell.borderWidthDP = 8;
		sectionCell.setImage(R.drawable.friends32);
		sectionCell.setTag(ControllerHub.argumentsForMainView(ControllerHub.Views.Contacts));
		sectionCell.cellController = menuCellController;
		listAdapter.add(sectionCell);
		
		// ----------------------------------------------------
		// Add sectionList cell
		// ----------------------------------------------------
		sectionCell = FlexCellDesc.cellWithImgTextSmall(null, activity.getString(R.string.title_section3));
		sectionCell.borderWidthDP = 8;
		sectionCell.setImage(R.drawable.settings32);
		sectionCell.setTag(ControllerHub.argumentsForMainView(ControllerHub.Views.Settings));
		sectionCell.cellController = menuCellController;
		listAdapter.add(sectionCell);

		return true;
	}

	/**
	 * A change to the current user can alter the name, the picture or the guest status, so the
	 * whole list is rebuilt.
	 */
	public void onEventMainThread(WishUser.MeChanged evt)
	{
		refillView();
	}

	/**
	 * True while a conflict dialog is on screen; it stops repeated sync-end events from stacking
	 * dialogs.
	 */
	boolean showingConflictMessage = false;

	public void onEventMainThread(SyncService.ProgressEvent evt)
	{
		// Only progress for the current user is shown.
		if (!evt.syncingUser(null))
			return;

		// Patches the subtitle of the first cell directly instead of rebuilding the list, and also
		// updates the bound view if it is on screen.
		FlexCellDesc cell = listAdapter.getItem(0);
		cell.Subtitle = evt.message;

		FlexCellViewHolder holder = fragment.listView.findFlexHolderForPosition(0);
		if (holder != null && holder.text2 != null)
			holder.text2.setText(cell.Subtitle);
	}

	public void onEventMainThread(SyncService.SyncEndEvent evt)
	{
		// When sync finishes, the progress text is replaced by the current online-state text.
		FlexCellDesc cell = listAdapter.getItem(0);
		cell.Subtitle = getOnlineState();

		FlexCellViewHolder holder = fragment.listView.findFlexHolderForPosition(0);
		if (holder != null && holder.text2 != null)
			holder.text2.setText(cell.Subtitle);

		// A dialog opens only when conflicts remain and no conflict dialog is already showing.
		if (!evt.syncController.unresolvedConflicts.isEmpty() && !showingConflictMessage)
		{
			// Collects the item IDs of all unresolved conflicts, so that the Show button can list
			// them.
			final ShowItemsController showItemsController = new ShowItemsController(R.string.title_conflicts);
			for (ServerItem serverItem : evt.syncController.unresolvedConflicts)
			{
				showItemsController.addItem(serverItem.itemID);
			}

			final AlertDialog dialog = new AlertDialog.Builder(activity)
					.setMessage(R.string.error_sync_conflict)
					.setPositiveButton(R.string.show, null)
					.setNegativeButton(R.string.title_delete_conflicts, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								// The delete-conflicts choice reloads the current user, marks
								// every item dirty, saves the user file and starts a new sync; any
								// failure goes to the shared exception handler.
								WishUser user = WishUser.loadWithID(null);
								user.dirtyItems.makeAllDirty();

								user.saveToFile(WishUser.getUserFileForMe());

								WishExploreApp.getSyncService().startSyncUser(null, 0);
							}
							catch (Throwable ec)
							{
								CmnUtils.handleException(ec);
							}
						}
					}).show();

			// Set after show(), because the button exists only then. Replacing the button's
			// listener also stops the builder's automatic dismiss on that tap.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(showItemsController.createDialogClickListener(activity));

			// Clearing the flag on dismiss lets a later sync end show a new conflict dialog.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface arg)
				{
					showingConflictMessage = false;
				}
			});

			showingConflictMessage = true;
		}
	}

	public void onEventMainThread(FilesChangedEvent evt)
	{
		// Rebuilds only when the current user's profile picture is among the changed files, so the
		// menu picture reloads.
		if (evt.containsProfileJpg(null))
			refillView();
	}

	/**
	 * The online-state subtitle depends on the connection state, so every state change rebuilds
	 * the list.
	 */
	public void onEventMainThread(SyncService.ConnectionStateChange evt)
	{
		refillView();
	}

}
