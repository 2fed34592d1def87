/*
 * Keeps one flag for the whole user rather than per item: isDirty ignores its argument and answers
 * the same as hasDirtyItems. The flag starts true, makeAllDirty sets it again, and only onEndSync
 * clears it.
 */
package com.quadavia.Controllers.Sync;

/**
 * Kept inside user.json. While dirty, the local data is not confirmed by a completed sync: the
 * next sync lets the server overwrite it. A user that never synced counts as dirty.
 */
public class DirtyItems {
    boolean allDirty = true;

    public boolean isDirty(String itemIdString) {
        return allDirty;
    }

    public void makeAllDirty() {
        allDirty = true;
    }

    public boolean hasDirtyItems() {
        return allDirty;
    }

    /**
     * Only a sync that ran through without errors and without a restart confirms the local data.
     */
    public void onEndSync(SyncController syncController) {
        // If either flag is set, the data stays dirty, so the next sync again lets the server's
        // data win.
        if (!syncController.errorOccurred && !syncController.restartSync)
            allDirty = false;
    }
}
