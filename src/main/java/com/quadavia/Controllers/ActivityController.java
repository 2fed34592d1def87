/*
 * Controls the screen that shows one item, either a list or a wish, owned by the logged-in user
 * (currentUser null) or by a contact (currentUser set). refillView turns the in-memory item
 * (responseObject) into list cells: its attributes, its sub-items, price totals and hints. The
 * constructor maps the action argument to curAction (0 view, 1 edit, 2 add), and most branches
 * depend on it. onResumeController registers with EventBus and the sync service, then loads the
 * item from disk, and onPauseController undoes this and saves edits. Disk work runs under WishDB
 * read or write locks that are released in finally blocks, and sync and file-change events trigger
 * reloads.
 */
package com.quadavia.Controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.camera.ImageManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonObject;
import com.quadavia.Controllers.Sharing.ShareController;
import com.quadavia.Controllers.Sharing.TargetChooseController;
import com.quadavia.Controllers.Sync.SyncController;
import com.quadavia.Controllers.Sync.SyncService;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.Events.FilesChangedEvent;
import com.quadavia.Events.ItemDeletedEvent;
import com.quadavia.FlexActivity;
import com.quadavia.FlexList.Model.FlexCellComponent;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.FlexList.Model.FlexCellViewHolder;
import com.quadavia.FlexList.View.DragDropSupport;
import com.quadavia.FlexList.View.FlexView;
import com.quadavia.FlexList.View.SelectionSupport;
import com.quadavia.ImageActivity;
import com.quadavia.MainActivity;
import com.quadavia.Model.AttrFields;
import com.quadavia.Model.AttrIDs;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.Loader;
import com.quadavia.Model.SharePref;
import com.quadavia.Model.WishBase;
import com.quadavia.Model.WishDB;
import com.quadavia.Model.WishEntity;
import com.quadavia.Model.WishList;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.FileUtils;
import com.quadavia.Utils.ISO8601DateParser;
import com.quadavia.Utils.ImageSelector;
import com.quadavia.Utils.ImageUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Utils.ShareHelper;
import com.quadavia.Utils.StringUtils;
import com.quadavia.Views.FlexListViewFragment;
import com.quadavia.WishExploreApp;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action0;
import rx.functions.Action2;

/**
 * Acts as the list's drag-drop and empty-view listener. onResumeController installs both listeners
 * and onPauseController removes them, so the callbacks only run while this controller is resumed.
 */
public class ActivityController extends BaseController<MainActivity, FlexListViewFragment> implements DragDropSupport.DragDropListener, FlexView.EmptyViewListener {

    /**
     * These IDs must stay distinct from BaseController's MENU_EDIT to MENU_COPY_ITEM (101 to 104).
     */
    public static final int
            MENU_RELOAD = 201,
            MENU_ADD = 202,
            MENU_DISCARD_ITEM = 208,
            MENU_MOVE_ITEM = 209,
            MENU_DELETE_ITEM = 210,
            MENU_SHARE_ITEM = 211,
            MENU_MARK_BOUGHT = 212,
            MENU_MARK_RESERV = 213,
            MENU_MARK_REMOVE = 214;

    /**
     * Item ID of the single entry in the popup built by onClickSearch. It is compared in that
     * popup's click handler.
     */
    public static final int
            CM_SEARCH_INTERNET = 221;

    /**
     * Handle returned by registerView in onResumeController and passed back to unregisterView in
     * onPauseController.
     */
    SyncService.ViewData viewSyncHandle = null;

    /**
     * Null means the logged-in user's own data is shown. Non-null is the contact whose data is
     * shown, and many branches below test this to allow editing, moving, sharing or marking.
     */
    WishUser currentUser = null;
    /**
     * Fresh copy of the user read from disk. Its dirtyItems and lastSyncServerTime drive the sync
     * waiting state and hidden-mark checks, even when currentUser is not replaced by it.
     */
    WishUser currentUserLoaded = null;
    /**
     * Item shown by this controller, parsed relative to currentUser. parentID is the list it was
     * opened from, used to insert new items, move, copy and delete.
     */
    public ItemID itemID = null;
    /**
     * Stays null when the item was opened without a parent; then move and delete-and-finish do
     * nothing.
     */
    public ItemID parentID = null;

    /** Top most parent */
    ItemID tmi = null;
    /**
     * Set only by reloadShareLevel, for own non-root items, and shown in the subtitle and the
     * visibility cell. tmi is the top-level item whose share setting applies, used by the share
     * menu and onShareItem.
     */
    String shareLevel = null;

    /**
     * Loaded by reloadDataFromDiskAndDisplay. Cell edits are copied into it by
     * writeDataToResponseObject and written to disk by saveResponseObjectToFile, so it can hold
     * unsaved changes while editing.
     */
    public WishBase responseObject = null;

    /** action to do in activity */
    int curAction = 0;

    /**
     * Set when a root item is dirty and a sync for the user is active, so stale data is not shown.
     * refillView clears it, and SyncEndEvent calls refillView when it is still set.
     */
    boolean itemsAreHiddenBecauseWaitingForFirstSync = false;

    /** true if a hint should be shown when an empty new item is not saved */
    boolean alertWhenNotSavingEmptyObject = false;

    /**
     * MENU_MARK_REMOVE has no entry here, so lookups for it return null, which performSetMark
     * treats as removing the mark and performSetMarkForContact as an empty value.
     */
    Map<Integer, String> mapMarkIDToVal = new HashMap<>();
    /**
     * Filled only by the JsonObject constructor, together with mapMarkIDToVal.
     */
    Map<Integer, Integer> mapMarkIDToTitleID = new HashMap<>();

    /**
     * Static, so it outlives this instance. The repair cell sets it before starting
     * ShareController, and onResumeController clears it again.
     */
    public static ActivityController controllerWaitingForSearchResult = null;

