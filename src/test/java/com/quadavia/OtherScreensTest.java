/*
 * Robolectric tests for two screens reached from home: the crop screen and the empty view. Each
 * test signs a fresh user in at home through AppHost, drives the screen, and checks its result.
 * The crop test takes the intent the app queues for a result and builds CropImageActivity from it
 * by hand. tearDown closes the host after every test.
 */
package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.quadavia.Controllers.BaseController;
import com.quadavia.Controllers.EmptyViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /**
     * Static, so the count survives the new instance JUnit builds for each test, giving user names
     * other1, other2 and so on.
     */
    static int users;
    final AppHost host;

    public OtherScreensTest() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    void signInAtHome() throws Exception {
        host.signInAtHome("other" + ++users); // a new user each test: the server keeps what others stored
    }

    @Test
    public void cropScreenRotatesAndSavesTheCroppedPart() throws Exception {
        signInAtHome();
        File src = new File(host.activity.getCacheDir(), "cropSrc.png");
        File dst = new File(host.activity.getCacheDir(), "cropDst.jpg");
        try (FileOutputStream out = new FileOutputStream(src)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BaseController home = host.controllerIn(1);
        // With a null source Uri, the assertNull below proves that nothing was queued to start.
        CropImageActivity.start(home, 7, null, Uri.fromFile(dst), false, 0); // nothing to crop: no start
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        CropImageActivity.start(home, 7, Uri.fromFile(src), Uri.fromFile(dst), false, 0);
        // The intent the app passed to startActivityForResult is taken off the host activity's
        // queue and used to build the crop screen directly.
        Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;

        ActivityController<CropImageActivity> crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup();
        assertTrue(crop.get().onOptionsItemSelected(new RoboMenuItem(CropImageActivity.MENU_ROTATE)));
        crop.get().getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
        // decodeFile gives null when the crop wrote nothing readable, and the width check would
        // then fail with a NullPointerException.
        Bitmap saved = BitmapFactory.decodeFile(dst.getPath());
        assertTrue(saved.getWidth() <= 100); // the crop box kept inside the rotated 100 x 200 picture
        // The crop activity is wound down so that it does not outlive the test.
        crop.pause().stop().destroy();
    }

    @Test
    public void emptyViewShowsItsHint() throws Exception {
        signInAtHome();
        host.activity.replaceMainFragment(EmptyViewController.arguments());
        host.idle();
        // Position 1 held the home controller after signInAtHome, and the replacement must now
        // stand there.
        assertTrue(host.controllerIn(1) instanceof EmptyViewController);
        assertNotNull(host.viewWithText("Dieser View ist leer / Empty view"));
    }
}
