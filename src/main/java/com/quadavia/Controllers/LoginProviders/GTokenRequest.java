/*
 * Fetches a Google auth token for a fixed account, either an ID token for a server client or an
 * OAuth access token for profile and email, and can decode a JWT payload. Each getter stores the
 * scope and callback, then calls go(), which hops to a background worker because the token call
 * blocks. Results go to the callback as (token, null) or (null, message). When Play Services or
 * user consent is needed, go() starts an activity instead, and onActivityResult handles the reply.
 */
package com.quadavia.Controllers.LoginProviders;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadavia.Controllers.BaseController;
import com.quadavia.Controllers.LoginController;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.WishExploreApp;

import java.io.IOException;

import org.apache.commons.codec.binary.StringUtils;

import rx.functions.Action0;
import rx.functions.Action2;

public class GTokenRequest {
    /**
     * Used to start recovery activities whose results come back through onActivityResult.
     */
    BaseController controller;
    /**
     * Set by one of the two getters before go() runs; a retry from onActivityResult reuses the
     * last scope and callback.
     */
    String scope;
    Action2<String, String> callback;
    String accountName;

    public GTokenRequest(BaseController controller, String accountName) {
        this.controller = controller;
        this.accountName = accountName;
    }

    public void getTokenForWeb(Action2<String, String> callback)
    {
        // The "audience:server:client_id:" prefix asks GoogleAuthUtil for an ID token meant for
        // that server client rather than an access token.
        scope = "audience:server:client_id:" + "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
        this.callback = callback;
        go();
    }

    public void getTokenForAccess(Action2<String, String> callback)
    {
        // The "oauth2:" prefix followed by space-separated scope URLs requests an access token
        // covering both scopes.
        this.scope = "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";
        this.callback = callback;
        go();
    }

    private void go()
    {
        // GoogleAuthUtil.getToken must not run on the main thread, so the call reschedules itself
        // on the general worker and returns at once.
        if (MyThreads.isMainThread()) {
            MyThreads.generalWorker.schedule(new Action0() {
                @Override
                public void call() {
                    GTokenRequest.this.go();
                }
            });
            return;
        }

        try {
            String token = GoogleAuthUtil.getToken(WishExploreApp.getApp(), accountName, scope);
            // The callback runs on the worker thread, not the main thread.
            callback.call(token, null);
        } catch (IOException transientEx) {
            // Network or server error occurred.
            if ("NetworkError".equals(transientEx.getMessage())) {
                // For a "NetworkError" message, the no-internet text is appended after a leading
                // space to both the log entry and the callback message.
                String message = " " + WishExploreApp.getApp().getString(R.string.error_no_internet);
                Log.e("GSign", transientEx.getMessage() + message);
                callback.call(null, transientEx.getLocalizedMessage() + message);
            } else {
                Log.e("GSign", transientEx.getMessage());
                callback.call(null, transientEx.getLocalizedMessage());
            }
        } catch (GooglePlayServicesAvailabilityException playEx) {
            // Google Play Services is not available.
            CmnUtils.makeAndShowToast(R.string.error_need_play_services);
            // The callback is not called on this path or the next one; the flow continues only
            // through onActivityResult.
            controller.startNewActivityForResult(playEx.getIntent(), LoginController.REQUEST_TOKEN_PLAYSERVICES_REQUIRED);
        } catch (UserRecoverableAuthException userAuthEx) {
            controller.startNewActivityForResult(userAuthEx.getIntent(), LoginController.REQUEST_TOKEN_SIGN_IN_REQUIRED);
        } catch (GoogleAuthException fatalException) {
            Log.e("GSign", fatalException.getMessage());
            callback.call(null, fatalException.getLocalizedMessage());
        }
    }

    /**
     * Only REQUEST_TOKEN_PLAYSERVICES_REQUIRED retries the token request on RESULT_OK. For
     * REQUEST_TOKEN_SIGN_IN_REQUIRED the user is only asked to try again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LoginController.REQUEST_TOKEN_PLAYSERVICES_REQUIRED) {
            if (resultCode == Activity.RESULT_OK) {
                go();
            } else {
                CmnUtils.makeAndShowToast(R.string.error_try_again_with_play_services);
            }
        }
        if (requestCode == LoginController.REQUEST_TOKEN_SIGN_IN_REQUIRED)
        {
            if (resultCode == Activity.RESULT_OK) {
                CmnUtils.makeAndShowToast(R.string.please_try_again);
            } else {
                CmnUtils.makeAndShowToast("login failed");
            }
        }

    }

    public static JsonObject decodeData(String token)
    {
        String[] parts = token.split("\\.");
        if (parts.length < 2)
            return null;

        // The token payload is base64url encoded
        String data = StringUtils.newStringUtf8(Base64.decode(parts[1], Base64.URL_SAFE));
        JsonElement element = CmnUtils.jsonParser().parse(data);
        if (element instanceof JsonObject)
            return (JsonObject) element;
        else
            return null;
    }
}
