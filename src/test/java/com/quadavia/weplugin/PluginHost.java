/*
 * Runs a Robolectric BridgeActivity and stands in for the web side of Capacitor's bridge, so tests
 * can drive WeNative the way the web app would. Because the host subclasses MessageHandler, every
 * answer to a call built by call() passes through sendResponseMessage. There it is stored under
 * the call's callback id before normal delivery continues. answer, resolve and rejection poll that
 * store while running the main looper. settle drains the plugin thread first, and signIn replays a
 * screen the plugin started, pausing and resuming the bridge activity around it. The answers map
 * and the lastId counter are the only state shared between calls.
 */
package com.quadavia.weplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethodHandle;
import com.getcapacitor.PluginResult;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Capacitor's BridgeActivity with the plugins of capacitor.plugins.json, and the web app's part:
 * a call to a WeNative method is a PluginCall made as MessageHandler makes one for a JS call, run
 * by the bridge; each answer is kept as the message the web app would get ({"success", "data"} or
 * {"success": false, "error": {"message"}}). signIn plays the user in a sign-in screen.
 */
public class PluginHost extends MessageHandler {
    public final ActivityController<BridgeActivity> controller;
    public final Bridge bridge;
    /**
     * Keyed by callback id, with a list per id because a kept-alive call can answer many times.
     * The concurrent map and copy-on-write lists let answers be added from the bridge's threads
     * while the test thread polls them.
     */
    private final Map<String, List<String>> answers = new ConcurrentHashMap<>();
    /**
     * Call ids are "1", "2", "3" and so on for each host, so the answers of separate calls never
     * mix.
     */
    private int lastId;

    public PluginHost() {
        // setup() runs the activity through create, start and resume, so its bridge exists before
        // the private constructor hands it to MessageHandler.
        this(Robolectric.buildActivity(BridgeActivity.class).setup());
    }

    private PluginHost(ActivityController<BridgeActivity> controller) {
        // The host itself is the MessageHandler given to each PluginCall built in call(), which is
        // how every resolve and reject of those calls reaches sendResponseMessage below.
        super(controller.get().getBridge(), new WebView(controller.get()), null);
        this.controller = controller;
        this.bridge = controller.get().getBridge();
    }

    public WeNativePlugin plugin() {
        return (WeNativePlugin) bridge.getPlugin("WeNative").getInstance();
    }

    /** The method's return type ("promise", "callback" or "none"); fails for a method WeNative lacks. */
    public String returnType(String method) {
        // Linear search by name; the first handle with a matching name decides.
        for (PluginMethodHandle handle : bridge.getPlugin("WeNative").getMethods()) {
            if (handle.getName().equals(method)) {
                return handle.getReturnType();
            }
        }
        throw new IllegalArgumentException("WeNative has no method " + method);
    }

    /** Calls the method with the JSON options; returns the call's id. */
    public String call(String method, String options) throws Exception {
        // Called only for its check, so an unknown method throws before an id is used up.
        returnType(method);
        String id = String.valueOf(++lastId);
        // The JSObject constructor parses the options string, so malformed JSON throws here.
        // callPluginMethod hands the call to the bridge and may return before the method has run,
        // which is why answers are polled.
        bridge.callPluginMethod("WeNative", method, new PluginCall(this, "WeNative", id, method, new JSObject(options)));
        return id;
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
        // success is true exactly when no errorResult was given, matching the envelope the web app
        // receives.
        PluginResult answer = new PluginResult().put("success", errorResult == null);
        // For example, resolving with {"value":"hi"} stores
        // {"success":true,"data":{"value":"hi"}}, and a reject stores
        // {"success":false,"error":{...}}. A resolve with neither result gives "data":{}.
        answer.put(errorResult == null ? "data" : "error", errorResult != null ? errorResult : successResult != null ? successResult : new PluginResult());
        // Stored as a JSON string snapshot and appended in arrival order, so answer(id, 2) is the
        // second message of a listener call.
        answers.computeIfAbsent(call.getCallbackId(), k -> new CopyOnWriteArrayList<>()).add(answer.toString());
        // Recording comes first, and the normal delivery to the WebView still runs afterwards.
        super.sendResponseMessage(call, successResult, errorResult);
    }

