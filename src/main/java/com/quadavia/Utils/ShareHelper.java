/*
 * Shares a wish or list as a link. For a non-root item, shareItem first makes sure public-link
 * access is allowed; if it is not, it sets that share level, starts a user sync and polls every
 * 500 ms on the main handler until no sync is active. onShareItem_showLink then asks the API for a
 * share URL on generalWorker. It posts back to the main thread to send the invite text through a
 * share intent or by opening a destination URI, and calls onEnd last. A progress dialog stays up
 * while waiting and during the request.
 */
package com.quadavia.Utils;

import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextUtils;

import com.quadavia.Controllers.API;
import com.quadavia.Controllers.ActivityController;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.Sync.SyncController;
import com.quadavia.FlexActivity;
import com.quadavia.Model.AttrIDs;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.SharePref;
import com.quadavia.Model.WishBase;
import com.quadavia.Model.WishList;
import com.quadavia.R;
import com.quadavia.WishExploreApp;

import java.util.ArrayList;

public class ShareHelper
{
    /**
     * "intent" sends through activity.sendTextIntent; any other value is used as a URI prefix,
     * such as "mailto:", to which the subject and body query is appended.
     */
    public String destination="intent";
    WishBase item;
    ItemID tmi;
    FlexActivity activity;
    String progressDlgTitle;
    public Runnable onEnd;

    public ShareHelper(WishBase item, ItemID tmi, FlexActivity activity, String progressDlgTitle) {
        this.item=item;
        this.tmi=tmi;
        this.activity=activity;
        this.progressDlgTitle=progressDlgTitle;
    }

// ---------------------------------
//  Share Implementation
// ---------------------------------

    public void shareItem()
    {
        try
        {
            // Root items skip the permission step; their sub-items that have public-link access
            // are added to the request instead.
            if (!item.id.isRoot())
            {
                AccessPermissions perm = new AccessPermissions(SharePref.load().getShareLevelForItem(tmi.toString()));
                // Access is granted only when the item has neither the "public" group nor
                // public-link access; otherwise the link is requested straight away.
                if (!perm.hasAccessForGroup("public") && !perm.accessWithPubLink)
                {   // first provide public share access permission
                    perm.accessWithPubLink=true;
                    ActivityController.setShareLevel(tmi, perm.getShareNotation());
                    WishExploreApp.getSyncService().startSyncUser(null, 0);
                    // The link is requested only after the sync carrying the new share level has
                    // ended.
                    onShareItem_waitForSync();
                    return;
                }
            }
            onShareItem_showLink();
        }
        catch (Throwable th)
        {
            CmnUtils.handleException(th);
        }
    }
    void onShareItem_waitForSync()
    {
        // Re-posts itself every 500 ms while a sync for the user is active, refreshing the dialog
        // with the sync's last progress message or a default text. If the first check finds no
        // sync, it goes straight to the link.
        SyncController syncController =WishExploreApp.getSyncService().getActiveSyncForUser(null);
        if (syncController!=null)
        {
            activity.showProgressDialog(progressDlgTitle, "");
            activity.setProgressMessage(!TextUtils.isEmpty(syncController.lastProgressMsg) ? syncController.lastProgressMsg : activity.getString(R.string.waiting_for_sync_end));
            MyThreads.generalMainThreadHandler.postDelayed(new MyThreads.Runnable0()
            {
                @Override
                public void run_secure() throws Exception {
                    onShareItem_waitForSync();
                }
            },500);
        }
        else  // no sync running any more
            onShareItem_showLink();
    }

    void onShareItem_showLink()
    {
        activity.showProgressDialog(null, activity.getString(R.string.please_wait));
        MyThreads.generalWorker.schedule(new MyThreads.Action0_0()
        {
            @Override
            public void call_secure() throws Exception
            {
                try {
                    ArrayList<String> items_ids = new ArrayList<String>();
                    // The item's own id always comes first; sub-item ids follow in content order.
                    items_ids.add(item.id.toString());
                    if (item.id.isRoot() && item instanceof WishList) {
                        SharePref sharePref=SharePref.load();
                        for (WishList.SubItemRef ref : ((WishList) item).content) {
                            AccessPermissions accessPermissions = new AccessPermissions(sharePref.getShareLevelForItem(ref.id.toString()));
                            if (accessPermissions.accessWithPubLink)
                                items_ids.add(ref.id.toString());
                        }
                    }
                    API.SimpleURLResponse response = API.v1().shareurl(LoginController.getLoggedInUserID(), items_ids);
                    // A null response posts nothing, so neither the share nor onEnd happens; the
                    // dialog is still hidden in finally.
                    if (response != null) {
                        MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable0() {
                            @Override
                            public void run_secure() throws Exception {
                                if (activity == null)
                                    return;
                                String title = item.getAttrValue(AttrIDs._title);
                                // Whether the id is a list id chooses the template, and
                                // String.format inserts the URL.
                                String text = String.format(activity.getString(item.id.isListID() ? R.string.share_list_invite_text : R.string.share_wish_invite_text), response.url);
                                if ("intent".equals(destination))
                                    activity.sendTextIntent(title, text, R.string.action_share_link);
                                else {
                                    String url = destination;
                                    // Builds destination?subject=...&body=..., where the subject
                                    // appears only for "mailto:". Both are percent-encoded, spaces
                                    // as "%20".
                                    url += "?";
                                    if (destination.startsWith("mailto:"))
                                        url += "subject=" + Uri.encode(title) + "&";
                                    url += "body=" + Uri.encode(text);
                                    Uri uri = Uri.parse(url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
                                    activity.startActivity(intent);
                                }
                                if (onEnd != null)
                                    onEnd.run();
                            }
                        });
                    }
                }
                finally
                {
                    if (activity!=null)
                        activity.hideProgressDialog();
                }
            }
        });
    }
}
