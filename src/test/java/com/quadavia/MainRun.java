/*
 * Command-line harness that runs as a single test. It optionally sets resource qualifiers, stores
 * a signed-in user, or signs in at a live server, then builds MainActivity, prints every text on
 * its screen and saves a PNG of the decor view. With -Dkey the AppHost sign-in replaces the plain
 * Robolectric build; otherwise the activity starts as from the launcher.
 */
package com.quadavia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.ProfileController;
import com.quadavia.Controllers.Sync.WishUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app (WishExploreApp, then MainActivity as the launcher does), prints the texts its
 * screen shows and writes a PNG of it:
 * mvn -B -q -o test -Dtest=MainRun -Dsurefire.failIfNoSpecifiedTests=false [-Duser=NAME] [-Dkey=KEY] [-Dpng=FILE] [-Dqualifiers=w800dp-h600dp]
 * -Duser stores a signed-in user of that name first (files/me.user/user.json), as a sign-in left it.
 * -Dkey signs in with that dummy key at the server that -Dquadavia.server names, as the login
 * screen's dummy button does, and waits until the menu shows the app online.
 */
@RunWith(RobolectricTestRunner.class)
public class MainRun {
    @Test
    public void run() throws Exception {
        // Set before any activity is built, so its layout and resources use these qualifiers.
        if (System.getProperty("qualifiers") != null)
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        String name = System.getProperty("user");
        if (name != null) {
            // The ID is u- plus the lowercased name, so -Duser=Ann stores ID u-ann with name Ann.
            WishUser user = WishUser.createEmptyUserWithID("u-" + name.toLowerCase());
            user.setName(name);
            user.saveToFile(WishUser.getUserFileForMe());
            LoginController.restoreLoginAtAppStart();
        }
        MainActivity activity;
        if (System.getProperty("key") != null) {
            AppHost host = new AppHost(System.getProperty("quadavia.server"));
            activity = host.signIn(System.getProperty("key"));
            if (activity.getTopFragment().controller instanceof ProfileController)
                activity.onBackPressed(); // the profile that a first sign-in opens
            // Waits until some view shows the online text, so the printed screen is the connected
            // state.
            host.waitUntil("online", () -> host.viewWithText(activity.getString(R.string.online)) != null);
        } else {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        AppHost.collectTexts(screen, texts);
        // The multiline pattern drops empty lines, so two texts separated by a blank line print on
        // consecutive lines.
        System.out.print(texts.toString().replaceAll("(?m)^\n", ""));
        // The decor view is already laid out at this point; its width and height size the bitmap
        // it draws into.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/main-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 makes no difference to the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
