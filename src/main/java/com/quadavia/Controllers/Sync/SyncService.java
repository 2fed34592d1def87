/*
 * Keeps one socket.io connection to a sync server alive while any user's data is on screen, and
 * schedules SyncController runs for those users. registerView counts views per user, and the first
 * view starts scheduleConnecting. That loads a list of API servers and asks every one of them for
 * a ticket at the same time. The first usable ticket cancels the other requests and opens the
 * socket. On connect, the socket authenticates with the ticket, listens for every viewed user and
 * starts their syncs, including syncs queued while offline. Server notifications and unexpected
 * disconnects lead to new syncs and new connection attempts. The shared state is connectingState,
 * viewsPerUser, usersToSyncWhenOnline, and activeSyncs, which is guarded by its own lock.
 */
package com.quadavia.Controllers.Sync;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadavia.Controllers.API;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Events.FilesChangedEvent;
import com.quadavia.Model.ItemID;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Utils.NetUtils;
import com.quadavia.WishExploreApp;

import de.greenrobot.event.EventBus;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit2.Callback;
import retrofit2.Response;

public class SyncService {

    /**
     * Empty marker event, posted on EventBus whenever connectingState or connectionTryCount may
     * have changed; subscribers read those fields from the service.
     */
    public static class ConnectionStateChange {}

    /**
     * Wraps one Socket and registers all of its listeners. createSocket sets socketAuthToken after
     * construction but before connect(), so onConnected already sees it.
     */
    class SocketAdapter {
        Socket socket;
        String socketAuthToken;

