// Stand-in for the sign-in manager of Amazon's older login API (com.amazon.identity.auth.device,
// not served by any registry); written from the app's callers (LoginController). The sign-in service
// is this machine: the accounts are the Android accounts of type com.amazon.account, and a token is
// "Atza|" + base64url({"user_id":"amzn1.account." + name,"name":...,"email":name}).
package com.amazon.identity.auth.device.authorization.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.shared.APIListener;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * getToken answers with the token of the account the user authorised this app for, or with a
 * Bundle without a token when there is none. authorize lets the user pick one of the accounts in a
 * dialog over the activity given to the constructor, or turn it down. Listeners are called on a
 * worker thread.
 */
public class AmazonAuthorizationManager {
    static final String ACCOUNT_TYPE = "com.amazon.account";
    private static final String PREFS = "amazon_authorization";
    private static final String PREF_ACCOUNT = "account";
    private static final Executor worker = Executors.newSingleThreadExecutor();

    private final Context context;

    /**
     * The options Bundle is ignored, and no API key is read or checked here. The SDK's manager
     * reads the app's API key when it is built and throws IllegalArgumentException when that key
     * is invalid. Here only a null context throws.
     */
    public AmazonAuthorizationManager(Context context, Bundle options) {
        if (context == null) throw new IllegalArgumentException("no context");
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void getToken(String[] scopes, final APIListener listener) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Bundle result = new Bundle();
                try {
                    String name = prefs().getString(PREF_ACCOUNT, null);
                    for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
                        if (account.name.equals(name)) result.putString(AuthzConstants.BUNDLE_KEY.TOKEN.val, token(context, account));
                    }
                } catch (SecurityException e) {
                    listener.onError(new AuthError("accounts not readable: " + e.getMessage()));
                    return;
                }
                listener.onSuccess(result);
            }
        });
    }

    /** The stand-in access token of an account; the newer API's sign-in page issues it too. */
    public static String token(Context context, Account account) {
        String displayName = AccountManager.get(context).getUserData(account, "name");
        JsonObject payload = new JsonObject();
        payload.addProperty("user_id", "amzn1.account." + account.name);
        payload.addProperty("name", displayName != null ? displayName : account.name);
        payload.addProperty("email", account.name);
        return "Atza|" + Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public void authorize(String[] scopes, Bundle options, final AuthorizationListener listener) {
        final Account[] accounts;
        try {
            accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        } catch (SecurityException e) {
            report(listener, new AuthError("accounts not readable: " + e.getMessage()));
            return;
        }
        if (accounts.length == 0 || !(context instanceof Activity)) {
            report(listener, new AuthError(accounts.length == 0 ? "no Amazon account on this device" : "sign-in needs an activity"));
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String[] names = new String[accounts.length];
                for (int i = 0; i < accounts.length; i++) names[i] = accounts[i].name;
                new AlertDialog.Builder(context)
                        .setTitle("Sign in with an Amazon account")
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs().edit().putString(PREF_ACCOUNT, accounts[which].name).apply();
                                worker.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSuccess(new Bundle());
                                    }
                                });
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                worker.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onCancel(new Bundle());
                                    }
                                });
                            }
                        })
                        .show();
            }
        });
    }

    private void report(final APIListener listener, final AuthError error) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }
}
