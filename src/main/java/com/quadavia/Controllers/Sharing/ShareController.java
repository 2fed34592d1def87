/*
 * Turns content shared into the app from outside, either a text link or an image, into a new wish
 * or into extra attributes on an existing wish, through a dialog. The static arguments method
 * converts the incoming Intent into a JSON argument object, which the constructor reads back.
 * start then either loads the shared image itself or hands link analysis to URLAnalyzeFetcher. On
 * each resume the controller picks a target item once, and refillView builds the dialog's cells,
 * keeping the editable ones in attrCells. The add button runs onAddButton, which writes the item
 * under a database write lock, posts a change event and offers to open the result.
 */
package com.quadavia.Controllers.Sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonObject;
import com.quadavia.Controllers.API;
import com.quadavia.Controllers.ActivityController;
import com.quadavia.Controllers.BaseController;
import com.quadavia.Controllers.ControllerHub;
import com.quadavia.Controllers.Sync.SyncService;
import com.quadavia.Events.FilesChangedEvent;
import com.quadavia.FlexActivity;
import com.quadavia.FlexList.Model.FlexCellComponent;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.MainActivity;
import com.quadavia.Model.AttrFields;
import com.quadavia.Model.AttrIDs;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.NewItemID;
import com.quadavia.Model.WishBase;
import com.quadavia.Model.WishDB;
import com.quadavia.Model.WishList;
import com.quadavia.R;
import com.quadavia.ShareActivity;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.ImageUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.FlexListViewFragment;
import com.quadavia.WishExploreApp;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShareController extends BaseController<FlexActivity, FlexListViewFragment> implements TargetChooseController.TargetChooseListener {
    //region Variables
    public String intentLink;
    public String intentDescription;
    public String intentImageUri;

    /**
     * Static counter behind the "uid" argument; it is incremented for every handled share and
     * starts again from zero when the process restarts.
     */
    static int shareControllerIdx;

    /**
     * Controller named in the "controller" argument. It is kept only when ControllerHub still
     * returns it as an ActivityController with a response object, and that object becomes the
     * default target when "preselect" is true.
     */
    ActivityController possibleController;
    /**
     * Handle from registering with the sync service in onResumeController, released in
     * onPauseController; null before the first resume.
     */
    SyncService.ViewData viewSyncHandle = null;

    /**
     * Target of the add: a list in which a new wish is created, a new-list placeholder, or an
     * existing wish that receives the attributes. It is chosen on the first resume and afterwards
     * replaced only through onTargetChosen.
     */
    WishBase itemToAddTo = null;
    /**
     * Cells whose title, value and switch state onAddButton reads; refillView clears and refills
     * it together with the adapter.
     */
    ArrayList<FlexCellDesc> attrCells = new ArrayList<>();

    /**
     * Result of page analysis, or for a shared image a result built in start that holds just that
     * bitmap; while it is null, resuming dismisses the dialog.
     */
    API.WebItemResponse siteAnalyseResult = null;
    Bitmap selectedImage = null;
    /**
     * Counts resumes so the image chooser opens automatically only on the first one.
     */
    int onResumeCounter = 0;
    //endregion

    public ShareController(JsonObject savedInstanceState) {
        // Reads back the keys written by arguments, so a controller rebuilt from saved state gets
        // the same share data.
        this.intentLink = CmnUtils.attrAsString(savedInstanceState, "link");
        this.intentDescription = CmnUtils.attrAsString(savedInstanceState, "description");
        this.intentImageUri = CmnUtils.attrAsString(savedInstanceState, "imageUri");
        this.titleID = R.string.share_from_outside_text;
    }

    public static JsonObject arguments(final Intent i) {
        String intentType = i.getType() == null ? "" : i.getType();
        boolean isLink = intentType.equals("text/plain");
        boolean isImage = intentType.startsWith("image/");

        if (!isLink && !isImage) {
            final Bundle b = i.getExtras();
            if (b != null) for (String key : b.keySet()) {
                Object o = b.get(key);
            }
            return null;
        }

        // check for being in TrackedItem edit mode: in that case we can add new item to
        // currently opened wish
        JsonObject controllerArgs = MainActivity.getTopActivityControllerID();
        ActivityController activeController = null;
        boolean preselectCurrent = false;
        ActivityController controllerOpeningSearchAction = ActivityController.controllerWaitingForSearchResult;
        if (controllerOpeningSearchAction == null) {
            if (controllerArgs != null) {
                activeController = (ActivityController)ControllerHub.getController(controllerArgs);
                if (activeController != null && activeController.responseObject != null) {
                    if (activeController.isResponseObjectInEditMode() || activeController.responseObject.id.isListID())
                        preselectCurrent = true;
                }
                else
                    activeController = null;
            }
        }
        else {
            activeController = controllerOpeningSearchAction;
            preselectCurrent = true;
            ActivityController.controllerWaitingForSearchResult = null;
        }

        JsonObject controllerIntArgs = new JsonObject();
        controllerIntArgs.addProperty("class", ShareController.class.getName());

        String link = i.getStringExtra(Intent.EXTRA_TEXT);
        String title = i.getStringExtra(Intent.EXTRA_SUBJECT);

        // Splits leading text off a shared link. For text "Nice shoes " followed by an https
        // address, linkPosition is 11, "Nice shoes" becomes the description and the link starts at
        // the address. A position of 0 means no split, and the subject stays as the description.
        int linkPosition = findLinkPosition(link);
        if (link != null && linkPosition > 0) {
            String pre = link.substring(0, linkPosition).trim();
            if (!TextUtils.isEmpty(pre))
                title = pre;
            link = link.substring(linkPosition);
        }
        controllerIntArgs.addProperty("link", link);
        controllerIntArgs.addProperty("description", title);
        // The controller's create arguments and the preselect flag are stored only together, so
        // "preselect" exists whenever "controller" does, which onResumeController relies on.
        if (activeController != null) {
            controllerIntArgs.addProperty("controller", activeController.createArgs.toString());
            controllerIntArgs.addProperty("preselect", preselectCurrent);
            }

        if (isImage) {
            // Image shares carry the content URI in EXTRA_STREAM; it is stored as a string and
            // opened later in start.
            Uri imageUri = i.getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null)
                controllerIntArgs.addProperty("imageUri", imageUri.toString());
        }

        // A fresh uid makes two argument objects built from identical Intents differ.
        controllerIntArgs.addProperty("uid", ++shareControllerIdx);

        return controllerIntArgs;
    }

    public static int findLinkPosition(String link) {
        if (link == null)
            return -1;
        String low = link.toLowerCase();
        if (low.startsWith("http://") || low.startsWith("https://"))
            return 0;
        int idxHttp = low.indexOf("http://");
        int idxHttps = low.indexOf("https://");
        if (idxHttp >= 0 && (idxHttps < 0 || idxHttp < idxHttps))
            return idxHttp;
        if (idxHttps >= 0)
            return idxHttps;
        return 0;
    }

    @Override
    public void track() {
    }

    /**
     * Image shares are handled fully here. The event is logged to Answers and the analytics
     * tracker, the bitmap is loaded from the content URI, wrapped as the only image of a new
     * WebItemResponse and preselected, and the dialog is shown. Link shares are handed to
     * URLAnalyzeFetcher, given this controller, as the activity's worker controller.
     */
    public void start(FlexActivity owner) {
        if (!TextUtils.isEmpty(intentImageUri)) {
            try {
                String title = getClass().getName();
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentType(title)
                        .putCustomAttribute("img", intentImageUri));

                WishExploreApp.tracker.setScreenName(title);
                WishExploreApp.tracker.send(new HitBuilders.ScreenViewBuilder().set("img", intentImageUri).build());


                siteAnalyseResult = new API.WebItemResponse();
                siteAnalyseResult.images = new ArrayList<>();
                Uri uri = Uri.parse(intentImageUri);
                // The stream is closed after decoding. If opening or decoding throws, the
                // exception is handled and control falls through to the assertion below instead of
                // showing the dialog.
                InputStream istr = WishExploreApp.getApp().getContentResolver().openInputStream(uri);
                Bitmap bmp = istr == null ? null :  ImageUtils.loadBitmap(istr);
                if (istr != null) istr.close();
                if (bmp != null) {
                    siteAnalyseResult.images.add(0, new API.WebItemResponse.ImgElement());
                    siteAnalyseResult.images.get(0).bitmap = bmp;
                }
                // When decoding yields no bitmap, selectedImage stays null and images stays empty,
                // so refillView shows the images-not-found cell.
                selectedImage = bmp;

                showDialog(owner);
                return;
            } catch (Throwable e) {
                CmnUtils.handleException(e);
            }
            }
        else
            if (!TextUtils.isEmpty(intentLink)) {
                owner.setWorkerController(new URLAnalyzeFetcher(this));
                return;
            }

        // Reached when there is neither an image URI nor a link, or when loading the image threw.
        CmnUtils.AssertFalse("SC.st");
    }

    @Override
    public void onCreatingDialog(AlertDialog.Builder builder) {
        super.onCreatingDialog(builder);
        // The positive button always adds; onSwitch enables or disables it as switches change.
        builder.setPositiveButton(R.string.add_button_dlg,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onAddButton();
            }
        });
    }

    @Override
    public void onCancelDialog() {
        super.onCancelDialog();

        // Cancelling closes the activity only when it is the ShareActivity opened for the share;
        // inside MainActivity the user stays where they were.
        checkIfActivityShouldFinish(activity);
    }

    @Override
    public void onResumeController() {
        super.onResumeController();
        // Registered on each resume and unregistered in onPauseController, so the two calls stay
        // paired.
        viewSyncHandle = WishExploreApp.getSyncService().registerView(null);
        // Posted to the main thread handler so it runs after this resume returns.
        MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable0() {
            @Override
            public void run_secure() throws Exception {
                prepareDialogForSoftKeyboard();
            }
        });

        if (siteAnalyseResult == null) {
            if (getFragment() != null)
                getFragment().dismiss();
            return;
        }

        // Resolves the controller stored by arguments again, since the one seen at share time may
        // no longer be registered.
        String controllerArgs = CmnUtils.attrAsString(createArgs, "controller");
        if (!TextUtils.isEmpty(controllerArgs)) {
            JsonObject resource = CmnUtils.parseJson(controllerArgs);
            BaseController possibleControllerBase = ControllerHub.getController(resource);
            if (possibleControllerBase instanceof ActivityController) {
                ActivityController possibleActivityController = (ActivityController)possibleControllerBase;
                if (possibleActivityController.responseObject != null)
                    possibleController = possibleActivityController;
            }
        }

        // The target is picked only once, so later resumes keep the user's choice. With preselect,
        // the remembered controller's object is used. Otherwise the first opened list is taken, or
        // failing that the first stored list. If the only candidate is the root, a new-list
        // placeholder is offered instead.
        if (itemToAddTo == null) {
            if (possibleController != null && createArgs.get("preselect").getAsBoolean())
                itemToAddTo = possibleController.responseObject;
            if (itemToAddTo == null) {

                ArrayList<WishBase> targetItems = new ArrayList<>();
                List<WishBase> possibleParents = new ArrayList<>();
                TargetChooseController.getOpenedItems(activity, targetItems, possibleParents);

                if (possibleParents.isEmpty()) {
                    ItemID rootID = ItemID.rootItemID(null);
                    TargetChooseController.getAllListsFromDB(rootID, possibleParents, null);
                }

                // For example, candidates made up of just the root list give size 1 with a root
                // id, so the placeholder is used; two lists give the first of them.
                if (!possibleParents.isEmpty() && (possibleParents.size() != 1 || !possibleParents.get(0).id.isRoot())) {
                    itemToAddTo = possibleParents.get(0);
                }
                else // add new list item
                    itemToAddTo = TargetChooseController.getNewListPlaceholder();
            }
        }

        refillView();

        // Opens the chooser automatically only on the first resume, and only when several images
        // exist and none is selected yet.
        if (siteAnalyseResult.images.size() > 1 && selectedImage == null && onResumeCounter == 0)
            onChooseImage();
        ++onResumeCounter;

        // With a "repair" entry in the arguments, the item is added straight away and the dialog
        // closed, with no user input.
        if (createArgs.get("repair") != null) {
            onAddButton();
            getFragment().dismiss();
            }
    }

    @Override
    protected void onPauseController() {
        super.onPauseController();
        WishExploreApp.getSyncService().unregisterView(viewSyncHandle);
    }

    @Override
    public boolean refillView() {

        // Rebuilds the whole cell list from itemToAddTo and siteAnalyseResult, so both must be
        // set; onResumeController ensures this before calling it. The first cell shows the target
        // with a More button that opens the target chooser. The following cells are attribute
        // proposals with switches.
        String titleAddLink = activity.getString(R.string.attr_add_link);
        String titleAddPrice = activity.getString(R.string.attr_add_price);
        // The image header says replace when the target is an existing wish that already has an
        // image.
        String titleAddImage = activity.getString(itemToAddTo.id.isWishID() && itemToAddTo.getImageItemID() != null ? R.string.attr_replace_image : R.string.attr_add_image);

        listAdapter.clear();

        attrCells.clear();

        FlexCellDesc cellTo = TargetChooseController.cellForItem(itemToAddTo);
        if (itemToAddTo.id instanceof NewItemID)
            cellTo.setHeaderTitle(WishExploreApp.getApp().getString(R.string.add_to_new_list));
        else if (itemToAddTo.id.isListID())
            cellTo.setHeaderTitle(WishExploreApp.getApp().getString(R.string.add_as_new_wish));
        else
            cellTo.setHeaderTitle(WishExploreApp.getApp().getString(R.string.add_integrate));
        MyThreads.View_OnClickListener moreClick = new MyThreads.View_OnClickListener() {
            @Override
            public void onClick_secure(View v) {
                onSelectTarget();
            }
        };
        cellTo.cellController = moreClick;
        cellTo.rightComponent = new FlexCellComponent.MoreButton(moreClick);
        listAdapter.add(cellTo);


        // The editable title is offered only when a new wish is created in a list, or in repair
        // mode, and prefers the page title over the shared description.
        if (itemToAddTo.id.isListID() || createArgs.get("repair") != null) {
            String title = siteAnalyseResult.title != null && siteAnalyseResult.title.length() > 0 ? siteAnalyseResult.title : intentDescription;
            FlexCellDesc titleCell = FlexCellDesc.attrCell(AttrIDs._title, WishExploreApp.getApp().getString(R.string.attr_title), title, true);
            listAdapter.add(titleCell);
            attrCells.add(titleCell);
        }

        if (!TextUtils.isEmpty(intentLink)) {
            FlexCellDesc linkCell = FlexCellDesc.attrCell(AttrIDs.linkPttrn, intentDescription, intentLink, false);
            linkCell.setSwitch(true, new MyThreads.Action0_0() {
                @Override
                public void call_secure() {
                    onSwitch();
                }
            }).setHeaderTitle(titleAddLink);
            listAdapter.add(linkCell);
            attrCells.add(linkCell);
        }

        // There are three image cases. No images gives an informational cell. A selected image
        // gives a big switchable cell whose More button lets the user choose again. Otherwise a
        // cell offers to choose among the loaded images. Only the selected-image cell goes into
        // attrCells, so only it can be saved.
        FlexCellDesc imageDesc;
        if (siteAnalyseResult.images.size() == 0)
            imageDesc = FlexCellDesc.attrCell(null, activity.getString(R.string.images_not_found), null, false);
        else if (selectedImage != null) {
            FlexCellDesc.DirectImgData imgData = new FlexCellDesc.DirectImgData(selectedImage);
            imgData.onShowImage = FlexCellDesc.bigImgResizer;
            imageDesc =  FlexCellDesc.imageBigCell(imgData, null);
            imageDesc.setTag(AttrIDs._img);
            imageDesc.setSwitch(true, new MyThreads.Action0_0() {
                @Override
                public void call_secure() {
                    onSwitch();
                }
            }).setHeaderTitle(titleAddImage);
            imageDesc.rightComponent = new FlexCellComponent.MoreButton(onImageClick);
            imageDesc.cellController = onImageClick;

            attrCells.add(imageDesc);
        }
        else {
            // The image count fills the string's format placeholder; for example, 3 loaded images
            // fill it with 3.
            imageDesc = FlexCellDesc.attrCell(null, String.format(activity.getString(R.string.choose_loaded_image), siteAnalyseResult.images.size()), null, false);
            imageDesc.cellController = new MyThreads.View_OnClickListener() {
                @Override
                public void onClick_secure(View v) {
                    onChooseImage();
                }
            };
        }
        listAdapter.add(imageDesc);

        // Adds one switched-on price cell per found price. Its title names the condition, with
        // new, used and refurb translated and other values shown as given, followed by the current
        // date and time. Without prices, an empty price cell is offered with its switch off.
        if (siteAnalyseResult != null && siteAnalyseResult.price != null) {
            for (API.WebItemResponse.PriceElement priceElement : siteAnalyseResult.price) {
                String std = priceElement.cond;
                if ("new".equals(std))
                    std = activity.getString(R.string.cond_new);
                else if ("used".equals(std))
                    std = activity.getString(R.string.cond_used);
                else if ("refurb".equals(std))
                    std = activity.getString(R.string.cond_refurb);

                String title = activity.getString(R.string.attr_price) + " ";
                if (!TextUtils.isEmpty(std))
                    title += "(" + std + ") ";
                title += "- " + CmnUtils.defaultDateTimeFormat.format(new Date());
                FlexCellDesc priceCell = FlexCellDesc.attrCell(AttrIDs.pricePttrn, title, priceElement.text, true).setSwitch(true, new MyThreads.Action0_0() {
                    @Override
                    public void call_secure() {
                        onSwitch();
                    }
                }).setHeaderTitle(titleAddPrice);
                priceCell.maxTitleLines = 1;
                listAdapter.add(priceCell);
                attrCells.add(priceCell);
            }
        }
        else {
            String title = activity.getString(R.string.attr_price);
            FlexCellDesc priceCell = FlexCellDesc.attrCell(AttrIDs.pricePttrn, title, "", true).setSwitch(false, new MyThreads.Action0_0() {
                @Override
                public void call_secure() {
                    onSwitch();
                }
            }).setHeaderTitle(titleAddPrice);
            priceCell.maxTitleLines = 1;
            listAdapter.add(priceCell);
            attrCells.add(priceCell);
        }

        // Size and color cells appear only when the analysis found them, and start switched on.
        if (siteAnalyseResult != null && siteAnalyseResult.size != null) {
            String title = activity.getString(R.string.attr_size);
            FlexCellDesc sizeCell = FlexCellDesc.attrCell(AttrIDs.sizePttrn, title, siteAnalyseResult.size, true).setSwitch(true, new MyThreads.Action0_0() {
                @Override
                public void call_secure() {
                    onSwitch();
                }
            }).setHeaderTitle(activity.getString(R.string.add_button_dlg));
            sizeCell.maxTitleLines = 1;
            listAdapter.add(sizeCell);
            attrCells.add(sizeCell);
        }

        if (siteAnalyseResult != null && siteAnalyseResult.color != null) {
            String title = activity.getString(R.string.attr_color);
            FlexCellDesc colorCell = FlexCellDesc.attrCell(AttrIDs.colorPttrn, title, siteAnalyseResult.color, true).setSwitch(true, new MyThreads.Action0_0() {
                @Override
                public void call_secure() {
                    onSwitch();
                }
            }).setHeaderTitle(activity.getString(R.string.add_button_dlg));
            colorCell.maxTitleLines = 1;
            listAdapter.add(colorCell);
            attrCells.add(colorCell);
        }

        return true;
    }

    /**
     * Opens the target chooser with a create-new-list entry; the choice arrives in onTargetChosen.
     */
    void onSelectTarget() {
        TargetChooseController targetChooseController = new TargetChooseController(R.string.add_to, this);
        targetChooseController.showCreateNewListItem = true;
        targetChooseController.showDialog(activity);
    }

    @Override
    public void onTargetChosen(WishBase item) {
        itemToAddTo = item;
    }

    /**
     * The add button is enabled when a wish is created in a list; otherwise at least one attribute
     * switch must be on.
     */
    void onSwitch() {
        boolean enable = itemToAddTo.id.isListID();
        Button addButton;

        if (!enable) {
            for (FlexCellDesc cellDesc: attrCells)
                if (cellDesc.headerSwitch != null && cellDesc.headerSwitch.isOn) {
                    enable = true;
                    break;
                }
        }

        // Relies on the fragment's dialog being an AlertDialog, the type built through
        // onCreatingDialog.
        addButton = ((AlertDialog)getFragment().getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        addButton.setEnabled(enable);
    }

    /**
     * When more images are listed but the first is not loaded yet, MoreImagesFetcher is started
     * first. Otherwise the chooser opens on the images already present. With neither, nothing
     * happens.
     */
    void onChooseImage() {
        if (siteAnalyseResult.more_images != null && !siteAnalyseResult.more_images.isEmpty() && siteAnalyseResult.more_images.get(0).bitmap == null)
            activity.setWorkerController(new MoreImagesFetcher(this));
        else if (!siteAnalyseResult.images.isEmpty()) {
            ImageChooseController imageChoosingController = new ImageChooseController(this, siteAnalyseResult.images);
            imageChoosingController.showDialog(activity);
        }
    }

    /**
     * Shows a one-entry popup whose item reopens the image chooser.
     */
    View.OnClickListener onImageClick = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View anchor) throws Exception {
            PopupMenu popupMenu = new PopupMenu(activity, anchor);

            popupMenu.getMenu().add(0, R.string.rechoose_image, 0, R.string.rechoose_image);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    onChooseImage();
                    return true; // true = menuitem was handled
                }
            });
            popupMenu.show();
        }
    };

    /**
     * Only stores the bitmap; refillView shows it on the next rebuild.
     */
    void onImageChosen(Bitmap image) {
        selectedImage = image;
    }

    /**
     * Everything runs under one database write lock, released in finally even on the early returns
     * and on exceptions, which go to handleException. For a list target, a new wish is created and
     * its parent is the list; a placeholder list is first saved and inserted into the root list.
     * For an existing wish, the parent is the last id of its parent path from the root.
     */
    void onAddButton() {
        WishDB.Access dbAccess = null;
        try {
            dbAccess = WishDB.writeLock("new item file (SC.A)", true);
            WishList myRootList = ItemID.rootItemID(null).loadList(dbAccess);
            WishBase newItem;
            ItemID parentItemID;
            if (itemToAddTo.id.isListID()) {
                newItem = ItemID.generateNewID(null, ItemID.wishType).loadWishBase(true, dbAccess);
                parentItemID = itemToAddTo.id;
                if (parentItemID instanceof NewItemID) {
                    itemToAddTo.save(dbAccess);
                    if (myRootList.insertChildIfNeed(parentItemID))
                        myRootList.save(dbAccess);
                }
                List<ItemID> lineToRoot;
                // The root has no parents, so its path starts empty. A null path means the item
                // was not found under the root, and the add is abandoned.
                if (parentItemID.isRoot())
                    lineToRoot = new ArrayList<>();
                else
                    lineToRoot = myRootList.getParentIDsForChild(parentItemID, dbAccess);
                if (lineToRoot == null) {
                    CmnUtils.AssertFalse("SC.oab1");
                    return;
                }
                lineToRoot.add(parentItemID);
            } else {
                newItem = itemToAddTo;
                List<ItemID> lineToRoot = myRootList.getParentIDsForChild(newItem.id, dbAccess);
                if (lineToRoot == null) {
                    CmnUtils.AssertFalse("SC.oab1");
                    return;
                }
                // The last entry of the path is the direct parent; for example, a path of root, A,
                // B gives B.
                parentItemID = lineToRoot.get(lineToRoot.size() - 1);
            }

            // Repair mode removes the link attribute with index 0, built from linkPttrn, before
            // the cells are written again.
            if (createArgs.get("repair") != null) { // repair switch
                String linkAttrName = AttrIDs.linkPttrn + "/0";
                int linkIdx = newItem.findAttrIndex(linkAttrName);
                if (linkIdx >= 0)
                    newItem.attrs.remove(linkIdx);
            }

            // The title is always written, and other cells are skipped when their switch is off. A
            // selected image replaces the old one, which is marked for deletion, with a new JPEG
            // at quality 90 whose source field is the shared link. Remaining tags not starting
            // with an underscore become new attributes from their pattern.
            for (FlexCellDesc cellDesc : attrCells) {
                String tag = cellDesc.getTagAsString();
                if (AttrIDs._title.equals(tag)) {
                    newItem.setExistingAttrValue(tag, cellDesc.getSubtitleString());
                }
                else {
                    if (cellDesc.headerSwitch != null && !cellDesc.headerSwitch.isOn)
                        continue;
                    if (tag.equals(AttrIDs._img) && selectedImage != null) {
                        ItemID oldImageID = newItem.getImageItemID();
                        if (oldImageID != null)
                            oldImageID.markForDelete(dbAccess);

                        ItemID imageID = ItemID.generateNewID(null, ItemID.jpgType);
                        File f = dbAccess.fileForID(imageID);
                        f.getParentFile().mkdirs();
                        ImageUtils.saveJpg(selectedImage, f, 90);

                        newItem.setExistingAttrValue(tag, imageID.toString());
                        newItem.setExistingAttrField(tag, AttrFields.source, intentLink, true);
                    }
                    else if (!tag.startsWith("_"))
                        newItem.insertNewAttributeWithPattern(tag, cellDesc.getTitleString(), cellDesc.getSubtitleString());
                }
            }

            // The item is saved before it is inserted into its parent, and the parent is saved
            // only when insertChildIfNeed reports a change.
            newItem.save(dbAccess);
            WishList parentList = parentItemID.loadList(dbAccess);
            if (parentList != null && parentList.insertChildIfNeed(newItem.id))
                parentList.save(dbAccess);

            // In repair mode no follow-up dialog is shown.
            if (createArgs.get("repair") == null)
                askToOpenView(newItem);

            // For a new wish, the event names the list and lists the new wish as changed; for an
            // existing wish, it carries only the wish id.
            if (itemToAddTo.id.isListID()) {
                FilesChangedEvent.LocalChanges localChanges = new FilesChangedEvent.LocalChanges(itemToAddTo.id);
                localChanges.getChangedFiles().add(newItem.id);
                EventBus.getDefault().post(localChanges);
            }
            else
                EventBus.getDefault().post(new FilesChangedEvent.LocalChanges(itemToAddTo.id));

            // Passes null for this controller's argument string to ControllerHub after the add has
            // been written.
            ControllerHub.addController(createArgs.toString(), null);
        } catch (Throwable e) {
            CmnUtils.handleException(e);
        } finally {
            if (dbAccess != null)
                dbAccess.unlock();
        }
    }

    /**
     * The activity is captured when the dialog is built, so the buttons act on it. Show opens the
     * item in place within MainActivity. From ShareActivity, Show sets
     * MainActivity.itemToShowAtStart, starts MainActivity and finishes the share activity.
     * Continue and cancel only finish a ShareActivity.
     */
    void askToOpenView(final WishBase wish) {
        final FlexActivity current = activity;
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.successful_added_wish))
                .setPositiveButton(R.string.show, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            if (current instanceof MainActivity)
                                current.showItem(wish.id);
                            else if (current instanceof ShareActivity) {
                                MainActivity.itemToShowAtStart = wish.id;
                                Intent i = new Intent(current, MainActivity.class);
                                current.startActivity(i);
                                checkIfActivityShouldFinish(current);
                            }
                        } catch (Throwable e) {
                            CmnUtils.handleException(e);
                        }
                    }})
                .setNegativeButton(R.string.continue_surfing, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        checkIfActivityShouldFinish(current);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        checkIfActivityShouldFinish(current);
                    }
                })
                .show();
    }

    /**
     * Only a ShareActivity is finished, since it exists just for this share; any other activity
     * stays open.
     */
    void checkIfActivityShouldFinish(Activity a) {
        if (a instanceof ShareActivity)
            a.finish();
    }


}
