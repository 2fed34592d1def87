package com.quadavia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.StandInTokenService;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadavia.Controllers.API;
import com.quadavia.Controllers.BaseController;
import com.quadavia.Controllers.ControllerHub;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.MenuController;
import com.quadavia.Model.Loader;
import com.quadavia.Utils.FileUtils;
import com.quadavia.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Hosts the native app in a Robolectric test as a user meets it: the server replacement runs on
 * this machine (one per JVM) and the app's setting points at it; MainActivity starts as the
 * launcher starts it. The app's worker threads run for real, so waits idle the main looper until
 * a condition holds.
 */
public class AppHost {
    public static StubServer server;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    boolean playServices;

    public AppHost() throws Exception {
        this(null);
    }

    /** url: a server replacement already running; null starts one in this JVM. */
    public AppHost(String url) throws Exception {
        // Robolectric keeps the app's statics from test to test, Loader's files directory among
        // them: each test starts from a freshly installed app, nobody signed in.
        File[] files = Loader.getFilesDir().listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            FileUtils.deleteRecursive(files[i]);
        LoginController.restoreLoginAtAppStart();
        if (url == null) {
            if (server == null)
                server = StubServer.start(0);
            url = server.url();
        }
        System.setProperty("quadavia.server", url);
        API.initAPI(new API(url));
    }

    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Signs in with a dummy key the way the login screen's dummy button does, and waits for home. */
    public MainActivity signIn(String key) throws Exception {
        if (activity == null)
            start();
        ((LoginController) ControllerHub.getController(LoginController.arguments())).signInDummy(key);
        waitUntil("home after sign-in", () -> controllerIn(0) instanceof MenuController);
        return activity;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, its clock going on with the real one so the
     * app's delayed main-thread tasks keep time with its worker threads; fails after ten seconds.
     */
    public void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    public BaseController controllerIn(int pane) {
        return activity.getFragment(pane) == null ? null : activity.getFragment(pane).controller;
    }

    /** The shown view in the tree whose text is the given one, or null. */
    public static View viewWithText(View view, CharSequence text) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public View viewWithText(CharSequence text) {
        return viewWithText(activity.getWindow().getDecorView(), text);
    }

    /** Ends the activity and drops the socket, so nothing of this test reaches the next one. */
    public void close() {
        if (controller != null)
            controller.pause().stop().destroy();
        WishExploreApp.getSyncService().disconnectSocket();
        idle();
        // Play services' client unbinds its token service 5 s after use: so the next test binds its own.
        if (playServices)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Clicks the shown view with this text, or the first clickable view that holds it. */
    public void click(CharSequence text) throws Exception {
        waitUntil("a view showing " + text, () -> viewWithText(text) != null);
        View view = viewWithText(text);
        while (!view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        idle();
    }

    public Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sets this machine up with the Play Store and, unless storeOnly, Google Play services, whose
     * token service is its stand-in (StandInTokenService).
     */
    public void installGooglePlayServices(boolean storeOnly) {
        playServices = true;
        String[] names = storeOnly ? new String[] { "com.android.vending" } : new String[] { "com.android.vending", "com.google.android.gms" };
        for (String name : names) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] { ShadowGoogleSignatureVerifier.STAND_IN };
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(context().getPackageManager()).installPackage(info);
        }
        if (!storeOnly) {
            ComponentName tokenService = new ComponentName("com.google.android.gms", "com.google.android.gms.auth.GetToken");
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(tokenService), tokenService, new StandInTokenService(context()));
        }
    }

    /** The message of the latest alert dialog, or null. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** A call to the server replacement's REST API as another device; an error answer gets its "code". */
    public static JsonObject serverCall(String method, String path, String session, String devid, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.url() + "/v1/" + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("X-Device-ID", devid);
        if (session != null)
            http.setRequestProperty("X-Session", session);
        if (body != null) {
            http.setDoOutput(true);
            http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
        JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        if (http.getResponseCode() >= 400)
            answer.addProperty("code", http.getResponseCode());
        return answer;
    }
}
