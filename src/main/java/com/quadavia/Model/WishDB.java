/*
 * Stores each item as a file in its own directory under the owning user's wishes folder: img.jpg
 * for image ids and attrs.json for others, with .meta, .sss and .md5 files beside it. Access goes
 * through one static read-write lock: writeLock and readLock return Access objects whose unlock
 * must be called, typically in finally, and a write access can request a user sync on release.
 * Some helpers take and release the lock themselves, while others receive an Access from a caller
 * that already holds it. Lock timeouts are shorter on the main thread and surface as
 * DBAccessException with a localized message naming the file.
 */
package com.quadavia.Model;

import com.quadavia.Controllers.Sync.ItemMetaData;
import com.quadavia.Controllers.Sync.ServerSnapshotData;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.FileUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.WishExploreApp;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WishDB {

    /**
     * Thrown when the lock cannot be obtained in time; the message is built from the caller's log
     * file name.
     */
    public static class DBAccessException extends Exception {
        public DBAccessException(String message) {
            super(message);
        }
    }

    /**
     * Represents one held acquisition of the shared lock; unlock must be called exactly once per
     * Access, since the reentrant lock counts each acquisition.
     */
    public static class Access {

        Lock lock;
        boolean syncOnUnlock;

        Access(Lock lock, boolean sync_on_unlock) {
            // Sync on unlock is allowed only on the main thread; from a worker thread a toast
            // reports it and the flag is cleared, so the lock is still held but no sync starts.
            if (sync_on_unlock && !MyThreads.isMainThread()) {
                CmnUtils.makeAndShowToast("internal error: sync start in worker thread");
                sync_on_unlock = false;
            }
            this.lock = lock;
            this.syncOnUnlock = sync_on_unlock;
        }

        /**
         * Resolves the main data file path; it does not check that the file exists.
         */
        public File fileForID(ItemID id) {
            return WishDB.getMainFile_unchecked(id);
        }

        public void unlock() {
            // The lock is released before the sync request, so the sync starts only after this
            // access no longer holds it.
            lock.unlock();

            if (syncOnUnlock) {
                WishExploreApp.getSyncService().startSyncUser(null, 10);
            }
        }
    }

    /**
     * Shared by all accesses in the process; several readers may hold it at once, while a writer
     * holds it alone.
     */
    static ReadWriteLock dbLock = new ReentrantReadWriteLock();

    public static Access writeLock(String logFileName, boolean sync_on_unlock) throws DBAccessException {
        // The main thread waits at most 500 ms and other threads 10 s; a timeout or an
        // interruption falls through to the exception below.
        long timeOut = MyThreads.isMainThread() ? 500 : 10000;
        try {
            Lock lock = dbLock.writeLock();
            if (lock.tryLock(timeOut, TimeUnit.MILLISECONDS))
                return new Access(lock, sync_on_unlock);
        }
        catch (Exception ignored) { }

        // Combines the file description, formatted with logFileName, with a write-specific error
        // text.
        String msg = String.format(WishExploreApp.getApp().getString(R.string.db_access_error_filedesc), logFileName)
                +  "\n" + WishExploreApp.getApp().getString(R.string.db_access_write_error)
                +  " " + WishExploreApp.getApp().getString(R.string.db_access_error_2);
        throw new DBAccessException(msg);
    }

    public static Access readLock(String logFileName) throws DBAccessException {
        // Reads wait 300 ms on the main thread and 3 s elsewhere, shorter than the write timeouts.
        long timeOut = MyThreads.isMainThread() ? 300 : 3000;
        try {
            Lock lock = dbLock.readLock();
            if (lock.tryLock(timeOut, TimeUnit.MILLISECONDS))
                return new Access(lock, false);
        }
        catch (Exception ignored) { }

        String msg = String.format(WishExploreApp.getApp().getString(R.string.db_access_error_filedesc), logFileName)
                + "\n" + WishExploreApp.getApp().getString(R.string.db_access_error)
                +  " " + WishExploreApp.getApp().getString(R.string.db_access_error_2);
        throw new DBAccessException(msg);
    }

    /**
     * A zero-length main file counts as absent, the same as a missing one; a null id gives false.
     */
    public static boolean exist(ItemID id) {
        if (id != null) {
            File mainFile = getMainFile_unchecked(id);
            return mainFile.exists() && mainFile.length() > 0;
        } else
            return false;
    }

    /**
     * Copies the main file to a temp file while holding the read lock, so writers that take the
     * write lock cannot change it mid-copy. Returns null if the copy fails, and the lock is
     * released in finally even if copying throws.
     */
    public static File getFileSnapshot(ItemID id, String tempFileName, String logFileName) throws DBAccessException {
        Access dbAccess = WishDB.readLock(logFileName);
        try {
            File snapshotFile = WishDB.getTmpFile(tempFileName);
            boolean res = FileUtils.copyFile(dbAccess.fileForID(id), snapshotFile);
            return res ? snapshotFile : null;
        }
        finally {
            dbAccess.unlock();
        }
    }

    /**
     * Writes a side file next to the main file using an Access the caller already holds, which
     * here only resolves the path; any other sub-file value returns false.
     */
    public static boolean saveFile(ItemID itemID, SubFiles subFile, String data, Access dbAccess) {
        switch (subFile) {
            case Meta:
                return FileUtils.saveStringToFile(data, getMetadataFile(dbAccess.fileForID(itemID)));
            case SrvSnapshot:
                return FileUtils.saveStringToFile(data, getServerSnapshotFile(dbAccess.fileForID(itemID)));
            default:
                return false;
        }
    }

    /**
     * Takes the write lock with sync requested, so when called on the main thread a user sync
     * starts after the save and unlock.
     */
    public static boolean saveFile(ItemID itemID, String data) throws DBAccessException {
        Access dbAccess = writeLock(itemID.toString(), true);
        try {
            return FileUtils.saveStringToFile(data, dbAccess.fileForID(itemID));
        } finally {
            dbAccess.unlock();
        }
    }

    /**
     * Reads side files without taking the lock.
     */
    public static String readFile(ItemID itemID, SubFiles subFile) {
        switch (subFile) {
            case Meta:
                return FileUtils.readFileAsString(getMetadataFile(WishDB.getMainFile_unchecked(itemID)));
            case SrvSnapshot:
                return FileUtils.readFileAsString(getServerSnapshotFile(WishDB.getMainFile_unchecked(itemID)));
            default:
                return null;
        }
    }

    public static String readFile(ItemID itemID) throws DBAccessException {
        return readFile(WishDB.getMainFile_unchecked(itemID), itemID.toString());
    }

    private static String readFile(File outDataFile, String logFileName) throws DBAccessException {
        // The existence and size check runs before locking, so a missing or empty file returns
        // null without waiting for the lock.
        if (!outDataFile.exists() || outDataFile.length() < 1)
            return null;
        Access dbAccess = WishDB.readLock(logFileName);
        try {
            return FileUtils.readFileAsString(outDataFile);
        } finally {
            dbAccess.unlock();
        }
    }

    public static String getCurrentMD5Checksum(ItemID itemID) throws DBAccessException {
        // An item that does not exist yields an empty string instead of a checksum; otherwise the
        // MD5 is computed under the read lock and cached in the .md5 sibling file.
        if (!WishDB.exist(itemID))
            return "";

        Access dbAccess = WishDB.readLock(itemID.toString());
        try {
            File dataFile = dbAccess.fileForID(itemID);
            File checksumFile = WishDB.getChecksumFile(dataFile);
            return FileUtils.getAndCacheMd5OfFile(dataFile, checksumFile);
        } finally {
            dbAccess.unlock();
        }
    }

    public static File getTmpFile(String name) {
        // Uses the external temp directory when it exists; otherwise it falls back to a "temp"
        // folder under the app's files directory and creates it if needed.
        File folder = FileUtils.getExternalTmpDir();

        if (folder == null || !folder.exists()) {
            folder = new File(Loader.getFilesDir(), "temp");
            folder.mkdirs();
        }

        return new File(folder, name);
    }

    public static File getTmpFile(ItemID itemID, String suffix) {
        File folder = FileUtils.getExternalTmpDir();

        if (folder == null || !folder.exists()) {
            folder = new File(Loader.getFilesDir(), "temp");
            folder.mkdirs();
        }

        // The file name is the id's last component in suffix format followed by the given suffix.
        return new File(folder, itemID.lastIDComponentInSuffixFormat() + suffix);
    }

    private static File getLocalDirectory(ItemID itemID) {
        // One directory per item, named by the id's last component, inside the owning user's
        // wishes folder.
        File parentDir = Loader.getWishesDir(itemID.getUser());
        return new File(parentDir, itemID.lastIDComponentInSuffixFormat());
    }

    public static File getMainFile_unchecked(ItemID itemID) {
        // Image ids map to img.jpg and all other ids to attrs.json, inside the item's directory.
        if (itemID.isJpgID())
            return new File(getLocalDirectory(itemID), "img.jpg");
        else
            return new File(getLocalDirectory(itemID), "attrs.json");
    }

    public static boolean deleteAllDataImmediately(Access dbAccess, ItemID itemID) {
        // Deletes the whole item directory, side files included.
        return FileUtils.deleteRecursive(getLocalDirectory(itemID));
    }

    public static boolean setMarkedForDelete(Access dbAccess, ItemID itemID, boolean marked) {
        // An item with no positive local server snapshot revision is deleted outright when marked.
        // Otherwise the mark is written to metadata, which is created if none exists, and when
        // marking, only the main data file is deleted; the directory and the metadata recording
        // the mark stay.
        if (new ServerSnapshotData(itemID).localSnapshotRev() <= 0 && marked) {
            return FileUtils.deleteRecursive(getLocalDirectory(itemID));
        }
        else {
            ItemMetaData data = ItemMetaData.metaDataForItem(itemID);
            if (data == null) {
                data = new ItemMetaData();
            }
            data.setMarkedForDelete(marked);
            // If the metadata cannot be saved, the data file is left in place and false is
            // returned.
            if (!data.save(dbAccess, itemID))
                return false;

            if (marked) // purge local data
                dbAccess.fileForID(itemID).delete();

            return true;
        }
    }

    /**
     * Side files kept beside an item's main file, each named after the main file name plus an
     * extension.
     */
    public enum SubFiles {
        Meta,
        SrvSnapshot
    }

    static File getMetadataFile(File dataFile) {
        // Example: attrs.json gives attrs.json.meta in the same directory.
        return new File(dataFile.getParentFile(), dataFile.getName() + ".meta");
    }

    static File getServerSnapshotFile(File dataFile) {
        return new File(dataFile.getParentFile(), dataFile.getName() + ".sss");
    }

    static File getChecksumFile(File dataFile) {
        return new File(dataFile.getParentFile(), dataFile.getName() + ".md5");
    }
}
