/*
 * Holds the signed-in user as static state and runs the sign-in and sign-out flows of the login
 * screen. The static members keep the current WishUser in step with API auth and Crashlytics and
 * save it to disk. logOutUser waits for or starts a sync, moves the user directory aside into a
 * suspended directory, calls the server logout on a network worker, and then clears the user on
 * the main thread. The instance methods get a credential from Google, Amazon, a sub-user switch or
 * a dummy key and trade it with the server for UserData. Each of those flows calls
 * onSignedInUserDataFromServer, which restores the local user (reusing a suspended directory when
 * one exists) and posts the switch to the home or profile view. While this controller is resumed,
 * API auth is set to an offline dev user that is registered with the sync service.
 */
package com.quadavia.Controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.shared.APIListener;
import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;
import com.quadavia.Controllers.LoginProviders.GAPI;
import com.quadavia.Controllers.LoginProviders.GAccountPicker;
import com.quadavia.Controllers.LoginProviders.GTokenRequest;
import com.quadavia.Controllers.Sync.SyncController;
import com.quadavia.Controllers.Sync.SyncService;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.FlexActivity;
import com.quadavia.MainActivity;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.Loader;
import com.quadavia.R;
import com.quadavia.Utils.AccountUtils;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.FileUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.LoginFragment;
import com.quadavia.WishExploreApp;

import de.greenrobot.event.EventBus;

import java.io.File;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Action2;

public class LoginController extends BaseController<MainActivity, LoginFragment>
{
    /**
     * Request codes that onActivityResult routes to the account picker, the GAPI helper or the
     * token request, so the four values must stay distinct.
     */
    public static final int REQUEST_GPICK_ACCOUNT = 1000;
    public static final int REQUEST_GAPI_RESOLVE_ERROR = 1001;
    public static final int REQUEST_TOKEN_SIGN_IN_REQUIRED = 1002;
    public static final int REQUEST_TOKEN_PLAYSERVICES_REQUIRED = 1003;

    /**
     * The one process-wide logged-in user, where null means logged out; change it through
     * setCurrentLoggedIn so that API auth stays matched.
     */
    private static WishUser currentLoggedIn;

    public static WishUser getCurrentLoggedIn() {
        return currentLoggedIn;
    }

    /**
     * API auth gets the same value, so passing null also clears API auth.
     */
    public static void setCurrentLoggedIn(WishUser currentLoggedIn)
    {
        LoginController.currentLoggedIn = currentLoggedIn;
        API.setAuth(currentLoggedIn);
    }

    public static void restoreLoginAtAppStart()
    {
        WishUser user = WishUser.loadWithID(null);
        // A user loaded from disk that has no user ID counts as logged out and becomes null, and a
        // null load stays null.
        LoginController.setCurrentLoggedIn(user != null && user.getUserID() == null ? null : user);
        LoginController.setUserDebugInfo();
    }

    public static void restoreLoginWithDataReceivedFromServer(API.UserData userData)
    {
        //check if we have a user directory saving in the trash
        WishUser user = null;
        // If logout left a non-empty suspended directory for this ID, it is moved back to the
        // active user directory and loaded, so local data from before the logout is reused.
        File suspendedUserDir = Loader.getSuspendedUserDir(userData.id);
        if (suspendedUserDir.exists() && suspendedUserDir.isDirectory()) {
            File[] files = suspendedUserDir.listFiles();
            if (files.length > 0) {
                suspendedUserDir.renameTo(Loader.getUserDir(null));
                user = WishUser.loadWithID(null);
            }
        }

        // With no suspended data, or when loading it gave null, a fresh user is built from the
        // server data alone.
        if (user == null) {
            user = new WishUser();
        }

        user.copyFrom(userData);
        //clear sync info
        user.dirtyItems.makeAllDirty();
        // All items were just marked dirty, so the next sync for this user re-sends everything;
        // the user is then set, saved and reported to Crashlytics.
        LoginController.setCurrentLoggedIn(user);
        LoginController.saveCurrentLogin();
        LoginController.setUserDebugInfo();
    }

