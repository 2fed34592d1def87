/*
 * Signs the user in with Login with Amazon and reports the access token and user name to the
 * waiting plugin call, or signs the user out. One static RequestContext is shared between login
 * and WeNativePlugin.handleOnResume, which forwards onResume to it while a login is running. Each
 * outcome of login (error, success, cancel or a thrown exception) sets the context back to null,
 * so the next login builds a fresh context and registers a fresh listener.
 */
package com.quadavia.weplugin;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.PluginCall;

class AmazonLogin {
    public static RequestContext requestContext;

    AmazonLogin() {
    }

    public static void login(WeNativePlugin weNativePlugin, final PluginCall pluginCall) {
        try {
            Context applicationContext = weNativePlugin.getContext().getApplicationContext();
            // Reuses a context left over from a login that has not finished yet; otherwise a new
            // one is created from the application context.
            if (requestContext == null) {
                requestContext = RequestContext.create(applicationContext);
            }
            final Scope[] scopes = {ProfileScope.profile()};
            requestContext.registerListener(new AuthorizeListener() {
                @Override
                public void onError(AuthError authError) {
                    pluginCall.reject(authError.getLocalizedMessage());
                    AmazonLogin.requestContext = null;
                }

                @Override
                public void onSuccess(AuthorizeResult authorizeResult) {
                    String accessToken = authorizeResult.getAccessToken();
                    User user = authorizeResult.getUser();
                    // A result without a token is rejected even if it carries a user. With a
                    // token, the name is added only when a user is present, so JS may receive an
                    // object that holds the token alone.
                    if (accessToken != null) {
                        JSObject userData = new JSObject();
                        userData.put("token", accessToken);
                        if (user != null) {
                            userData.put("name", user.getUserName());
                        }
                        pluginCall.resolve(userData);
                    } else {
                        pluginCall.reject("internal error: no token");
                    }
                    AmazonLogin.requestContext = null;
                }

                @Override
                public void onCancel(AuthCancellation authCancellation) {
                    pluginCall.reject(authCancellation.getDescription());
                    AmazonLogin.requestContext = null;
                }
            });
            // Returns before the user decides; the outcome arrives later through the listener
            // registered above.
            AuthorizationManager.authorize(new AuthorizeRequest.Builder(requestContext).addScopes(scopes).build());
        } catch (Exception e) {
            pluginCall.reject(e.getLocalizedMessage());
            requestContext = null;
        }
    }

    public static void logout(WeNativePlugin weNativePlugin) {
        try {
            // Sign-out runs through callbacks that ignore the outcome, so callers learn nothing
            // about a failure, and amazonLogout resolves as soon as this returns.
            AuthorizationManager.signOut(weNativePlugin.getContext().getApplicationContext(), new Listener<Void, AuthError>() {
                @Override
                public void onError(AuthError authError) {
                }

                @Override
                public void onSuccess(Void unused) {
                }
            });
        } catch (Exception e) {
            Logger.error("Error in googleLogout", e);
        }
    }
}
