/*
 * Synchronises the local wish item directories with the service in one background run. Step 1
 * scans the local item directories, step 2 fetches the server's item list with revisions, and step
 * 3 matches both by item ID and sorts each item into download, upload, delete and acknowledge
 * lists. Step 4 downloads, then uploads and commits, then deletes locally and sends
 * acknowledgements in batches. Each run that gets past the login check ends in onEndSyncing, which
 * rescans the disk, repairs parent links and reports back to the SyncService. The steps share
 * state through the instance lists and flags: earlier steps fill them and later steps read them.
 */
package com.quadavia.Controllers.Sync;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.StringRes;
import android.text.Spannable;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.mikepenz.iconics.Iconics;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.quadavia.Controllers.API;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Events.FilesChangedEvent;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.Loader;
import com.quadavia.Model.WishDB;
import com.quadavia.Model.WishList;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.FileUtils;
import com.quadavia.Utils.ISO8601DateParser;
import com.quadavia.Utils.ImageUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.WishExploreApp;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs as a scheduled action whose entry point is call_secure; the public flags started,
 * errorOccurred and restartSync and the unresolvedConflicts list describe the outcome once
 * onEndSyncing has run.
 */
public class SyncController extends MyThreads.Action0_0 {


    /**
     * Pairs a server entry with its local counterpart for download; localItem is null for items
     * that exist only on the server, until downloadItems creates one.
     */
    public static class DownloadItem
    {
        ServerItem serverItem;
        LocalSyncItem localItem;

        /**
         * Local MD5 checksum seen in step 3, or an empty string for server-only items;
         * downloadItem compares it with the current checksum to notice edits made during the run.
         */
        String localChecksumInStep3;

        DownloadItem(ServerItem i, LocalSyncItem li, String localChecksumInStep3)
        {
            serverItem = i;
            localItem = li;
            this.localChecksumInStep3 = localChecksumInStep3;
        }
    };

    /**
     * An item queued for upload; items marked for delete are committed with the delete flag
     * instead of being uploaded.
     */
    static class UploadItem {
        LocalSyncItem localItem;

        //set after the md5 hash has been taken locally and is known
        String uploadedChecksum;

        UploadItem(LocalSyncItem i) { localItem = i;}
    }



    public SyncController(SyncService _service) { service = _service;}

    /**
     * Receives onEndScheduledCall after every call_secure and onEndSync once per finished run.
     */
    SyncService service;

    WishUser userToSearchForWishes = null; //null means the logged in user
    Calendar syncStartTime = null;
    /**
     * When true, call_secure skips steps 1 to 3 and works on the item lists as they stand, and
     * downloadItem skips its restart check.
     */
    boolean startWithStep4 = false;

    public boolean started = false;
    /**
     * Set by onEndSyncing, whose assert requires that the end of a run is reached once.
     */
    boolean syncCompleted = false;
    /**
     * Set by a failed step, download or upload; the run still goes on to onEndSyncing.
     */
    public boolean errorOccurred = false;
    /**
     * Set when a local file changed between step 3 and its download; that download then ends
     * without counting as an error.
     */
    public boolean restartSync = false;

    /**
     * Last message posted as a ProgressEvent, kept so it can be read later; a null message leaves
     * it unchanged.
     */
    public CharSequence lastProgressMsg = null;

    /**
     * Resolves the string resource and posts it with index and count of 0.
     */
    void setProgressMsg(@StringRes int msgId)
    {
        setProgressMsg(WishExploreApp.getApp().getString(msgId), 0,0);
    }

    void setProgressMsg(CharSequence msg)
    {
        setProgressMsg(msg, 0,0);
    }

    /**
     * Posts a ProgressEvent on the default EventBus with the text run through the Iconics builder,
     * the synced user and whether this is a full run (true unless startWithStep4). Index and count
     * give a 1-based position and total, or 0 for plain step messages. A null message posts
     * nothing.
     */
    void setProgressMsg(CharSequence msg, int index, int count)
    {
        if (msg != null)
        {
            Spannable text = (Spannable) new Iconics.IconicsBuilder().ctx(WishExploreApp.getApp()).on(msg).build();
            lastProgressMsg = text;
            EventBus.getDefault().post(new SyncService.ProgressEvent(SyncService.ProgressEvent.State.other, text, userToSearchForWishes,!startWithStep4, index, count));
        }
    }

    /**
     * Server clock from the step 2 response, parsed as ISO 8601; stays null when the response has
     * none.
     */
    public Date serverTime;

