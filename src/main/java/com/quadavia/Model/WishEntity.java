/*
 * A single wish item that allows only the delete and edit actions, and only in state 0.
 */
package com.quadavia.Model;

public class WishEntity extends WishBase {

    public WishEntity(ItemID id) {
        this.id = id;
    }

    @Override public boolean isNextActionPossible(int state, int actionCode) {
        if (state == 0) {
            if (actionCode == DelAction || actionCode == EditAction)
                return true;

        }
        return false;
    }
}