    /**
     * When logged out, the ID is the placeholder "lo_a" and the name is "logged-out:" plus the
     * device username. The email is the userid of the first provider, or null if there are none.
     * Logged-out and offline guest users get "-dev:" and the device ID added to their ID, so a
     * logged-out device D is reported as "lo_a-dev:D".
     */
    static void setUserDebugInfo()
    {
        String uid = currentLoggedIn != null ? currentLoggedIn.getUserID() : "lo_a";
        String userName = currentLoggedIn != null ? currentLoggedIn.getName() : ("logged-out:" + AccountUtils.getDeviceUsername());
        String userEmail = null;
        if (currentLoggedIn != null && currentLoggedIn.getProviders().size() > 0) {
            userEmail = currentLoggedIn.getProviders().get(0).userid;
        }
        Crashlytics.setUserIdentifier(currentLoggedIn == null || currentLoggedIn.isOfflineGuestUser() ? uid + "-dev:" + API.getCurrentDevID() : uid);
        Crashlytics.setUserName(userName);
        Crashlytics.setUserEmail(userEmail);
    }

    /**
     * Does nothing when logged out, so MeChanged is posted only after an actual save.
     */
    public static void saveCurrentLogin()
    {
        if (currentLoggedIn != null) {
            currentLoggedIn.saveToFile(WishUser.getUserFileForMe());
            EventBus.getDefault().post(new WishUser.MeChanged());
        }
    }

    /**
     * Retries logout on the main thread after the delay, with both ignoreSyncErrors and
     * forceOffline reset to false.
     */
    private static void postLogOutUser(final FlexActivity flexActivity, final WishUser userToLogin, long delayMs)
    {
        MyThreads.generalMainThreadHandler.postDelayed(new MyThreads.Runnable0() {
            @Override
            public void run_secure() throws Exception {
                LoginController.logOutUser(flexActivity, userToLogin, false, false);
            }
        }, delayMs);
    }

