/*
 * Builds and shows the dialog from the constructor, starting from the rights that the share level
 * grants. Each tick changes permissions immediately, and OK only calls onOK. A caller sets onOK
 * after construction, which still takes effect because the dialog reports OK later. Closing the
 * dialog without OK leaves the ticks in permissions, but onOK is not called.
 */
package com.quadavia.Controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quadavia.Model.ItemID;
import com.quadavia.R;
import com.quadavia.Utils.AccessPermissions;

import rx.functions.Action0;

/**
 * Lets the user choose who sees a top-level item: contacts, the public and holders of the link.
 * Nothing chosen means private. OK hands the choice in permissions to onOK.
 */
public class VisibilityController {
    public AccessPermissions permissions;
    public Action0 onOK = null;

    public VisibilityController(Activity activity, String shareLevel, ItemID itemID) {
        permissions = new AccessPermissions(shareLevel);
        // The order of groups matches the first two titles and the first two checked values. The
        // third row is the link.
        final String[] groups = {"contacts", "public"};
        CharSequence[] titles = {activity.getString(R.string.shared_with_contacts), activity.getString(R.string.share_public), activity.getString(R.string.share_link)};
        boolean[] checked = {permissions.hasAccessForGroup(groups[0]), permissions.hasAccessForGroup(groups[1]), permissions.accessWithPubLink};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.visibile_to)
                .setMultiChoiceItems(titles, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Rows 0 and 1 set the "contacts" and "public" groups. Any later row, in
                        // practice row 2, sets the link flag: ticking it makes accessWithPubLink
                        // true.
                        if (which < groups.length)
                            permissions.setAccessForGroup(groups[which], isChecked, false);
                        else
                            permissions.accessWithPubLink = isChecked;
                    }
                })
                .setPositiveButton(R.string.ok_button_dlg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no onOK set, OK just closes the dialog.
                        if (onOK != null)
                            onOK.call();
                    }
                })
                .show();
    }
}
