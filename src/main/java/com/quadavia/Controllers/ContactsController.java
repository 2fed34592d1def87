/*
 * Shows the user's contact list. App users taken from SharePref contacts come first, optionally
 * preceded by an invite cell and a phone-book permission cell, and phone-book entries follow,
 * minus those matching an app user. userIDFetcher calls back getUserIDsToDisplay and then
 * displayUsers; the first stores the loaded SharePref in sharePrefForFetcher and the second reads
 * contact sources from it. Resuming registers for EventBus events, wires drag-drop, selection and
 * the empty-view listener, then reloads; pausing undoes this. Editing mode adds grippers for
 * reordering and a done bar, and switching modes replaces the controller through ControllerHub
 * rather than flipping the flag.
 */
package com.quadavia.Controllers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mikepenz.iconics.Iconics;
import com.quadavia.Controllers.Sync.ContactsSync;
import com.quadavia.Controllers.Sync.ContactsSync.PBContact;
import com.quadavia.Controllers.Sync.SyncService;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.Events.ItemDeletedEvent;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.FlexList.Model.FlexCellViewHolder;
import com.quadavia.FlexList.View.DragDropSupport;
import com.quadavia.FlexList.View.FlexView;
import com.quadavia.MainActivity;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.Permissions;
import com.quadavia.Model.SharePref;
import com.quadavia.Model.WishDB;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.FlexCellUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.FlexListViewFragment;
import com.quadavia.WishExploreApp;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ContactsController extends BaseController<MainActivity, FlexListViewFragment> implements DragDropSupport.DragDropListener, FlexView.EmptyViewListener, FlexCellUtils.OnUserFetchListener
{
  /**
   * Fixed for this instance's lifetime; the edit and done actions create a new controller with the
   * other value.
   */
  boolean editing = false;

  /**
   * For example, arguments(true) yields {"class": "<ContactsController class name>", "edit":
   * true}, which ControllerHub.getController turns back into a controller.
   */
  public static JsonObject arguments(final boolean editing)
  {
    final JsonObject args = new JsonObject();
    args.addProperty("class", ContactsController.class.getName());
    args.addProperty("edit", editing);
    return args;
  }

  public ContactsController(JsonObject args)
  {
    titleID = R.string.title_section2;
    // A missing "edit" property means not editing.
    editing = args.has("edit") && args.get("edit").getAsBoolean();
  }

  /**
   * Skips the refresh while a non-guest current user still has unsynced SharePref changes. A null
   * user or a guest user always refreshes, as does a user whose SharePref item is not dirty.
   */
  void reloadAndDisplay()
  {
    final WishUser user = WishUser.loadWithID(null);
    if (user == null || !user.dirtyItems.isDirty(SharePref.sharePrefID.toString()) || user.isOfflineGuestUser())
    {
      userIDFetcher.showUsers(!editing);

      fragment.updateTitleBar();
    }
  }

  /**
   * Its onResume and onPause calls are tied to this controller's resume and pause.
   */
  FlexCellUtils.UserIDFetcher userIDFetcher = new FlexCellUtils.UserIDFetcher(this);

  @Override
  public List<String> getUserIDsToDisplay()
  {
    final List<String> userIDs;
    try
    {
      this.sharePrefForFetcher = SharePref.load();
      userIDs = this.sharePrefForFetcher.getContacts();
    }
    catch (Throwable e)
    {
      CmnUtils.handleException(e);
      return new ArrayList<String>();
    }

    return userIDs;
  }

  /**
   * Written by getUserIDsToDisplay and read by displayUsers; it stays null until the first fetch.
   */
  SharePref sharePrefForFetcher;

  MyThreads.View_OnClickListener onInvite = new MyThreads.View_OnClickListener()
  {
    @Override
    public void onClick_secure(View view) throws Exception
    {
      final String text = activity.getString(R.string.invite_friend_text);
      activity.sendTextIntent(null, text, R.string.invite_friend);
    }
  };

  View.OnClickListener onClickSearchForContacts = new MyThreads.View_OnClickListener()
  {
    @Override
    public void onClick_secure(View view)
    {
      showNextFragment(UsersSearchController.arguments());
    }
  };

  /**
   * Reacts only to phone-book rows, whose tag is a PBContact, by opening an UnknownUserController
   * dialog for that contact.
   */
  public View.OnClickListener unknownContactClicked = new MyThreads.View_OnClickListener()
  {
    @Override
    public void onClick_secure(View view)
    {
      final FlexCellDesc cell = fragment.listView.getFlexCellForChildView(view);
      if (cell != null && cell.getTag() instanceof PBContact)
      {
        final PBContact pbContact = (PBContact)cell.getTag();

        new UnknownUserController(pbContact).showDialog(activity);
      }
    }
  };

  @Override
  public void displayUsers(List<WishUser> users)
  {
    if (fragment == null)
      return;

    listAdapter.clear();

    if (users == null)
      return;

    final List cellDataList = new ArrayList();

    //-------------------------------------------------------
    //- add the invite button
    if (!editing && !users.isEmpty())
    {
      final FlexCellDesc cell = FlexCellDesc.cellWithText(new Iconics.IconicsBuilder().ctx(activity).on("{gmd-share} " + activity.getString(R.string.invite_friend)).build(),
                                                          FlexCellDesc.Mode.text_centered);
      cell.cellController = onInvite;
      cell.borderWidthDP = 32;

      cellDataList.add(cell);
    }

    //-------------------------------------------------------------------
    //- check if permissions are given to access the phone book
    if (LoginController.getLoggedInUser() != null &&
        !LoginController.getLoggedInUser().isOfflineGuestUser() &&
        !Permissions.hasPermission(Manifest.permission.READ_CONTACTS))
    {
      cellDataList.add(Permissions.getContactPermissionRequestCell(activity));
    }

    //-------------------------------------------------------------
    //- place on top the user-accounts of this app, and then add each non-unique phone to exclude from
    //  the phone book contact-list bellow

    final List<String> contactPhones = new ArrayList<>();
    final List<String> contactEmails = new ArrayList<>();

    // For each user, the phones and emails listed under contactsSrc.users[userID] are collected.
    // Objects lacking "phone" or "email" simply add nothing. Parse errors are ignored so the
    // user's cell is still added.
    for (WishUser user : users)
    {
      if (sharePrefForFetcher != null)
      {
        try
        {
          final JsonObject contactsSrc = sharePrefForFetcher.getContactsSrc();
          final JsonObject contactsSrcUsers = contactsSrc != null ? contactsSrc.getAsJsonObject("users") : null;
          if (contactsSrcUsers != null)
          {
            final JsonArray srcs = contactsSrcUsers.getAsJsonArray(user.getUserID());
            if (srcs != null)
            {
              for (JsonElement src : srcs)
              {
                if (src != null && src.isJsonObject())
                {
                  final JsonObject jsonObject = src.getAsJsonObject();
                  if (jsonObject.has("phone"))
                    contactPhones.add(jsonObject.get("phone").getAsString());

                  if (jsonObject.has("email"))
                    contactEmails.add(jsonObject.get("email").getAsString());
                }
              }
            }
          }
        }
        catch (Throwable ignored)
        {
        }
      }

      final FlexCellDesc cell = FlexCellUtils.userCell(user, true);
      cell.cellController = userCellController;
      cell.longClickListener = fragment.onLongClickCell;
      // Only editing mode gives cells a gripper for drag reordering.
      if (editing)
        cell.onGripperTouch = fragment.onGripperTouch;

      cellDataList.add(cell);
    }

    //-------------------------------------------------------------------
    //- check if permissions are given to access the phone book and schedule
    //  reloading of PhoneBook if it is empty
    final Map<String, PBContact> phonebookContacts = ContactsSync.phonebookContacts;

    // With permission granted but an empty phone book, a reload is scheduled once, guarded by
    // runCounter < 1, and no phone-book rows are added this round. The PhonebookReloadedEvent
    // handler below then redisplays. Without permission the else branch runs, adding only the
    // spacer when the map is empty.
    if (phonebookContacts.isEmpty() && Permissions.hasPermission(Manifest.permission.READ_CONTACTS))
    {
      if (ContactsSync.schedule.runCounter < 1)
        ContactsSync.schedule.reschedule(0);
    }
    else
    {
      //-------------------------------------------------------------------------------------------
      //- add the phones of the phone-book into the cellDataList, order by
      //  the name of the contact

      cellDataList.add(FlexCellDesc.cellWithText(""));  // spacer cell

      final List<String> keys = new ArrayList<>(phonebookContacts.keySet());
      // Sorts by contact name using String.compareTo, which is case-sensitive, so "bob" sorts
      // after "Zoe".
      Collections.sort(keys, new Comparator<String>()
      {
        @Override
        public int compare(String lhs, String rhs)
        {
          final PBContact contactLHS = phonebookContacts.get(lhs);
          final PBContact contactRHS = phonebookContacts.get(rhs);
          return contactLHS.name.compareTo(contactRHS.name);
        }
      });


      for (String key : keys)
      {
        final PBContact pbContact = phonebookContacts.get(key);

        //- check if a phone or e-mail of quadaVia-contacts is in the pbContact
        final boolean isAlreadyDisplayedUser = !Collections.disjoint(contactPhones, pbContact.phones) || !Collections.disjoint(contactEmails, pbContact.emails);
        if (!isAlreadyDisplayedUser)
        {
          final FlexCellDesc.TextImgData imgData = new FlexCellDesc.TextImgData(pbContact.name);
          imgData.fixedColor = 0xFF808080;
          final FlexCellDesc cellDesc = FlexCellDesc.cellWithImgTextAndSubtext(imgData, pbContact.name, null);
          cellDesc.cellController = unknownContactClicked;
          cellDesc.setTag(pbContact);

          cellDataList.add(cellDesc);
        }
      }
    }

    //----------------------------------------------------------------------------------------------------

    listAdapter.addAll(cellDataList);
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(final Permissions.ContactPermissionGrantedEvent event)
  {
    reloadAndDisplay();
  }

  public void onEventMainThread(final ContactsSync.PhonebookReloadedEvent event)
  {
    reloadAndDisplay();
  }

  /**
   * Ignores progress for users other than the current one. It updates the text only while the
   * "sync_progress" view is shown.
   */
  public void onEventMainThread(final SyncService.ProgressEvent event)
  {
    if (!event.syncingUser(null))
      return;

    //- update the progress
    final FlexCellViewHolder cellViewHolder = fragment.getAlternativeView("sync_progress");
    if (cellViewHolder != null)
      cellViewHolder.text2.setText(event.message);
  }

  /**
   * A non-empty list removes both hints. For an empty list, a pending sync with an active sync job
   * shows the waiting message; otherwise the empty-contacts hint is shown.
   */
  public void updateEmptyViewHint()
  {
    if (listAdapter.isEmpty() == false)
    {
      //- remove the hint
      fragment.removeAlternativeView("empty_hint");
      fragment.removeAlternativeView("sync_progress");
    }
    else
    {
      //- show sync progress message?
      final WishUser user = WishUser.loadWithID(null);
      if (user != null && user.dirtyItems.isDirty(SharePref.sharePrefID.toString()) && WishExploreApp.getSyncService().getActiveSyncForUser(null) != null)
      {
        //- yes
        final String syncProgressMsgStr = activity.getString(R.string.sync_waiting);
        fragment.showProgress(syncProgressMsgStr, "sync_progress");
        fragment.removeAlternativeView("empty_hint");
      }
      else
      {
        //- no
        fragment.removeAlternativeView("sync_progress");

        //- show the hint text
        final String html = "<div align='center'><h2>" + activity.getString(R.string.empty_contacts_hint_1) + "</h2>" +
                             activity.getString(R.string.empty_contacts_hint_2) +
                             "</div>";

        final FlexCellDesc cellDesc = FlexCellDesc.cellWithText(Html.fromHtml(html), FlexCellDesc.Mode.text_block);

        fragment.showCellAsAlternativeView(cellDesc, "empty_hint");
      }
    }
  }

  /**
   * In edit mode a tap toggles the row's selection. Otherwise it opens the activity screen for the
   * row's user, and rows without a user do nothing.
   */
  public View.OnClickListener userCellController = new FlexCellController()
  {
    @Override
    public BaseController getFragmentController()
    {
      return ContactsController.this;
    }

    @Override
    public void onClick_secure(View view)
    {
      if (isToolbarInEditMode())
      {
        fragment.getSelectionSupport().toggleSelected(fragment.listView.getFlexCellPositionForChildView(view));
        return;
      }

      //-----------------------------------
      //- show the activity view for the user

      final FlexCellDesc selectedCell = fragment.listView.getFlexCellForChildView(view);
      if (selectedCell != null && selectedCell.getTagAsUser() != null)
        showNextFragment(ActivityController.arguments(selectedCell.getTagAsUser(), null, null, null));
    }

    @Override
    public boolean shouldShowSelected(FlexCellDesc flexCellDesc, FlexCellViewHolder holder, JsonObject tag)
    {
      if (isToolbarInEditMode())
        return fragment.getSelectionSupport().isSelected(holder.getPosition());

      return tag != null && flexCellDesc != null && flexCellDesc.getTagAsUser() != null && flexCellDesc.getTagAsUser().getUserID().equals(CmnUtils.attrAsString(tag, "user_id"));
    }
  };

  /**
   * Edit mode counts as active either in editing mode or while any row is selected.
   */
  boolean isToolbarInEditMode()
  {
    return editing || fragment.getSelectionSupport().hasSelection();
  }

  @Override
  public void onFillOptionsMenu(Menu menu)
  {
    // Outside edit mode, the edit action is added only for a non-empty list. In edit mode only the
    // delete action is offered.
    if (!isToolbarInEditMode())
    {
      if (!editing && !listAdapter.isEmpty())
        MenuItemCompat.setShowAsAction(menu.add(0, MENU_EDIT, 0, R.string.action_edit).setIcon(R.drawable.b_edit140_w), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }
    else
    {
      MenuItemCompat.setShowAsAction(menu.add(0, MENU_DELETE_SUBITEM, 0, R.string.action_del).setIcon(android.R.drawable.ic_menu_delete), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
      fragment.getSelectionSupport().updateToolbarIcon();
    }
  }

  @Override
  public void onUpdateFloatingActionMenu()
  {
    // The add button, which opens the user search, appears only outside edit mode.
    if (!isToolbarInEditMode())
    {
      final FloatingActionButton floatingActionButton = (FloatingActionButton)fragment.setFloatingActionMenu(R.layout.fam_addbutton);
      if (floatingActionButton != null)
        floatingActionButton.setOnClickListener(this.onClickSearchForContacts);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    try
    {
      switch (item.getItemId())
      {
        case MENU_EDIT:
          // Replaces this controller with a new editing instance.
          fragment.replaceController(ControllerHub.getController(arguments(true)));
          return true;

        case MENU_DELETE_SUBITEM:
        {
          // Contacts are deleted only when the positive button is pressed; dismissing the dialog
          // keeps them.
          new AlertDialog.Builder(activity)
                         .setMessage(activity.getString(R.string.confirm_delete) + "\n\n" + activity.getString(R.string.contact_remove_hint))
                         .setPositiveButton(R.string.action_del, new DialogInterface.OnClickListener()
                         {
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                             deleteSelectedContacts();
                           }
                         })
                         .show();
          return true;
        }
      }
    }
    catch (Throwable e)
    {
      CmnUtils.handleException(e);
    }

    return false;
  }

  /**
   * Positions are sorted, then deleted from the highest down so each removal leaves lower
   * positions valid. For example, with [2, 5] selected, 5 goes first; deleting 2 first would shift
   * the other row to position 4.
   */
  void deleteSelectedContacts()
  {
    //- loop all selected items and remove the data objects for them from the actual resource
    final List<Integer> positions = fragment.getSelectionSupport().getSelectedPositions();
    Collections.sort(positions);
    for (int i = positions.size()-1; i >= 0; i--)
    {
      final int cellPosition = positions.get(i);
      final FlexCellDesc cellDesc = listAdapter.getItem(cellPosition);
      if (cellDesc != null)
        deleteCellData(cellDesc, cellPosition);
    }
    //- notify the selection support
    fragment.getSelectionSupport().clearSelected();
  }

  @Override
  public void onResumeController()
  {
    super.onResumeController();

    this.fragment.listView.setDragDropListener(this);
    this.fragment.enableSelectionSupport(true);
    // The selection toolbar may change only outside editing mode.
    this.fragment.getSelectionSupport().allowToChangeToolbar = !editing;
    this.fragment.listView.emptyViewListener = this;
    userIDFetcher.onResume();

    if (this.editing)
      fragment.createDoneBar(new MyThreads.View_OnClickListener()
      {
        @Override
        public void onClick_secure(View view)
        {
          fragment.replaceController(ControllerHub.getController(arguments(false)));
        }
      });

    // Registration comes before the reload, so events posted afterwards reach this controller.
    EventBus.getDefault().register(this);

    reloadAndDisplay();
  }

  @Override
  protected void onPauseController()
  {
    super.onPauseController();

    // Unregisters first so no event handler runs against the detached listeners below.
    EventBus.getDefault().unregister(this);

    this.fragment.listView.setDragDropListener(null);
    this.fragment.getSelectionSupport().onItemsDropped();
    this.fragment.listView.emptyViewListener = null;
    userIDFetcher.onPause();
  }

  //-----------------------------------------------------------------------------------------------

  boolean deleteCellData(final FlexCellDesc cellDesc, final int position)
  {
    try
    {
      // Only rows tagged with a user can be deleted. The adapter row is removed only after the
      // contact was removed from SharePref and saved.
      if (cellDesc != null && position >= 0 && cellDesc.getTagAsUser() != null)
        if (deleteContact(cellDesc.getTagAsUser()))
        {
          listAdapter.remove(position);
          return true;
        }
    }
    catch (Throwable e)
    {
      CmnUtils.handleException(e);
    }
    return false;
  }

  /**
   * Static, so it works without a controller instance, on a freshly loaded SharePref.
   */
  public static boolean deleteContact(final WishUser contact) throws WishDB.DBAccessException
  {
    final SharePref sharePref = SharePref.load();
    // The delete event is posted and true is returned only when delContact succeeded. Loading or
    // saving may throw DBAccessException.
    if (sharePref.delContact(contact.getUserID()))
      sharePref.save();
    else {
      CmnUtils.makeAndShowToast("Cannot delete user");
      return false;
    }

    //- post the event such that all listening controllers can react
    final ItemDeletedEvent deleteEvent = new ItemDeletedEvent(ItemID.rootItemID(contact));
    EventBus.getDefault().post(deleteEvent);

    return true;
  }

  @Override
  public void onDragDropStart(int position)
  {
    fragment.getSelectionSupport().toggleSelected(position);
  }

  @Override
  public boolean moveCellData(int position1, int position2)
  {
    try
    {
      fragment.getSelectionSupport().clearSelected();

      final FlexCellDesc cellDesc1 = listAdapter.getItem(position1);
      final FlexCellDesc cellDesc2 = listAdapter.getItem(position2);

      if (cellDesc1 != null && cellDesc2 != null)
      {
        final SharePref sharePref = SharePref.load();

        final WishUser user1 = cellDesc1.getTagAsUser();
        final WishUser user2 = cellDesc2.getTagAsUser();
        if (user1 != null && user2 != null)
        {
          final int idx1 = sharePref.getContacts().indexOf(user1.getUserID());
          final int idx2 = sharePref.getContacts().indexOf(user2.getUserID());

          //- move the users
          CmnUtils.moveInList(sharePref.getContacts(), idx1, idx2);

          //- save
          sharePref.save();

          return true;
        }
      }
    }
    catch (Throwable e)
    {
      CmnUtils.handleException(e);
    }

    return false;
  }
}