    /**
     * Does nothing unless a user is logged in, and in that case started stays false. The finally
     * block reports the end of the scheduled call to the service on every path, including the
     * early return and thrown exceptions.
     */
    @Override
    public void call_secure() throws WishDB.DBAccessException {

        try
        {
            if (LoginController.getLoggedInUser() == null) return;
            started = true;
            if (!startWithStep4) { startFromStep1(); }
            else { startFromStep4();}
        }
        finally
        {
            service.onEndScheduledCall(this);
        }
    }

    /**
     * Runs steps 1 to 3 and then step 4. Any throwable in the first three steps marks the run
     * failed and ends it through onEndSyncing without step 4, so a partial comparison is never
     * downloaded or uploaded.
     */
    public void startFromStep1()
    {

        try
        {
            setProgressMsg(R.string.sync_step1_local);
            step1_findLocalItemsToSync();


            setProgressMsg(R.string.sync_step2_service);
            step2_getItemsFromService();

            setProgressMsg(R.string.sync_step3_compare);
            step3_findItemsToSync();
        }
        catch (Throwable e) {
            errorOccurred = true;
            onEndSyncing();
            CmnUtils.handleException(e, "Synchronisation", false);
            return;
        }

        startFromStep4();
    }

    /**
     * Checks the parent structure reachable from the root list, only for the logged-in user's own
     * items. getChildToParents fills the map with each child ID reached from the root and the IDs
     * of all lists containing it. With forFileManager true, local list and wish items that are not
     * root, not marked for delete and absent from the map count as lost, and children with more
     * than one parent are collected; the repairs run later on the main thread.
     */
    void fixParents(boolean forFileManager) throws WishDB.DBAccessException {

        if (userToSearchForWishes != null) //sync for user session, do not fix parents automatically
        {
            return;
        }

        Map<String, List<String> > map = new HashMap<>(); //maps child to all parents
        CmnUtils.getChildToParents(ItemID.rootItemID(null), map);
        if (forFileManager)
        {
            Set<ItemID> lostItems = new HashSet<>();
            for (Iterator<LocalSyncItem> iterator = currentLocalItems.iterator(); iterator.hasNext();) {
                LocalSyncItem i = iterator.next();
                if (!map.containsKey(i.itemID.toString()) &&  !i.itemID.isRoot() && (i.itemID.isListID() || i.itemID.isWishID()) && !i.markedForDelete())
                {
                    lostItems.add(i.itemID);
                }
            }

            Map<String, List<String> > circularParenting = new HashMap<>();
            for (Map.Entry<String, List<String>> e: map.entrySet())
            {
                // Example: a child listed under parents [A, B] has two parents, so it is queued
                // and later removed from B while A keeps it.
                if (e.getValue().size() > 1)
                {
                    circularParenting.put(e.getKey(), e.getValue());
                }
            }

            if (!lostItems.isEmpty() || !circularParenting.isEmpty())
            {
                // The repair is posted to the main thread handler, so it runs after this method
                // has returned and off the sync thread; both collections are handed over as
                // arguments of the Runnable2.
                MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable2<Set<ItemID>, Map<String, List<String>>>(lostItems, circularParenting) {
                    @Override
                    public void run_secure(Set<ItemID> lostItems, Map<String, List<String>> circularParenting) throws Exception {

                        ItemID rootItemID = ItemID.rootItemID(null);
                        FilesChangedEvent ev = new FilesChangedEvent.LocalChanges(rootItemID);
                        // One write lock covers both repairs so the root list and parent lists
                        // change together; the event is posted only after the lock is released.
                        WishDB.Access access = WishDB.writeLock("HT-1", true);
                        try
                        {
                            if (!lostItems.isEmpty())
                            {
                                //attach lost items to root
                                WishList rootList = rootItemID.loadList(access);

                                for (ItemID c: lostItems)
                                {
                                    String syncOperation = "reparent";
                                    // Each lost item is appended to the root list with the sync
                                    // operation reparent, and the root list is saved once after
                                    // the loop.
                                    rootList.content.add(new WishList.SubItemRef(c,syncOperation));
                                }
                                rootList.save(access);
                            }

                            if (!circularParenting.isEmpty()) {
                                //keep only the first parent of items with more than one parent
                                for (Map.Entry<String, List<String>> e : circularParenting.entrySet()) {
                                    List<String> parentIDs = e.getValue();
                                    String childID = e.getKey();
                                    // Index 0 is skipped, so the first parent reported by
                                    // getChildToParents keeps the child; every other parent drops
                                    // it, is saved and is added once to the event's changed files.
                                    for (int idx = 1; idx < parentIDs.size(); ++idx) {
                                        ItemID parentID = ItemID.parse(userToSearchForWishes, parentIDs.get(idx));
                                        WishList parentList = parentID.loadList(access);
                                        parentList.removeChildIDFromContentIfNeed(childID);
                                        parentList.save(access);
                                        if (!ev.getChangedFiles().contains(parentID)) {
                                            ev.getChangedFiles().add(parentID);
                                        }
                                    }
                                }
                            }
                        }
                        finally { access.unlock();}
                        EventBus.getDefault().post(ev);

                        if (!lostItems.isEmpty())
                        {
                            // Both findings are reported as exceptions with their count in the
                            // Crashlytics key tmp, which is cleared again right after each report.
                            Throwable error = new Exception("found lost items");
                            Crashlytics.setString("tmp", Integer.toString(lostItems.size()));
                            CmnUtils.handleException(error);
                            Crashlytics.setString("tmp", null);
                        }
                        if (!circularParenting.isEmpty())
                        {
                            Throwable error = new Exception("found multi-parent items");
                            Crashlytics.setString("tmp", Integer.toString(circularParenting.size()));
                            CmnUtils.handleException(error);
                            Crashlytics.setString("tmp", null);
                        }

                    }
                });
            }
        }
    }


    /**
     * Transfer phase: downloads first, then uploads, then local deletes, then acknowledgements.
     * uploadItems adds committed deletions to itemsToDelete, so the delete loop has to run after
     * it. Any throwable marks errorOccurred and skips the remaining phases, but onEndSyncing runs
     * in every case.
     */
    void startFromStep4()
    {
        try
        {
            fixParents(false);

            //process items in descending order of their type-first id
            Collections.sort(itemsToDownload, new Comparator<DownloadItem>() {
                @Override
                public int compare(DownloadItem lhs, DownloadItem rhs) {
                    // The reversed compareTo sorts descending; for keys b1 and a2, b1 is handled
                    // first.
                    return rhs.serverItem.itemID.toStringTypeFirst().compareTo(lhs.serverItem.itemID.toStringTypeFirst());
                }
            });
            Collections.sort(itemsToUpload, new Comparator<UploadItem>() {
                @Override
                public int compare(UploadItem lhs, UploadItem rhs) {
                    return rhs.localItem.itemID.toStringTypeFirst().compareTo(lhs.localItem.itemID.toStringTypeFirst());
                }
            });

            downloadItems();
            uploadItems();

            if (!itemsToDelete.isEmpty())
            {
                // All deletions share one write lock; a pair carrying ID and revision data has
                // that data acknowledged afterwards, pairs with null are only deleted locally.
                WishDB.Access access = WishDB.writeLock("items to delete (SC.DEL)", false);
                try
                {
                    for (Pair<LocalSyncItem, API.IDAndRevData> pair : itemsToDelete)
                    {
                        LocalSyncItem itemToDelete = pair.first;
                        WishDB.deleteAllDataImmediately(access, itemToDelete.itemID);
                        if (pair.second != null)
                        {
                            itemsToAck.add(pair.second);
                        }
                    }
                }
                finally { access.unlock();}
            }

            if (!itemsToAck.isEmpty())
            {
                // Acknowledgements go to the service in batches of 20; for 45 entries the sublists
                // are 0 to 20, 20 to 40 and 40 to 45.
                for (int i = 0; i < itemsToAck.size(); i += 20) {
                    List<API.IDAndRevData> batch = itemsToAck.subList(i,Math.min(itemsToAck.size(), i + 20));
                    API.v1().ackItems(batch);
                }
            }
        }
        catch (Throwable e) {
            errorOccurred = true;
            CmnUtils.handleException(e, "Synchronisation", false);
        }
        onEndSyncing();
    }

    /**
     * Finishes a run once. It rescans the local directories into a fresh list, because step 1
     * appends to currentLocalItems and the old list would gain duplicates, runs the file manager
     * parent check on that scan and restores the previous list. Failures here are only reported,
     * so syncCompleted is still set and the service still receives onEndSync.
     */
    void onEndSyncing()
    {
        CmnUtils.Assert(!syncCompleted, "SC.oe1");

        try
        {
            ArrayList<LocalSyncItem> oldLocalItems = currentLocalItems;

            currentLocalItems = new ArrayList<>(); //rescan the local items for the parent check
            step1_findLocalItemsToSync();
            fixParents(true);

            currentLocalItems = oldLocalItems;
        }
        catch (Throwable e)
        {
            CmnUtils.handleException(e);
        }

        setProgressMsg(null);
        syncCompleted = true;
        service.onEndSync(this);
    }

    /**
     * Server items from step 2 keyed by ItemID.toString(), the same key step 3 uses for local
     * items.
     */
    HashMap<String, ServerItem> currentServerItems = new HashMap<>();
    /**
     * Fetches every item the service lists for the synced user; a null response aborts the run
     * with the sync error text. Each entry keeps its revision, deleted flag and any download URL
     * or inline content the server already supplied, which later spares a URL request or a file
     * download.
     */
    void step2_getItemsFromService() throws Exception {
        API.ItemsResponse items = API.v1().getItems(userToSearchForWishes);
        if (items == null) {
            throw new Exception(WishExploreApp.getApp().getString(R.string.sync_error));
        }

        if (items.items != null) {
            for (Map.Entry<String, API.ItemsResponse.Element> e: items.items.entrySet()) {
                ServerItem si = new ServerItem(ItemID.parse(userToSearchForWishes, e.getKey()), e.getValue().rev, e.getValue().del);
                si.knownUrl = e.getValue().url;
                si.knownContent = e.getValue().itemcontent;
                currentServerItems.put(si.itemID.toString(), si);
            }
        }
        if (items.serverTime != null) {
            serverTime = ISO8601DateParser.parse(items.serverTime);
        }
    }


    //this list is NOT populated with items from the server. Only with items from the local file system.
    ArrayList<LocalSyncItem> currentLocalItems = new ArrayList<>();
    /**
     * Adds a LocalSyncItem for each directory inside the user's wishes directory; plain files are
     * ignored, and when listFiles returns null because the directory is missing or unreadable
     * nothing is added.
     */
    void step1_findLocalItemsToSync()
    {
        File wishDir = Loader.getWishesDir(userToSearchForWishes);
        File file[] = wishDir.listFiles();
        if (file != null)
        {
            for (File f : file)
            {
                if (f.isDirectory())
                {
                    try
                    {
                        Uri uri = Uri.fromFile(f);
                        // Directories whose name does not parse, or whose item is neither in WishDB
                        // nor marked for delete (its main file is gone then), are skipped. An
                        // exception for one entry is reported and the scan continues.
                        ItemID itemID = ItemID.parse(userToSearchForWishes, uri.getLastPathSegment());
                        if (itemID != null)
                        {
                            LocalSyncItem localItem = new LocalSyncItem(itemID);
                            if (WishDB.exist(itemID) || localItem.markedForDelete()) currentLocalItems.add(localItem);
                        }

                    }
                    catch (Throwable e)
                    {
                        CmnUtils.handleException(e);
                    }
                }
            }
        }

    }

    ArrayList<DownloadItem> itemsToDownload = new ArrayList<>();
    ArrayList<UploadItem> itemsToUpload = new ArrayList<>();
    /**
     * Each pair holds the local item and, when the server must be acknowledged after the delete,
     * its ID and revision data; null means delete locally only.
     */
    ArrayList<Pair<LocalSyncItem, API.IDAndRevData>> itemsToDelete = new ArrayList<>();

    /**
     * ID and revision entries acknowledged in batches at the end of step 4.
     */
    ArrayList<API.IDAndRevData> itemsToAck = new ArrayList<>();

    /**
     * IDs whose download was stored and snapshotted during this run.
     */
    ArrayList<ItemID> successfulDownloads = new ArrayList<>();

    /**
     * Compares each local item with the server entry of the same ID and sorts it into one of the
     * action lists, then queues server items that have no local directory. Revisions come from the
     * server list and from the local snapshot; the checksum compares the current file with the one
     * recorded at the last sync.
     */
    void step3_findItemsToSync() throws WishDB.DBAccessException {

        // For another user's wishes this flag is always true; for the logged-in user it follows
        // the user's dirty items.
        boolean localDatabaseDirty = true;
        if (userToSearchForWishes == null)
        {
            localDatabaseDirty = WishUser.loadWithID(null).dirtyItems.hasDirtyItems();
        }

        HashMap<String, LocalSyncItem> map = new HashMap<>();

        for (LocalSyncItem localItem: currentLocalItems)
        {
            if (localItem != null)
            {
                map.put(localItem.itemID.toString(), localItem);

                String checksum = WishDB.getCurrentMD5Checksum(localItem.itemID);
                // The item counts as changed when no server snapshot exists or its recorded
                // checksum differs from the current one; a local delete mark against a live server
                // item, or a snapshot revision of 0, also counts as a change.
                boolean checksumChanged = (localItem.serverData == null) || (!checksum.equals(localItem.serverData.checksum));

                ServerItem serverItem = currentServerItems.get(localItem.itemID.toString());
                if (serverItem != null)
                {
                    checksumChanged |= (localItem.markedForDelete() && !serverItem.deleted);
                }

                int serverRev = 0;
                if (serverItem != null)
                {
                    serverRev = serverItem.serverRev;
                }
                int localRev = localItem.localSnapshotRev();

                //an item without a local snapshot revision is always treated as changed
                if (localRev == 0 && !checksumChanged)
                {
                    checksumChanged = true;
                }

                // In this branch the server decides: items missing or deleted on the server are
                // deleted locally without acknowledgement, items whose server revision is not
                // newer and that carry no inline content are only acknowledged (for the own user),
                // and all others are downloaded.
                if (localDatabaseDirty)
                {
                    if ((serverItem == null) || (serverItem.deleted))
                    {
                        itemsToDelete.add(new Pair<>(localItem, null));
                    }
                    else if (serverRev <= localRev && serverItem.knownContent == null)
                    {
                        if (userToSearchForWishes == null)
                        {
                            itemsToAck.add(serverItem.getIDAndRev());
                        }
                    }
                    else
                    {
                        itemsToDownload.add(new DownloadItem(serverItem, localItem, checksum));
                    }
                }
                else
                {
                    // Here revisions and checksums decide. Example: local rev 3, server rev 3 and
                    // a changed checksum give an upload; local rev 3, server rev 5 and an
                    // unchanged checksum give a download; local rev 4 and server rev 2 give an
                    // upload.
                    if ((serverItem != null) && (serverItem.deleted) &&(localItem.markedForDelete()))
                    {
                        itemsToDelete.add(new Pair<>(localItem, serverItem.getIDAndRev()));
                    }
                    else if ((serverRev == localRev) && (checksumChanged))
                    {
                        itemsToUpload.add(new UploadItem(localItem));
                    }
                    else if ((serverRev == localRev) && (!checksumChanged))
                    {
                        //nothing to do, revisions and checksums match
                    }
                    else if (serverRev == 0)
                    {
                        itemsToUpload.add(new UploadItem(localItem));
                    }
                    else if (serverRev < localRev)
                    {
                        itemsToUpload.add(new UploadItem(localItem));
                    }
                    else if ((serverRev > localRev) && (!checksumChanged))
                    {
                        if ((serverItem == null) || (serverItem.deleted))
                        {
                            itemsToDelete.add(new Pair<>(localItem, serverItem.getIDAndRev()));
                        }
                        else
                        {
                            itemsToDownload.add(new DownloadItem(serverItem, localItem, checksum));
                        }
                    }
                    else if ((serverRev > localRev) && (checksumChanged))
                    {

                        // Both sides changed. An item never synced from this device that is live
                        // on the server is taken from the server; a deleted profile picture is
                        // uploaded again with a snapshot at the server's revision; preferences and
                        // other images take the server version; anything else is flagged as
                        // conflicted before download.
                        boolean newItemInOtherDeviceInThisBranch = (localItem.serverData == null) && (serverItem != null);
                        if (newItemInOtherDeviceInThisBranch && (!serverItem.deleted))
                        {
                            itemsToDownload.add(new DownloadItem(serverItem, localItem, checksum));
                        }
                        else if (newItemInOtherDeviceInThisBranch && serverItem.deleted && localItem.itemID.isProfileJpg())
                        {
                            itemsToUpload.add(new UploadItem(localItem));
                            localItem.saveServerSnapshot(serverRev,"0");
                        }
                        else if (localItem.itemID.isPrefID() || localItem.itemID.isJpgID())
                        {
                            itemsToDownload.add(new DownloadItem(serverItem, localItem, checksum));
                        }
                        else
                        {
                            // hasConflict makes downloadItem keep the local file unless the
                            // downloaded bytes are identical to it.
                            serverItem.hasConflict = true;
                            itemsToDownload.add(new DownloadItem(serverItem, localItem, checksum));
                        }
                    }
                }
            }
        }

        // Items known only to the server are downloaded when they have a non-zero revision and are
        // not deleted; they get a null local item and an empty step 3 checksum.
        for (Map.Entry<String, ServerItem> serverItemEntry: currentServerItems.entrySet())
        {
            ServerItem serverItem = serverItemEntry.getValue();

            LocalSyncItem localItem = map.get(serverItemEntry.getKey());
            if ((localItem == null) && (serverItem.serverRev != 0) && (!serverItem.deleted))
            {
                itemsToDownload.add(new DownloadItem(serverItem, localItem,""));
            }
        }
    }

    /**
     * Downloads in three passes. Items with inline content are written straight to their file;
     * items with neither content nor URL are collected to ask the service for URLs; then every
     * item that now has a URL is fetched with progress messages. The list is cleared at the end so
     * a later step 4 starts empty.
     */
    void downloadItems() throws Exception
    {
        List<API.IDAndRevData> needDownloadURL = new ArrayList<>();
        Map<String, ServerItem> contentMap = new HashMap<>();
        for (DownloadItem downloadItem: itemsToDownload)
        {
            if (downloadItem.localItem == null)
            {
                // Server-only items get their LocalSyncItem here so the snapshot can be saved
                // after the download.
                downloadItem.localItem = new LocalSyncItem(downloadItem.serverItem.itemID);
            }

            if (downloadItem.serverItem.knownContent != null)
            {
                WishDB.Access access = WishDB.writeLock("downloaded item (SC.DIS)", false);
                try
                {
                    File localFile = access.fileForID(downloadItem.serverItem.itemID);
                    FileUtils.saveStringToFile(downloadItem.serverItem.knownContent.toString(), localFile);

                    // The snapshot is refreshed only when the stored revision differs from the
                    // server's or the file's checksum differs from the recorded one.
                    boolean revChanged = (downloadItem.localItem.localSnapshotRev() != downloadItem.serverItem.serverRev);
                    if (revChanged || downloadItem.localItem.hasChecksumChanged())
                    {
                        onAfterSuccessfulDownload(downloadItem);
                    }
                }
                finally { access.unlock();}
            }
            else if (downloadItem.serverItem.knownUrl == null)
            {
                API.IDAndRevData iar = downloadItem.serverItem.getIDAndRev();
                needDownloadURL.add(iar);
                // Keyed by the ID string so the URL response, which is matched by id, can be
                // written back into the ServerItem.
                contentMap.put(iar.id, downloadItem.serverItem);
            }
        }


        if (needDownloadURL.size() != 0)
        {
            List<API.URLResponse.Element> allItems = new ArrayList<>();
            // URLs are requested 20 at a time and collected before any of them is assigned.
            for (int i = 0; i < needDownloadURL.size(); i += 20) {
                List<API.IDAndRevData> batch = needDownloadURL.subList(i,Math.min(needDownloadURL.size(), i + 20));
                API.URLResponse urlResponse  = API.v1().getDownloadURLs(userToSearchForWishes,batch);
                allItems.addAll(urlResponse.items);
            }

            for (API.URLResponse.Element e : allItems)
            {
                ServerItem item = contentMap.get(e.id);
                // Returned IDs without a matching request are skipped; requested items that get no
                // URL keep knownUrl null and are not downloaded below.
                if (item != null)
                {
                    item.knownUrl = e.url;
                }
            }
        }

        for (int i = 0; i < itemsToDownload.size(); ++i)
        {
            DownloadItem downloadItem = itemsToDownload.get(i);
            // The percentage counts finished items: with 4 downloads the messages show 0, 25, 50
            // and 75 percent with positions 1 to 4.
            setProgressMsg(String.format(WishExploreApp.getApp().getString(R.string.sync_downloading), i * 100 / itemsToDownload.size()), i + 1, itemsToDownload.size());
            if (downloadItem.serverItem.knownUrl != null) downloadItem(downloadItem);
        }

        itemsToDownload.clear();
    }

    public static class RestartSyncException extends Exception {}

    /**
     * Fetches the item's URL into a temporary file and, on a 2xx status, moves it into place under
     * the write lock. Returns true only when the file was stored; conflicts and restarts return
     * false without marking an error, while other failures set errorOccurred.
     */
    boolean downloadItem(DownloadItem downloadItem)
    {
        ServerItem item = downloadItem.serverItem;

        File tmpFile = WishDB.getTmpFile(item.itemID, "dl.tmp");
        try
        {
            // get() blocks the sync thread until Ion has written the whole body to tmpFile.
            Response<File> response = Ion.with(WishExploreApp.getApp())
                    .load(item.knownUrl)
                    .write(tmpFile)
                    .withResponse()
                    .get();

            // Integer division gives the status class, e.g. 204 / 100 = 2. Any non-2xx response
            // falls through and sets errorOccurred.
            int retCode = response.getHeaders().code() / 100;

            if (retCode == 2)
            {

                WishDB.Access access = WishDB.writeLock("downloaded item (SC.D)", false);
                try
                {
                    File localFile = access.fileForID(item.itemID);

                    // A conflicted item is overwritten only if the downloaded bytes equal the
                    // local file. Otherwise it goes to unresolvedConflicts and the local file
                    // stays untouched, without setting errorOccurred.
                    if (item.hasConflict && !FileUtils.compareFiles(tmpFile, localFile))
                    {
                        unresolvedConflicts.add(item);
                        return false;
                    }

                    //restart the sync session completely if checksum changed
                    if (!startWithStep4)
                    {
                        String checksumNow = WishDB.getCurrentMD5Checksum(item.itemID);
                        if (!checksumNow.equals(downloadItem.localChecksumInStep3)) throw new RestartSyncException();
                    }


                    // The header is compared as a string; a missing header yields null, which does
                    // not equal "0", so the file is moved into place.
                    String contentLength = response.getHeaders().getHeaders().get("content-length");

                    //an empty download means the item has no content
                    if ("0".equals(contentLength))
                    {
                        localFile.delete();
                    }
                    else
                    {
                        FileUtils.moveFile(tmpFile, localFile);
                    }
                    onAfterSuccessfulDownload(downloadItem);
                }
                finally
                {
                    access.unlock();
                }
                return true;
            }

        }
        catch (RestartSyncException e)
        {
            restartSync = true;
            return false;
        }
        catch (Throwable e)
        {
            CmnUtils.handleException(e);
        }

        errorOccurred = true;
        return false;
    }

    /**
     * Records the server revision with the checksum of the file as it now is on disk, so the next
     * step 3 sees the item as unchanged, and lists the ID as downloaded.
     */
    void onAfterSuccessfulDownload(DownloadItem downloadItem) throws WishDB.DBAccessException {
        String checksum = WishDB.getCurrentMD5Checksum(downloadItem.serverItem.itemID);
        downloadItem.localItem.saveServerSnapshot(downloadItem.serverItem.serverRev, checksum);
        successfulDownloads.add(downloadItem.serverItem.itemID);
    }


    /**
     * Conflicted server items whose download differed from the local file; the local file of each
     * stays untouched.
     */
    public ArrayList<ServerItem> unresolvedConflicts = new ArrayList<>();

    /**
     * Uploads changed items and commits them in one call. Live items get an upload URL request for
     * revision localSnapshotRev() + 1 and are skipped when their data no longer exists in WishDB;
     * items marked for delete go straight into the commit list with the delete flag. Example:
     * snapshot rev 4 requests rev 5, commits rev 5 and saves a snapshot at rev 5.
     */
    void uploadItems() throws Exception {

        List<API.ULRequest> ulRequests = new ArrayList<>();
        List<API.CommitData> commitData = new ArrayList<>();
        Map<String, UploadItem> contentMap = new HashMap<>();
        for (int i = 0; i < itemsToUpload.size(); ++i)
        {
            LocalSyncItem localItem = itemsToUpload.get(i).localItem;
            if (!localItem.markedForDelete())
            {
                if (!WishDB.exist(localItem.itemID))
                {
                    continue;
                }

                API.ULRequest ulRequest = new API.ULRequest(localItem.itemID.toString(), localItem.localSnapshotRev() + 1);

                if (localItem.itemID.isProfileJpg())
                {
                    ulRequest.thumbnail = true;
                }

                ulRequests.add(ulRequest);
                contentMap.put(ulRequest.id, itemsToUpload.get(i));
            }
            else
            {
                API.CommitData commit = new API.CommitData(localItem.itemID.toString(), localItem.localSnapshotRev() + 1, true);
                commitData.add(commit);
                contentMap.put(commit.id, itemsToUpload.get(i));
            }
        }

        if (ulRequests.size() > 0)
        {
            // All upload URLs come from a single request, without the batching used for downloads;
            // a missing response or item list aborts the upload phase.
            API.URLResponse urlResponse  = API.v1().getUploadURLs(userToSearchForWishes,ulRequests);
            if (urlResponse == null) throw new Exception("no response (upload urls) " + ulRequests.toString());
            if (urlResponse.items == null)   throw new Exception("no items (upload urls) " + ulRequests.toString());

            List<API.URLResponse.Element> allSuccessfulUploads = urlResponse.items;

            for (int i = 0; i < allSuccessfulUploads.size(); ++i)
            {
                API.URLResponse.Element e = allSuccessfulUploads.get(i);

                // Only returned IDs with a queued item are uploaded; queued items the service
                // returns no URL for get no commit.
                UploadItem uploadItem = contentMap.get(e.id);
                if (uploadItem != null)
                {
                    setProgressMsg(String.format(WishExploreApp.getApp().getString(R.string.sync_uploading), i * 100 / allSuccessfulUploads.size()), i + 1, allSuccessfulUploads.size());
                    // A failed upload is reported and marks errorOccurred. It gets no commit entry,
                    // while the remaining items still upload.
                    try {
                        uploadItem(uploadItem, e.url);

                        API.CommitData newCommitData  = new API.CommitData(e.id, uploadItem.localItem.localSnapshotRev() + 1,false);
                        commitData.add(newCommitData);
                    }
                    catch (Throwable ex)
                    {
                        errorOccurred = true;
                        CmnUtils.handleException(ex);
                    }
                    // Clears the diagnostic value uploadItem may have set for an image without a
                    // bitmap.
                    Crashlytics.setString("tmp", null);
                }
            }
        }

        if (!commitData.isEmpty())
        {
            // A failed commit throws, so no snapshot is saved and startFromStep4 skips the delete
            // and acknowledgement phases.
            boolean commitOK = API.v1().commitUploadedItems(userToSearchForWishes,commitData);
            if (!commitOK) throw new Exception(WishExploreApp.getApp().getString(R.string.error_upload_failed));

            for (API.CommitData commit: commitData)
            {
                UploadItem committedItem = contentMap.get(commit.id);
                // Uploaded items store the new revision with the checksum taken when the upload
                // copy was made; committed deletions are queued for local removal without
                // acknowledgement.
                if (!commit.del)
                {
                    committedItem.localItem.saveServerSnapshot(committedItem.localItem.localSnapshotRev() + 1, committedItem.uploadedChecksum);
                }
                else
                {
                    itemsToDelete.add(new Pair<>(committedItem.localItem, null));
                }
            }

        }

        itemsToUpload.clear();
    }

    /**
     * Copies the item file to a temporary file and takes its checksum under one read lock, so the
     * recorded checksum matches the uploaded bytes even if the item is edited later. Images are
     * scaled or recompressed on the copy only, leaving the local file as it is. The temporary file
     * is deleted whether or not the upload succeeds.
     */
    void uploadItem(UploadItem item, String uploadURL) throws Exception {

        LocalSyncItem syncItem = item.localItem;

        File tmpFile = WishDB.getTmpFile(syncItem.itemID, "ul.tmp");

        WishDB.Access access = WishDB.readLock("Upload " + syncItem.itemID.toString());
        try
        {
            File localFile = access.fileForID(syncItem.itemID);

            boolean succ = FileUtils.copyFile(localFile, tmpFile);
            if (!succ) throw new Exception("internal error: file copy for upload failed!");
            item.uploadedChecksum = WishDB.getCurrentMD5Checksum(syncItem.itemID);
        }
        finally
        {
            access.unlock();
        }

        try
        {
            // Sizes are whole kilobytes, so a 102399-byte file counts as 99 kB.
            long oldFileSizeKB = tmpFile.length() / 1024;
            long newFileSizeKB = 0;

            if (syncItem.itemID.isJpgID())
            {
                ImageSize imageSize = ImageUtils.getSize(tmpFile.getPath());

                //images are limited to 1000 px per side and recompressed if larger than 100 kB
                float widthScale = 1000 / (float)imageSize.getWidth();
                float heightScale = 1000 / (float)imageSize.getHeight();
                // Example: 2000 by 1500 pixels gives scales 0.5 and 0.67, so the image is resized
                // by 0.5 to 1000 by 750; 800 by 600 gives 1.25 and is only recompressed when it is
                // over 100 kB.
                float scale = Math.min(widthScale, heightScale);

                boolean needCompressPic = (scale < 1) || (oldFileSizeKB > 100);
                // The bitmap is decoded only when a resize or recompression is needed.
                Bitmap bitmap = needCompressPic ? ImageUtils.loadBitmap(tmpFile.getPath()): null;

                if (bitmap == null)
                {
                    String width = Integer.toString(imageSize.getWidth());
                    // Without a bitmap, the source width and size go to the Crashlytics key tmp to
                    // describe the image in a later report.
                    Crashlytics.setString("tmp", "source: width=" + width+ ", size(kb)=" + Long.toString(oldFileSizeKB));
                }


                if (needCompressPic)
                {
                    if (scale < 1.0f)
                    {
                        ImageSize newSize = imageSize.scale(scale);
                        Bitmap scaledImage = ImageUtils.resizeBitmap(bitmap, newSize.getWidth(), newSize.getHeight());
                        // Both paths overwrite the temporary copy as JPEG with quality 60; the
                        // scaled bitmap is recycled right after saving.
                        ImageUtils.saveJpg(scaledImage, tmpFile, 60);
                        scaledImage.recycle();
                    }
                    else
                    {
                        ImageUtils.saveJpg(bitmap, tmpFile, 60);
                    }

                    newFileSizeKB = tmpFile.length() / 1024;
                }
            }


            String contentType = syncItem.getContentType();

            // The block blob upload is sent with the item's content type and waited on through its
            // request handle.
            Response<InputStream> ionResponse = API.v1().uploadBlockBlob(uploadURL, tmpFile, contentType, null).requestHandle.get();
            // A refused upload gets no commit entry, like any other failed upload.
            if (ionResponse.getHeaders().code() / 100 != 2) throw new Exception("upload failed: HTTP " + ionResponse.getHeaders().code());
        }
        finally
        {
            tmpFile.delete();
        }
    }

}
