/*
 * Carries the ItemID of one deleted item in a public, mutable field.
 */
package com.quadavia.Events;

import com.quadavia.Model.ItemID;

public class ItemDeletedEvent {
    public ItemID itemID;

    public ItemDeletedEvent(ItemID itemID) {
        this.itemID = itemID;
    }
}