    /** The call's answers so far, as JSON. */
    public List<String> answers(String id) {
        // Returns an empty immutable list while nothing has arrived; otherwise the live list,
        // which can still grow.
        return answers.getOrDefault(id, List.of());
    }

    /** Waits, running the main looper, for the call's n-th answer. */
    public JSObject answer(String id, int n) throws Exception {
        // Polls every 5 ms for up to 10 s. Each round idles the main looper so that work posted to
        // the main thread, such as results, gets to run. The deadline is checked after the idle,
        // so at least one pass always runs.
        for (long end = System.currentTimeMillis() + 10000; answers(id).size() < n; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer to call " + id);
            }
        }
        // n counts from 1: answer(id, 1) reads index 0.
        return new JSObject(answers(id).get(n - 1));
    }

    /** Calls the method and returns what it resolves; fails if it rejects. */
    public JSObject resolve(String method, String options) throws Exception {
        // Only the first answer counts; later answers of the same call are ignored.
        JSObject answer = answer(call(method, options), 1);
        if (!answer.getBool("success")) {
            throw new AssertionError(method + " rejected: " + answer);
        }
        return answer.getJSObject("data");
    }

    /** The message a call rejected with; fails if it resolved. */
    public String rejection(String id) throws Exception {
        JSObject answer = answer(id, 1);
        if (answer.getBool("success")) {
            throw new AssertionError("resolved: " + answer);
        }
        // The error object carries the message the plugin rejected with.
        return answer.getJSObject("error").getString("message");
    }

    /** Waits until the plugin thread has run what was called so far. */
    public void settle() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // The runnable joins the bridge's queue behind everything called so far, so once it sets
        // the flag, that earlier work has run. The following idle then delivers whatever that work
        // posted to the main thread.
        bridge.execute(() -> done.set(true));
        while (!done.get()) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the user in the sign-in screen the last call opened: chooses the account, or backs out
     * when account is null. Google's sign-in Intent (the library's SignInHubActivity) is answered
     * by the stand-in for Play services' screen behind it.
     */
    public void signIn(String account) throws Exception {
        // Settling first makes sure the plugin method has already started its screen.
        settle();
        BridgeActivity activity = controller.get();
        // Takes the next started intent off Robolectric's queue, so each sign-in consumes exactly
        // one intent.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        String target = started.getComponent().getClassName();
        boolean google = target.equals(SignInHubActivity.class.getName());
        Class<? extends Activity> screen = google ? com.google.android.gms.auth.api.signin.StandInSignInActivity.class : Class.forName(target).asSubclass(Activity.class);
        // Pausing before the screen opens and resuming after it finishes mirrors a real switch
        // between screens for the bridge activity.
        controller.pause();
        // setup() creates the screen with the started intent. It must be a ListActivity whose
        // items are account names.
        ListActivity page = (ListActivity) Robolectric.buildActivity(screen, started).setup().get();
        // A screen can finish during creation (for example with nothing to offer), in which case
        // the user is not played at all.
        if (!page.isFinishing() && account == null) {
            page.onBackPressed();
        } else if (!page.isFinishing()) {
            ListAdapter items = page.getListAdapter();
            int position = 0;
            // The account must be in the list; the search has no end check.
            while (!items.getItem(position).equals(account)) {
                position++;
            }
            // A null view is passed, and the position doubles as the item id.
            page.getListView().performItemClick(null, position, position);
        }
        ShadowActivity shadowPage = shadowOf(page);
        // Only the Google flow's result is handed back to the bridge activity as an activity
        // result; other screens' result codes are not passed on here.
        if (google) {
            shadowOf(activity).receiveResult(started, shadowPage.getResultCode(), shadowPage.getResultIntent());
        }
        controller.resume();
    }
}
