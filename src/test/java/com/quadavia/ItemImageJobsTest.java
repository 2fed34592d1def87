package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadavia.Controllers.ActivityController;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.WishBase;
import com.quadavia.Model.WishDB;
import com.quadavia.Utils.ImageSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** J-ITEM-IMAGE, J-ITEM-IMAGE-VIEW. */
@RunWith(RobolectricTestRunner.class)
public class ItemImageJobsTest extends ListsJobs {

    public ItemImageJobsTest() throws Exception {
    }

    /** A JPEG of the given size, its EXIF saying how it must turn to stand upright. */
    static File jpeg(int width, int height, int exifOrientation) throws Exception {
        File file = File.createTempFile("picture", ".jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
        return file;
    }

    static int width(ItemID picture) {
        return BitmapFactory.decodeFile(WishDB.getMainFile_unchecked(picture).getPath()).getWidth();
    }

    /** Opens the wish "Bike" of the list "Party" for editing; its pane. */
    ActivityController editBike(String key) throws Exception {
        signIn(key);
        make(make(ItemID.rootItemID(null), ItemID.listType, "Party"), ItemID.wishType, "Bike");
        tap(myLists(), "Party");
        tap(pane(2), "Bike");
        assertTrue(menu(pane(3), 101));
        return pane(3);
    }

    void tapPicture(ActivityController wish) {
        holder(wish, wish.listAdapter.getCellPositionByMode(FlexCellDesc.Mode.img_big)).innerView.performClick();
        host.idle();
    }

    @Test
    public void pictureFromGalleryAndCameraIsTurnedCroppedAndDeleted() throws Exception {
        ActivityController wish = editBike("pictures");
        tapPicture(wish);
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(ImageSelector.REQUEST_PIC_REMOVE));
        popup(ImageSelector.REQUEST_PIC_SELECT);
        Intent gallery = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(host.activity).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        assertNull(wish.responseObject.getImageItemID());

        tapPicture(wish);
        popup(ImageSelector.REQUEST_PIC_SELECT);
        gallery = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        shadowOf(host.activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(40, 20, ExifInterface.ORIENTATION_ROTATE_90))));
        ItemID picture = wish.responseObject.getImageItemID();
        assertTrue(picture.fileExists());
        WishBase saved = load(wish.itemID);
        assertEquals(picture.toString(), saved.getAttrValue("_img"));
        assertEquals("gallery", saved.getAttrField("_img", "source"));
        assertEquals(20, width(picture)); // turned upright

        // the camera writes where it is told; the same picture file is kept
        tapPicture(wish);
        popup(ImageSelector.REQUEST_CAMERA_PIC);
        Intent camera = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        ProviderInfo provider = new ProviderInfo(); // as the system sets up the manifest's provider
        provider.authority = "com.quadavia.provider";
        provider.grantUriPermissions = true;
        Robolectric.buildContentProvider(GenericFileProvider.class).create(provider);
        try (OutputStream out = host.activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(jpeg(60, 30, ExifInterface.ORIENTATION_NORMAL).toPath()));
        }
        shadowOf(host.activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(picture, wish.responseObject.getImageItemID());
        assertEquals(60, width(picture));

        // crop: the crop screen cuts the middle out
        tapPicture(wish);
        popup(ImageSelector.REQUEST_PIC_CROP);
        Intent cropIntent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        org.robolectric.android.controller.ActivityController<CropImageActivity> crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup();
        crop.get().getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        shadowOf(host.activity).receiveResult(cropIntent, shadowOf(crop.get()).getResultCode(), shadowOf(crop.get()).getResultIntent());
        crop.pause().stop().destroy();
        assertEquals(48, width(picture));

        tapPicture(wish);
        popup(ImageSelector.REQUEST_PIC_REMOVE);
        assertFalse(picture.fileExists());
        assertEquals("", load(wish.itemID).getAttrValue("_img"));
        assertNull(wish.responseObject.getImageItemID());
    }

    @Test
    public void coverPictureOpensFullScreen() throws Exception {
        ActivityController wish = editBike("cover");
        tapPicture(wish);
        popup(ImageSelector.REQUEST_PIC_SELECT);
        shadowOf(host.activity).receiveResult(shadowOf(host.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(40, 20, ExifInterface.ORIENTATION_NORMAL))));
        done(wish);
        ActivityController shown = pane(3);
        assertEquals(FlexCellDesc.Mode.img_big, shown.listAdapter.getItem(0).mode); // the cover heads the wish
        holder(shown, 0).innerView.performClick();
        Intent full = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), full.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<ImageActivity> viewer = Robolectric.buildActivity(ImageActivity.class, full).setup();
        ImageView image = (ImageView) ((ViewGroup) viewer.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        viewer.pause().stop().destroy();
    }
}
