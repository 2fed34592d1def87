// Stand-in for Login with Amazon's sign-in entry points (the SDK is not served). authorize opens
// the stand-in sign-in page (StandInSignInActivity) and returns at once; the outcome reaches the
// request context's listener when the app comes back. signOut keeps no sign-in here, so it only
// answers success.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.content.Intent;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public class AuthorizationManager {
    public static void authorize(AuthorizeRequest request) {
        StandInSignInActivity.request = request;
        Context context = request.context.getContext();
        context.startActivity(new Intent(context, StandInSignInActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        listener.onSuccess(null);
    }
}
