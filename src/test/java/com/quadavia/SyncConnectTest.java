/*
 * Tests the live connection to the sync server and the menu's own profile row. frontListing starts
 * a local HTTP server at the address the app reads from API.serverSetting. That server answers
 * every path with a config listing one server URL, and it holds ticket requests on ticketGate
 * before refusing them, so a test sees the connecting state first and the refusal second. The
 * tests read the state strings in the menu, the per-user listener count the test server keeps, and
 * SyncService.isConnected, with time advanced on the Robolectric main looper. tearDown opens the
 * gate before it stops both servers.
 */
package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.quadavia.Controllers.API;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.ProfileController;
import com.quadavia.Controllers.Sync.SyncService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** J-SYNC-CONNECT and J-MENU-ME: the socket to the server and the menu's own row. */
@RunWith(RobolectricTestRunner.class)
public class SyncConnectTest {
    final AppHost host;
    /**
     * The app-wide sync service shared by all tests; these tests only read its state.
     */
    final SyncService sync = WishExploreApp.getSyncService();
    /**
     * Null unless a test called frontListing; tearDown stops it only when it exists.
     */
    HttpServer front;
    /**
     * Counts ticket requests that reach the front, so a test can show that the app did or did not
     * ask it for a ticket.
     */
    final AtomicInteger ticketsAsked = new AtomicInteger();
    /**
     * Stays closed until a test or tearDown counts it down; a ticket request waits on it for at
     * most 10 seconds before it is answered.
     */
    final CountDownLatch ticketGate = new CountDownLatch(1);

