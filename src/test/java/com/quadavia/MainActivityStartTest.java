/*
 * Checks which views MainActivity builds at start: with no stored user a single pane holding the
 * login controller, and once a user file exists and the login has been restored, the menu in pane
 * 0 with Home beside it. Each activity is built with Robolectric and the main looper is idled so
 * posted work runs before the checks. Each activity is then paused, stopped and destroyed before
 * the next one is built.
 */
package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quadavia.Controllers.HomeController;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.MenuController;
import com.quadavia.Controllers.Sync.WishUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void startShowsLoginWithoutUserAndMenuWithHomeForStoredUser() throws Exception {
        new AppHost(); // a freshly installed app
        ActivityController<MainActivity> loggedOut = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loggedOut.get().panesDelegate.getNumPanes());
        assertTrue(loggedOut.get().getFragment(0).controller instanceof LoginController);
        loggedOut.pause().stop().destroy();

        // Writes the user file a sign-in leaves and restores the login before the activity is
        // built, as happens at an app start.
        WishUser user = WishUser.createEmptyUserWithID("u1");
        user.setName("Ann");
        user.saveToFile(WishUser.getUserFileForMe());
        LoginController.restoreLoginAtAppStart();
        ActivityController<MainActivity> loggedIn = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loggedIn.get().getFragment(0).controller instanceof MenuController);
        assertTrue(loggedIn.get().getFragment(1).controller instanceof HomeController);
        loggedIn.pause().stop().destroy();
    }
}
