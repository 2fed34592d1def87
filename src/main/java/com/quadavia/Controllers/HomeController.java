/*
 * Builds the home list from scratch on each refill: a search entry, a welcome hint when the user's
 * root list is empty, a contact-permission request, a link to the guest account's lists, and
 * suggested items from the web API. Suggestions are fetched on the network worker by
 * reloadSuggestions, which sets the waitingForItems and gettingFailed flags and calls refillView
 * before and after the request. refillView reposts itself to the main thread, so it may be called
 * from any thread. EventBus registration is tied to resume and pause, so permission events refill
 * the list only while the controller is resumed.
 */
package com.quadavia.Controllers;

import android.Manifest;
import android.text.Html;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonObject;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.FlexList.Model.FlexCellViewHolder;
import com.quadavia.MainActivity;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.Permissions;
import com.quadavia.Model.WishList;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.FlexListViewFragment;
import com.quadavia.WishExploreApp;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

public class HomeController extends BaseController<MainActivity, FlexListViewFragment>
{

    public static JsonObject arguments() {
        JsonObject rt = new JsonObject();
        rt.addProperty("class", HomeController.class.getName());
        return rt;
    }

    /**
     * Time of the last successful fetch; together with a non-empty item list it keeps suggestions
     * fresh for one hour.
     */
    Calendar itemGettingTime = null;


    /**
     * Filled only for a logged-in user who is not the offline guest and only when a guest user
     * file exists.
     */
    ItemID guestRoot;
    WishList guestRootList;


    API.WebItemsResponse suggestedItems;
    boolean waitingForItems = false;
    boolean gettingFailed = false;

    MyThreads.RunnableSchedule reloadSuggestions = new MyThreads.RunnableSchedule()
    {
        @Override
        public void run_secure() throws Exception {

            // Checked again at run time, since the fragment may be gone or fresh items may have
            // arrived since scheduling.
            if (needsReload() == false)
                return;

            MyThreads.networkWorker.schedule(new MyThreads.Action0_0()
            {
                @Override
                public void call_secure() throws Exception {

                    try {
                        // Set before the request so the refill shows the loading cell.
                        waitingForItems = true;
                        refillView();

                        // On failure suggestedItems and itemGettingTime keep their old values, so
                        // earlier items stay visible and the error cell appears only when there
                        // were none.
                        suggestedItems = API.v1().suggest();
                        itemGettingTime = Calendar.getInstance();

                        gettingFailed = false;
                    } catch (Exception e) {
                        gettingFailed = true;
                    }
                    // Reached after both success and failure, so the loading cell never stays on.
                    waitingForItems = false;
                    refillView();

                }
            });
        }
    };


    public HomeController(JsonObject createArgs) {
        titleID = R.string.title_homeScreen;
    }


    @Override
    public void onResumeController() {
        super.onResumeController();

        // reloadSuggestions repeats the needsReload check when it runs.
        if (needsReload()) {
            reloadSuggestions.reschedule();
        }

        // Cleared on each resume so a guest account removed meanwhile no longer shows its cell.
        guestRoot = null;
        guestRootList = null;
        WishUser guest = WishUser.loadWithID(API.guestID);
        // Without a guest user file there is no guest data (a null user would name the own root).
        if (LoginController.getLoggedInUser().isOfflineGuestUser() == false && guest != null) {
            guestRoot = ItemID.rootItemID(guest);
            try {
                // A load failure is logged and leaves guestRootList null, which hides the guest
                // cell.
                guestRootList = guestRoot.loadList();
            }catch (Throwable t) {
                CmnUtils.handleException(t);
            }

        }
        EventBus.getDefault().register(this);
        refillView();
    }

    @Override
    protected void onPauseController() {
        super.onPauseController();
        EventBus.getDefault().unregister(this);
    }

    /**
     *
     * @return true when reload is needed
     */
    boolean needsReload() {
        // Without a fragment there is nothing to show, so no fetch is started.
        if (fragment == null)
            return false;

        if (itemGettingTime != null && suggestedItems != null && suggestedItems.items != null && suggestedItems.items.size() > 0) {
            Calendar c = Calendar.getInstance();
            // Example: items fetched at 10:00; at 10:40 the cutoff is 9:40, so the fetch is newer
            // and no reload is needed; at 11:05 the cutoff is 10:05, so it reloads. An empty item
            // list always reloads.
            c.add(Calendar.HOUR, -1);
            if (itemGettingTime.after(c))
                return false;
        }
        return true;
    }


    @Override
    public boolean refillView() {

        // From another thread the call only queues a main-thread refill and returns true before
        // the list is rebuilt.
        if (MyThreads.isMainThread() == false) {
            MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable0() {
                @Override
                public void run_secure() throws Exception {
                    refillView();
                }
            });
            return true;
        }

        if (fragment == null)
            return false;

        // Each refill rebuilds every cell, so all cells below are added in display order.
        listAdapter.clear();

        String detailInfos = null;

        ItemID rootItemID = ItemID.rootItemID(null);

        WishUser cUser = WishUser.loadWithID(null);
        // The welcome hint is skipped while the root list has unsynced changes; a load error also
        // skips it.
        if (cUser == null || cUser.dirtyItems.isDirty(rootItemID.toString()) == false) {
            try {
                WishList rootlist = rootItemID.loadList();
                if (rootlist.content.isEmpty()){
                    detailInfos = activity.getString(R.string.text_welcome_empty_list_hint);
                }
            }catch (Exception e) {
                // Ignore exception here, no welcome hint is shown
            }
        }

