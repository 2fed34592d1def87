/*
 * Runs Google Sign-In for the plugin in two steps. login starts the sign-in activity through
 * Capacitor and names googleSignInResult as the callback. signInResult receives the activity's
 * result and turns the chosen account into an ID token and display name, or into a rejection.
 * getClient builds the client from the same options for both the sign-in intent and sign-out.
 */
package com.quadavia.weplugin;

import android.content.Context;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

class GoogleLogin {
    static String clientId = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";

    GoogleLogin() {
    }

    private static GoogleSignInClient getClient(Context context) {
        // Asks for an ID token issued for clientId and for the email, on top of the default
        // sign-in data.
        return GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(clientId).requestEmail().build());
    }

    public static void login(WeNativePlugin weNativePlugin, PluginCall pluginCall) {
        Context applicationContext = weNativePlugin.getContext().getApplicationContext();
        try {
            // The name must match the @ActivityCallback method in WeNativePlugin, which forwards
            // to signInResult and then releases the call.
            weNativePlugin.startActivityForResult(pluginCall, getClient(applicationContext).getSignInIntent(), "googleSignInResult");
        } catch (Exception e) {
            pluginCall.reject(e.getLocalizedMessage());
        }
    }

    public static void signInResult(PluginCall pluginCall, ActivityResult activityResult) {
        try {
            Task<GoogleSignInAccount> signedInAccountFromIntent = GoogleSignIn.getSignedInAccountFromIntent(activityResult.getData());
            // getResult throws ApiException when sign-in failed. Cancellation gets its own
            // message, and any other status code is reported by its status-code name.
            pluginCall.resolve(prepareUserData(signedInAccountFromIntent.getResult(ApiException.class)));
        } catch (ApiException e) {
            if (GoogleSignInStatusCodes.SIGN_IN_CANCELLED == e.getStatusCode()) {
                pluginCall.reject("User cancelled the sign-in flow.");
            } else {
                pluginCall.reject("Something went wrong: " + GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
            }
        } catch (Exception e) {
            pluginCall.reject(e.getLocalizedMessage());
        }
    }

    public static void logout(WeNativePlugin weNativePlugin) {
        getClient(weNativePlugin.getContext().getApplicationContext()).signOut();
    }

    /**
     * A null account becomes an exception that signInResult's generic catch passes on as the
     * rejection text "account is null".
     */
    static JSObject prepareUserData(GoogleSignInAccount googleSignInAccount) throws Exception {
        if (googleSignInAccount == null) {
            throw new Exception("account is null");
        }
        JSObject userData = new JSObject();
        userData.put("token", googleSignInAccount.getIdToken());
        userData.put("name", googleSignInAccount.getDisplayName());
        return userData;
    }
}
