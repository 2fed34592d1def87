/*
 * Capacitor plugin "WeNative" that answers JavaScript calls for app and locale data, fetching a
 * URL as text, shared text, Google and Amazon login, and SQLite statements run by a SQLitePlugin.
 * Shared text arrives through handleOnNewIntent and is queued in sharedItems. From there it goes
 * out one item at a time, a second apart, to every kept-alive call registered through
 * getSharedItems. Google login finishes through the activity-result callback, while Amazon login
 * resolves inside AmazonLogin's listener. Several methods resolve fixed values or do nothing.
 */
package com.quadavia.weplugin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.nolanlawson.cordova.sqlite.SQLitePlugin;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "WeNative")
public class WeNativePlugin extends Plugin {
    /**
     * The listeners registered through getSharedItems, like the queued items, belong to this
     * plugin instance.
     */
    List<PluginCall> sharedItemsCalls = new ArrayList<>();
    private final WeNative implementation = new WeNative();
    public final SQLitePlugin sqlPlugin = new SQLitePlugin();
    List<String> sharedItems = new ArrayList<>();

    @Override
    public void load() {
        super.load();
        // Initialised once on load, before any execSQLite call can reach it.
        this.sqlPlugin.init(this.bridge.getContext());
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Non-null only while an Amazon login is pending, because AmazonLogin clears it on every
        // outcome.
        if (AmazonLogin.requestContext != null) {
            AmazonLogin.requestContext.onResume();
        }
    }

    @PluginMethod
    public void echo(PluginCall pluginCall) {
        String value = pluginCall.getString("value");
        JSObject result = new JSObject();
        result.put("value", this.implementation.echo(value));
        pluginCall.resolve(result);
    }

    @PluginMethod
    public void getAppData(PluginCall pluginCall) {
        try {
            pluginCall.resolve(WeNativeGeneralImpl.getAppData(this));
        } catch (Exception e) {
            pluginCall.reject(e.getLocalizedMessage());
        }
    }

    @PluginMethod
    public void getLocalizationData(PluginCall pluginCall) {
        try {
            pluginCall.resolve(WeNativeGeneralImpl.getLocalizationData(this));
        } catch (Exception e) {
            pluginCall.reject(e.getLocalizedMessage());
        }
    }

    @PluginMethod
    public void fetchAsString(PluginCall pluginCall) {
        try {
            String url = pluginCall.getString("url");
            // A missing or empty url is rejected with "empty url" before any network work starts.
            if (url == null || url.isEmpty()) {
                throw new Exception("empty url");
            }
            JSObject result = new JSObject();
            result.put("response", Utils.fetchAsString(url));
            pluginCall.resolve(result);
        } catch (Exception e) {
            pluginCall.reject(e.getLocalizedMessage());
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        String action = intent.getAction();
        String type = intent.getType();
        // Only plain-text ACTION_SEND shares are handled; other intents only reach the superclass.
        if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type)) {
            AppCompatActivity activity = this.bridge.getActivity();
            // When the activity is not the root of its task, the intent is restarted in a new task
            // and this activity is finished, and nothing is queued here.
            if (activity != null && !activity.isTaskRoot()) {
                // Relaunch the share intent in a new task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                activity.finish();
                return;
            }
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            // The text is queued even when the extra is missing, and the first delivery waits one
            // second.
            this.sharedItems.add(text);
            pumpSharedItemsDelayed(1000L);
        }
    }

    @PluginMethod(returnType = "callback")
    public void getSharedItems(PluginCall pluginCall) {
        // Each call stays registered and kept alive, so it is resolved again for every later item;
        // nothing ever removes a call from this list.
        sharedItemsCalls.add(pluginCall);
        pluginCall.setKeepAlive(true);
        pumpSharedItems();
    }

    private void pumpSharedItemsDelayed(long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                WeNativePlugin.this.pumpSharedItems();
            }
        }, delayMillis);
    }

    private void pumpSharedItems() {
        // With no listener the items stay queued until the next getSharedItems call pumps again.
        if (sharedItemsCalls.isEmpty() || this.sharedItems.isEmpty()) {
            return;
        }
        String url = this.sharedItems.remove(0);
        JSObject sharedItem = new JSObject();
        sharedItem.put("url", url);
        sharedItem.put("listeners", sharedItemsCalls.size());
        for (PluginCall pluginCall : sharedItemsCalls) {
            pluginCall.resolve(sharedItem);
        }
        if (this.sharedItems.isEmpty()) {
            return;
        }
        // Remaining items follow one second apart: with three queued, the first goes out now, the
        // second after 1 s and the third after 2 s.
        pumpSharedItemsDelayed(1000L);
    }

    @PluginMethod
    public void getContactsPermissionState(PluginCall pluginCall) {
        JSObject result = new JSObject();
        // The contacts methods give fixed answers: the permission state is always "restricted" and
        // getContacts resolves an empty object.
        result.put("permissionState", "restricted");
        pluginCall.resolve(result);
    }

    @PluginMethod(returnType = "none")
    public void listenContacts(PluginCall pluginCall) {
    }

    @PluginMethod
    public void getContacts(PluginCall pluginCall) {
        pluginCall.resolve(new JSObject());
    }

    @PluginMethod
    public void googleLogin(PluginCall pluginCall) {
        GoogleLogin.login(this, pluginCall);
    }

    @ActivityCallback
    protected void googleSignInResult(PluginCall pluginCall, ActivityResult activityResult) {
        GoogleLogin.signInResult(pluginCall, activityResult);
        // startActivityForResult saved the call so it could outlive the activity switch, and
        // releasing it after the result frees it.
        this.bridge.releaseCall(pluginCall);
    }

    @PluginMethod(returnType = "none")
    public void googleLogout(PluginCall pluginCall) {
        try {
            // A "none" return type gets no result; sign-out errors are only logged.
            GoogleLogin.logout(this);
        } catch (Exception e) {
            Logger.error("Error in googleLogout", e);
        }
    }

    @PluginMethod
    public void amazonLogin(PluginCall pluginCall) {
        try {
            AmazonLogin.login(this, pluginCall);
        } catch (Exception e) {
            pluginCall.reject(e.getLocalizedMessage());
        }
    }

    @PluginMethod
    public void amazonLogout(PluginCall pluginCall) {
        try {
            AmazonLogin.logout(this);
            // Resolves at once, without waiting for the Amazon sign-out outcome.
            pluginCall.resolve();
        } catch (Exception e) {
            pluginCall.reject(e.getLocalizedMessage());
        }
    }

    @PluginMethod(returnType = "none")
    public void onUser(PluginCall pluginCall) {
    }

    @PluginMethod
    public void execSQLite(PluginCall pluginCall) {
        // The call is passed on unchanged to SQLitePlugin.execute.
        this.sqlPlugin.execute(pluginCall);
    }

    @PluginMethod(returnType = "none")
    public void syncDone(PluginCall pluginCall) {
    }
}