        SocketAdapter(Socket socket) {
            this.socket = socket;

            Emitter.Listener onConnected = new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    EventBus.getDefault().post(new ConnectionStateChange());

                    // With no token, no auth message is sent, but listening and syncing below
                    // still go ahead.
                    if (socketAuthToken != null) {
                        try {
                            JSONObject tokenJson = new JSONObject();
                            JSONObject dataJson = new JSONObject();
                            tokenJson.put("id", API.getTicketID());
                            tokenJson.put("token", socketAuthToken);
                            tokenJson.put("data", dataJson);

                            // dataJson is already held by tokenJson, so apiUrl filled in here is
                            // part of the emitted auth payload.
                            dataJson.put("apiUrl", API.v1().baseUrl);

                            socket.emit("auth", tokenJson);

                        } catch (Throwable e) {
                            CmnUtils.handleException(e);
                        }
                    }

                    // The rest runs on the main thread, the thread startSyncUser requires, so
                    // viewsPerUser and the offline queue are handled there.
                    MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable0() {
                        @Override
                        public void run_secure() {
                            lastSyncForMe = null;

                            for (String userID : viewsPerUser.keySet()) {
                                socket.emit("start-listen", userID);

                                // Every user who is viewed right now gets a listener and a sync
                                // after 1 second; startSync maps the signed-in user's ID to the
                                // null user.
                                startSync(userID, 1);
                            }

                            // The queue is copied and cleared before the loop because
                            // startSyncUser adds the user back to usersToSyncWhenOnline if the
                            // socket has dropped again, which would otherwise change the list
                            // while it is iterated.
                            ArrayList<WishUser> usersToSync = new ArrayList<>(usersToSyncWhenOnline);
                            usersToSyncWhenOnline.clear();
                            for (WishUser user : usersToSync) {
                                startSyncUser(user, 1);
                            }

                            ContactsSync.pauseSync();
                            ContactsSync.ensureSync();
                        }
                    });
                }
            };


            // Used for both connect errors and disconnects, so a failed connect attempt also
            // resets the state and retries.
            Emitter.Listener onDisconnect = new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    lastSyncForMe = null;

                    connectingState = ConnectingState.idle;
                    EventBus.getDefault().post(new ConnectionStateChange());

                    // args[0] is the disconnect reason. Only the reason given for a client-side
                    // disconnect (disconnectSocket, unviewTask) skips the retry. A connect error
                    // passes an exception rather than that string, so it always reschedules.
                    boolean wasCleanDisconnect = (args.length > 0 && "io client disconnect".equals(args[0]));
                    if (!wasCleanDisconnect) {
                        scheduleConnecting();
                    }
                }
            };

            // createSocket turns off socket.io's own reconnection, so these listeners drive every
            // retry.
            this.socket.on(Socket.EVENT_CONNECT, onConnected);
            this.socket.on(Socket.EVENT_CONNECT_ERROR, onDisconnect);
            this.socket.on(Socket.EVENT_DISCONNECT, onDisconnect);


            socket.on("on-notify", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // args[0] is cast to JSONObject, with a userID and an optional senderDevID.
                    MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable1<JSONObject>((JSONObject)args[0]) {
                        @Override
                        public void run_secure(JSONObject data) {
                            try {
                                String userID = data.getString("userID");
                                String senderDevID = data.optString("senderDevID", null);
                                // Changes this device made itself start no sync. If senderDevID is
                                // missing, optString returns null, equals(null) is false, and a
                                // sync starts at once (delay 0).
                                if (!API.getCurrentDevID().equals(senderDevID)) {
                                    startSync(userID, 0);
                                }
                            } catch (Throwable e) {
                                CmnUtils.handleException(e);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * One named JSON payload with its version string, stored in the static files map.
     */
    public static class SyncedFile {
        public SyncedFile(String version, JsonObject file) {
            this.version = version;
            this.file = file;
        }
        public String version;
        public JsonObject file;
    }

    /**
     * Static, so every SyncService instance shares it.
     */
    public static Map<String, SyncedFile> files = new HashMap<>();

    {
        // Instance initializer: each new SyncService puts a default "amzTags" entry with version
        // "0.1", replacing any entry under that key. If parsing fails, the error is reported and
        // the map is left as it was.
        try {
            JsonObject tags = CmnUtils.parseJson("{'com':{tag:'AFFILIATE_TAG_COM'}, 'ca':{tag:'AFFILIATE_TAG_CA'}, 'de':{tag:'AFFILIATE_TAG_DE'}, 'fr':{tag:'AFFILIATE_TAG_FR'}, 'es':{tag:'AFFILIATE_TAG_ES'}, 'it':{tag:'AFFILIATE_TAG_IT'}, 'co.uk':{tag:'AFFILIATE_TAG_CO_UK'},'com.br':{tag:'AFFILIATE_TAG_COM_BR'}}");
            files.put("amzTags", new SyncedFile("0.1", tags));
        } catch (Throwable t) {
            CmnUtils.handleException(t);
        }
    }

    /**
     * In seconds; startDL schedules with TimeUnit.SECONDS.
     */
    public static final int defaultSyncDelay = 10;
    /**
     * In milliseconds; the delay before the first connection attempt.
     */
    public final long defaultConnectionDelayMS = 100;

    /**
     * Users whose sync was asked for while offline; a null entry stands for the signed-in user.
     * onConnected drains it.
     */
    ArrayList<WishUser> usersToSyncWhenOnline = new ArrayList<>();

    /**
     * Controllers that are scheduled or running. Every access locks on the list itself, and
     * onEndScheduledCall removes finished ones.
     */
    ArrayList<SyncController> activeSyncs = new ArrayList<>();

    /**
     * Runs idle → waitingForToken (scheduleConnecting) → socketIsRunning on a ticket, or
     * waitingForRetry after every ticket request failed; disconnects set it back to idle.
     */
    public enum ConnectingState {
        idle,
        waitingForToken,
        waitingForRetry,
        socketIsRunning
    }

    public ConnectingState connectingState = ConnectingState.idle;
    /**
     * Goes up once per attempt that passes the early checks and back to 0 on a usable ticket.
     */
    public int connectionTryCount = 0;
    public SocketAdapter currentSocket = null;
    public SyncController lastSyncForMe = null;

    /**
     * A null user means the signed-in user, and null is returned if nobody is signed in. Views are
     * reference-counted per user ID. For example, two screens registering the same user give
     * viewCount 2; both must unregister before the user can be dropped. Only the first
     * registration for a user, while connected, starts listening and an immediate sync.
     */
    public ViewData registerView(WishUser user) {
        String userID = (user == null)? LoginController.getLoggedInUserID() : user.getUserID();
        if (userID == null) return null;

        ViewData viewData = viewsPerUser.get(userID);
        if (viewData == null) {
            viewData = new ViewData(userID);
            viewsPerUser.put(userID, viewData);

            if (isConnected()) {
                getCurrentSocket().emit("start-listen", userID);
                startSyncUser(user, 0);
            }
        }

        ++viewData.viewCount;

        // A new view within the grace period cancels a pending removal, so the listener stays.
        viewData.unviewTask.unschedule();

        // Only the first view starts a connection, and only from idle; while connected the state
        // is socketIsRunning, so no second connection is opened.
        if (connectingState == ConnectingState.idle && viewData.viewCount == 1) {
            scheduleConnecting();
        }
        return viewData;
    }

    /**
     * When the count reaches 0 while connected, the listener is kept for 3 * 60 * 1000 = 180000 ms
     * (3 minutes) before unviewTask runs. Offline it runs at once.
     */
    public void unregisterView(ViewData viewData) {
        if (viewData == null) return;
        viewData.viewCount--;
        if (viewData.viewCount == 0) {
            if (isConnected()) {
                viewData.unviewTask.reschedule(3 * 60 * 1000);
            } else {
                viewData.unviewTask.run();
            }
        }
    }

    /**
     * Replaced by a fresh list on every connection attempt.
     */
    ArrayList<GetTicketRequest> activeTicketRequests;

    /**
     * Enqueued by scheduleConnecting once every request of the attempt is listed. Each request
     * removes itself from activeTicketRequests on success or failure.
     */
    class GetTicketRequest implements Callback<API.TicketResponse> {
        /**
         * Only builds the call; scheduleConnecting sends it with enqueue.
         */
        GetTicketRequest(String apiUrl) {
            this.api = new API(apiUrl);
            call = api.getTicketCall();
        }

        API api;
        retrofit2.Call<API.TicketResponse> call;

        @Override
        public void onResponse(retrofit2.Call<API.TicketResponse> call, Response<API.TicketResponse> response) {
            // A 2xx whose body has no ticket falls through to the failure path like any other
            // code. 400 with a wrong-version message and 401 only set flags; the caller reports
            // them once the attempt's last request has ended.
            int respCode = response.code();
            if (respCode >= 200 && respCode < 300) {
                if (onGetTicketSuccess(this, response)) {
                    activeTicketRequests.remove(this);
                    return;
                }
            }

            if (respCode == 400) {
                API.ErrorResponse e = CmnUtils.deserializeErrorResponse(api, response);
                if (e != null && e.message != null && e.message.contains("wrong service version")) {
                    gotWrongVersion = true;
                }
            }

            if (respCode == 401) {
                got401 = true;
            }

            // Every response that did not give a usable ticket ends here with a null Throwable.
            onFailure(call, null);
        }

        @Override
        public void onFailure(retrofit2.Call<API.TicketResponse> call, Throwable t) {
             // onGetTicketFailed then acts only if this was the attempt's last outstanding
             // request.
             activeTicketRequests.remove(this);
            // A request cancelled because another one got the ticket is no failed attempt.
            if (!call.isCanceled()) onGetTicketFailed();
        }
    }

    /**
     * Collected over all requests of one attempt and reset when a new attempt starts.
     */
    boolean got401, gotWrongVersion;


    public void scheduleConnecting() {
        scheduleConnecting(defaultConnectionDelayMS);
    }

    /**
     * Runs on networkWorker after delay ms. It returns early, leaving connectingState unchanged,
     * when there is no ticket ID or a socket is already connected. The remote config is loaded
     * blocking on that worker.
     */
    public void scheduleConnecting(long delay) {
        MyThreads.networkWorker.schedule(new MyThreads.Action0_0() {
            @Override
            public void call_secure() {
                try {
                    if (TextUtils.isEmpty(API.getTicketID())) return;
                    if (isConnected()) return;

                    connectingState = ConnectingState.waitingForToken;

                    ++connectionTryCount;
                    EventBus.getDefault().post(new ConnectionStateChange());

                    // the list of API servers is loaded from a remote config, with a fixed server as fallback
                    ArrayList<String> urls = new ArrayList<String>();
                    try {
                        // The config is read as an object with an "api" array. Entries that are
                        // not objects or have no "url" are skipped. Network errors are only
                        // logged, others are reported, and either way the fallback below applies.
                        JsonObject apiconf = NetUtils.loadObjectFromURL(API.serverURL("https://config.example/data/apiconf.json"));
                        JsonArray apiArray = apiconf.getAsJsonArray("api");
                        for (JsonElement e : apiArray) {
                            if (!(e instanceof JsonObject) || !((JsonObject)e).has("url")) continue;
                            String apiUrl = CmnUtils.attrAsString(((JsonObject)e), "url");
                            urls.add(apiUrl);
                        }
                    } catch (UnknownHostException t) {
                        Log.e("conn", t.toString());
                    } catch (SocketTimeoutException t) {
                        Log.e("conn", t.toString());
                    } catch (SocketException t) {
                        Log.e("conn", t.toString());
                    } catch (Throwable t) {
                        CmnUtils.handleException(t, null, true);
                    }

                    // Used when the config failed or gave no usable entry, so each attempt has at
                    // least one request.
                    if (urls.isEmpty()) {
                        urls.add(API.serverURL("https://api1.example"));
                    }

                    activeTicketRequests = new ArrayList<>();

                    got401 = gotWrongVersion = false;

                    for (String apiUrl : urls) {
                        activeTicketRequests.add(new GetTicketRequest(apiUrl));
                    }
                    // Sent only now, so no answer can come before its request is listed.
                    for (GetTicketRequest request : new ArrayList<>(activeTicketRequests)) {
                        request.call.enqueue(request);
                    }
                } catch (Throwable t) {
                    CmnUtils.handleException(t);
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }


    /**
     * Returns false for a missing body or an empty ticket, so onResponse treats it as a failure.
     * Otherwise it cancels every listed request; the losers end in onFailure, and onResponse
     * removes the winner after this returns true. The socket is then created from the winning
     * server's ticket.
     */
    boolean onGetTicketSuccess(GetTicketRequest req, Response<API.TicketResponse> response) {
        API.TicketResponse ticketResp = (response != null) ? response.body() : null;

        if (ticketResp == null || TextUtils.isEmpty(ticketResp.ticket)) {
            return false;
        }

         for (GetTicketRequest request : activeTicketRequests) {
             request.call.cancel();
         }

        API.initAPI(req.api);

        createSocket(ticketResp);

        connectingState = ConnectingState.socketIsRunning;
        connectionTryCount = 0;
        EventBus.getDefault().post(new ConnectionStateChange());
        return true;
    }

    /**
     * Does nothing until the attempt's last request has ended, so the 401 event, the version toast
     * and the retry happen at most once per attempt.
     */
    void onGetTicketFailed() {
        if (!activeTicketRequests.isEmpty()) return;
        if (got401) {
            EventBus.getDefault().post(new API.HttpError401());
        }
        if (gotWrongVersion) {
            String txt = WishExploreApp.getApp().getString(R.string.error_wrong_service_version);
            CmnUtils.makeAndShowToast(txt);
        }
        if (!isConnected()) {
            // A failed attempt is retried after 10000 ms (10 s). The scheduled task itself sets
            // waitingForToken when it runs.
            final long delayMS = 10000;
            scheduleConnecting(delayMS);
            connectingState = ConnectingState.waitingForRetry;
            EventBus.getDefault().post(new ConnectionStateChange());
        }
    }

    /**
     * forceNew gives the new socket its own manager. reconnection = false leaves retries to
     * onDisconnect and scheduleConnecting. When pollingOnly is set, upgrade = false keeps the
     * socket on its first transport.
     */
    void createSocket(API.TicketResponse ticketResponse)
    {
        try {
            // Any previous socket is dropped first, also one that is still connecting. A
            // client-side disconnect does not trigger the reconnect in onDisconnect.
            disconnectSocket();
            if (currentSocket != null && !currentSocket.socket.connected()) currentSocket.socket.disconnect();

            IO.Options ops = new IO.Options();
            ops.forceNew = true;
            ops.reconnection = false;
            if (ticketResponse.pollingOnly) {
                ops.upgrade = false;
            }
            Socket s = IO.socket(ticketResponse.wireURL, ops);
            currentSocket = new SocketAdapter(s);
            // Set before connect() so onConnected can send the auth message.
            currentSocket.socketAuthToken = ticketResponse.ticket;
            s.connect();
        } catch (URISyntaxException e) {}
    }

    /**
     * Only acts while connected. The client-side disconnect reaches onDisconnect with the clean
     * reason, so no reconnect is scheduled.
     */
    public void disconnectSocket() {
        if (isConnected()) {
            getCurrentSocket().disconnect();
            connectingState = ConnectingState.idle;
            EventBus.getDefault().post(new ConnectionStateChange());
        }
    }

    /**
     * Reads the socket's own flag rather than connectingState.
     */
    public boolean isConnected() {
        return currentSocket != null && currentSocket.socket.connected();
    }
    public Socket getCurrentSocket() {
        return (currentSocket != null)? currentSocket.socket : null;
    }


    /**
     * A null ID or the signed-in user's ID becomes the null user; any other ID is loaded from that
     * user's file.
     */
    public void startSync(String userID, int syncDelay) {
        WishUser user = null;
        if (userID != null && !userID.equals(LoginController.getLoggedInUserID())) {
            user = WishUser.loadWithID(userID);
        }
        startSyncUser(user, syncDelay);
    }

    /**
     * Re-posts itself to the main thread when called elsewhere. A null user means the signed-in
     * user. A request is dropped if activeSyncs holds an unstarted full sync for the same user
     * that starts no later. For example, a pending sync due in 1 s absorbs a new 30 s request. A
     * pending one due in 30 s does not absorb a 1 s request, and both stay scheduled.
     */
    public void startSyncUser(final WishUser userToSearchForWishes, final int delay) {

        if (!MyThreads.isMainThread()) {
            MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable2<WishUser, Integer>(userToSearchForWishes, delay) {
                @Override
                public void run_secure(WishUser userToSearchForWishes, Integer delay) {
                    startSyncUser(userToSearchForWishes, delay);
                }
            });
            return;
        }

        if (LoginController.getLoggedInUser() == null) {
            return;
        }

        // A signed-in offline guest is never synced with the server. Only local fixing runs, after
        // 200 ms on generalWorker, and the controller is not added to activeSyncs.
        if (userToSearchForWishes == null && LoginController.getLoggedInUser().isOfflineGuestUser()) {
            MyThreads.generalWorker.schedule(new MyThreads.Action0_0() {
                @Override
                public void call_secure() throws Exception {
                    SyncController syncController = new SyncController(SyncService.this);
                    syncController.userToSearchForWishes = null;
                    syncController.step1_findLocalItemsToSync();
                    syncController.fixParents(true);
                }
            }, 200, TimeUnit.MILLISECONDS);
            return;
        }

        if (userToSearchForWishes != null && userToSearchForWishes.isOfflineGuestUser()) {
            return;
        }

        // Offline requests are queued for onConnected instead.
        if (!isConnected()) {
            usersToSyncWhenOnline.add(userToSearchForWishes);
            return;
        }

        SyncController syncController = new SyncController(this);

        syncController.userToSearchForWishes = userToSearchForWishes;

        syncController.syncStartTime = Calendar.getInstance();
        // The start time is now plus delay seconds; the duplicate check above compares these
        // times.
        syncController.syncStartTime.add(Calendar.SECOND, delay);

        synchronized (activeSyncs) {
            for (SyncController sc : activeSyncs) {
                if (sc.startWithStep4 || sc.started) continue;
                if (!WishUser.equalID(sc.userToSearchForWishes, userToSearchForWishes)) continue;
                if (sc.syncStartTime.after(syncController.syncStartTime)) continue;
                return;
            }

            activeSyncs.add(syncController);
        }

        MyThreads.syncWorker.schedule(syncController, delay, TimeUnit.SECONDS);
        syncController.lastProgressMsg = WishExploreApp.getApp().getString(R.string.sync_waiting);
        // startedWithStep1 is true here, so ProgressEvent.syncingUser matches this user.
        EventBus.getDefault().post(new ProgressEvent(ProgressEvent.State.scheduled, syncController.lastProgressMsg, userToSearchForWishes, true, 0, 0));

    }

    /**
     * Must run on the main thread. Returns false, scheduling nothing, if nobody is signed in or
     * offline. Otherwise it queues a download-only controller (startWithStep4) for the item's user
     * after defaultSyncDelay (10 s), with no duplicate check.
     */
    public boolean startDL(ServerItem serverItem) {
        CmnUtils.Assert(MyThreads.isMainThread(), "SS.sDL");

        if (LoginController.getLoggedInUser() == null)
            return false;

        if (!isConnected()) {
            return false;
        }

        SyncController syncController = new SyncController(this);

        syncController.userToSearchForWishes = serverItem.itemID.getUser();

        SyncController.DownloadItem di = new SyncController.DownloadItem(serverItem, null, "");

        syncController.itemsToDownload.add(di);

        syncController.startWithStep4 = true;

        synchronized (activeSyncs) {
            activeSyncs.add(syncController);
        }

        MyThreads.syncWorker.schedule(syncController, defaultSyncDelay, TimeUnit.SECONDS);
        return true;
    }

    /**
     * Full syncs record lastSyncForMe for the signed-in user and write the merged dirty items and
     * server time to the user's file. A restart runs after 1 s; otherwise an error retries after
     * 30 s. Every controller, download-only ones too, ends with a SyncEndEvent.
     */
    public void onEndSync(SyncController syncController) {

        if (!syncController.startWithStep4) {
            if (syncController.userToSearchForWishes == null) {
                lastSyncForMe = syncController;
            }


            //update files as dirty only if starting user sync...
            WishUser userToSearchForWishes = syncController.userToSearchForWishes;

            // A null ID gives the signed-in user's file.
            File userFile = WishUser.getUserFile((userToSearchForWishes != null) ? userToSearchForWishes.getUserID() : null);

            if (userToSearchForWishes == null) {
                // The signed-in user is re-read from disk; for other users the controller's own
                // object is updated and then saved.
                userToSearchForWishes = WishUser.loadFromFile(userFile);
            }

            if (userToSearchForWishes != null) {

                userToSearchForWishes.dirtyItems.onEndSync(syncController);

                userToSearchForWishes.lastSyncServerTime = syncController.serverTime;

                userToSearchForWishes.saveToFile(userFile);

                // The signed-in user in memory keeps the same sync state, as saving it rewrites user.json.
                WishUser me = LoginController.getCurrentLoggedIn();
                if (syncController.userToSearchForWishes == null && me != null) {
                    me.dirtyItems = userToSearchForWishes.dirtyItems;
                    me.lastSyncServerTime = userToSearchForWishes.lastSyncServerTime;
                }
            }

            if (syncController.restartSync) {
                startSyncUser(syncController.userToSearchForWishes, 1);
            } else if (syncController.errorOccurred) {
                startSyncUser(syncController.userToSearchForWishes, 30);
            }
        }

        EventBus.getDefault().post(new SyncEndEvent(syncController));

    }


    /**
     * After removal, the controller no longer blocks new requests in startSyncUser and is not
     * returned by getActiveSyncForUser.
     */
    void onEndScheduledCall(SyncController sc) {
        synchronized (activeSyncs) {
            activeSyncs.remove(sc);
        }
    }

    /**
     * Returns the first full sync, scheduled or running, for the user (null means the signed-in
     * user); download-only controllers are skipped.
     */
    public SyncController getActiveSyncForUser(WishUser user) {
        synchronized (activeSyncs) {
            for (SyncController sc : activeSyncs) {
                if (sc.startWithStep4) continue;
                if (WishUser.equalID(sc.userToSearchForWishes, user)) return sc;
            }
        }
        return null;
    }

    public static class SyncEndEvent extends FilesChangedEvent {
        public SyncController syncController;

        public SyncEndEvent(SyncController syncController) {
            this.syncController = syncController;
        }

        @Override
        public List<ItemID> getChangedFiles() {
            // The changed files are the items this controller downloaded successfully.
            return syncController.successfulDownloads;
        }

        public boolean syncingUser(WishUser userToCheck) {
            // Download-only controllers never count as syncing a user.
            if (syncController.startWithStep4) return false;
            return WishUser.equalID(syncController.userToSearchForWishes, userToCheck);
        }
    }


    public static class ProgressEvent {
        public enum State {
            scheduled,
            other
        }

        public State state;
        public CharSequence message;
        public WishUser user;
        boolean startedWithStep1;
        /**
         * Progress counters; startSyncUser posts 0 and 0 for a run that is only scheduled.
         */
        public int cur, max;

        public ProgressEvent(State state, CharSequence currentMsg, WishUser user, boolean startedWithStep1, int cur, int max) {
            this.state = state;
            this.message = currentMsg;
            this.user = user;
            this.startedWithStep1 = startedWithStep1;
            this.cur = cur;
            this.max = max;
        }

        public boolean syncingUser(WishUser u) {
            // Only events from a run that started with step 1 match a user.
            return startedWithStep1 && WishUser.equalID(this.user, u);
        }

    }

    /**
     * Per-user view count and delayed teardown, keyed by user ID in viewsPerUser.
     */
    public class ViewData {
        String userID;
        int viewCount = 0;

        public ViewData(String userID) {
            this.userID = userID;
        }

        public MyThreads.RunnableSchedule unviewTask = new MyThreads.RunnableSchedule() {
            @Override
            public void run_secure() throws Exception {
                // Re-checked because a new view may have come in before the task ran.
                if (viewCount != 0) return;

                viewsPerUser.remove(userID);

                if (isConnected()) {
                    getCurrentSocket().emit("stop-listen", userID);
                }

                // Once the last viewed user is gone, the socket is closed with a clean disconnect,
                // so it stays closed until a later registerView finds the state idle.
                if (isConnected() && viewsPerUser.isEmpty()) {
                    disconnectSocket();
                }
            }
        };

    }

    /**
     * Keys are real user IDs; registerView turns the null user into the signed-in user's ID.
     */
    public Map<String, ViewData> viewsPerUser = new HashMap<String, ViewData>();


}