    /**
     * Steps run in a fixed order. With no user it only shows the login view, and a paused activity
     * stops it. An online, connected user must first have no running sync (polled every 1000 ms),
     * at least one finished sync (started here, then polled after 100 ms), and no sync errors or
     * conflicts unless ignoreSyncErrors is set. Only then is the user directory suspended and the
     * server logout sent.
     */
    public static void logOutUser(final FlexActivity flexActivity, final WishUser userToLogin, boolean ignoreSyncErrors, final boolean forceOffline) throws Exception
    {
        if (currentLoggedIn == null) {
            flexActivity.switchToLoginView();
            return;
        }
        if (flexActivity.isPaused) {
            return;
        }
        final SyncService syncService = WishExploreApp.getSyncService();
        final boolean isOfflineUser = currentLoggedIn.isOfflineGuestUser();
        if (!isOfflineUser && syncService.isConnected()) {
            SyncController activeSync = syncService.getActiveSyncForUser(null);
            if (activeSync != null) {
                //wait for the running sync to finish, then retry
                flexActivity.showProgressDialog(flexActivity.getString(R.string.menu_logout), "");
                flexActivity.setProgressMessage(!TextUtils.isEmpty(activeSync.lastProgressMsg) ? activeSync.lastProgressMsg : flexActivity.getString(R.string.waiting_for_sync_end));
                postLogOutUser(flexActivity, userToLogin, 1000L);
                return;
            }
            if (syncService.lastSyncForMe == null) {
                //sync at least once before logging out
                syncService.startSyncUser(null, 0);
                postLogOutUser(flexActivity, userToLogin, 100L);
                return;
            }
            // The dialog's logout button calls back with ignoreSyncErrors true, so this check is
            // skipped on that pass; userToLogin is dropped to null there.
            if (!ignoreSyncErrors && (syncService.lastSyncForMe.errorOccurred || !syncService.lastSyncForMe.unresolvedConflicts.isEmpty())) {
                new AlertDialog.Builder(flexActivity).setMessage(R.string.confirm_logout_with_syncerror)
                        .setPositiveButton(R.string.title_sync, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        syncService.startSyncUser(null, 0);
                    }
                }).setNegativeButton(R.string.menu_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            LoginController.logOutUser(flexActivity, null, true, forceOffline);
                        }
                        catch (Throwable ex) {
                            CmnUtils.handleException(ex);
                        }
                    }
                }).show();
                return;
            }
        }
        flexActivity.hideProgressDialog();
        // Offline guests and forced-offline logouts skip the connection rule; an online user who
        // is not connected and not forced gets the error dialog and stays logged in.
        if (!isOfflineUser && !forceOffline && !syncService.isConnected()) {
            flexActivity.showOKDialog(R.string.error_need_connection_for_logout);
            return;
        }
        //keep the user data aside so it can be restored on the next login
        File userDir = Loader.getUserDir(null);
        File suspendedUserDir = Loader.getSuspendedUserDir(currentLoggedIn.getUserID());
        // Any older suspended copy is deleted first so the rename target is free; one suspended
        // copy is kept per user ID.
        if (suspendedUserDir.exists()) {
            FileUtils.deleteRecursive(suspendedUserDir);
        }
        // A failed rename throws before any network call, so the user stays logged in and the
        // directory is left unchanged.
        if (!userDir.renameTo(suspendedUserDir)) {
            throw new Exception("cannot remove user directory");
        }
        flexActivity.showProgressDialog(flexActivity.getString(R.string.menu_logout), flexActivity.getString(R.string.please_wait));
        // The server logout runs off the main thread, and the finally block makes sure the local
        // logout still happens when that call throws.
        MyThreads.networkWorker.schedule(new MyThreads.Action0_0() {
            @Override
            public void call_secure() throws Exception {
                try {
                    if (!isOfflineUser) {
                        API.v1().logout();
                    }
                }
                finally {
                    MyThreads.generalMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Socket, current user and dialog are cleared even when the activity
                            // is paused; only the navigation that follows is skipped in that case.
                            WishExploreApp.getSyncService().disconnectSocket();
                            LoginController.setCurrentLoggedIn(null);
                            flexActivity.hideProgressDialog();
                            EventBus.getDefault().post(new WishUser.MeChanged());
                            if (flexActivity.isPaused) {
                                return;
                            }
                            LoginController loginController = flexActivity.switchToLoginView();
                            // An offline guest goes straight on to the second login screen, and a
                            // given userToLogin is signed in as a sub-user.
                            if (isOfflineUser) {
                                loginController.onClickGetStarted();
                            }
                            if (userToLogin != null) {
                                loginController.signInWithSubUser(userToLogin);
                            }
                        }
                    });
                }
            }
        });
    }

    public static WishUser getLoggedInUser()
    {
        return currentLoggedIn;
    }

    public static String getLoggedInUserID()
    {
        return currentLoggedIn != null ? currentLoggedIn.getUserID() : null;
    }

    /**
     * Gives the ID with the name in parentheses, for example "u1 (Name)", the bare ID when the
     * name is null, or null when logged out.
     */
    public static String getLoggedInUserIDWithName()
    {
        String userID = getLoggedInUserID();
        if (userID == null) {
            return null;
        }
        String name = currentLoggedIn.getName();
        return name != null ? userID + " (" + name + ")" : userID;
    }

    /**
     * The Google helpers and the Amazon manager are kept as fields so onActivityResult and later
     * token calls reach the same instances.
     */
    GAccountPicker accountPicker;
    GAPI gapi;
    GTokenRequest tokenRequest;
    AmazonAuthorizationManager amzAuthManager;
    /**
     * Set by registerView in onResumeController and released in onPauseController.
     */
    SyncService.ViewData viewSyncHandle = null;
    final String[] AMZ_SCOPES = { "profile" };

    public static JsonObject arguments()
    {
        JsonObject result = new JsonObject();
        result.addProperty("class", LoginController.class.getName());
        return result;
    }

    public LoginController(JsonObject arguments)
    {
        // Shown as a modal screen without a title bar.
        titleID = R.string.title_login;
        titleBarMode = TitleBarMode.withoutTitleBar;
        modalFragment = true;
        transparentOnOverlap = true;
    }

    @Override
    protected void onResumeController()
    {
        super.onResumeController();
        //set dummy auth token (the offline dev)
        WishUser devUser = new WishUser();
        devUser.copyFrom(API.getOfflineUser(true));
        API.setAuth(devUser);

        // The dev user is registered with the sync service; the handle is kept so
        // onPauseController can unregister it.
        viewSyncHandle = WishExploreApp.getSyncService().registerView(devUser);
        activity.setAppBackground(R.layout.login_background1);
    }

    @Override
    protected void onPauseController() {
        super.onPauseController();
        WishExploreApp.getSyncService().unregisterView(viewSyncHandle);
    }

    public void signInWithFB() {
    }

    public void signInWithGoogle()
    {
        // The picker reports through this callback once its result reaches onActivityResult with
        // REQUEST_GPICK_ACCOUNT; a null account name gives a toast and no login.
        accountPicker = new GAccountPicker(this, REQUEST_GPICK_ACCOUNT, new Action1<String>() {
            @Override
            public void call(String accountName) {
                if (accountName != null) {
                    signInWithGoogleAccount(accountName);
                } else {
                    CmnUtils.makeAndShowToast(R.string.error_login_no_google_account);
                }
            }
        });
    }

    void signInWithGoogleAccount(String accountName)
    {
        if (activity != null) activity.showProgressDialog(activity.getString(R.string.title_login), activity.getString(R.string.preparingYourAccount));

        tokenRequest = new GTokenRequest(this, accountName);
        // The server auth runs only with a token and no error. A thrown exception is reported and
        // leaves userData null, and onSignedInUserDataFromServer is called in every case, so the
        // error toast and navigation are handled there.
        tokenRequest.getTokenForWeb(new Action2<String, String>() {
            @Override
            public void call(String accountToken, String error) {
                API.UserData userData = null;

                if (accountToken != null && error == null) {
                    try {
                        userData = API.v1().authWithGoogle(accountToken);
                    }
                    catch (Throwable ex) {
                        handleLoginException(ex);
                    }
                }
                onSignedInUserDataFromServer(userData, error);
            }
        });
    }

    public void signInWithAmazon()
    {
        activity.showProgressDialog(activity.getString(R.string.title_login), activity.getString(R.string.preparingYourAccount));
        // The Amazon manager is created once and reused; if its constructor rejects the arguments,
        // the dialog is hidden and sign-in stops.
        if (amzAuthManager == null) {
            try { amzAuthManager = new AmazonAuthorizationManager(activity, Bundle.EMPTY); }
            catch (IllegalArgumentException ex) { CmnUtils.handleException(ex);
                if (activity != null) activity.hideProgressDialog();
                return;
            }
        }
        // Starts with authWhenNeeded true, so an empty token leads to interactive authorization
        // once.
        getAmazonTokenAndSignIn(true);
    }

    public void handleLoginException(Throwable ex)
    {
        CmnUtils.handleException(ex, null, true);
        showCannotLogin();
    }

    public void showCannotLogin()
    {
        // The "{1}" placeholder in the hint is replaced with the guest login label.
        String msg = activity.getString(R.string.hint_cannot_login).replace("{1}", activity.getString(R.string.login_guest));
        activity.showOKDialog(msg);
    }

    /**
     * Token lookup in two passes. On the first pass (true), an empty token starts authAmazon,
     * whose success calls back here with false. If the token is still empty on that second pass it
     * becomes an error message instead of another round. The activity is captured at call time so
     * the callbacks hide the dialog on that activity.
     */
    void getAmazonTokenAndSignIn(final boolean authWhenNeeded)
    {
        try {
            final FlexActivity currentActivity = this.activity;
            amzAuthManager.getToken(AMZ_SCOPES, new APIListener() {
                public void onSuccess(final Bundle data)
                {
                    String token = data != null ? data.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val) : null;
                    String errorMsg = null;
                    if (TextUtils.isEmpty(token))
                    {
                        if (authWhenNeeded) { authAmazon(); return; }
                        else errorMsg = WishExploreApp.getApp().getString(R.string.hint_cannot_login).replace("{1}", WishExploreApp.getApp().getString(R.string.login_guest));
                    }
                    API.UserData amazonResult = null;
                    // The token is sent to the server only when there is a token and no error;
                    // otherwise amazonResult stays null and the error message reaches the toast.
                    if (!TextUtils.isEmpty(token) && errorMsg == null)
                    {
                        try  {
                            amazonResult = API.v1().authWithAmazon(token);
                        } catch (Throwable ex) {
                            handleLoginException(ex);
                        }
                    }
                    if (currentActivity != null) currentActivity.hideProgressDialog();
                    onSignedInUserDataFromServer(amazonResult, errorMsg);
                }
                public void onError(AuthError ae){
                    if (currentActivity != null) currentActivity.hideProgressDialog();
                }
            });
        }
        catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
    }

    void authAmazon()
    {
        try {
            final FlexActivity currentActivity = this.activity;
            // Both error and cancel just hide the dialog and send nothing to the server.
            amzAuthManager.authorize(AMZ_SCOPES, Bundle.EMPTY, new AuthorizationListener() {
                public void onSuccess(Bundle data) {
                    getAmazonTokenAndSignIn(false);
                }
                public void onError(AuthError ae) {
                    if (currentActivity != null) currentActivity.hideProgressDialog();
                }
                public void onCancel(Bundle data) {
                    if (currentActivity != null) currentActivity.hideProgressDialog();
                }
            });
        }
        catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
    }


    public void signInWithSubUser(final WishUser subUser)
    {
        if (activity != null) activity.showProgressDialog(activity.getString(R.string.title_login), activity.getString(R.string.preparingYourAccount));
        // Runs on the network worker; a failed server call is only reported, leaving userData
        // null, and does not show the cannot-login dialog.
        MyThreads.networkWorker.schedule(new MyThreads.Action0_1<WishUser>(subUser) {
            @Override
            public void call_secure(WishUser subUser) {
                API.UserData userData = null;
                try {
                    userData = API.v1().authSubUser(subUser.getUserID());
                }
                catch (Throwable ex) {
                    CmnUtils.handleException(ex);
                }
                onSignedInUserDataFromServer(userData, null);
            }
        });
    }

    public void onSignedInUserDataFromServer(final API.UserData userData, final String error)
    {
        // A non-null error is shown as a toast before any other handling.
        if (error != null) CmnUtils.makeAndShowToast(error);

        boolean gotUserData = false;
        boolean openProfile = false;
        try
        {
            // A response counts as a login only when it carries an ID; anything else leaves both
            // flags false, so only the dialog is hidden below.
            if (userData != null && userData.id != null) {
                restoreLoginWithDataReceivedFromServer(userData);
                gotUserData = true;
                // openProfile is true here for a user who is not an offline guest and who has
                // no name or no local profile image.
                openProfile = !currentLoggedIn.isOfflineGuestUser() && !(!TextUtils.isEmpty(currentLoggedIn.getName()) && ItemID.profileJpgItemID(null).fileExists());
                if (openProfile) {
                    //open the profile only if the server has no profile image either
                    API.ItemsResponse response = API.v1().getItems(null);
                    boolean gotProfileImageData = false;
                    if (response != null && response.items != null)
                    {
                        // The server entry is looked up by the profile image item ID as a string;
                        // it counts only with a revision above zero that is not deleted, so an
                        // entry at rev 3 with del false keeps the profile closed.
                        API.ItemsResponse.Element element = response.items.get(ItemID.profileJpgItemID(null).toString());
                        if (element != null && element.rev > 0 && !element.del) {
                            gotProfileImageData = true;
                        }
                    }
                    openProfile = !gotProfileImageData;
                }
            }
        }
        catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }

        // UI changes are posted to the main thread because this method is called from network
        // workers and token callbacks.
        MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable2<Boolean, Boolean>(gotUserData, openProfile) {
            @Override
            public void run_secure(Boolean homeWrtUser, Boolean profileWrtUser) {
                final FlexActivity act = activity;
                // If the activity is gone or paused, nothing is shown and the dialog is not hidden
                // here.
                if (act != null && !act.isPaused)
                {
                    try {
                        if (homeWrtUser) {
                            // The socket is disconnected before the home view is shown.
                            WishExploreApp.getSyncService().disconnectSocket();
                            activity.switchToHomeView();
                        }
                        if (profileWrtUser) { act.showFragment(act.getTopFragment(), ProfileController.arguments(null)); }
                    }
                    finally {
                        act.hideProgressDialog();
                    }
                }
            }
        });
    }

    public void signInDummy(final String key)
    {
        if (activity != null) activity.showProgressDialog(activity.getString(R.string.title_login), activity.getString(R.string.preparingYourAccount));
        // The finally block makes sure onSignedInUserDataFromServer runs even if the error
        // handling itself throws.
        MyThreads.networkWorker.schedule(new Action0() {
            @Override
            public void call() {
                API.UserData userData = null;
                try
                {
                    try {
                        userData = API.v1().authDummy(key);
                    } catch (Throwable ex) {
                        handleLoginException(ex);
                    }
                }
                finally {
                    onSignedInUserDataFromServer(userData, null);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_GPICK_ACCOUNT && accountPicker != null) accountPicker.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GAPI_RESOLVE_ERROR && gapi != null) gapi.onActivityResult(requestCode, resultCode, data);
        // Both token request codes hide the progress dialog before the token request handles the
        // result.
        if (requestCode == REQUEST_TOKEN_SIGN_IN_REQUIRED || requestCode == REQUEST_TOKEN_PLAYSERVICES_REQUIRED) {
            if (activity != null) activity.hideProgressDialog();
            if (tokenRequest != null) tokenRequest.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onClickGetStarted()
    {
        // Opens the second login screen on top of this controller's fragment.
        activity.showFragment(this.getFragment(), LoginController2.arguments());
    }

}
