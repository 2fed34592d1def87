/*
 * Tests of the own profile that a first sign-in opens: the name field, renaming, a rename after
 * this device's session was deleted, and pictures from the gallery or camera with their upload and
 * removal. Each test signs in a user named after the test method, waits for the profile on top and
 * for the first sync, then drives the screen. Results are checked in local storage and on the
 * server, through AppHost.Device calls with the current session ticket. The gallery, camera and
 * crop activities the app starts for results are taken off Robolectric's queue and answered by
 * hand.
 */
package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.google.gson.JsonParser;
import com.quadavia.Controllers.API;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.ProfileController;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.Model.ItemID;
import com.quadavia.Utils.ImageSelector;
import com.quadavia.Utils.MyThreads;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

/** Profile jobs (J-PROFILE-*): the own profile that a first sign-in opens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    @Rule
    public TestName test = new TestName();
    final AppHost host;
    /**
     * Set by signIn to "ann-" plus the test method's name, so no two tests share a user on the
     * server.
     */
    String name;
    /**
     * Kept from signIn so a test can still look at the profile's list after the activity was
     * paused and resumed.
     */
    ProfileController profile;

    public ProfileJobsTest() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    void signIn() throws Exception {
        name = "ann-" + test.getMethodName();
        host.signIn(name);
        host.waitUntil("profile", () -> host.activity.getTopFragment().controller instanceof ProfileController);
        profile = (ProfileController) host.activity.getTopFragment().controller;
        host.waitForFirstSync(); // until it ends, the server's (empty) data replaces what is set here
    }

    static String nameOnServer(String session) throws Exception {
        // Reads users/me with the given session and returns its "name" field; the call fails if
        // that field is missing.
        return AppHost.Device.withSession(session).call("GET", "users/me", null).getAsJsonObject().get("name").getAsString();
    }

    View onTop(String text) {
        // Searches only the top fragment's view, so text in the menu or in screens below it is not
        // found.
        return AppHost.viewWithText(host.activity.getTopFragment().getView(), text);
    }

    void rename(String newName) {
        ((EditText) onTop(name)).setText(newName);
        host.activity.getTopFragment().getView().findViewById(R.id.actionbar_done).performClick();
    }

    @Test
    public void theOwnProfileShowsTheNameAndAFirstUseHint() throws Exception {
        signIn();
        assertNotNull(onTop(host.activity.getString(R.string.ftu_profile_hint)));
        assertTrue(onTop(name) instanceof EditText);

        // A user of whom nothing is stored gives the own profile.
        host.activity.onBackPressed();
        // The back press has closed the first-sign-in profile, and this opens a profile for a user
        // id with nothing stored on top of what remains.
        host.activity.showFragment(host.activity.getTopFragment(), ProfileController.arguments(WishUser.createEmptyUserWithID("unstored")));
        host.waitUntil("own profile", () -> onTop(name) instanceof EditText);
    }

    @Test
    public void renamingSavesTheNameOnTheServerAndClosesTheProfile() throws Exception {
        signIn();
        rename("Ann Lee");
        host.waitUntil("closed", () -> !(host.activity.getTopFragment().controller instanceof ProfileController));
        // The new name must agree in three places: on the server, in the user loaded locally with
        // a null id, and in the menu.
        assertEquals("Ann Lee", nameOnServer(API.getTicketID()));
        assertEquals("Ann Lee", WishUser.loadWithID(null).getName());
        assertNotNull(host.viewWithText("Ann Lee")); // in the menu
    }

    @Test
    public void renamingFailsWhenThisDeviceWasSignedOutElsewhere() throws Exception {
        signIn();
        // The same user signs in as a second device and deletes this device's session, so this
        // device's ticket no longer works.
        AppHost.Device other = new AppHost.Device(name);
        other.call("DELETE", "sessions/" + API.getCurrentDevID(), null);
        rename("Ann Lee");
        host.waitUntil("refusal", () -> "Cannot save".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(host.activity.getTopFragment().controller instanceof ProfileController);
        // The server is read through the other device's session, because this device's session is
        // gone; the old name must still stand.
        assertEquals(name, nameOnServer(other.session));

        // The re-login dialog: the user leaves before the sign-out's server call ends, then comes back to the profile.
        String error401 = host.activity.getString(R.string.error_401);
        host.waitUntil("re-login dialog", () -> error401.equals(AppHost.dialogMessage()));
        // Parks a job on the network worker until the latch opens, to keep the sign-out's server
        // call from ending while the activity is paused.
        CountDownLatch left = new CountDownLatch(1);
        MyThreads.networkWorker.schedule(() -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                // Runnable cannot throw a checked exception, so an interrupted wait is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        // Confirming the dialog starts the sign-out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // The order is pause, then open the latch, then wait for the signed-out state, then
        // resume, so the sign-out ends while the activity is paused.
        host.controller.pause();
        left.countDown();
        host.waitUntil("signed out", () -> LoginController.getLoggedInUser() == null);
        host.controller.resume();
        host.idle();
        // A negative position would mean the name cell is gone from the profile's list after
        // coming back.
        assertTrue(profile.listAdapter.getCellPositionByTag("name") >= 0);
    }

    /** Taps the picture and picks an entry of its menu. */
    void pictureMenu(int entry) {
        View picture = host.activity.getTopFragment().getView().findViewById(R.id.image);
        // Walks up from the image to the first ancestor with a click listener, which must exist,
        // or the walk fails at the top of the view tree.
        while (!picture.hasOnClickListeners())
            picture = (View) picture.getParent();
        picture.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the entry whose id is the given ImageSelector
        // request code, so menu item ids and those request codes must match.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(entry));
        host.idle();
    }

    static void writeJpeg(OutputStream out) throws Exception {
        // A 40 x 30 JPEG. The stream is closed here, so callers hand over a fresh stream they no
        // longer need.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** Answers the crop screen the app starts as a user would: Done. */
    void crop() {
        Intent cropIntent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // The profile picture is always cropped with the circle option, which the app passes in
        // this extra.
        assertTrue(cropIntent.getBooleanExtra("circleCrop", false));
        ActivityController<CropImageActivity> crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup();
        crop.get().getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
        // The crop screen's result intent is delivered to the host activity by hand, as if the
        // crop screen had returned to it.
        shadowOf(host.activity).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop.get()).getResultIntent());
        crop.destroy();
        host.idle();
    }

    boolean pictureOnServer() throws Exception {
        String me = LoginController.getLoggedInUserID();
        // Asks users/info for a single id and checks whether the first user object in the answer
        // has a "thumbnail".
        return AppHost.Device.withSession(API.getTicketID()).call("POST", "users/info", JsonParser.parseString("{\"ids\":[\"" + me + "\"]}"))
                .getAsJsonObject().getAsJsonArray("users").get(0).getAsJsonObject().has("thumbnail");
    }

    /** Picks a photo in the gallery and crops it. */
    void pictureFromGallery() throws Exception {
        pictureMenu(ImageSelector.REQUEST_PIC_SELECT);
        // Started only peeks at the queued intent, so the intent stays queued until answer() takes
        // it.
        Started gallery = new Started(host);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        writeJpeg(new FileOutputStream(photo));
        // The gallery's answer carries the photo's file Uri as its data, and the app then starts
        // the crop screen, which crop() answers.
        gallery.answer(new Intent().setData(Uri.fromFile(photo)));
        crop();
        assertTrue(ItemID.profileJpgItemID(null).fileExists());
    }

    @Test
    public void aPictureFromTheGalleryIsCroppedStoredAndUploaded() throws Exception {
        signIn();
        pictureFromGallery();
        WishExploreApp.getSyncService().startSyncUser(null, 0); // the sync the change starts in 10 s, now
        host.waitUntil("upload", this::pictureOnServer);

        // Removal deletes the local file at once, but the server keeps the picture until a later
        // sync.
        pictureMenu(ImageSelector.REQUEST_PIC_REMOVE);
        assertFalse(ItemID.profileJpgItemID(null).fileExists());
        WishExploreApp.getSyncService().startSyncUser(null, 0);
        host.waitUntil("removed on the server", () -> !pictureOnServer());
    }

    @Test
    public void theFirstUseKeepsAPictureSetBeforeARename() throws Exception {
        signIn();
        pictureFromGallery();
        rename("Ann Lee");
        host.waitUntil("closed", () -> !(host.activity.getTopFragment().controller instanceof ProfileController));
        assertFalse(WishUser.loadWithID(null).dirtyItems.hasDirtyItems()); // as the first sync left it
        WishExploreApp.getSyncService().startSyncUser(null, 0);
        host.waitUntil("upload", this::pictureOnServer);
        assertTrue(ItemID.profileJpgItemID(null).fileExists());
        assertEquals("Ann Lee", nameOnServer(API.getTicketID()));
    }

    @Test
    public void aPhotoFromTheCameraBecomesTheProfilePicture() throws Exception {
        signIn();
        // Android starts the manifest's file provider for the camera app; Robolectric doesn't.
        Robolectric.buildContentProvider(GenericFileProvider.class)
                .create(host.activity.getPackageManager().resolveContentProvider("com.quadavia.provider", PackageManager.GET_META_DATA));
        // The first camera attempt is cancelled, with no data, and must not lead to a crop screen.
        pictureMenu(ImageSelector.REQUEST_CAMERA_PIC);
        Intent cancelled = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        shadowOf(host.activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult()); // no crop screen

        pictureMenu(ImageSelector.REQUEST_CAMERA_PIC);
        Started camera = new Started(host);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent names the output Uri from the file provider. The test writes the photo
        // there, as a camera app would, and answers with an empty intent.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(host.activity.getContentResolver().openOutputStream(output));
        camera.answer(new Intent());
        crop();
        assertTrue(ItemID.profileJpgItemID(null).fileExists());
    }

    /** An activity the app started for a result, answered with RESULT_OK. */
    static class Started {
        final AppHost host;
        final Intent intent;

        Started(AppHost host) {
            this.host = host;
            // Peeks rather than takes, so the intent can be checked before answer() removes it
            // from the queue.
            intent = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        }

        void answer(Intent data) {
            // The intent is taken off the queue here, so each started activity is consumed once,
            // and idle then runs the app's reaction to the result.
            shadowOf(host.activity).receiveResult(shadowOf(host.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
            host.idle();
        }
    }
}
