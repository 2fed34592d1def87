/*
 * Shows a dialog for a phone contact and lets the user invite that contact or share a list with
 * them by SMS or e-mail. refillView builds one invite cell and one share cell per phone number and
 * per e-mail address, each tagged with its receiver. The click listeners read that tag back and
 * pass a "sms" or "mailto" protocol to invitePerMailOrSMS or sharePerMailOrSMS. Both paths end by
 * dismissing the fragment's dialog.
 */
package com.quadavia.Controllers;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.view.View;

import com.quadavia.Controllers.Sharing.TargetChooseController;
import com.quadavia.Controllers.Sync.ContactsSync;
import com.quadavia.FlexActivity;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.WishBase;
import com.quadavia.Model.WishDB;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Utils.ShareHelper;
import com.quadavia.Views.FlexListViewFragment;

import java.util.ArrayList;
import java.util.List;

public class UnknownUserController extends BaseController<FlexActivity, FlexListViewFragment> {

    ContactsSync.PBContact contact;

    public UnknownUserController(ContactsSync.PBContact contact) {
        this.contact = contact;
    }

    @Override
    public void onCreatingDialog(AlertDialog.Builder dialog) {
        super.onCreatingDialog(dialog);
        // The dialog is titled with the contact's name.
        dialog.setTitle(contact.name);
    }

    @Override
    public void onResumeController() {
        super.onResumeController();
        refillView();
    }

    @Override
    public boolean refillView() {
        // Share cells are collected separately so that all invite cells come first. For 1 phone
        // and 2 e-mails the list holds 3 invite cells, then 3 share cells in the same receiver
        // order.
        List<FlexCellDesc> shareCells = new ArrayList<>();
        // Clearing first lets refillView run on every resume without duplicating cells.
        listAdapter.clear();
        for(String phone: contact.phones) {
            FlexCellDesc inviteCell = FlexCellDesc.cellWithImgTextAndSubtext(null, activity.getString(R.string.invite), phone);
            inviteCell.cellController = onClickInviteWithPhone;
            // The tag holds the bare receiver string that the click listeners cast back to String.
            inviteCell.setTag(phone);
            listAdapter.add(inviteCell);
            FlexCellDesc shareCell = FlexCellDesc.cellWithImgTextAndSubtext(null, activity.getString(R.string.share_list), phone);
            shareCell.cellController = onClickShareWithPhone;
            shareCell.setTag(phone);
            shareCells.add(shareCell);
        }
        for(String email: contact.emails) {
            FlexCellDesc inviteCell = FlexCellDesc.cellWithImgTextAndSubtext(null, activity.getString(R.string.invite), email);
            inviteCell.cellController = onClickInviteWithEmail;
            inviteCell.setTag(email);
            listAdapter.add(inviteCell);
            FlexCellDesc shareCell = FlexCellDesc.cellWithImgTextAndSubtext(null, activity.getString(R.string.share_list), email);
            shareCell.cellController = onClickShareWithEmail;
            shareCell.setTag(email);
            shareCells.add(shareCell);
        }
        for(FlexCellDesc desc : shareCells)
            listAdapter.add(desc);
        return true;
    }

    View.OnClickListener onClickInviteWithPhone = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View v) {
            String toPhone = (String)getFragment().listView.getFlexCellForChildView(v).getTag();
            invitePerMailOrSMS("sms", toPhone);
        }
    };

    View.OnClickListener onClickInviteWithEmail = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View v) {
            String toEmail = (String)getFragment().listView.getFlexCellForChildView(v).getTag();
            invitePerMailOrSMS("mailto", toEmail);
        }
    };

    View.OnClickListener onClickShareWithPhone = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View v) {
            String toPhone = (String)getFragment().listView.getFlexCellForChildView(v).getTag();
            sharePerMailOrSMS("sms", toPhone);
        }
    };

    View.OnClickListener onClickShareWithEmail = new MyThreads.View_OnClickListener() {
        @Override
        public void onClick_secure(View v) {
            String toEmail = (String)getFragment().listView.getFlexCellForChildView(v).getTag();
            sharePerMailOrSMS("mailto", toEmail);
        }
    };

    /**
     * Builds a "protocol:receiver?" URI with the invite text as a body and opens it with
     * ACTION_VIEW.
     */
    void invitePerMailOrSMS(String protocol, String receiver) {
        try {
            String message = activity.getString(R.string.invite_friend_text);
            String url = protocol +":"+receiver+"?";
            // Only e-mail gets a fixed subject parameter; the "&" lets the body parameter follow.
            if (protocol.equals("mailto"))
                url += "subject=Wish%20Explorer&";
            // Percent-encoded, so spaces in the message become "%20".
            String encodedMessage = Uri.encode(message);
            Uri uri = Uri.parse(url + "body=" + encodedMessage);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            // Passing the package name as Browser.EXTRA_APPLICATION_ID identifies this app to
            // whatever handles the URI.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
            activity.startActivity(intent);
        } catch (Throwable e) {
            CmnUtils.handleException(e);
        }
        // The dialog is dismissed even when opening the URI failed.
        getFragment().getDialog().dismiss();
    }

    /**
     * Opens a chooser for the item to share; the share happens in onTargetChosen.
     */
    void sharePerMailOrSMS(final String protocol, final String receiver) {
        TargetChooseController targetChooseController = new TargetChooseController(R.string.share_list,
                new TargetChooseController.TargetChooseListener() {
                    @Override
                    public void onTargetChosen(WishBase itemAsTarget) {
                        WishDB.Access access = null;
                        ItemID tmi = null;
                        ItemID destItemID = itemAsTarget.id;
                        try {
                            // The read lock covers loading the parent chain and is released in
                            // finally, even if loading fails.
                            access = WishDB.readLock("reloadShareLevel");
                            ItemID visibleRootItemID = ItemID.rootItemID(null);
                            List<ItemID> calcParents = visibleRootItemID.loadList(access).getParentIDsForChild(destItemID, access);
                            // The item shared under is the chosen item's top-level ancestor. For a
                            // chain root, A, chosen item, tmi becomes A. A chain of one entry or
                            // none falls back to the chosen item itself.
                            if (calcParents != null && calcParents.size() > 1) // minimum is root to item
                                tmi = calcParents.get(1); // child of root
                            else tmi = destItemID;
                        } catch (Throwable e) {
                            CmnUtils.handleException(e);
                        }
                        finally {
                            if (access != null)
                                access.unlock();
                        }
                        // tmi stays null only when the lookup threw, so the dialog is closed with
                        // an error toast.
                        if (tmi == null) {
                            getFragment().getDialog().dismiss();
                            CmnUtils.makeAndShowToast("internal error: tmi missing");
                            return;
                        }
                        ShareHelper shareHelper = new ShareHelper(itemAsTarget, tmi, activity, activity.getString(R.string.share_list));
                        // The share destination omits the "?" query part used for invites.
                        shareHelper.destination = protocol +":"+receiver;
                        // The dialog is closed only when ShareHelper finishes.
                        shareHelper.onEnd = new MyThreads.Runnable0() {
                            @Override
                            public void run_secure() throws Exception {
                                getFragment().getDialog().dismiss();
                            }
                        };
                        shareHelper.shareItem();
                    }
                });
        // These flags are set before showDialog so the chooser opens with them.
        targetChooseController.showOpenedWish = false;
        targetChooseController.showOpenedLists = false;
        targetChooseController.addSectionTitles = false;
        targetChooseController.showDialog(activity);
    }

}
