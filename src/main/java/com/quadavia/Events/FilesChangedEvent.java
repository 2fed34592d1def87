/*
 * Event types that report changed files as a list of ItemIDs; LocalChanges starts with the single
 * file given to its constructor, and containsProfileJpg checks any subclass's list for the given
 * user's profile-image ID.
 */
package com.quadavia.Events;

import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.Model.ItemID;

import java.util.ArrayList;
import java.util.List;

public abstract class FilesChangedEvent {
    public boolean ignoreInTheSameView = false;

    public abstract List<ItemID> getChangedFiles();

    public static class LocalChanges extends FilesChangedEvent {
        List<ItemID> files = new ArrayList<>();
        public boolean manuallyAddedNewItem = false;
        public LocalChanges(ItemID file) {
            files.add(file);
        }
        @Override
        public List<ItemID> getChangedFiles() {
            return files;
        }
    }
    /**
     * List.contains matches by equals, so this depends on how ItemID defines equality.
     */
    public boolean containsProfileJpg(WishUser user) {
        return getChangedFiles().contains(ItemID.profileJpgItemID(user));
    }

}
