package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.quadavia.Controllers.BaseController;
import com.quadavia.Controllers.EmptyViewController;
import com.quadavia.Controllers.ShowItemsController;
import com.quadavia.Model.AttrIDs;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.WishBase;
import com.quadavia.Model.WishDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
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
        CropImageActivity.start(home, 7, null, Uri.fromFile(dst), false, 0); // nothing to crop: no start
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        CropImageActivity.start(home, 7, Uri.fromFile(src), Uri.fromFile(dst), false, 0);
        Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;

        ActivityController<CropImageActivity> crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup();
        assertTrue(crop.get().onOptionsItemSelected(new RoboMenuItem(CropImageActivity.MENU_ROTATE)));
        crop.get().getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(dst.getPath());
        // the crop box (80% of 200 x 100, i.e. 160 x 80) kept inside the rotated 100 x 200 picture
        assertEquals(100, saved.getWidth());
        assertEquals(80, saved.getHeight());
        crop.pause().stop().destroy();
    }

    @Test
    public void showItemsDialogListsTheItemsWithTheirTitles() throws Exception {
        signInAtHome();
        WishDB.Access access = WishDB.writeLock("test", false);
        ItemID wishID = ItemID.generateNewID(null, ItemID.wishType);
        try {
            WishBase wish = wishID.loadWishBase(true, access);
            wish.setExistingAttrValue(AttrIDs._title, "Green scarf");
            wish.save(access);
        } finally {
            access.unlock();
        }
        // as the menu's conflict dialog makes it
        ShowItemsController items = new ShowItemsController(R.string.title_conflicts);
        items.addItem(ItemID.rootItemID(null));
        items.addItem(wishID);
        items.createDialogClickListener(host.activity).onClick(null);
        host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(AppHost.viewWithText(dialog.getWindow().getDecorView(), "Green scarf"));
        assertNotNull(AppHost.viewWithText(dialog.getWindow().getDecorView(), host.activity.getString(R.string.title_root_list)));
    }

    @Test
    public void emptyViewShowsItsHint() throws Exception {
        signInAtHome();
        host.activity.replaceMainFragment(EmptyViewController.arguments());
        host.idle();
        assertTrue(host.controllerIn(1) instanceof EmptyViewController);
        assertNotNull(host.viewWithText("Dieser View ist leer / Empty view"));
    }
}
