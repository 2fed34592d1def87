package com.quadavia;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
    final AppHost host;

    public ServerConnectionTest() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void dummyKeySignInConnectsTheSocketAndTheMenuShowsOnline() throws Exception {
        host.signIn("ann");
        host.waitUntil("socket", () -> WishExploreApp.getSyncService().isConnected());
        host.activity.onBackPressed(); // the profile that a first sign-in opens
        host.waitUntil("menu online", () -> host.viewWithText(host.activity.getString(R.string.online)) != null);
        assertNotNull(host.viewWithText("ann"));
    }
}