    /**
     * Recolors the title bar on every scroll. refillView removes it before each rebuild and
     * re-adds it only when there is data, so it is registered at most once.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            setTitleBarColorFromScrollPosition();
        }
    };

    /**
     * Attached only to the title cell of a list in edit mode (see fromAttr). It turns that cell's
     * text field into an autocomplete over the events string array each time the cell is shown.
     */
    FlexCellDesc.FlexCellVisibilityListener onListTitleCellVisibility = new FlexCellDesc.FlexCellVisibilityListener() {
        @Override
        public void onShowed(FlexCellDesc desc, FlexCellViewHolder holder) {
            // The holder's edit text may be a plain field, in which case nothing is set up.
            if (holder.editText instanceof AutoCompleteTextView) {
                AutoCompleteTextView tv = (AutoCompleteTextView)holder.editText;
                String[] events = activity.getResources().getStringArray(R.array.events);
                // A new adapter is built on each showing because view holders are recycled between
                // cells.
                ArrayAdapter adapter = new AutoCompleteAdapter(activity, R.layout.autocomplete_list_item, events);
                tv.setAdapter(adapter);
                tv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        String selected = (String)adapterView.getItemAtPosition(position);
                    }
                });
                // Returning false lets the field's default editor action handling run.
                tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        return false;
                    }
                });
                // Suggestions appear after the first typed character.
                tv.setThreshold(1);
                // With threshold 1 an empty field shows nothing, so on gaining focus with empty
                // text the full dropdown is opened explicitly.
                tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            if (v instanceof AutoCompleteTextView) {
                                AutoCompleteTextView tv = (AutoCompleteTextView)v;
                                if (TextUtils.isEmpty(tv.getText())) {
                                    tv.showDropDown();
                                }
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onRecycled(FlexCellDesc desc, FlexCellViewHolder holder) {
            // Closes any open dropdown so it does not stay attached to a holder that is reused for
            // another cell.
            if (holder.editText instanceof AutoCompleteTextView) {
                ((AutoCompleteTextView)holder.editText).dismissDropDown();
            }
        }
    };

    /** true - if we should insert add more/add list submenu into FAM */
    boolean showCompleteFAM = false;

    /**
     * Collapses the short floating menu, then 100 ms later sets showCompleteFAM, rebuilds the menu
     * with the full layout and expands it. onResumeController resets the flag, so the short menu
     * returns on the next resume.
     */
    View.OnClickListener onClickAddMore = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View view) {
            if (fragment == null) {
                return;
            }
            FloatingActionsMenu fam1 = (FloatingActionsMenu)fragment.getFloatingActionMenu();
            if (fam1 != null) fam1.collapse();
            // The rebuild is posted to the main thread instead of running inline, after the
            // collapse request above.
            MyThreads.generalMainThreadHandler.postDelayed(new MyThreads.Runnable0() {
                @Override
                public void run_secure() {
                    showCompleteFAM = true;
                    onUpdateFloatingActionMenu();
                    // Read again because onUpdateFloatingActionMenu installs a new menu through
                    // setFloatingActionMenu, and fam1 may no longer be the shown menu.
                    FloatingActionsMenu fam2 = (FloatingActionsMenu)fragment.getFloatingActionMenu();
                    if (fam2 != null) fam2.expand();
                }
            }, 100);
        }
    };

    /**
     * Opens the product search screen from the list's floating menu and collapses the menu.
     */
    View.OnClickListener onClickAddWithSearch = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View view) {
            if (fragment == null) {
                return;
            }
            activity.showFragment(fragment, ProductSearchController.arguments());
            FloatingActionsMenu fam = (FloatingActionsMenu)fragment.getFloatingActionMenu();
            if (fam != null) fam.collapse();
        }
    };

    /**
     * onClickAddWish and onClickAddList differ only in the ID type passed to
     * onMenuItemAddListOrWish.
     */
    View.OnClickListener onClickAddWish = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View view) {
            onMenuItemAddListOrWish(ItemID.wishType);
        }
    };

    View.OnClickListener onClickAddList = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View view) {
            onMenuItemAddListOrWish(ItemID.listType);
        }
    };

    /**
     * Shows the mark choices (bought, reserved, remove) as a popup for a wish in edit mode. The
     * same listener is the click controller of the mark cell built in fromAttr.
     */
    View.OnClickListener onClickAddMark = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View view) {
            if (fragment == null) {
                return;
            }
            FloatingActionsMenu fam = (FloatingActionsMenu)fragment.getFloatingActionMenu();
            if (fam != null) fam.collapse();

            // The popup is anchored to the menu's expand button when it can be found, otherwise to
            // the clicked view.
            View toolBar = (fam != null) ? fam.findViewById(R.id.fab_expand_menu_button) : null;

            PopupMenu popup = new PopupMenu(activity, toolBar != null ? toolBar : view);
            createMarkMenu(popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override public boolean onMenuItemClick(MenuItem item) {
                    performMarkMenu(item);
                    return true;
                }
            });
            popup.show();
        }
    };

    /**
     * writeDataToResponseObject runs first so text typed into the cells is stored before
     * refillView rebuilds them. Without it, the new attribute would appear but pending edits would
     * be lost.
     */
    View.OnClickListener onClickAddPrice = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View view) {
            writeDataToResponseObject();
            // The price value is prefilled with the currency code of the resource locale followed
            // by a space, e.g. "EUR " for a locale whose currency is the euro.
            Currency curr = Currency.getInstance(activity.getResources().getConfiguration().locale);
            String attrValue = curr.getCurrencyCode() + " ";
            responseObject.insertNewAttributeWithPattern(AttrIDs.pricePttrn, activity.getString(R.string.attr_price), attrValue);
            onMenuItemAddedLinkOrNote();
        }
    };

    /**
     * Same order as the price handler: copy pending edits, insert an empty link attribute, then
     * refill and scroll.
     */
    View.OnClickListener onClickAddLink = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View view) {
            writeDataToResponseObject();
            responseObject.insertNewLinkAttribute(activity.getString(R.string.attr_link), "");
            onMenuItemAddedLinkOrNote();
        }
    };

    /**
     * Inserts an empty note attribute using the note pattern, after storing pending edits.
     */
    View.OnClickListener onClickAddNote = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View view) {
            writeDataToResponseObject();
            responseObject.insertNewAttributeWithPattern(AttrIDs.notePttrn, activity.getString(R.string.attr_notice), "");
            onMenuItemAddedLinkOrNote();
        }
    };

    /**
     * Generates a new ID of the given type for currentUser and opens it in add mode with this item
     * as parent. Nothing is written here; the new item is saved when its screen pauses.
     */
    void onMenuItemAddListOrWish(String idType) {
        if (fragment == null) {
            return;
        }
        // A null ID skips opening the screen, but the floating menu is still collapsed below.
        ItemID newID = ItemID.generateNewID(currentUser, idType);
        if (newID != null) {
            showNextFragment(arguments(currentUser, newID, itemID, "add"));
        }
        FloatingActionsMenu fam = (FloatingActionsMenu)fragment.getFloatingActionMenu();
        if (fam != null) fam.collapse();
    }

    /**
     * Click controller for sub-item cells. In selection or edit mode a tap toggles selection;
     * otherwise it opens the tapped item in view mode.
     */
    FlexCellController onClickObjectID = new FlexCellController() {
        @Override
        public void onClick_secure(View view) {
            // Taps arriving while the activity is paused are dropped.
            if (activity.isPaused) {
                return;
            }
            if (isToolbarInEditMode()) {
                fragment.getSelectionSupport().toggleSelected(fragment.listView.getFlexCellPositionForChildView(view));
            } else {
                FlexCellDesc cell = fragment.listView.getFlexCellForChildView(view);
                openItemView(cell, false);
            }
        }

        // While selecting, the highlight follows the selection support. Otherwise a cell is
        // highlighted when its ID string equals the "view_id" value in the given attributes.
        @Override
        public boolean shouldShowSelected(FlexCellDesc cell, FlexCellViewHolder holder, JsonObject attr) {
            if (isToolbarInEditMode()) {
                return fragment.getSelectionSupport().isSelected(holder.getPosition());
            } else {
                return attr != null && cell != null && cell.getTagAsID() != null && cell.getTagAsID().toString().equals(CmnUtils.attrAsString(attr, "view_id"));
            }
        }

        @Override
        public BaseController getFragmentController() {
            return ActivityController.this;
        }
    };

    /**
     * Popup for a sub-item with Open and Edit. The string resource IDs double as menu item IDs,
     * and the cell is read from the clicked view's tag.
     */
    public View.OnClickListener onMore_ForSubItem = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(final View clickedView) throws Exception {
            PopupMenu popup = new PopupMenu(activity, clickedView);

            popup.getMenu().add(Menu.NONE, R.string.action_open, Menu.NONE, R.string.action_open);
            popup.getMenu().add(Menu.NONE, R.string.action_edit, Menu.NONE, R.string.action_edit);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    FlexCellDesc cell = (FlexCellDesc)clickedView.getTag();
                    switch (item.getItemId()) {
                        case R.string.action_edit:
                            openItemView(cell, true);
                            break;
                        case R.string.action_open:
                            openItemView(cell, false);
                            break;
                    }
                    return true;
                }
            });

            popup.show();
        }
    };

    /**
     * Delete button handler shared by attribute cells and mark cells. It resolves the cell and its
     * adapter position from the child view.
     */
    View.OnClickListener onClickDeleteButton = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View view) {
            FlexCellDesc cell = fragment.listView.getFlexCellForChildView(view);
            int pos = fragment.listView.getFlexCellPositionForChildView(view);
            // A negative position means the view is no longer bound to a cell, so nothing is
            // deleted.
            if (cell != null && pos >= 0) {
                deleteCellData(cell, pos);
            }
       }
    };

    /**
     * Opens the item's image full screen. A snapshot copy of the file is requested and its path is
     * passed to ImageActivity.
     */
    View.OnClickListener onClickImage = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View view) throws WishDB.DBAccessException {
            File f = WishDB.getFileSnapshot(responseObject.getImageItemID(), "fullScreenImg.jpg", "item picture");
            if (f != null) {
                Intent intent = new Intent(activity, ImageActivity.class);
                intent.putExtra("path", f.getPath());
                activity.startActivity(intent);
            }
        }
    };

    /**
     * Popup on the title cell's search button with a single entry that starts a product search.
     */
    View.OnClickListener onClickSearch = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(final View clickedView) {
            PopupMenu popup = new PopupMenu(activity, clickedView);

            popup.getMenu().add(Menu.NONE, CM_SEARCH_INTERNET, Menu.NONE, R.string.search_internet);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    FlexCellDesc cell = (FlexCellDesc)clickedView.getTag();
                    if (item.getItemId() == CM_SEARCH_INTERNET) {
                        JsonObject bundle = ProductSearchController.arguments();
                        // The search is seeded with the cell's subtitle, which for the title cell
                        // is the typed title.
                        bundle.addProperty("text", cell.getSubtitleString());
                        activity.showFragment(fragment, bundle);
                    }
                    return true;
                }
            });

            popup.show();
        }
    };

    /**
     * Image picker callbacks that keep the _img attribute consistent with the image file on disk.
     */
    ImageSelector imageSelectHandler = new ImageSelector() {

        @Override
        public void deleteImage(FlexCellDesc.LocalImgData data, WishDB.Access access) {
            if (responseObject != null) {
                writeDataToResponseObject();
                super.deleteImage(data, access);
                // The value is set to an empty string rather than removing the attribute, so the
                // image cell stays available in edit mode.
                responseObject.setExistingAttrValue(AttrIDs._img, "");
                responseObject.setExistingAttrField(AttrIDs._img , AttrFields.source, null, true);
                responseObject.save(access);
                refillView();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (responseObject != null) {
                WishDB.Access access = null;
                try {
                    access = WishDB.writeLock("item file (ISH.W)", true);
                    ItemID imgID = responseObject.getImageItemID();
                    // An item without an image gets a new jpg ID (not tied to a user), and the
                    // source field is set to "gallery".
                    if (imgID == null) {
                        imgID = ItemID.generateNewID(null, ItemID.jpgType);
                        responseObject.setExistingAttrValue(AttrIDs._img, imgID.toString());
                        responseObject.setExistingAttrField(AttrIDs._img, AttrFields.source, "gallery", true);
                    }
                    File file = access.fileForID(imgID);
                    copyImageFromActivityResultToDestination(activity, requestCode, resultCode, data, file);
                    // The item is saved before rotating, so if rotation throws, the catch below
                    // still leaves the attribute pointing to the copied file.
                    responseObject.save(access);
                    //rotating
                    int rotDegree = ImageManager.getExifOrientation(file.getAbsolutePath());
                    if (rotDegree != 0) {
                        Bitmap originalBitmap = ImageUtils.loadBitmap(file.getAbsolutePath());
                        Bitmap rotatedBitmap = null;
                        if (originalBitmap != null) {
                            rotatedBitmap = ImageUtils.getRotated(originalBitmap, rotDegree);
                            // The original is recycled as soon as the rotated copy exists, so both
                            // bitmaps are not held while saving.
                            originalBitmap.recycle();
                        }
                        if (rotatedBitmap != null) {
                            ImageUtils.saveJpg(rotatedBitmap, file, 90);
                            rotatedBitmap.recycle();
                        }
                    }
                } catch (Throwable ex) {
                    CmnUtils.handleException(ex);
                } finally {
                    if (access != null) access.unlock();
                }
                refillView();
            } else {
                // No item is loaded, so only a short code is shown as a toast.
                CmnUtils.makeAndShowToast("oAR.nro");
            }
        }
    };

    /**
     * Opens the profile of the contact whose data is shown. It is wired to the logo, title and
     * subtitle of the contact title bar.
     */
    View.OnClickListener onContactInfo = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View view) throws Exception {
            if (currentUser != null) {
                showNextFragment(ProfileController.arguments(currentUser));
            }
        }
    };

    /**
     * Adds the shown contact to the user's contacts. Nothing happens for the logged-in user or
     * when the ID is already listed, and the toast appears only when addContact reports a change.
     */
    View.OnClickListener onClickAddContact = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View view) throws Exception {
            if (currentUser != null && !WishUser.equalID(currentUser, LoginController.getLoggedInUser())) {
                String newContactID = currentUser.getUserID();
                // Compares raw IDs as a second check besides WishUser.equalID.
                if (LoginController.getLoggedInUserID().equals(newContactID)) {
                    return;
                }
                SharePref sharePref = SharePref.load();
                if (!sharePref.getContacts().contains(newContactID)) {
                    if (sharePref.addContact(newContactID)) {
                        sharePref.save();
                        CmnUtils.makeAndShowToast(R.string.contact_added);
                    }
                    // A local-change event for the share preferences is posted even if addContact
                    // returned false. onEventMainThread(FilesChangedEvent) uses it to refresh the
                    // contacts indicator.
                    FilesChangedEvent.LocalChanges event = new FilesChangedEvent.LocalChanges(sharePref.id);
                    de.greenrobot.event.EventBus.getDefault().post(event);
                }
            }
        }
    };

    /**
     * Shown instead of the add-contact button when the contact is already listed, and switches to
     * the contacts screen.
     */
    View.OnClickListener onClickInContacts = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View view) throws Exception {
            activity.replaceMainFragment(ControllerHub.Views.Contacts);
        }
    };

    /**
     * Builds the controller from raw strings. "edit" sets curAction to 1 and "add" to 2; any other
     * value, including null, gives 0. Only add mode makes the fragment modal.
     */
    public ActivityController(String viewIDString, String parentIDString, String userIDString, String action) {

        //get user which data we're showing
        if (userIDString != null) {
            // A null userIDString leaves currentUser null, which everywhere else means the user's
            // own data.
            currentUser = WishUser.loadWithID(userIDString);
            if (currentUser == null) {
                // An ID with no stored user still gets a user object, so names and sync lookups
                // have something to work with.
                currentUser = WishUser.createEmptyUserWithID(userIDString);
            }
        }
        //get parent ID, if it exists
        parentID = (parentIDString != null) ? ItemID.parse(currentUser, parentIDString) : null;
        //get viewed item ID
        itemID = ItemID.parse(currentUser, viewIDString);

        // Both IDs below are parsed before this, so a contact's items resolve against that
        // contact.
        if ("edit".equals(action)) {
            curAction = 1;
        } else if ("add".equals(action)) {
            curAction = 2;
        } else {
            curAction = 0;
        }
        // Every instance starts in overlapping title bar mode, which refillView and the title bar
        // color code depend on.
        titleBarMode = TitleBarMode.overlappingTitleBar;
        if (curAction == 2) {
            modalFragment = true;
        }
    }

    /**
     * Unlike isEditMode, this is also true in view mode while any cell is selected. It reads
     * fragment, so it needs a fragment to be attached.
     */
    boolean isToolbarInEditMode() {
        return curAction == 1 || curAction == 2 || fragment.getSelectionSupport().hasSelection();
    }

    /**
     * True only for edit (1) and add (2). curAction 3 set after deleting counts as not editing.
     */
    public boolean isEditMode() {
        return curAction == 1 || curAction == 2;
    }

    /**
     * Same as isEditMode but also requires a loaded item. Pausing saves only when this is true.
     */
    public boolean isResponseObjectInEditMode() {
        return responseObject != null && (curAction == 1 || curAction == 2);
    }

    /**
     * Reloads the user and the item from disk, refreshes share level and contact indicator, then
     * either hides the list while a first sync is pending or refills it.
     */
    public void reloadDataFromDiskAndDisplay() {
        try {
            // currentUserLoaded is always refreshed, and for the own user a null ID is passed.
            currentUserLoaded = WishUser.loadWithID((currentUser == null) ? null : currentUser.getUserID());
            if (currentUser != null) {
                if (currentUserLoaded != null) {
                    //update user data, because it may have update from sync
                    currentUser = currentUserLoaded;
                }
                // Only a contact's or logged-in user's root gets the custom title bar with logo;
                // an offline guest does not.
                if (itemID.isRoot() && !currentUser.isOfflineGuestUser()) {
                    prepareCustomTitleBarAndReloadLogo();
                }
            }

            // The item is reloaded from disk, so any unsaved in-memory changes in responseObject
            // are replaced here.
            responseObject = itemID.loadWishBase(true);
            reloadShareLevel();
            reloadContactsIndicator();
            // All three conditions must hold: root item, an active sync for this user, and the
            // root marked dirty in the freshly loaded user.
            if (itemID.isRoot()
                    && WishExploreApp.getSyncService().getActiveSyncForUser(currentUser) != null
                    && currentUserLoaded != null && currentUserLoaded.dirtyItems.isDirty(itemID.toString())) {
                //data is about to be replaced with sync, so don't show it yet
                itemsAreHiddenBecauseWaitingForFirstSync = true;
            } else {
                // The title bar is updated only when the refill succeeded.
                if (refillView()) {
                    fragment.updateTitleBar();
                }
            }
        } catch (Throwable e) {
            CmnUtils.handleException(e);
            // Only database access failures are retried, every 2 seconds, and only while a
            // fragment is attached. Other errors are just reported.
            if (e instanceof WishDB.DBAccessException) {
                //try another time
                MyThreads.generalMainThreadHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (fragment != null) {
                            reloadDataFromDiskAndDisplay();
                        }
                    }
                }, 2000);
            }
        }
    }

    /**
     * Installs the contact title bar when no custom bar exists or the contact bar is already
     * there, and turns off toolbar changes by the selection support so they do not replace it.
     */
    void prepareCustomTitleBarAndReloadLogo() {
        // A different custom bar, such as the done bar, is left alone.
        if (!fragment.hasCustomToolbarView() || fragment.titleBarCustomViewResID == R.layout.actionbar_contact) {
            fragment.getSelectionSupport().allowToChangeToolbar = false;
            fragment.createCustomBar(R.layout.actionbar_contact);
            fragment.titleBarCustomView.findViewById(R.id.action_bar_logo).setOnClickListener(onContactInfo);
            fragment.titleBarCustomView.findViewById(R.id.action_bar_title).setOnClickListener(onContactInfo);
            fragment.titleBarCustomView.findViewById(R.id.action_bar_title).setOnClickListener(onContactInfo);
            fragment.titleBarCustomView.findViewById(R.id.action_bar_subtitle).setOnClickListener(onContactInfo);
            ImageView logoImg = fragment.titleBar.findViewById(R.id.action_bar_logo);
            if (logoImg != null) {
                ItemID localPictureID = ItemID.profileJpgItemID(currentUser);
                String remotePictureURL = ImageUtils.thumbnailUrlCache.get(currentUser.getUserID());
                FlexCellDesc.ImgData data;
                // Logo source in order: a local profile picture file, then a cached remote
                // thumbnail URL for the user ID, otherwise an image drawn from the user's name.
                if (localPictureID.fileExists()) {
                    data = new FlexCellDesc.LocalUserImgData(localPictureID, null);
                } else if (!TextUtils.isEmpty(remotePictureURL)) {
                    data = new FlexCellDesc.RemoteImgData(remotePictureURL, true, false);
                } else {
                    data = new FlexCellDesc.TextImgData(currentUser.getName());
                }
                // When the image is ready, it is stored in titleBarLogo and applied, unless the
                // fragment was detached in the meantime.
                data.onShowImage = new Action2<Drawable, View>() {
                    @Override
                    public void call(Drawable drawable, View view) {
                        if (fragment != null) {
                            titleBarLogo = drawable;
                            fragment.setLogoInTitleBar();
                        }
                    }
                };
                data.loadInto(logoImg);
            }
        }
    }

    /**
     * Only for own non-root items: guests always get "private", others look the item up in the
     * root list's tree under a read lock and read the share level of its top-level item from
     * SharePref.
     */
    public void reloadShareLevel() throws WishDB.DBAccessException {
        // For contacts and for the root, shareLevel and tmi keep their previous values.
        if (currentUser == null && !itemID.isRoot()) {
            if (LoginController.getLoggedInUser().isOfflineGuestUser()) {
                shareLevel = "private";
            } else {
                WishDB.Access access = null;
                try {
                    access = WishDB.readLock("reloadShareLevel");
                    WishList wl = ItemID.rootItemID(null).loadList(access);
                    //load real share level for item
                    //search item in lists
                    List<ItemID> idPath = wl.getParentIDsForChild(itemID, access);
                    // If the parent path has more than one ID, the entry at index 1 is taken as
                    // the top-level item; e.g. a path of three IDs yields its second ID. Otherwise
                    // the item itself is used.
                    tmi = (idPath != null && idPath.size() > 1) ? idPath.get(1) : itemID;
                    if (tmi != null) {
                        SharePref shp = SharePref.load(access);
                        shareLevel = shp.getShareLevelForItem(tmi.toString());
                    }
                } finally {
                    if (access != null) {
                        access.unlock();
                    }
                }
            }
        }
    }

    /**
     * For a contact's root (not the logged-in user), puts either an "in contacts" or an "add
     * contact" button into the title bar's extra area.
     */
    public void reloadContactsIndicator() throws WishDB.DBAccessException {
        if (itemID.isRoot() && currentUser != null && !WishUser.equalID(currentUser, LoginController.getLoggedInUser())) {
            //load contacts for current user
            FrameLayout mainContainer = fragment.titleBar.findViewById(R.id.action_bar_additional_area);
            if (mainContainer != null) {
                FlexCellComponent control;
                if (SharePref.load().getContacts().contains(currentUser.getUserID())) {
                    control = new FlexCellComponent.InContactsButton(onClickInContacts);
                } else {
                    control = new FlexCellComponent.AddContactButton(onClickAddContact);
                }
                // The area is emptied first, so repeated reloads replace the button instead of
                // stacking copies.
                mainContainer.removeAllViews();
                mainContainer.addView(control.createView(null, mainContainer, null));
            }
        }
    }

    /**
     * Bundle for the user's own root: no user, no parent, no action, and view_id falls back to
     * Loader.rootFolderID.
     */
    public static JsonObject argumentsForRootController() {
        return ActivityController.arguments(null, null, null, null);
    }

    /**
     * Bundle read by the JsonObject constructor. The "class" name lets ControllerHub.getController
     * build this controller back, as onEdit and the done bar do. Null arguments are left out,
     * except view_id, which defaults to the root folder.
     */
    public static JsonObject arguments(WishUser user, ItemID itemID, ItemID parentID, String action) {
        JsonObject bundle = new JsonObject();
        bundle.addProperty("class", ActivityController.class.getName());
        // A null itemID becomes the root folder ID, so the bundle always has a view_id.
        bundle.addProperty("view_id", (itemID != null ? itemID : Loader.rootFolderID).toString());
        if (parentID != null) {
            bundle.addProperty("parent_id", parentID.toString());
        }
        if (user != null) {
            bundle.addProperty("user_id", user.getUserID());
        }
        if (action != null) {
            bundle.addProperty("action", action);
        }
        return bundle;
    }

    /**
     * Constructor used for bundles. It delegates to the string constructor and then fills the mark
     * maps, which the string constructor alone leaves empty.
     */
    public ActivityController(JsonObject bundle) {
        this(
                CmnUtils.attrAsString(bundle, "view_id"),
                CmnUtils.attrAsString(bundle, "parent_id"),
                CmnUtils.attrAsString(bundle, "user_id"),
                CmnUtils.attrAsString(bundle, "action")
        );
        // The remove entry is present only in the title map, which keeps its value lookup null.
        mapMarkIDToVal.put(MENU_MARK_BOUGHT, AttrFields.val_bought);
        mapMarkIDToVal.put(MENU_MARK_RESERV, AttrFields.val_reserved);
        mapMarkIDToTitleID.put(MENU_MARK_BOUGHT, R.string.action_mark_bought);
        mapMarkIDToTitleID.put(MENU_MARK_RESERV, R.string.action_mark_reserved);
        mapMarkIDToTitleID.put(MENU_MARK_REMOVE, R.string.action_mark_remove);
    }

    /**
     * Set by refillView when a full-width cover image heads the list, and read by the title bar
     * coloring.
     */
    private boolean listHasBigImageAsHeader;
    /**
     * Earliest still-hidden mark date found in the last refill, through stampIfHidden.
     * SyncEndEvent reloads once the server time passes it.
     */
    Date hiddenMarkStamp = null;
    /**
     * Static, so once the login hint is dismissed it stays hidden for all instances while the
     * class stays loaded.
     */
    static boolean hideLoginHint = false;

    /**
     * Rebuilds all cells from responseObject in three groups appended in order: result1 (cover
     * image, underscore attributes, visibility cell), result2 (other attributes), resultSubItems
     * (sub-items, total, login hint). Returns false when no item is loaded or on an exception; an
     * empty result still returns true.
     */
    @Override
    public boolean refillView() {
        itemsAreHiddenBecauseWaitingForFirstSync = false;

        listAdapter.clear();

        SharePref sharePref = null;

        // Reset so stampIfHidden can collect a fresh minimum during this pass.
        hiddenMarkStamp = null;

        if (responseObject == null) {
            return false;
        }

        WishDB.Access access = null;
        try {
            ArrayList<FlexCellDesc> result1 = new ArrayList<>();
            ArrayList<FlexCellDesc> result2 = new ArrayList<>();
            ArrayList<FlexCellDesc> resultSubItems = new ArrayList<>();

            boolean currIsInEditMode = isResponseObjectInEditMode();
            boolean isRoot = responseObject.id.isRoot();

            listHasBigImageAsHeader = false;
            if (responseObject.attrs != null) {
                ItemID imageItemID = responseObject.getImageItemID();
                // The cover appears only outside edit mode and only when the image file exists; in
                // edit mode the _img attribute cell built by fromAttr shows the image instead.
                if (!currIsInEditMode && imageItemID != null && imageItemID.fileExists()) {
                    //header with big cover
                    FlexCellDesc.ImgData data = new FlexCellDesc.LocalItemImgData(responseObject.getImageItemID(), itemID);
                    data.onShowImage = FlexCellDesc.bigImgFullWidthResizer;
                    FlexCellDesc cell = FlexCellDesc.imageBigCell(data, onClickImage);
                    cell.setBorderless();
                    result1.add(cell);
                    listHasBigImageAsHeader = true;
                }

                for (int indexAttr = 0; indexAttr < responseObject.attrs.size(); indexAttr++) {
                    JsonObject attr = responseObject.attrs.get(indexAttr).getAsJsonObject();
                    String attrID = AttrFields.getIDField(attr);
                    if (attrID != null) {
                        // Filter: _error and _mark always pass. The root shows no other
                        // attributes, and other non-root attributes starting with "_" pass only in
                        // edit mode. For example, in view mode a non-root "_title" is skipped,
                        // while a price attribute goes to result2.
                        boolean isSpecial = attrID.equals(AttrIDs._error) || attrID.equals(AttrIDs._mark);
                        boolean isHiddenService = attrID.startsWith("_");
                        // Underscore attributes, including _error and _mark, go to result1 and so
                        // appear above user attributes.
                        if (isSpecial || (!isRoot && (!isHiddenService || currIsInEditMode))) {
                            //no attributes for root, service attributes only in edit mode
                            ArrayList<FlexCellDesc> result = (isHiddenService) ? result1 : result2;
                            FlexCellDesc cell = fromAttr(attr, attrID, responseObject.id);
                            if (cell != null) {
                                result.add(cell);
                            }

                            // Repair cell: only for own items outside edit mode, and only next to
                            // the attribute whose ID is the link pattern plus "/0".
                            if (currentUser == null && (attrID.equals(AttrIDs.linkPttrn + "/0") && !isEditMode())) {
                                //generate repair cell
                                final String linkString = AttrFields.getValueField(attr);
                                final String titleString = responseObject.getAttrValue(AttrIDs._title);
                                int linkPos = ShareController.findLinkPosition(linkString);
                                // The cell is added only when a link is found at a position
                                // greater than 0 inside the value.
                                if (linkString != null && linkPos > 0) {
                                    FlexCellDesc cell2 = FlexCellDesc.cellWithText(activity.getString(R.string.wish_repair), FlexCellDesc.Mode.text_block);
                                    cell2.cellController = new MyThreads.View_OnClickListener() {
                                        @Override
                                        public void onClick_secure(View view) throws Exception {
                                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                            intent.setType("text/plain");
                                            intent.putExtra(android.content.Intent.EXTRA_TEXT, linkString);
                                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, titleString);
                                            // Set before starting the share controller, so this
                                            // instance can be found while that flow runs;
                                            // onResumeController clears it.
                                            ActivityController.controllerWaitingForSearchResult = ActivityController.this;
                                            JsonObject shareBundle = ShareController.arguments(intent);
                                            shareBundle.addProperty("repair", true);
                                            ShareController targetController = (ShareController) ControllerHub.getController(shareBundle);
                                            if (targetController != null) {
                                                targetController.start(activity);
                                            }
                                        }
                                    };
                                    result.add(cell2);
                                }
                            }
                        }
                    }
                }
            }

            // Read lock taken after the attributes are processed and held while the visibility
            // cell and sub-items load. It is released in finally, also after errors.
            access = WishDB.readLock("item for display");

            //visibility cell for top level items
            if (currIsInEditMode && currentUser == null && !itemID.isRoot()) {
                // The visibility cell is shown only when editing an own non-root item that sits
                // directly in the root folder; pos is -1 for deeper items.
                WishList rootFolder = ItemID.rootItemID(null).loadList(access);
                int pos = rootFolder.getIndexForContentObj(itemID.toString());
                if (pos >= 0) {
                    FlexCellDesc cell = FlexCellDesc.attrCell(null, activity.getString(R.string.visibile_to), SharePref.getShareLevelForItemAsString2(shareLevel), false);
                    cell.cellController = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Offline guests get a login hint. Others get a VisibilityController
                            // whose OK saves the new share notation through setShareLevel.
                            if (LoginController.getLoggedInUser().isOfflineGuestUser()) {
                                activity.showOKDialog(R.string.hint_please_login);
                            } else {
                                final VisibilityController c = new VisibilityController(activity, shareLevel, itemID);
                                c.onOK = new Action0() {
                                    @Override
                                    public void call() {
                                        setShareLevel(itemID, c.permissions.getShareNotation());
                                    }
                                };
                            }
                        }
                    };
                    result1.add(cell);
                }
            }

            // Only lists have sub-items. Each one is loaded under the held lock, and missing ones
            // are skipped.
            if (responseObject instanceof WishList) {
                List<WishList.SubItemRef> content = ((WishList) responseObject).content;
                if (content != null) {
                    HashMap<String, ParsedPriceTextData> mapFmtToSum = new HashMap<>();
                    for (WishList.SubItemRef i : content) {
                        ItemID subObjectID = i.id;
                        WishBase subObject = subObjectID.loadWishBase(true, access);
                        // A missing sub-item gets no cell and is not counted in totals.
                        if (subObject == null) {
                            continue;
                        }
                        FlexCellDesc cell = FlexCellDesc.objectCell(subObject);
                        //-- add marked image
                        JsonObject markAttr = subObject.findAttr(AttrIDs._mark);
                        String markVal = CmnUtils.attrAsString(markAttr, AttrFields.value);
                        if (!TextUtils.isEmpty(markVal)) {
                            // Own items with a still-hidden mark get no banner; contacts always
                            // see the banner.
                            boolean bStampHiddenNow = (currentUser == null && stampIfHidden(markAttr) != null);
                            if (!bStampHiddenNow) {
                                if (AttrFields.val_bought.equals(markVal)) {
                                    cell.banner = new FlexCellDesc.BannerData(WishExploreApp.getApp().getString(R.string.art_bought), FlexCellDesc.BannerData.Blue);
                                } else if (AttrFields.val_reserved.equals(markVal)) {
                                    cell.banner = new FlexCellDesc.BannerData(WishExploreApp.getApp().getString(R.string.art_reserved), FlexCellDesc.BannerData.Red);
                                }
                            }
                        }
                        cell.truncateTitleLines();
                        //--
                        String subtitle = "";
                        if (subObject instanceof WishList) {
                            // Lists get an item count or the empty text; wishes get their price
                            // value, or an empty string when none is set.
                            subtitle = ((WishList) subObject).content.isEmpty() ? activity.getString(R.string.no_items) : activity.getString(R.string.n_items, ((WishList) subObject).content.size());
                        } else if (subObject instanceof WishEntity) {
                            //show price
                            String priceString = AttrFields.getValueField(subObject.findAttrWithPattern(AttrIDs.pricePttrn));
                            subtitle = priceString == null ? "" : priceString;

                            // Prices are totalled only for own items outside edit mode. Entries
                            // whose parsed format matches are added together, so amounts 10 and
                            // 5.5 in one format give 15.5; other formats keep separate sums.
                            if (!currIsInEditMode && currentUser == null) {
                                //if text is not in edit mode, add price to sum!
                                if (priceString != null && priceString.length() > 0) {
                                    // ParsedPriceTextData splits the text into a format key and a
                                    // numeric amount.
                                    ParsedPriceTextData newData = new ParsedPriceTextData(priceString);
                                    ParsedPriceTextData oldData = mapFmtToSum.get(newData.format);
                                    if (oldData != null) {
                                        oldData.amount += newData.amount;
                                    } else {
                                        mapFmtToSum.put(newData.format, newData);
                                    }
                                }
                            }
                        }


                        // On the own root of a logged-in user, each subtitle gets the item's share
                        // level, joined with ", " when a count or price is already there.
                        if (itemID.isRoot() && currentUser == null && !LoginController.getLoggedInUser().isOfflineGuestUser()) {
                            //share level of sub objects
                            if (!TextUtils.isEmpty(subtitle)) {
                                subtitle += ", ";
                            }
                            // SharePref is loaded lazily, at most once per refill, and only when
                            // this branch is reached.
                            if (sharePref == null) {
                                sharePref = SharePref.load();
                            }
                            String shrLevelStr = sharePref.getShareLevelForItem(subObjectID.toString());
                            subtitle += SharePref.getShareLevelForItemAsString2(shrLevelStr);
                        }
                        cell.Subtitle = subtitle;

                        // The drag gripper is offered only for own items in edit mode.
                        if (currentUser == null && currIsInEditMode) {
                            cell.onGripperTouch = fragment.onGripperTouch;
                        }
                        cell.cellController = onClickObjectID;
                        cell.longClickListener = fragment.onLongClickCell;
                        resultSubItems.add(cell);
                    }

                    // One total cell joins the non-zero sums with " + ". Sums of zero are dropped,
                    // and if all are zero there is no total cell.
                    if (mapFmtToSum.size() > 0) {
                        List<String> totalSumList = new ArrayList<>();
                        for (String currFormat : mapFmtToSum.keySet()) {
                            ParsedPriceTextData data = mapFmtToSum.get(currFormat);
                            if (data.amount != 0) {
                                totalSumList.add(data.toString());
                            }
                        }
                        if (totalSumList.size() > 0) {
                            FlexCellDesc cell = FlexCellDesc.cellWithText(activity.getString(R.string.total) + ": " + StringUtils.join(" + ", totalSumList), FlexCellDesc.Mode.text_centered);
                            resultSubItems.add(cell);
                        }
                    }

                    // The login hint is placed first in the sub-items, only for an offline guest's
                    // own root that has at least one sub-item cell, and only until dismissed.
                    if (!hideLoginHint && isRoot && currentUser == null && LoginController.getLoggedInUser().isOfflineGuestUser() && !resultSubItems.isEmpty()) {
                        FlexCellDesc cell = FlexCellDesc.cellWithText(activity.getString(R.string.hint_please_login2), FlexCellDesc.Mode.text_centered);
                        cell.rightComponent = new FlexCellComponent.DeleteButton(new MyThreads.View_OnClickListener() {
                            @Override
                            public void onClick_secure(View v) throws Exception {
                                // Dismissing sets the static flag and rebuilds the list without
                                // the hint.
                                hideLoginHint = true;
                                refillView();
                            }
                        });
                        resultSubItems.add(0, cell);
                    }

                }
            }

            // With no cells at all the adapter stays empty, and updateEmptyViewHint shows the
            // empty or sync hint instead.
            boolean isDataPresent = !result1.isEmpty() || !result2.isEmpty() || !resultSubItems.isEmpty();

            // Removed unconditionally so the listener is not added twice on repeated refills.
            fragment.listView.removeOnScrollListener(scrollListener);
            if (isDataPresent) {
                // In overlapping mode a spacer as tall as the action bar keeps the first cell out
                // from under the bar, except when a cover image is meant to sit under it.
                if (titleBarMode == TitleBarMode.overlappingTitleBar && !listHasBigImageAsHeader) {
                    //add header to body
                    FlexCellDesc cell = FlexCellDesc.separator(CmnUtils.calcActionBarHeight(fragment.titleBar));
                    cell.setBorderless();
                    listAdapter.add(cell);
                }

                // Added only when there are cells, followed by a deferred recolor once the new
                // cells are laid out.
                fragment.listView.addOnScrollListener(scrollListener);
                setTitleBarColorFromScrollPositionDeferred();
                listAdapter.addAll(result1);
                listAdapter.addAll(result2);
                listAdapter.addAll(resultSubItems);
                // Trailing spacer of 56 dp after the last cell.
                listAdapter.add(FlexCellDesc.separator((int)CmnUtils.dpToPx(56)));
            }
            return true;
        } catch (Throwable e) {
            CmnUtils.handleException(e);
            return false;
        } finally {
            if (access != null) {
                access.unlock();
            }
        }
    }

    /**
     * Static. Saves the new share notation and posts a share-preference change event only when
     * setShareLevelForItem reports a change. Switching to "public" also shows a hint if a
     * MainActivity instance is active.
     */
    public static void setShareLevel(ItemID topLvlItem, String newShareNotation) {
        try {
            SharePref shp = SharePref.load();
            // An unchanged level causes no save, no hint and no event.
            if (shp.setShareLevelForItem(topLvlItem.toString(), newShareNotation)) {
                shp.save();

                if (newShareNotation.equals("public") && MainActivity.activeInstance != null) {
                    MainActivity.activeInstance.showOKDialog(R.string.share_public_hint);
                }

                FilesChangedEvent.LocalChanges data = new FilesChangedEvent.LocalChanges(SharePref.sharePrefID);
                de.greenrobot.event.EventBus.getDefault().post(data);
            }
        } catch (Throwable e) {
            CmnUtils.handleException(e);
        }
    }

    /**
     * Runs the recolor 50 ms later on the main thread, and skips it if the fragment was detached
     * by then.
     */
    void setTitleBarColorFromScrollPositionDeferred() {
        MyThreads.generalMainThreadHandler.postDelayed(new MyThreads.Runnable0() {
            @Override
            public void run_secure() {
                if (fragment != null) {
                    setTitleBarColorFromScrollPosition();
                }
            }
        }, 50);
    }

    /** updates titlebar background color from current scroll position */
    public void setTitleBarColorFromScrollPosition() {
        // Computes a factor from 0 (transparent bar over the cover) to 1 (solid bar). Only a cover
        // image in view mode, with nothing selected and the first row visible, gives less than 1,
        // and the linear value is squared.
        float position;
        if (titleBarMode != TitleBarMode.overlappingTitleBar) {
            position = 1;
        } else {
            int barHeight = CmnUtils.calcActionBarHeight(fragment.titleBar);
            // If the top spacer's height differs from the current action bar height, it is
            // corrected and the color is recomputed later, after the relayout, instead of now.
            if (!listHasBigImageAsHeader && listAdapter.getItemCount() > 0 && listAdapter.getItem(0).mode == FlexCellDesc.Mode.separator && listAdapter.getItem(0).requestedHeight != barHeight) {
                listAdapter.getItem(0).requestedHeight = barHeight;
                listAdapter.onItemChanged(0);
                setTitleBarColorFromScrollPositionDeferred();
                return;
            }

            float position1 = 1;
            int firstVisiblePos = fragment.listView.getFirstVisiblePosition();
            // The cover must be the first visible row, with nothing selected and not editing;
            // otherwise position1 stays 1.
            if (listHasBigImageAsHeader && firstVisiblePos <= 0 && fragment.getSelectionSupport().getSelectedPositions().isEmpty() && !isEditMode()) {
                if (fragment.listView.getChildCount() < 1 || listAdapter.isEmpty()) {
                    position1 = 0;
                } else {
                    View v = fragment.listView.getChildAt(0);
                    // With cover height h and bottom b this is (h - b) / (h - barHeight). For h
                    // 600 and bar 100: unscrolled b 600 gives 0, and b 100 gives 1.
                    position1 = (float)(v.getHeight() - v.getBottom()) / (v.getHeight() - barHeight);
                }
            }
            // Squaring eases the change; a linear 0.5 becomes 0.25.
            position = position1 * position1;
        }
        setTitleBarColorFromFactor(position);
    }

    /**
     * Each of the five color stops blends from its own start color toward the opaque primary color
     * by the factor: 0 gives the start colors, 1 gives solid primary everywhere.
     */
    void setTitleBarColorFromFactor(float linearPositionFactor) {
        // The alpha byte of the primary color is dropped and then forced to full below, so the end
        // color is always opaque.
        int colorBase = CmnUtils.getPrimaryColor() & 0xFFFFFF;
        fragment.setTitlebarColors(
                new int[] {
                        CmnUtils.lerpColor(0x80000000, colorBase | 0xFF000000, linearPositionFactor),
                        CmnUtils.lerpColor(0x80000000, colorBase | 0xFF000000, linearPositionFactor),
                        CmnUtils.lerpColor(0x80000000, colorBase | 0xFF000000, linearPositionFactor),
                        CmnUtils.lerpColor(0x60000000, colorBase | 0xFF000000, linearPositionFactor),
                        CmnUtils.lerpColor(0x04000000, colorBase | 0xFF000000, linearPositionFactor)
                });
    }

    /**
     * Builds one cell for an attribute. In edit mode the image becomes a picker cell; _error
     * becomes centered text; _mark becomes an HTML text block, or null when hidden from the owner;
     * everything else becomes an attribute cell with link, gripper and button handling.
     */
    public FlexCellDesc fromAttr(JsonObject attr, String attrID, final ItemID viewID/*only for path to image*/) {
        FlexCellDesc cell;
        boolean isEditMode = isResponseObjectInEditMode();

        // The picker cell goes through ImageSelector.Adapter with cropping, and its results arrive
        // in imageSelectHandler.
        if (isEditMode && attrID.equals(AttrIDs._img)) {
            ItemID imageItemID = responseObject.getImageItemID();
            FlexCellDesc.LocalImgData data = new FlexCellDesc.LocalItemImgData(imageItemID, viewID);
            data.onShowImage = FlexCellDesc.bigImgResizer;
            // viewID is used only for locating the image, as its parameter note says.
            ImageSelector.Adapter listener = new ImageSelector.Adapter(this, data, imageSelectHandler);
            listener.showCrop = true;
            cell = FlexCellDesc.imageBigCell(data, listener);
        } else {
            // Error attributes show their value as centered text, with no edit controls.
            if (attrID.equals(AttrIDs._error)) {
                cell = FlexCellDesc.cellWithText(AttrFields.getValueField(attr), FlexCellDesc.Mode.text_centered);
            } else if (attrID.equals(AttrIDs._mark)) {
                String attrValue = AttrFields.getValueField(attr);
                if (attrValue.equals(AttrFields.val_bought)) {
                    attrValue = " - " + activity.getString(R.string.art_bought) + " - ";
                } else if (attrValue.equals(AttrFields.val_reserved)) {
                    attrValue = " - " + activity.getString(R.string.art_reserved) + " - ";
                }
                // Who set the mark, when, and any hide date are added below in small HTML text
                // only when a user field exists.
                String userValue = AttrFields.getUserField(attr);
                if (!TextUtils.isEmpty(userValue)) {
                    String guestPref = "guest";
                    Date stamp = stampIfHidden(attr);
                    // Returning null hides a mark the owner must not see yet; refillView drops
                    // null cells.
                    if (currentUser == null && stamp != null) {
                        return null;
                    }
                    String us = LoginController.getLoggedInUserID();
                    // User values starting with "guest" show the guest text, the logged-in ID
                    // shows "me", and any other value shows "another user".
                    if (userValue.substring(0, guestPref.length()).equals(guestPref)) {
                        userValue = activity.getString(R.string.art_reserv_guest);
                    } else if (us.equals(userValue)) {
                        userValue = activity.getString(R.string.art_reserv_me);
                    } else {
                        userValue = activity.getString(R.string.art_reserv_another_user);
                    }
                    // A stamp that fails to parse is ignored, and the text has no relative time.
                    String stamp1 = AttrFields.getStampField(attr);
                    if (!TextUtils.isEmpty(stamp1)) {
                        try {
                            Date d = ISO8601DateParser.parse(stamp1);
                            userValue = userValue + ", " + CmnUtils.prettyTime().format(d);
                        } catch (ParseException e) {
                        }
                    }
                    // Placeholder {1} takes the contact's name, or "Contact", and {2} the hide
                    // date in the default date format.
                    if (stamp != null) {
                        String userName = (currentUser != null && !TextUtils.isEmpty(currentUser.getName())) ? currentUser.getName() : "Contact";
                        userValue += "; " + activity.getString(R.string.mark_hidden_until).replace("{1}", userName).replace("{2}", CmnUtils.defaultDateFormat.format(stamp));
                    }
                    attrValue += "<br><small>" + userValue + "</small>";
                }
                cell = FlexCellDesc.cellWithText(Html.fromHtml(attrValue), FlexCellDesc.Mode.text_block);
                cell.setTag(attrID);
                // In edit mode the mark gets a delete button, and tapping it reopens the mark
                // popup.
                if (isEditMode) {
                    cell.rightComponent = new FlexCellComponent.DeleteButton(onClickDeleteButton);
                    cell.cellController = onClickAddMark;
                }
            } else {
                // "<noid>" is the fallback when the attribute has no ID, so the prefix checks
                // below never see null.
                final String attrAsString = AttrFields.getIDField(attr, "<noid>");
                cell = FlexCellDesc.attrCell(attrAsString, AttrFields.getTitleField(attr), AttrFields.getValueField(attr), isEditMode);
                cell.linkHandling = CmnUtils.LinkHandling.callback;
                // Links in the cell open the web search screen. On a contact's item without a
                // mark, the first such tap also shows a one-time hint, remembered in the
                // "markhint" preference.
                cell.linkCallBack = new MyThreads.Action1_0<String>() {
                    @Override
                    public void call_secure(String linkToOpen) throws Exception {
                        if (currentUser != null && responseObject != null) {
                            //on contacts we can mark something
                            JsonObject markAttr = responseObject.findAttr(AttrIDs._mark);
                            // Once a mark exists the hint is skipped even if it was never shown.
                            if (markAttr == null) {
                                SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(activity);
                                boolean hasSeen = prf.getBoolean("markhint", false);
                                if (!hasSeen) {
                                    activity.showOKDialog(R.string.mark_hint);
                                    //save prefs
                                    SharedPreferences.Editor edt = prf.edit();
                                    edt.putBoolean("markhint", true);
                                    edt.apply();
                                }
                            }
                        }
                        activity.showFragment(fragment, WebSearchController.arguments(linkToOpen));
                    }
                };

                // Price and link attributes get a single title line.
                if (attrAsString.startsWith(AttrIDs.pricePttrn) || attrAsString.startsWith(AttrIDs.linkPttrn)) {
                    cell.maxTitleLines = 1;
                }

                if (isEditMode) {
                    // Attributes whose ID starts with "_" have no gripper, matching moveCellData,
                    // which refuses to move them.
                    if (!attrAsString.startsWith("_")) {
                        cell.onGripperTouch = fragment.onGripperTouch;
                    }
                    // The title of a wish gets a search button, other attributes get a delete
                    // button, and the title of a list gets the autocomplete listener. The title is
                    // never deletable.
                    if (attrAsString.equals(AttrIDs._title) && itemID.isWishID()) {
                        cell.rightComponent = new FlexCellComponent.SearchButton(onClickSearch);
                    }
                    if (!attrAsString.equals(AttrIDs._title)) {
                        cell.rightComponent = new FlexCellComponent.DeleteButton(onClickDeleteButton);
                    }
                    if (attrID.equals(AttrIDs._title) && itemID.isListID()) {
                        cell.visibilityListener = onListTitleCellVisibility;
                    }
                }
            }
        }
        return cell;
    }

    /**
     * Returns the hide date of a mark when it is still in the future compared with the last sync's
     * server time, or the device time if no sync time is known. It also records the earliest such
     * date in hiddenMarkStamp. A missing, empty or unparsable value returns null.
     */
    public Date stampIfHidden(JsonObject markAttr) {
        //if there is no tag, it's ok
        String hiddenStr = CmnUtils.attrAsString(markAttr, "hideToOwnerUntil");
        if (!TextUtils.isEmpty(hiddenStr)) {
            // Comparing against the server time keeps the check consistent with the time the sync
            // reports when it ends.
            Date currDate  = (currentUserLoaded != null && currentUserLoaded.lastSyncServerTime != null) ? currentUserLoaded.lastSyncServerTime : new Date();
            try {
                Date hiddenDate = ISO8601DateParser.parse(hiddenStr);
                if (currDate.getTime() < hiddenDate.getTime()) {
                    // Keeps the minimum; of two hidden marks, the sooner date wins.
                    if (hiddenMarkStamp == null || hiddenMarkStamp.getTime() > hiddenDate.getTime()) {
                        hiddenMarkStamp = hiddenDate;
                    }
                    return hiddenDate;
                }
            } catch (Throwable ex) {
                CmnUtils.handleException(ex);
            }
        }
        return null;
    }

    /**
     * In edit mode, the empty title field gets focus; otherwise the base class chooses.
     */
    @Override
    public View getViewToFocus() {
        if (isEditMode()) {
            int pos = listAdapter.getCellPositionByTag(AttrIDs._title);
            FlexCellViewHolder headerVH = fragment.listView.findFlexHolderForPosition(pos);
            if (headerVH != null && headerVH.editText != null && TextUtils.isEmpty(headerVH.editText.getText().toString())) {
                return headerVH.editText;
            }
        }
        return super.getViewToFocus();
    }

    /**
     * Reports a screen view to Answers and to the analytics tracker. The ID string combines root
     * or sub with list or wish.
     */
    @Override
    public void track() {
        String name = getClass().getName();
        // For example, the root list gives "root." + "list" = "root.list", and a sub wish gives
        // "sub" + "wish" = "subwish".
        String idFmt = itemID.isRoot() ? "root." : "sub";
        String id = idFmt + (itemID.isListID() ? "list" : "wish");

        ContentViewEvent event = new ContentViewEvent()
                .putContentType(name)
                .putContentId(id);
        if (isEditMode()) {
            event.putCustomAttribute("edit", "edit");
        }
        Answers.getInstance().logContentView(event);

        WishExploreApp.tracker.setScreenName(name);
        WishExploreApp.tracker.send(
                new HitBuilders.ScreenViewBuilder()
                        .set("id", id)
                        .set("edit", isEditMode() ? "yes" : "no")
                        .build()
        );
    }

    /**
     * Order matters: event and sync registration, then listeners and selection setup, then the
     * done bar, and the disk reload last, so everything it touches is in place.
     */
    @Override
    public void onResumeController() {
        super.onResumeController();

        // Paired with the unregister call in onPauseController, so events only arrive while
        // resumed.
        EventBus.getDefault().register(this);
        viewSyncHandle = WishExploreApp.getSyncService().registerView(currentUser);
        showCompleteFAM = false;

        // Drag and drop is enabled only for own data.
        if (currentUser == null) {
            fragment.listView.setDragDropListener(this);
        }

        //selection support
        fragment.enableSelectionSupport(true);
        // The selection toolbar may change the bar only in view mode; edit and add use the done
        // bar.
        fragment.getSelectionSupport().allowToChangeToolbar = (curAction == 0);
        fragment.getSelectionSupport().selectionListener = new SelectionSupport.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                setTitleBarColorFromScrollPositionDeferred();
                fragment.updateTitleBar();
            }
        };

        // updateEmptyViewHint is called through this listener while resumed.
        fragment.listView.emptyViewListener = this;
        // Clears any pointer left by a repair flow started from some instance.
        controllerWaitingForSearchResult = null;

        if (isEditMode()) {
            alertWhenNotSavingEmptyObject = false;
            // Done bar. In add mode it sets alertWhenNotSavingEmptyObject and pops the screen; a
            // new list whose file then exists is reopened in view mode. Otherwise it swaps in a
            // view-mode controller for the same item.
            fragment.createDoneBar(new MyThreads.View_OnClickListener() {
                @Override
                public void onClick_secure(View view) {
                    // modalFragment is set only by the constructor for the add action.
                    if (modalFragment) {
                        FlexActivity act = activity;
                        alertWhenNotSavingEmptyObject = true;
                        activity.popTopFragment();
                        //we will show new created item
                        if (itemID.fileExists() && itemID.isListID()) {
                            act.showFragment(act.getTopFragment(), arguments(currentUser, itemID, parentID, null));
                        }
                    } else {
                        //instead of launching ActivityController we update current fragment with reloaded data
                        fragment.getSelectionSupport().clearSelected();
                        // Selection is cleared first, so the new view-mode controller starts
                        // without selected rows.
                        fragment.replaceController(ControllerHub.getController(arguments(currentUser, itemID, parentID, null)));
                    }
                }
            });
        }

        // Runs last so listeners, selection support and the done bar exist when the cells are
        // built.
        reloadDataFromDiskAndDisplay();
    }

    /**
     * Reverses onResumeController. In edit or add mode it also copies the cell texts into the item
     * and saves it with a change event.
     */
    @Override
    protected void onPauseController() {
        super.onPauseController();
        EventBus.getDefault().unregister(this);
        WishExploreApp.getSyncService().unregisterView(viewSyncHandle);

        fragment.listView.setDragDropListener(null);
        fragment.listView.removeOnScrollListener(scrollListener);
        fragment.listView.emptyViewListener = null;

        // After deleteWishAndFinishView sets curAction to 3, this is false, so the deleted item is
        // not written back.
        if (isResponseObjectInEditMode()) {
            writeDataToResponseObject();
            saveResponseObjectToFile(true);
        }
    }

    /**
     * Title: for the root, the contact's name, then phone, then the guest text, then "?", or the
     * own section title; for other items, the _title attribute value.
     */
    @Override
    public String getTitle() {
        if (responseObject == null) {
            CmnUtils.AssertFalse("AC.gt");
            return activity.getString(titleID);
        }
        // responseObject null is asserted and falls back to titleID above.
        if (responseObject.id.isRoot()) {
            if (currentUser != null) {
                //show user name for contacts
                if (!TextUtils.isEmpty(currentUser.getName())) {
                    return currentUser.getName();
                } else if (!TextUtils.isEmpty(currentUser.phone)) {
                    return currentUser.phone;
                } else if (currentUser.isOfflineGuestUser()) {
                    return activity.getString(R.string.login_guest);
                } else {
                    return "?";
                }
            } else {
                return activity.getString(R.string.title_section1);
            }
        } else {
            return responseObject.getAttrValue(AttrIDs._title);
        }
    }

    /**
     * Subtitle: a contact's root shows the active sync's last progress message; an own non-root
     * item in view mode shows its share level for logged-in users; otherwise there is none.
     */
    public CharSequence getSubtitle() {
        // A contact root without an active sync returns null, which clears the subtitle.
        if (itemID.isRoot() && currentUser != null) {
            SyncController sc = WishExploreApp.getSyncService().getActiveSyncForUser(currentUser);
            return (sc != null) ? sc.lastProgressMsg : null;
        } else if (!itemID.isRoot() && currentUser == null && !isResponseObjectInEditMode() && !LoginController.getLoggedInUser().isOfflineGuestUser()) {
            // shareLevel comes from reloadShareLevel, so it reflects the last reload.
            return SharePref.getShareLevelForItemAsString2(shareLevel);
        } else {
            return null;
        }
    }

    @Override
    public void updateTitleBarTexts() {
        // The done bar keeps its own texts, so the title and subtitle are not set.
        if (fragment.titleBarCustomViewResID == R.layout.actionbar_custom_view_done) {
            //done bar keeps its own texts
        } else {
            super.updateTitleBarTexts();
            fragment.setSubTitleInTitleBar(getSubtitle());
        }
    }

    /**
     * MENU_EDIT, MENU_DELETE_SUBITEM (delete selected), MENU_MOVE_SUBITEM (move selected) and
     * MENU_COPY_ITEM from BaseController share the ID space with the MENU_ constants here and are
     * handled in onOptionsItemSelected.
     */
    @Override
    public void onFillOptionsMenu(Menu menu) {

        // No menu entries before an item is loaded.
        if (responseObject == null) {
            return;
        }

        // Own data outside edit and selection: share when logged in and a top-level item is known
        // or this is the root, edit when the item allows it, and move, copy or delete when in view
        // mode.
        if (currentUser == null && !isToolbarInEditMode()) {
            // tmi is set by reloadShareLevel only for own non-root items, so the share entry
            // depends on that reload.
            if (!LoginController.getLoggedInUser().isOfflineGuestUser() && (tmi != null || itemID.isRoot())) {
                MenuItem item = menu.add(Menu.NONE, MENU_SHARE_ITEM, Menu.NONE, (responseObject.id.isListID() ? R.string.share_list : R.string.share_wish)).setIcon(android.R.drawable.ic_menu_share);
                MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
            }

            // isNextActionPossible decides whether switching from curAction to edit (1) is
            // allowed.
            if (responseObject.isNextActionPossible(curAction, 1)) {
                MenuItem menuItem = menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.action_edit).setIcon(R.drawable.b_edit140_w);
                menuItem.setShowAsAction(itemID.isRoot() ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            
            // Move and copy require a parent. Delete appears for any wish and for non-root lists
            // that are empty.
            if (curAction == 0) {
                if (parentID != null) {
                    MenuItem subItem = menu.add(Menu.NONE, MENU_MOVE_ITEM, Menu.NONE, R.string.action_move_to);
                    MenuItemCompat.setShowAsAction(subItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
                    subItem = menu.add(Menu.NONE, MENU_COPY_ITEM, Menu.NONE, R.string.action_copy_to_x);
                    MenuItemCompat.setShowAsAction(subItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
                }
                if ((responseObject instanceof WishList && !itemID.isRoot() && ((WishList) responseObject).content.isEmpty()) || itemID.isWishID()) {
                    MenuItem subItem = menu.add(Menu.NONE, MENU_DELETE_ITEM, Menu.NONE, R.string.action_del).setIcon(android.R.drawable.ic_menu_delete);
                    MenuItemCompat.setShowAsAction(subItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
                }
            }
        }

        // Discard exists only in add mode. It uses group 1 and order 100, unlike the other
        // entries.
        if (curAction == 2) {
            MenuItem subItem = menu.add(1, MENU_DISCARD_ITEM, 100, R.string.action_discard);
            MenuItemCompat.setShowAsAction(subItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }

        // Selection actions appear for non-empty lists in edit or selection mode. Move is enabled
        // only if a selected cell carries a list or wish ID, while delete is always offered.
        if (isToolbarInEditMode() && responseObject instanceof WishList && !((WishList) responseObject).content.isEmpty()) {
            List<Integer> selected = fragment.getSelectionSupport().getSelectedPositions();
            int selectedLists = 0, selectedWishes = 0;
            for (int i=selected.size()-1; i>=0; --i) {
                int pos = selected.get(i);
                FlexCellDesc cell = listAdapter.getItem(pos);
                if (cell == null) continue;
                ItemID id = cell.getTagAsID();
                if (id == null) continue;
                if (id.isListID()) {
                    selectedLists += 1;
                } else if (id.isWishID()) {
                    selectedWishes += 1;
                }
            }
            // For example, selecting only the total cell (no ID) gives 0 + 0 and a disabled move
            // entry.
            MenuItem subItem = menu.add(Menu.NONE, MENU_MOVE_SUBITEM, Menu.NONE, R.string.action_move_to).setEnabled(selectedLists + selectedWishes > 0);
            MenuItemCompat.setShowAsAction(subItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
            subItem = menu.add(Menu.NONE, MENU_DELETE_SUBITEM, Menu.NONE, R.string.action_del).setIcon(android.R.drawable.ic_menu_delete);
            MenuItemCompat.setShowAsAction(subItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            fragment.getSelectionSupport().updateToolbarIcon();
        }

        // For a contact's non-root item: copy to own lists, and, when the contact is not an
        // offline guest, the mark entries.
        if (currentUser != null && !responseObject.id.isRoot()) {
            // For offline guests only copy is offered, shown in the bar if there is room.
            if (!currentUser.isOfflineGuestUser()) {
                MenuItem item = menu.add(Menu.NONE, MENU_COPY_ITEM, Menu.NONE, R.string.action_copy_to);
                MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
                createMarkMenu(menu);
            } else {
                MenuItem item = menu.add(Menu.NONE, MENU_COPY_ITEM, Menu.NONE, R.string.action_copy_to);
                MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            }
        }
    }

    /**
     * Three cases: own list in view mode gets the add menu (short or full), a wish in edit mode
     * gets the attribute menu, and everything else gets no floating menu.
     */
    @Override
    public void onUpdateFloatingActionMenu() {
        if (responseObject == null) {
            return;
        }

        // Contacts never get the add menu.
        if (currentUser == null && responseObject.id.isListID() && !isToolbarInEditMode()) {
            FloatingActionsMenu fab;
            // The full layout is used only after "more" was tapped; the root uses its own short
            // layout.
            if (showCompleteFAM) {
                fab = (FloatingActionsMenu)fragment.setFloatingActionMenu(R.layout.fam_list);
            } else {
                fab = (FloatingActionsMenu)fragment.setFloatingActionMenu(itemID.isRoot() ? R.layout.fam_list_short_root : R.layout.fam_list_short);
            }

            if (fab != null) {
                // Each button is wired only if present, because the short layouts lack some of
                // them.
                if (fab.findViewById(R.id.add_list_button) != null) fab.findViewById(R.id.add_list_button).setOnClickListener(onClickAddList);
                if (fab.findViewById(R.id.add_with_search_button) != null) fab.findViewById(R.id.add_with_search_button).setOnClickListener(onClickAddWithSearch);
                if (fab.findViewById(R.id.add_wish_button) != null) fab.findViewById(R.id.add_wish_button).setOnClickListener(onClickAddWish);
                if (fab.findViewById(R.id.more_button) != null) fab.findViewById(R.id.more_button).setOnClickListener(onClickAddMore);
            }

        } else if (responseObject.id.isWishID() && isResponseObjectInEditMode()) {
            // The wish menu adds mark, price, link and note attributes.
            FloatingActionsMenu fab = (FloatingActionsMenu)fragment.setFloatingActionMenu(R.layout.fam_wish);
            if (fab != null) {
                fab.findViewById(R.id.add_mark_button).setOnClickListener(onClickAddMark);
                fab.findViewById(R.id.add_price_button).setOnClickListener(onClickAddPrice);
                fab.findViewById(R.id.add_link_button).setOnClickListener(onClickAddLink);
                fab.findViewById(R.id.add_note_button).setOnClickListener(onClickAddNote);
            }

        } else {
            // Removed so a menu from an earlier state does not stay visible.
            fragment.removeFloatingActionMenu();
        }
    }

    /**
     * Shared by the price, link and note handlers: rebuild the cells, scroll to the last adapter
     * position, and collapse the menu.
     */
    void onMenuItemAddedLinkOrNote() {
        refillView();
        fragment.listView.smoothScrollToPosition(listAdapter.getItemCount() - 1);
        FloatingActionsMenu fam = (FloatingActionsMenu)fragment.getFloatingActionMenu();
        if (fam != null) fam.collapse();
    }

    /**
     * Opens the cell's item with this item as parent, in edit mode when asked. Cells without an ID
     * tag are ignored.
     */
    void openItemView(FlexCellDesc cell, boolean openInEdit) {
        //open item view
        if (cell != null && cell.getTagAsID() != null) {
            showNextFragment(arguments(currentUser, cell.getTagAsID(), itemID, openInEdit ? "edit" : null));
        }
    }

    /**
     * Deletes the data behind one cell. For a sub-item in a list, the child is removed on disk
     * under a write lock, events are posted and the cell is dropped. For an attribute, only the
     * in-memory item and the adapter change. Returns false when nothing was removed or on errors.
     */
    boolean deleteCellData(FlexCellDesc cell, int pos) {
        try {
            ItemID subItemID = cell.getTagAsID();
            if (subItemID != null) {
                // A sub-item tag on a non-list item falls through to return false.
                if (responseObject instanceof WishList) {
                    boolean resp;
                    WishDB.Access access = WishDB.writeLock("item to delete (AC.DCD)", true);
                    try {
                        WishList parent = (WishList)responseObject;
                        WishBase toRemove = subItemID.loadWishBase(true, access);
                        resp = parent.removeChild(toRemove, access);
                        if (resp) {
                            // ItemDeletedEvent lets any open screen for the removed item close
                            // itself.
                            EventBus.getDefault().post(new ItemDeletedEvent(subItemID));
                            FilesChangedEvent.LocalChanges event = new FilesChangedEvent.LocalChanges(itemID);
                            // Keeps this view's file-change handler from reloading just because
                            // its own item changed; the cell is removed directly below.
                            event.ignoreInTheSameView = true;
                            de.greenrobot.event.EventBus.getDefault().post(event);
                            listAdapter.remove(pos);
                        }
                    } finally {
                        access.unlock();
                    }
                    return resp;
                }
            } else {
                // Attribute removal is not saved here; it reaches disk when the edited item is
                // saved on pause.
                int attrPos = responseObject.findAttrIndex(cell.getTagAsString());
                if (attrPos >= 0) {
                    responseObject.attrs.remove(attrPos);
                    listAdapter.remove(pos);
                    return true;
                }
            }
        } catch (Throwable e) {
            CmnUtils.handleException(e);
        }
        return false;
    }

    /**
     * Only successful results reach the image handler; cancelled picks are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (imageSelectHandler != null) {
                imageSelectHandler.onActivityResult(requestCode, resultCode, data);
            } else {
                CmnUtils.makeAndShowToast("oAR.nis");
            }
        }
    }

    /**
     * Dispatches the menu IDs built in onFillOptionsMenu and createMarkMenu. Destructive actions
     * go through a confirmation dialog; the others run directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_RELOAD:
                reloadDataFromDiskAndDisplay();
                return true;
            case MENU_EDIT:
                onEdit();
                return true;
            // Selected sub-items are deleted only after confirmation, through
            // deleteSelectedSubItems.
            case MENU_DELETE_SUBITEM: {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.confirm_delete)
                        .setPositiveButton(R.string.action_del, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int id) {
                                deleteSelectedSubItems();
                            }
                        })
                        .show();
            }
            return true;
            case MENU_MOVE_SUBITEM:
                onMoveSubItems();
                return true;
            case MENU_COPY_ITEM:
                onCopyItem();
                return true;
            // Discard copies pending edits first, so areAttributesEmpty sees what was typed. A
            // still-empty new item is removed without asking.
            case MENU_DISCARD_ITEM: {
                writeDataToResponseObject();
                // For example, a new wish whose fields were all left empty is discarded at once;
                // one with a typed title asks first.
                if (areAttributesEmpty()) {
                    deleteWishAndFinishView();
                    return true;
                }
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.confirm_discard)
                        .setPositiveButton(R.string.action_discard, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int id) {
                                deleteWishAndFinishView();
                            }
                        })
                        .show();
            }
            return true;
            // Moves this item out of its parent list; see onMoveItem.
            case MENU_MOVE_ITEM: {
                onMoveItem();
            }
            return true;
            case MENU_DELETE_ITEM: {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.confirm_delete)
                        .setPositiveButton(R.string.action_del, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int id) {
                                deleteWishAndFinishView();
                            }
                        })
                        .show();
            }
            return true;
            // The menu entry's title is reused as the progress dialog title while sharing.
            case MENU_SHARE_ITEM: {
                String title = item.getTitle().toString();
                onShareItem(title);
            }
            return true;
            // All three mark entries go through performMarkMenu, which picks the local or server
            // path.
            case MENU_MARK_BOUGHT:
            case MENU_MARK_RESERV:
            case MENU_MARK_REMOVE:
                performMarkMenu(item);
                return true;
        }
        return false;
    }

    /**
     * Lets the user pick a list, then copies this item (recursively for lists) under a write lock,
     * appends the copy to the target, saves it, notifies, and offers to open the copy.
     */
    void onCopyItem() {
        TargetChooseController targetChooseController = new TargetChooseController(R.string.action_copy_to, new TargetChooseController.TargetChooseListener() {
            @Override
            public void onTargetChosen(WishBase targetList) {
                if (targetList instanceof WishList) {
                    WishDB.Access access = null;
                    // A progress dialog is shown only when copying a list, and hidden in finally.
                    if (activity != null && responseObject instanceof WishList) {
                        activity.showProgressDialog(null, activity.getString(R.string.please_wait));
                    }
                    WishList trgWL = (WishList)targetList;
                    try {
                        access = WishDB.writeLock("copy files", true);
                        // copyItem returns the source and the copy; only the copy's ID is added to
                        // the target.
                        Pair<WishBase, WishBase> pair = copyItem(responseObject.id, access);
                        if (pair != null) {
                            WishBase added = pair.second;
                            // The copy is appended at the end of the target list's content.
                            trgWL.content.add(new WishList.SubItemRef(added.id));
                            trgWL.save(access);
                            de.greenrobot.event.EventBus.getDefault().post(new FilesChangedEvent.LocalChanges(trgWL.id));
                            //ask to open added view
                            askToOpenView(added);
                        }
                    } catch (Throwable ex) {
                        CmnUtils.handleException(ex);
                    } finally {
                        if (access != null) access.unlock();
                        if (activity != null) activity.hideProgressDialog();
                    }
                }
            }
        });
        // The currently opened wish is not offered as a target.
        targetChooseController.showOpenedWish = false;
        targetChooseController.showDialog(activity);
    }

    /**
     * Asks whether to show the newly copied item; "show" opens it only inside MainActivity, and
     * "stay here" just closes the dialog.
     */
    void askToOpenView(final WishBase wish) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.successful_added))
                .setPositiveButton(activity.getString(R.string.show), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (activity instanceof MainActivity) {
                                activity.showItem(wish.id);
                            }
                        } catch (Throwable ex) {
                            CmnUtils.handleException(ex);
                        }
                    }
                })
                .setNegativeButton(R.string.stay_here, null)
                .show();
    }

    /**
     * Moves this item out of parentID. The assertion states that only own items are moved.
     */
    void onMoveItem() {
        CmnUtils.Assert(currentUser == null, "move own items only");
        ArrayList<ItemID> itemsToMove = new ArrayList<>();
        itemsToMove.add(itemID);
        moveItems(itemsToMove, parentID, activity, null);
    }

    /**
     * Collects the IDs of selected cells and moves them out of this list. Selection is cleared
     * when the move ends.
     */
    void onMoveSubItems() {
        CmnUtils.Assert(currentUser == null, "move own items only");
        List<ItemID> itemsToMove = new ArrayList<>();
        List<Integer> selectedPositions = fragment.getSelectionSupport().getSelectedPositions();
        // A selected cell without an ID tag adds null to the list.
        for (int i = selectedPositions.size()-1; i >= 0; --i) {
            int pos = selectedPositions.get(i);
            FlexCellDesc cell = listAdapter.getItem(pos);
            if (cell == null) continue;
            itemsToMove.add(cell.getTagAsID());
        }
        // The list is saved first, without an event, because moveItems reloads the source list
        // from disk and would otherwise work on an older order.
        saveResponseObjectToFile(false);
        moveItems(itemsToMove, itemID, activity, new MyThreads.Action0_0() {
            @Override
            public void call_secure() throws Exception {
                fragment.getSelectionSupport().clearSelected();
            }
        });

    }

    /**
     * Static. Shows a target picker that hides the moved items; on a pick it appends each item to
     * the target, removes it from the source, resets its share level and posts ItemDeletedEvent,
     * all under one write lock, then calls onEnd and posts one change event for both lists.
     */
    static void moveItems(final List<ItemID> itemIDsToMove, final ItemID srcListID, final FragmentActivity activity, rx.functions.Action0 onEnd) {
        if (srcListID == null) {
            return;
        }
        //define destination
        TargetChooseController targetChooseController = new TargetChooseController(R.string.action_move_to, new TargetChooseController.TargetChooseListener() {
            @Override
            public void onTargetChosen(WishBase targetList) {
                // Choosing the source list itself does nothing.
                if (targetList.id.toString().equals(srcListID.toString())) {
                    //user chose same list that we want to move from
                    return;
                }

                WishDB.Access access = null;
                try {
                    access = WishDB.writeLock("move files", true);
                    // The source is loaded under the lock, fresh from disk.
                    WishList srcWL = srcListID.loadList(access);
                    if (srcWL instanceof WishList && targetList instanceof WishList) {
                        //copy item to new list, and then 'delete' it from old, but delete for good, without asking for permission
                        WishList trgWL = (WishList)targetList;
                        SharePref sharePref = SharePref.load(access);
                        boolean sharePrefChanges = false;

                        // Walks the IDs from the end; both lists are saved after each item.
                        for (int i=itemIDsToMove.size()-1; i>=0; --i) {
                            ItemID itemToMove = itemIDsToMove.get(i);
                            //copy
                            trgWL.content.add(new WishList.SubItemRef(itemToMove));
                            trgWL.save(access);
                            //delete
                            srcWL.removeChildIDFromContentIfNeed(itemToMove.toString());
                            srcWL.save(access);
                            //change sharing level
                            WishUser sharingUser = null;
                            // Moved items lose their own share setting. SharePref is saved only
                            // once, after the loop, and only if something changed.
                            if (sharingUser == null && sharePref != null && sharePref.setShareLevelForItem(itemToMove.toString(), null)) {
                                //reset sharing state of moved item
                                sharePrefChanges = true;
                            }
                            //notify about deletion
                            de.greenrobot.event.EventBus.getDefault().post(new ItemDeletedEvent(itemToMove));
                        }

                        if (sharePrefChanges) sharePref.save(access);

                        // onEnd runs inside the lock and before the change event is posted.
                        if (onEnd != null) {
                            onEnd.call();
                        }

                        // A single event lists both the source and the target list as changed.
                        FilesChangedEvent.LocalChanges notification = new FilesChangedEvent.LocalChanges(srcWL.id);
                        notification.getChangedFiles().add(trgWL.id);
                        de.greenrobot.event.EventBus.getDefault().post(notification);
                    }
                } catch (Throwable ex) {
                    CmnUtils.handleException(ex);
                } finally {
                    if (access != null) access.unlock();
                }

            }
        });
        // The picker hides opened wishes and lists, omits section titles, and ignores the items
        // being moved.
        targetChooseController.showOpenedWish = false;
        targetChooseController.showOpenedLists = false;
        targetChooseController.addSectionTitles = false;
        targetChooseController.itemsToIgnore = itemIDsToMove;
        targetChooseController.showDialog(activity);
    }

    /**
     * Copies an item to a new ID and returns the pair (source, copy). The item is loaded twice so
     * the copy can be changed without touching the source object. Lists are copied depth-first.
     */
    Pair<WishBase,WishBase> copyItem(ItemID itemId, WishDB.Access access) {
        if (itemId == null) {
            return null;
        }
        // A null itemID returns null, and callers skip null pairs.
        WishBase sourceObj = itemId.loadWishBase(true, access);
        WishBase copiedObj = itemId.loadWishBase(true, access);
        ItemID imgID = sourceObj.getImageItemID();
        activity.setProgressMessage(activity.getString(R.string.action_copy_to) + ": " + sourceObj.getAttrValue(AttrIDs._title));
        // An existing image file is copied to a new ID of the same type, and the copy's _img
        // points to it with the source's origin field.
        if (imgID != null && imgID.fileExists()) {
            ItemID newFileID = ItemID.generateNewID(null, imgID.getType());
            File src = access.fileForID(imgID);
            File trg = access.fileForID(newFileID);
            FileUtils.copyFile(src, trg);
            copiedObj.setExistingAttrValue(AttrIDs._img, newFileID.toString());
            copiedObj.setExistingAttrField(AttrIDs._img, AttrFields.source, sourceObj.getAttrField(AttrIDs._img, AttrFields.source), true);
        }
        // Children are copied first and their refs replaced. For a list holding W1 and W2, copies
        // W1' and W2' are saved before the list copy that refers to them.
        if (copiedObj instanceof WishList) {
            //need to fix IDs for sublists
            WishList list = (WishList)copiedObj;
            if (list.content.size() > 0) {
                for (int i=0; i<list.content.size(); ++i) {
                    // A child that yields no pair keeps its original reference in the copied list.
                    Pair<WishBase, WishBase> pair = copyItem(list.content.get(i).id, access);//recursive
                    if (pair != null) {
                        WishBase added = pair.second;
                        list.content.set(i, new WishList.SubItemRef(added.id));
                    }
                }
            }
        }
        //the copy gets its own new ID
        copiedObj.id = ItemID.generateNewID(null, itemId.getType());
        // Saved only after the new ID is set, so the source file is never overwritten.
        copiedObj.save(access);
        return new Pair<>(sourceObj, copiedObj);
    }

    /**
     * Sharing works on the loaded item and the top-level item found by reloadShareLevel.
     */
    void onShareItem(String progressDlgTitle) {
        new ShareHelper(responseObject, tmi, activity, progressDlgTitle).shareItem();
    }

    /**
     * Deletes all selected sub-items, clears the selection and rebuilds the list.
     */
    void deleteSelectedSubItems() {
        if (fragment == null) {
            return;
        }
        List<Integer> selected = fragment.getSelectionSupport().getSelectedPositions();
        // Sorted ascending and walked from the end, so removing a cell never shifts a position
        // still to be handled; with 2 and 5 selected, 5 is removed before 2.
        Collections.sort(selected);
        //must walk back to handle deleted element indexes
        for (int i=selected.size()-1; i>=0; --i) {
            int pos = selected.get(i);
            FlexCellDesc cell = listAdapter.getItem(pos);
            if (cell == null) continue;
            deleteCellData(cell, pos);
        }
        //restore state
        fragment.getSelectionSupport().clearSelected();
        // Rebuilt afterwards so the totals and hints match the remaining items.
        refillView();
    }

    /**
     * Swaps in a fresh edit-mode controller for the same item in the same fragment.
     */
    void onEdit() {
        fragment.replaceController(ControllerHub.getController(arguments(currentUser, itemID, parentID, "edit")));
    }

    /**
     * Lists get no mark entries. Wishes get bought and reserved, plus remove only when a mark
     * exists.
     */
    void createMarkMenu(Menu menu) {
        if (itemID.isListID()) {
            return;
        }

        JsonObject mark = responseObject.findAttr(AttrIDs._mark);
        menu.add(Menu.NONE, MENU_MARK_BOUGHT, Menu.NONE, mapMarkIDToTitleID.get(MENU_MARK_BOUGHT));
        menu.add(Menu.NONE, MENU_MARK_RESERV, Menu.NONE, mapMarkIDToTitleID.get(MENU_MARK_RESERV));
        if (mark != null) {
            menu.add(Menu.NONE, MENU_MARK_REMOVE, Menu.NONE, mapMarkIDToTitleID.get(MENU_MARK_REMOVE));
        }
    }

    /**
     * Looks up the value for the chosen entry (null for remove) and sends it to the server for
     * contacts, or sets it locally for own items.
     */
    void performMarkMenu(MenuItem item) {
        String valueForMark = null;
        try {
            // Errors, including server failures before a dialog opens, are reported and not
            // rethrown.
            valueForMark = mapMarkIDToVal.get(item.getItemId());
            if (currentUser != null) {
                performSetMarkForContact(item.getItemId(), valueForMark);
            } else {
                performSetMark(valueForMark);
            }
        } catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
    }

    /**
     * Changes the _mark attribute of the in-memory item and rebuilds the cells. Nothing is saved
     * here.
     */
    void performSetMark(String valueForMark) {
        JsonObject mark = responseObject.findAttr(AttrIDs._mark);
        // Null, the remove entry, deletes the mark attribute if present.
        if (valueForMark == null) {
            if (mark != null) {
                responseObject.attrs.remove(mark);
            }
        } else {
            // Overwriting an existing mark drops its user, stamp and hide date, so the new value
            // carries no old reservation details.
            if (mark != null) {
                responseObject.setExistingAttrValue(AttrIDs._mark, valueForMark);
                mark.remove(AttrFields.user);
                mark.remove(AttrFields.stamp);
                mark.remove("hideToOwnerUntil");
            } else {
                responseObject.insertNewAttrValue(AttrIDs._mark, "", valueForMark);
            }
        }
        refillView();
    }

    /**
     * For a contact's item, an empty value removes the mark on the server directly. Otherwise a
     * dialog asks for visibility, and its OK sends the mark.
     */
    void performSetMarkForContact(int menuID, String valueForMark) {
        // Null, the remove entry, also counts as empty here.
        if (TextUtils.isEmpty(valueForMark)) {
            //remove mark on server side
            performSetMarkForContact2(valueForMark, "");
        } else {
            // The dialog holds a spinner cell for visibility and a text cell under a "your name"
            // header.
            final MarkController controller = new MarkController();
            controller.titleID = mapMarkIDToTitleID.get(menuID);
            controller.markValue = valueForMark;
            controller.contactName = (currentUser != null && !TextUtils.isEmpty(currentUser.getName())) ? currentUser.getName() : "Contact";
            // Names are shortened to 20 characters on screens wider than 380 dp, otherwise to 12,
            // followed by "...". A 15-character name on a narrow screen becomes its first 12
            // characters plus "...".
            int maxLen = (activity.resConfiguration.screenWidthDp > 380) ? 20 : 12;
            if (controller.contactName.length() > maxLen) {
                controller.contactName = controller.contactName.substring(0, maxLen) + "...";
            }

            // The spinner's items are set when the cell is shown, because its view exists only
            // then.
            FlexCellDesc cell = FlexCellDesc.spinnerCell("", activity.getString(R.string.visibile_to));
            cell.visibilityListener = new FlexCellDesc.FlexCellVisibilityListener() {
                @Override
                public void onShowed(FlexCellDesc cell, FlexCellViewHolder holder) {
                    String[] items = new String[] {
                            activity.getString(R.string.mark_visible),
                            activity.getString(R.string.mark_hidden_1mon).replace("{1}", controller.contactName),
                            activity.getString(R.string.mark_hidden_2mon).replace("{1}", controller.contactName),
                            activity.getString(R.string.mark_hidden_4mon).replace("{1}", controller.contactName),
                            activity.getString(R.string.mark_hidden_6mon).replace("{1}", controller.contactName),
                    };
                    ArrayAdapter adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, items);
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    // Apply the adapter to the spinner
                    Spinner s = holder.innerView.findViewById(R.id.spinner);
                    s.setAdapter(adapter);
                    s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            // Positions follow the item order above: 0 visible (""), then 1, 2, 4
                            // and 6 months as "1M", "2M", "4M", "6M".
                            switch (pos) {
                                case 0:
                                    controller.visibility = "";
                                    break;
                                case 1:
                                    controller.visibility = "1M";
                                    break;
                                case 2:
                                    controller.visibility = "2M";
                                    break;
                                case 3:
                                    controller.visibility = "4M";
                                    break;
                                case 4:
                                    controller.visibility = "6M";
                                    break;
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }

                @Override
                public void onRecycled(FlexCellDesc cell, FlexCellViewHolder holder) {
                }
            };
            // Cells go into the dialog controller's own adapter, not this screen's list.
            controller.listAdapter.add(cell);
            FlexCellDesc cell2 = FlexCellDesc.cellWithText(activity.getString(R.string.mark_hidden));
            cell2.headerTitle = activity.getString(R.string.your_name);
            controller.listAdapter.add(cell2);
            controller.showDialog(activity);
        }
    }

    /**
     * Shows a progress dialog, then sends the mark on the network worker so the request does not
     * run on the main thread.
     */
    void performSetMarkForContact2(final String valueForMark, final String visibility) {
        activity.showProgressDialog(null, activity.getString(R.string.please_wait));
        // The progress dialog is hidden in performSetMarkForContact3's finally block.
        MyThreads.networkWorker.schedule(new MyThreads.Action0_0() {
            @Override
            public void call_secure() throws Exception {
                performSetMarkForContact3(valueForMark, visibility);
            }
        });
    }

    /**
     * Posts a one-attribute item holding the mark and its hideToOwner value to the server under
     * this item's ID. Failures are sorted by the server's error message.
     */
    void performSetMarkForContact3(String valueForMark, String visibility) {
        try {
            // An empty valueForMark sends a mark with an empty value, which removes it on the
            // server side.
            JsonObject attr = WishBase.makeAttr(AttrIDs._mark, "", valueForMark);
            attr.addProperty("hideToOwner", visibility);

            // A fresh item for a placeholder ID is used only as a container; its attributes are
            // replaced by the single mark.
            WishBase response = new ItemID(currentUser, ItemID.wishType, "dummy").loadWishBase(false);
            response.attrs.clear();
            response.attrs.add(attr);

            API.ResponseBase resp = API.v1().postItem(currentUser, itemID.toString(), response.saveToJson());

            // A null response counts as failure.
            boolean ok = resp != null && resp.ok;

            // A non-ok response is thrown so it reaches the same handling as transport errors.
            if (!ok) {
                throw new Exception("action_mark_failed");
            }
        } catch (Throwable e) {
            // "already marked" shows the mismatch dialog, "nothing to do" is ignored, any other
            // message becomes a toast, and without a parsed message the communication failure
            // dialog is shown.
            API.ErrorResponse er = CmnUtils.deserializeErrorResponse(e);
            if (er != null && er.message != null) {
                if (er.message.contains("already marked")) {
                    activity.showOKDialog(Html.fromHtml("<b>" + activity.getString(R.string.marking_failed) + "</b><br><br>" + activity.getString(R.string.mark_failed_user_mismatch)));
                } else if (er.message.contains("nothing to do")) {
                    //do nothing
                } else {
                    CmnUtils.makeAndShowToast(er.message);
                }
            } else {
                //failed to connect
                if (activity != null) {
                    activity.showOKDialog(Html.fromHtml("<b>" + activity.getString(R.string.marking_failed) + "</b><br><br>" + activity.getString(R.string.mark_failed_communication)));
                }
            }
        } finally {
            if (activity != null) {
                activity.hideProgressDialog();
            }
        }
    }

    /**
     * Copies the text of every editable cell into the attribute with the same ID in
     * responseObject. Cells with no subtitle, or whose tag matches no attribute, are skipped.
     */
    public void writeDataToResponseObject() {
        try {
            for (int indexFlex = 0; indexFlex < listAdapter.getItemCount(); indexFlex++) {
                FlexCellDesc cell = listAdapter.getItem(indexFlex);
                // Only subtext_edit cells carry user-typed values.
                if (cell.mode == FlexCellDesc.Mode.subtext_edit && cell.Subtitle != null) {
                    JsonObject attr = responseObject.findAttr(cell.getTagAsString());
                    if (attr != null) {
                        attr.addProperty(AttrFields.value, cell.getSubtitleString());
                    }
                }
            }
        } catch (Throwable t) {
            CmnUtils.handleException(t);
        }
    }

    /**
     * True when every attribute's value is empty, and also when there are no attributes.
     */
    boolean areAttributesEmpty() {
        for (JsonObject i : responseObject.attrs) {
            if (!AttrFields.isValueFieldEmpty(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the edited item under a write lock, makes sure its parent lists it, and posts a change
     * event when asked. A new item with only empty values is not saved.
     */
    public void saveResponseObjectToFile(boolean postChangeEvent) {
        WishDB.Access access = null;
        try {
            // Existing items are saved even when empty; only unsaved new ones are skipped.
            if (!itemID.fileExists()) {
                if (areAttributesEmpty()) {
                    if (alertWhenNotSavingEmptyObject) {
                        //new item without any data is not saved
                        CmnUtils.makeAndShowToast(R.string.didnt_save_empty_item);
                    }
                    return;
                }
            }

            access = WishDB.writeLock("item (AC.S)", true);

            FilesChangedEvent.LocalChanges event = new FilesChangedEvent.LocalChanges(itemID);
            // In add mode the event also names the parent and is flagged, so the parent view
            // scrolls to the new item after reloading.
            if (curAction == 2) {
                event.manuallyAddedNewItem = true;
                event.getChangedFiles().add(parentID);
            }
            //empty title gets a default name
            JsonObject titleAttr = responseObject.findAttr(AttrIDs._title);
            // An empty title gets the "unnamed" text before saving.
            if (titleAttr != null && AttrFields.isValueFieldEmpty(titleAttr)) {
                titleAttr.addProperty(AttrFields.value, activity.getString(R.string.unnamed));
            }
            responseObject.save(access);

            //insert link to new list if it's not inserted yet
            if (parentID != null) {
                // The parent gets the child only when it is not already listed, and is saved only
                // then.
                WishList parentItem = parentID.loadList(access);
                if (parentItem != null && parentItem.insertChildIfNeed(responseObject.id)) {
                    parentItem.save(access);
                }
            }

            // moveCellData and onMoveSubItems save without an event; pausing saves with one.
            if (postChangeEvent) {
                EventBus.getDefault().post(event);
            }
        } catch (Throwable ex) {
            CmnUtils.handleException(ex);
        } finally {
            if (access != null) access.unlock();
        }
    }

    /**
     * Starting a drag on a sub-item cell selects it; attribute cells are not selected.
     */
    @Override
    public void onDragDropStart(int position) {
        if (listAdapter.getItem(position).cellController instanceof FlexCellController) {
            //we received this from item, so we must select it!
            fragment.getSelectionSupport().toggleSelected(position);
        }
    }

    /**
     * Listener should change state of local list data
     *
     * @return - true if operation succeed
     */
    @Override
    public boolean moveCellData(int posFrom, int posTo) {
        // Attribute cells (string tags) reorder the attributes in memory. Sub-item cells (ID tags)
        // reorder the list content, saved at once in view mode, while edit mode saves on pause.
        // Mixed pairs and failures return false.
        try {
            fragment.getSelectionSupport().clearSelected();
            FlexCellDesc cFrom = listAdapter.getItem(posFrom);
            FlexCellDesc cTo = listAdapter.getItem(posTo);

            if (cFrom == null || cTo == null) return false;

            String idFrom = cFrom.getTagAsString();
            String idTo = cTo.getTagAsString();

            if (idFrom != null && idTo != null) {
                // Underscore attributes cannot be moved, and nothing can be dropped onto them.
                if (idFrom.startsWith("_") || idTo.startsWith("_")) {
                    return false;
                }

                int indexFrom = responseObject.findAttrIndex(idFrom);
                int indexTo = responseObject.findAttrIndex(idTo);
                CmnUtils.moveInList(responseObject.attrs, indexFrom, indexTo);
                return true;
            } else {
                ItemID itemIdFrom = cFrom.getTagAsID();
                ItemID itemIdTo = cTo.getTagAsID();
                // Pairs with a missing ID, such as a spacer or the total cell, are refused.
                if (itemIdFrom != null && itemIdTo != null) {
                    WishList wl = (WishList)responseObject;
                    int indexFrom = wl.getIndexForContentObj(itemIdFrom.toString());
                    int indexTo = wl.getIndexForContentObj(itemIdTo.toString());
                    CmnUtils.moveInList(wl.content, indexFrom, indexTo);
                    // In edit mode the new order stays in memory until saving on pause.
                    if (curAction == 0) {
                        saveResponseObjectToFile(false);
                    }
                    return true;
                }
            }
        } catch (Throwable e) {
            CmnUtils.handleException(e);
        }
        return false;
    }

    /**
     * Removes this own item from its parent list and posts a parent change and ItemDeletedEvent;
     * the latter makes this screen clear its pane.
     */
    void deleteWishAndFinishView() {
        // Without a parent there is nothing to remove from, and no events are posted.
        if (parentID == null) {
            return;
        }
        WishDB.Access access = null;
        try {
            access = WishDB.writeLock("item to delete (AC.DW)", true);
            // For contacts, nothing is removed and curAction is unchanged, but the events below
            // are still posted.
            if (responseObject != null && currentUser == null) {
                WishList pwl = parentID.loadList(access);
                if (pwl != null && !pwl.removeChild(responseObject, access)) {
                    //failed
                    return;
                }
                // curAction 3 ends edit mode, so onPauseController does not save the removed item
                // back.
                curAction = 3;
            }

            // Events are posted only when removal succeeded or was skipped; a failed removal
            // returns first.
            EventBus.getDefault().post(new FilesChangedEvent.LocalChanges(parentID));
            EventBus.getDefault().post(new ItemDeletedEvent(itemID));
        } catch (Throwable ex) {
            CmnUtils.handleException(ex);
        } finally {
            if (access != null) access.unlock();
        }
    }

    /**
     * With cells present, both overlay views are removed. An empty list shows a sync progress view
     * when the root is dirty and a sync for the user is active; otherwise it shows the empty-list
     * hint.
     */
    @Override
    public void updateEmptyViewHint() {
        String htmlString = null;
        // The progress view is created only once and then updated by ProgressEvent.
        if (!listAdapter.isEmpty()) {
            fragment.removeAlternativeView("empty_hint");
            fragment.removeAlternativeView("sync_progress");
        } else {
            // The user is reloaded here so the dirty state is current.
            if (itemID.isRoot()) {
                currentUserLoaded = WishUser.loadWithID((currentUser == null) ? null : currentUser.getUserID());
                if (currentUserLoaded != null && currentUserLoaded.dirtyItems.isDirty(itemID.toString())) {
                    SyncController sc = WishExploreApp.getSyncService().getActiveSyncForUser(currentUser);
                    if (sc != null) {
                        // The text depends on the situation: a contact's sync, the own first sync,
                        // or waiting between syncs.
                        if (fragment.getAlternativeView("sync_progress") == null) {
                            //show another alternative view
                            FlexCellViewHolder progressCell;
                            if (currentUser != null) {
                                progressCell = fragment.showProgress(activity.getString(R.string.sync_message_for_contact), "sync_progress");
                            } else {
                                if (itemID.isRoot() && currentUserLoaded != null && currentUserLoaded.dirtyItems.isDirty(itemID.toString())) {
                                    //this is our first sync
                                    progressCell = fragment.showProgress(activity.getString(R.string.sync_first_time), "sync_progress");
                                } else {
                                    //this is progress between syncs
                                    progressCell = fragment.showProgress(activity.getString(R.string.sync_waiting), "sync_progress");
                                }
                            }

                            // Before the sync starts, a "soon" text is shown instead of a progress
                            // message.
                            if (sc.started) {
                                progressCell.text2.setText(sc.lastProgressMsg);
                            } else {
                                progressCell.text2.setText(R.string.sync_soon);
                            }
                        }
                        fragment.removeAlternativeView("empty_hint");
                        return;
                    }
                }
            }

            //prepare hint
            if (currentUser == null) {
                // Own data gets the three-part hint, and contacts get the two-part hint.
                htmlString = "<div align='center'><h3>" + activity.getString(R.string.empty_list_hint_1) + "</h3>" + activity.getString(R.string.empty_list_hint_2) + "<br><br>" + activity.getString(R.string.empty_list_hint_3) + "</div>";
                // below API 17 braces get surrounding spaces
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    htmlString = htmlString.replace("{", " {");
                    htmlString = htmlString.replace("}", "} ");
                }
            } else {
                htmlString = "<div align='center'><h3>" + activity.getString(R.string.empty_contacts_list_hint_1) + "</h3>" + activity.getString(R.string.empty_contacts_list_hint_2) + "</div>";
            }
            //set empty view hint if there is no sync now
            fragment.showCellAsAlternativeView(FlexCellDesc.cellWithText(Html.fromHtml(htmlString), FlexCellDesc.Mode.text_block), "empty_hint");
            // Removed so the hint and the progress view never show together.
            fragment.removeAlternativeView("sync_progress");
        }
    }

    /**
     * Updates the progress view and, on a contact's root, the subtitle, only for syncs of the user
     * whose data is shown.
     */
    public void onEventMainThread(SyncService.ProgressEvent event) {
        if (!event.syncingUser(currentUser)) {
            //we're interested in currently opened remote user only
            return;
        }
        // The progress view exists only while updateEmptyViewHint shows it.
        FlexCellViewHolder progressCell = fragment.getAlternativeView("sync_progress");
        if (progressCell != null) {
            progressCell.text2.setText(event.message);
        }
        // The own root keeps its normal subtitle.
        if (currentUser != null && itemID.isRoot()) {
            //show last sync progress message in header
            fragment.setSubTitleInTitleBar(event.message);
        }
    }

    /**
     * When a sync for this user ends, the contact root's subtitle is cleared and the data is
     * either reloaded or refilled, then the empty hint is rechecked after 500 ms.
     */
    public void onEventMainThread(SyncService.SyncEndEvent event) {
        if (!event.syncingUser(currentUser)) {
            //we're interested in currently opened remote user only
            return;
        }

        // Cleared so the last progress text does not remain after the sync.
        if (currentUser != null && itemID.isRoot()) {
            //clear sync progress message in header
            fragment.setSubTitleInTitleBar(null);
        }

        // A full reload is needed once the server time passes the earliest hidden mark, because
        // that mark must now appear; otherwise cells hidden during the first sync are only
        // rebuilt.
        SyncController syncController = event.syncController;
        // hiddenMarkStamp is non-null only when the last refill found a mark that was still
        // hidden.
        if (hiddenMarkStamp != null && syncController.serverTime != null && syncController.serverTime.getTime() > hiddenMarkStamp.getTime()) {
            //we had hidden mark, and now this mark became available! show it!
            reloadDataFromDiskAndDisplay();
        } else if (itemsAreHiddenBecauseWaitingForFirstSync) {
            //items are hidden until first sync ends
            refillView();
        }

        //try to hide progress after a bit
        listAdapter.scheduleUpdateEmptyListHintTask(500);
    }

    /**
     * Reloads when the changed files include this item, its image, a sub-item, or a visible
     * sub-item's thumbnail, or share preferences that affect this view. A share-preference change
     * that does not trigger a reload only updates the share level or the cells.
     */
    public void onEventMainThread(FilesChangedEvent event) {
        boolean shouldRefresh = false;
        List<ItemID> lfiles = event.getChangedFiles();
        if (!lfiles.isEmpty()) {
            // Changes flagged ignoreInTheSameView skip the direct item and image check, as set by
            // deleteCellData.
            shouldRefresh = (!event.ignoreInTheSameView) && (lfiles.contains(itemID) || (responseObject != null && lfiles.contains(responseObject.getImageItemID())));

            // Any changed sub-item causes a reload.
            if (!shouldRefresh && responseObject instanceof WishList) {
                List<WishList.SubItemRef> tmpContent = ((WishList)responseObject).content;
                for (WishList.SubItemRef i : tmpContent) {
                    if (lfiles.contains(i.id)) {
                        shouldRefresh = true;
                        break;
                    }
                }
            }

            //search visible images for changes
            if (!shouldRefresh && responseObject instanceof WishList) {
                try {
                    // Each visible row's item is loaded to compare its thumbnail ID. A database
                    // error ends the scan without a reload.
                    for (int fmPos = 0; fmPos < fragment.listView.getChildCount(); ++fmPos) {
                        int aPos = fragment.listView.getFirstVisiblePosition() + fmPos;
                        FlexCellDesc cellDesc = listAdapter.getItem(aPos);
                        ItemID tagID = cellDesc.getTagAsID();
                        if (tagID == null) continue;
                        WishBase wishBase = tagID.loadWishBase(false);
                        ItemID thumbID = (wishBase != null) ? wishBase.getImageItemID() : null;
                        if (thumbID != null && lfiles.contains(thumbID)) {
                            shouldRefresh = true;
                            break;
                        }
                    }
                } catch (WishDB.DBAccessException e) {
                }
            }
        }

        //check if our changes were in effect
        if (!shouldRefresh && currentUser != null && itemID.isRoot() && lfiles.contains(SharePref.sharePrefID)) {
            // A contact's root reloads on share-preference changes so the contacts indicator is
            // rebuilt.
            shouldRefresh = true;
        }

        // Own data reloads on any share-preference change, since subtitles and share levels depend
        // on it.
        if (!shouldRefresh && currentUser == null && lfiles.contains(SharePref.sharePrefID)) {
            shouldRefresh = true;
        }

        // After a reload caused by a newly added item, the list scrolls to the end where the item
        // appears.
        if (shouldRefresh) {
            reloadDataFromDiskAndDisplay();
            // Only local changes carry manuallyAddedNewItem.
            if (event instanceof FilesChangedEvent.LocalChanges && ((FilesChangedEvent.LocalChanges)event).manuallyAddedNewItem) {
                smoothScrollToEnd();
            }
        } else {
            // Reached only for contact non-root views, which keep their cells; share-preference
            // changes update just the share level or, while editing, the cells.
            if (lfiles.contains(SharePref.sharePrefID)) {
                // In edit mode, typed text is stored before refilling so it survives the rebuild.
                if (isEditMode()) {
                    writeDataToResponseObject();
                    refillView();
                } else {
                    try {
                        reloadShareLevel();//reload share level only
                    } catch (Throwable ex) {
                        CmnUtils.handleException(ex);
                    }
                    fragment.updateTitleBar();
                }
            }
        }
    }

    /**
     * Scrolls to the last cell if there is one and the list still exists.
     */
    public void smoothScrollToEnd() {
        if (fragment != null && fragment.listView != null && listAdapter.getItemCount() > 0) {
            fragment.listView.smoothScrollToPosition(listAdapter.getItemCount() - 1);
        }
    }

    /**
     * Clears this pane when the item it shows was deleted anywhere, including by this controller.
     */
    public void onEventMainThread(ItemDeletedEvent event) {
        if (event.itemID.equals(itemID)) {
            activity.panesDelegate.clearFragment(fragment);//close panes whose data was deleted
        }
    }

    /**
     * Dialog controller for marking a contact's item. The fields are filled by
     * performSetMarkForContact and the spinner, and OK sends the mark with the chosen visibility.
     */
    class MarkController extends BaseController<FlexActivity, FlexListViewFragment> {

        String markValue;
        String contactName;
        /**
         * Defaults to "" (visible) until the spinner reports a choice.
         */
        String visibility = "";

        /**
         * Adds the OK button after the base dialog setup. The mark is sent only on OK.
         */
        @Override
        public void onCreatingDialog(AlertDialog.Builder builder) {
            super.onCreatingDialog(builder);
            builder.setPositiveButton(R.string.ok_button_dlg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    performSetMarkForContact2(markValue, visibility);
                }
            });
        }
    }

    /**
     * Suggestion adapter over a fixed array. While resultList is null, the full array is offered.
     */
    private class AutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

        /**
         * All suggestions, kept unchanged so every filter pass starts from the full set.
         */
        private String[] allSuggestions;

        /**
         * Current filter result. Null means no filter is applied.
         */
        private List<String> resultList;

        public AutoCompleteAdapter(Context context, int textViewResourceId, String[] suggestions) {
            super(context, textViewResourceId);
            allSuggestions = suggestions;
        }

        /**
         * getCount and getItem both read from resultList when set, otherwise from the full array.
         */
        @Override
        public int getCount() {
            return (resultList == null) ? allSuggestions.length : resultList.size();
        }

        @Override
        public String getItem(int index) {
            return resultList == null ? allSuggestions[index] : resultList.get(index);
        }

        @Override
        public Filter getFilter() {
            // Case-insensitive matching: entries starting with the typed text come first, then
            // entries containing it elsewhere. For "ex", "Exam" is listed before "Next". Empty
            // input leaves values null, which restores the full list.
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Filled here, off the main thread, and handed to the adapter in publishResults.
                    List<String> resultList = null;
                    FilterResults filterResults = new FilterResults();
                    // With empty input, count stays 0 and values null.
                    if (!TextUtils.isEmpty(constraint)) {
                        //generated filtered values
                        String constraintString = constraint.toString().toLowerCase();
                        resultList = new ArrayList<>();
                        for (String currString : allSuggestions) {
                            if (currString.toLowerCase().startsWith(constraintString)) {
                                resultList.add(currString);
                            }
                        }

                        // The second pass skips entries already added by the prefix pass, so none
                        // appears twice.
                        for (String currString : allSuggestions) {
                            if (!resultList.contains(currString) && currString.toLowerCase().contains(constraintString)) {
                                resultList.add(currString);
                            }
                        }

                        if (resultList != null) {
                            // Assign the data to the FilterResults
                            filterResults.values = resultList;
                            filterResults.count = resultList.size();
                        }
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Null values from empty input switch back to all suggestions. A count of 0
                    // marks the data invalidated, any other count notifies a change.
                    resultList = (List<String>) results.values;
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }};

            return filter;
        }
    }

}