        FlexCellDesc searchCell = new FlexCellDesc(FlexCellDesc.Mode.searchImposter);
        searchCell.setBorderless();
        searchCell.cellController = new MyThreads.View_OnClickListener()
        {
            @Override
            public void onClick_secure(View v) {
                activity.showFragment(fragment, ProductSearchController.arguments());
            }
        };

        listAdapter.add(searchCell);

        if (detailInfos != null) {

            // The hint text is rendered as HTML below a welcome heading.
            FlexCellDesc detailCell = FlexCellDesc.cellWithText(Html.fromHtml(
                    "<h4>" + activity.getString(R.string.text_welcome) + "</h4>" + detailInfos),
                    FlexCellDesc.Mode.text_block);
            listAdapter.add(detailCell);
        }

        if (LoginController.getLoggedInUser() != null && LoginController.getLoggedInUser().isOfflineGuestUser() == false) {

            if (Permissions.hasPermission(Manifest.permission.READ_CONTACTS) == false) {
                // The request cell appears only while the permission is missing and no explanation
                // is due.
                if (Permissions.shouldShowExplanation(activity, Manifest.permission.READ_CONTACTS) == false) {
                    // show permission cell
                    listAdapter.add(Permissions.getContactPermissionRequestCell(activity));
                }
            }
        }

        // The guest link is offered only when the guest root list has content.
        if (guestRootList != null && guestRootList.content != null && guestRootList.content.isEmpty() == false) {

            FlexCellDesc cell = FlexCellDesc.cellWithText(activity.getString(R.string.show_guest_account), FlexCellDesc.Mode.text_centered);

            cell.cellController = new MyThreads.View_OnClickListener(){

                @Override
                public void onClick_secure(View v) throws Exception {
                    if (activity instanceof MainActivity) {
                        activity.showItem(guestRoot);
                    }
                }

            };

            listAdapter.add(cell);
        }

        // Existing items take precedence, so during a reload the old suggestions remain and no
        // loading cell is shown.
        if (suggestedItems != null && suggestedItems.items != null && suggestedItems.items.size() > 0) {

            listAdapter.add(FlexCellDesc.cellWithText(activity.getString(R.string.title_suggestion)));

            for (API.WebItemResponse r: suggestedItems.items) {

                // Uses the first image's src, or null when the item has no images.
                FlexCellDesc imageCell = FlexCellDesc.imageCardCell(new FlexCellDesc.RemoteImgData(
                                r.images != null && r.images.size() > 0 ? r.images.get(0).src : null,
                                false, true),
                        r.title);

                imageCell.cellController = onClickSuggestion;
                imageCell.visibilityListener = cellVisibilityListener;

                // The response is kept as tag so onClickSuggestion can read its URL from the
                // clicked cell.
                imageCell.setTag(r);
                listAdapter.add(imageCell);
            }

        } else if (waitingForItems) {

            listAdapter.add(FlexCellDesc.cellWithText(activity.getString(R.string.title_suggestion_loading), FlexCellDesc.Mode.text_centered));

        } else {
            // not waiting for items and no items are present

            if (gettingFailed) {

                String s = activity.getString(R.string.error_loading);

                if (CmnUtils.hasInternetConnection() == false) {
                    s += "\n" + activity.getString(R.string.error_no_internet);
                }


                listAdapter.add(FlexCellDesc.cellWithText(s, FlexCellDesc.Mode.text_block));
            }
            // With no items and no fetch running, a retry is scheduled after 15000 ms unless one
            // is already pending, so repeated refills do not stack retries.
            if (reloadSuggestions.isScheduled() == false) {
                reloadSuggestions.reschedule(15000);
            }
        }
        return true;
    }

    FlexCellDesc.FlexCellVisibilityListener cellVisibilityListener = new FlexCellDesc.FlexCellVisibilityListener()
    {
        // Shared by all suggestion cells of this controller, so the scroll event is logged at most
        // once per controller instance.
        boolean fired = false;

        @Override
        public void onShowed(FlexCellDesc cellDesc, FlexCellViewHolder cell) {
            // Position 10 is the eleventh row, counting the search and other cells above the
            // suggestions.
            if (fired == false && cell.getLayoutPosition() >= 10) {
                fired = true;
                // getClass() here is the anonymous listener's class, so the label carries that
                // name.
                String eventLabel = getClass().getName() + " +10 scrolled";

                ContentViewEvent answerEvent = new ContentViewEvent()
                        .putContentType(eventLabel);
                Answers.getInstance().logContentView(answerEvent);
                WishExploreApp.tracker.setScreenName(eventLabel);
                WishExploreApp.tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        @Override
        public void onRecycled(FlexCellDesc cellDesc, FlexCellViewHolder cell) {

        }
    };


    MyThreads.View_OnClickListener onClickSuggestion = new MyThreads.View_OnClickListener()
    {
        @Override
        public void onClick_secure(View v) throws Exception {

            // Clicks arriving while the activity is paused are ignored.
            if (activity.isPaused)
                return;

            FlexCellDesc cd = fragment.listView.getFlexCellForChildView(v);
            // Clicks on views whose cell has no web item tag do nothing.
            if (cd != null && cd.getTag() instanceof API.WebItemResponse) {


                String url = ((API.WebItemResponse)cd.getTag()).url;

                activity.showFragment(fragment, WebSearchController.arguments(url));

            }

        }
    };


    /**
     * Called by EventBus while registered; the refill drops the permission request cell once the
     * permission is granted.
     */
    public void onEvent(final Permissions.ContactPermissionGrantedEvent event) {
        refillView();
    }


}