    public SyncConnectTest() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Released first so that a ticket request still held in the front's handler thread can
        // finish instead of waiting out its 10 seconds.
        ticketGate.countDown();
        host.close();
        if (front != null)
            front.stop(0);
    }

    /**
     * Volatile because the front's handler thread reads it while the test thread may change it, as
     * the retry test does mid-run.
     */
    volatile String listed;

    /**
     * Puts a server in front as the address the app's setting names: its config lists the server
     * given (null: itself); it answers a ticket request (held until ticketGate opens) as a server
     * answers an app version it no longer serves. The app sends nothing to tell its version by.
     */
    void frontListing(String listing) throws Exception {
        listed = listing;
        // Port 0 lets the system choose a free port, which is read back from getAddress.
        front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String url = (listed != null) ? listed : "http://127.0.0.1:" + front.getAddress().getPort();
            byte[] out = ("{\"api\":[{\"url\":\"" + url + "\"}]}").getBytes(StandardCharsets.UTF_8);
            int code = 200;
            // Only the ticket path is held and refused with 400; every other path gets the config
            // with 200.
            if (path.equals("/v1/ticket")) {
                ticketsAsked.incrementAndGet();
                try {
                    ticketGate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // On interrupt the exchange is dropped without an answer.
                    return;
                }
                out = "{\"message\":\"wrong service version\"}".getBytes(StandardCharsets.UTF_8);
                code = 400;
            }
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        front.start();
        // Set after start, once the port is known, and before any sign-in so the app reads the
        // front's address.
        System.setProperty(API.serverSetting, "http://127.0.0.1:" + front.getAddress().getPort());
    }

    String me() {
        return LoginController.getLoggedInUserID();
    }

    ImageView avatarBeside(String text) {
        ImageView image = null;
        // Walks up from the text's view through its parents until one of them contains the image
        // view, which finds the avatar in the same row.
        for (View v = host.viewWithText(text); image == null; v = (View) v.getParent())
            image = v.findViewById(R.id.image);
        return image;
    }

    boolean shows(int stringID) {
        return host.viewWithText(host.activity.getString(stringID)) != null;
    }

    @Test
    public void ticketFromTheListedServerListensWhileViewedAndStopsAfterTheGracePeriod() throws Exception {
        // The front lists the test server, so the app should take its ticket from that server and
        // never from the front, as the zero count below confirms.
        frontListing(AppHost.server.url());
        host.signIn("listener");
        host.activity.onBackPressed(); // the profile that a first sign-in opens
        host.waitUntil("listening", () -> shows(R.string.online) && AppHost.server.listeners(me()) == 1);
        assertEquals(0, ticketsAsked.get());

        // Stands for the menu leaving the screen; listening should end only after a grace period.
        host.controller.pause(); // the menu leaves the screen
        // At 179 seconds the app must still be listening; one more second reaches 180, so the
        // limit is checked on both sides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        // Real time, because the stop-listen travels on a network thread that the looper clock
        // does not drive.
        Thread.sleep(300); // time for a stop-listen sent too early to arrive
        assertEquals(1, AppHost.server.listeners(me()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.waitUntil("stop-listen", () -> AppHost.server.listeners(me()) == 0 && !sync.isConnected());

        // Coming back on screen must start listening again without a new sign-in.
        host.controller.resume();
        host.waitUntil("listening again", () -> shows(R.string.online) && AppHost.server.listeners(me()) == 1);
    }

    @Test
    public void wrongServiceVersionShowsTheToastAndWaitsForRetry() throws Exception {
        frontListing(null); // listed: the front itself
        host.signIn("outdated");
        host.activity.onBackPressed();
        // Connecting is shown while the one ticket request is held at the gate.
        host.waitUntil("connecting", () -> shows(R.string.connecting) && ticketsAsked.get() == 1);
        // Releasing the gate lets the front answer the held request with the wrong-version 400.
        ticketGate.countDown();
        host.waitUntil("waiting for retry", () -> shows(R.string.waitingForRetry));
        assertTrue(ShadowToast.showedToast(host.activity.getString(R.string.error_wrong_service_version)));
        assertFalse(sync.isConnected());

        // Changed while the app waits: the next config the front serves lists the test server, so
        // the retry about 10 seconds later connects, within the 20-second wait.
        listed = AppHost.server.url(); // an up-to-date server: the retry 10 s later connects
        host.waitUntil("online after the retry", 20, () -> shows(R.string.online));
    }

    @Test
    public void sessionEndedOnTheServerShowsTheLoginDialogAndWaitsForRetry() throws Exception {
        host.signIn("expired");
        host.activity.onBackPressed();
        // A non-null lastSyncForMe shows a sync has run, so the session is in use before the
        // server ends it.
        host.waitUntil("first sync", () -> sync.lastSyncForMe != null && shows(R.string.online));
        AppHost.Device other = new AppHost.Device("expired");
        // Another device of the same user ends this app's session on the server, addressed by the
        // app's device ID.
        other.call("DELETE", "sessions/" + API.getCurrentDevID(), null);

        other.put("wish_x", "{\"attrs\":[]}".getBytes(StandardCharsets.UTF_8)); // on-notify: the app syncs
        // The alert is found by its message text, the error_401 string.
        host.waitUntil("401 dialog", () -> AppHost.alertShowing(host.activity.getString(R.string.error_401)) != null);
        host.waitUntil("waiting for retry", () -> shows(R.string.waitingForRetry));
    }

    @Test
    public void menuRowShowsNameAvatarAndStateAndOpensTheProfile() throws Exception {
        AppHost.Device other = new AppHost.Device("pictured");
        // Stored before sign-in, so the app finds a picture on the server and skips opening the
        // profile.
        other.put("jpg_profile", SyncRunTest.jpeg());
        host.signIn("pictured"); // the server has a picture: no profile opens
        host.waitUntil("online", () -> shows(R.string.online));
        // the 40x30 picture, cut square; before it: the initials, then the loading placeholder
        host.waitUntil("picture", () -> avatarBeside("pictured").getDrawable() != null && avatarBeside("pictured").getDrawable().getIntrinsicWidth() == 30);

        host.click("pictured"); // home is the current pane: the tap only brings the menu forward
        // Index 0 is the menu pane, which the first tap brought forward.
        assertEquals(0, host.activity.panesDelegate.panesLayout.getCurrentIndex());
        // With the menu in front, the second tap opens the profile.
        host.click("pictured");
        assertTrue(host.activity.getTopFragment().controller instanceof ProfileController);
    }
}
