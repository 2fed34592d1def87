/*
 * Robolectric tests for adding, discarding and editing lists and wishes and their pictures, built
 * on the ListsJobs helpers. Each test signs in under a key of its own, makes items and opens them
 * in panes (pane 1 holds my lists, each tap opens the next pane). It edits through floating
 * buttons, menus and popups, then checks both the cells on screen and what load() reads back from
 * storage. The picture tests write JPEGs with an EXIF orientation and feed them back as activity
 * results; picture() starts the request and result() delivers the answer.
 */
package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import com.quadavia.Controllers.ActivityController;
import com.quadavia.Controllers.ProductSearchController;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.WishBase;
import com.quadavia.Model.WishDB;
import com.quadavia.Model.WishList;
import com.quadavia.Utils.ImageSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** J-ITEM-ADD, J-ITEM-DISCARD, J-ITEM-EDIT, J-WISH-ATTR-ADD, J-WISH-TITLE-SEARCH, J-ITEM-IMAGE, J-ITEM-IMAGE-VIEW. */
@RunWith(RobolectricTestRunner.class)
public class ItemEditJobsTest extends ListsJobs {

    public ItemEditJobsTest() throws Exception {
    }

    /** Opens the wish (in "Party", with the given attributes) for editing. */
    ActivityController editWish(String key, String title, String... attrs) throws Exception {
        signIn(key);
        make(make(ROOT, ItemID.listType, "Party"), ItemID.wishType, title, attrs);
        tap(myLists(), "Party");
        tap(pane(2), title);
        assertTrue(menu(pane(3), 101));
        return pane(3);
    }

    @Test
    public void floatingButtonsAddListsAndWishesButNoEmptyOne() throws Exception {
        signIn("adder");
        ActivityController lists = myLists();
        // The new list opens in pane 2; after done it stays there, no longer in edit mode, and
        // also shows as a row in my lists.
        fab(lists, R.id.add_list_button);
        type(pane(2), "_title", "Birthday");
        done(pane(2));
        ActivityController list = pane(2); // the new list, to look at
        assertFalse(list.isEditMode());
        assertEquals("Birthday", list.getTitle());
        assertTrue(hasRow(lists, "Birthday"));
        fab(list, R.id.add_wish_button);
        type(pane(3), "_title", "Bike");
        done(pane(3));
        fab(list, R.id.more_button); // the whole menu, for a sub-list
        // The floating menu grows only after the more button is handled, so the test waits before
        // tapping the add-list button in it.
        host.waitUntil("whole menu", () -> list.getFragment().getFloatingActionMenu().findViewById(R.id.add_list_button) != null);
        fab(list, R.id.add_list_button);
        type(pane(3), "_title", "Tools");
        done(pane(3));
        ActivityController tools = pane(3);
        assertEquals("Tools", tools.getTitle());
        assertTrue(hasRow(list, "Bike") && hasRow(list, "Tools"));
        // The list holds exactly the wish and the sub-list, two entries.
        assertEquals(2, ((WishList) load(list.itemID)).content.size());

        fab(tools, R.id.add_wish_button);
        done(pane(4)); // nothing typed
        // A wish left without any text is not saved; a toast says so and the sub-list stays empty.
        assertEquals(host.activity.getString(R.string.didnt_save_empty_item), ShadowToast.getTextOfLatestToast());
        assertTrue(((WishList) load(tools.itemID)).content.isEmpty());
    }

    @Test
    public void discardThrowsAwayTheNewItemAskingOnlyWhenItHoldsSomething() throws Exception {
        signIn("discarder");
        make(ROOT, ItemID.listType, "Party");
        tap(myLists(), "Party");
        ActivityController list = pane(2);
        fab(list, R.id.add_wish_button);
        // The latest dialog is kept, so assertSame can prove that discarding an untouched item
        // opens no new one.
        Object dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu(pane(3), ActivityController.MENU_DISCARD_ITEM));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog()); // not asked
        // After the discard the pane count is 3.
        assertEquals(3, host.activity.panesDelegate.getNumPanes());

        fab(list, R.id.add_wish_button);
        // The ID is taken before discarding, so the test can check afterwards that the item's file
        // is gone.
        ItemID junk = pane(3).itemID;
        type(pane(3), "_title", "Junk");
        assertTrue(menu(pane(3), ActivityController.MENU_DISCARD_ITEM));
        // Once the item holds a title, discarding asks first and the positive button confirms it.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, host.activity.panesDelegate.getNumPanes());
        assertTrue(((WishList) load(list.itemID)).content.isEmpty());
        assertFalse(junk.fileExists());
        // The discard item is not handled on a saved list, only while an item is being added.
        assertFalse(menu(list, ActivityController.MENU_DISCARD_ITEM)); // only while adding
    }

    @Test
    public void editChangesTitlesAndAttributesWithEventNamesOffered() throws Exception {
        ActivityController wish = editWish("editor", "Bike", "price/0", "EUR 100", "note/0", "blue");
        type(wish, "price/0", "EUR 120");
        // A tap on the note row's right side removes that attribute, so after done the saved wish
        // has no "note/0".
        tapRight(wish, "note/0");
        done(wish);
        WishBase bike = load(wish.itemID);
        assertEquals("EUR 120", bike.getAttrValue("price/0"));
        assertNull(bike.findAttr("note/0"));
        // The list row shows the wish's price as its subtitle.
        assertEquals("EUR 120", cell(pane(2), "Bike").Subtitle);

        assertTrue(menu(pane(2), 101));
        ActivityController list = pane(2);
        AutoCompleteTextView title = (AutoCompleteTextView) holder(list, row(list, "_title")).editText;
        title.setText("an");
        // Typing "an" into the title of the list being edited brings suggestions; the first is
        // "Anniversary", and fewer than six are offered.
        host.waitUntil("suggestions", () -> "Anniversary".equals(title.getAdapter().getItem(0)));
        assertTrue(title.getAdapter().getCount() < 6);
        type(list, "_title", "Summer party");
        done(list);
        assertEquals("Summer party", load(list.itemID).getAttrValue("_title"));
        assertTrue(hasRow(pane(1), "Summer party"));
    }

    @Test
    public void wishGetsPriceLinkAndNoteFromTheFloatingButtons() throws Exception {
        ActivityController wish = editWish("attributes", "Bike", "price/0", "EUR 100");
        fab(wish, R.id.add_price_button);
        // A new price row starts prefilled with "USD " as "price/1", beside the existing
        // "price/0".
        assertEquals("USD ", cell(wish, "price/1").Subtitle);
        type(wish, "price/1", "USD 110");
        fab(wish, R.id.add_link_button);
        type(wish, "link/0", "shop.example/bike");
        fab(wish, R.id.add_note_button);
        type(wish, "note/0", "red");
        // The second tap adds "note/1", which stays empty; it is saved with the value "", and no
        // "note/2" is ever made.
        fab(wish, R.id.add_note_button);
        fab(wish, R.id.add_note_button); // the empty note's place is taken again
        done(wish);
        WishBase bike = load(wish.itemID);
        assertEquals("USD 110", bike.getAttrValue("price/1"));
        assertEquals("shop.example/bike", bike.getAttrValue("link/0"));
        assertEquals("red", bike.getAttrValue("note/0"));
        assertEquals("", bike.getAttrValue("note/1"));
        assertNull(bike.findAttr("note/2"));
    }

    @Test
    public void wishTitleSearchButtonSearchesTheWebForTheTitle() throws Exception {
        // A tap on the title row's right side opens a popup; its web search item opens pane 4 with
        // the wish's title as the "text" argument.
        tapRight(editWish("searcher", "Red bike"), "_title");
        popup(ActivityController.CM_SEARCH_INTERNET);
        assertTrue(host.controllerIn(4) instanceof ProductSearchController);
        assertEquals("Red bike", host.controllerIn(4).createArgs.get("text").getAsString());
    }

    /** A JPEG of the given size, its EXIF telling how it must turn to stand upright. */
    static File jpeg(int width, int height, int exifOrientation) throws Exception {
        // A black image is written with ImageIO, then ExifInterface adds the orientation tag; a 40
        // by 20 file tagged ROTATE_90 is later expected to be stored 20 wide.
        File file = File.createTempFile("picture", ".jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
        return file;
    }

    static int width(ItemID picture) {
        // Decodes the stored main file of the picture item and returns its width in pixels.
        return BitmapFactory.decodeFile(WishDB.getMainFile_unchecked(picture).getPath()).getWidth();
    }

    /** Taps the picture row and picks from its menu; the intent started for the result. */
    Intent picture(ActivityController wish, int choice) {
        // Finds the big image cell, clicks its inner view to open the popup menu and picks the
        // given item.
        holder(wish, wish.listAdapter.getCellPositionByMode(FlexCellDesc.Mode.img_big)).innerView.performClick();
        host.idle();
        popup(choice);
        // Removing starts no activity, so null is returned for it; every other choice returns the
        // intent started for a result.
        return choice == ImageSelector.REQUEST_PIC_REMOVE ? null : shadowOf(host.activity).getNextStartedActivityForResult().intent;
    }

    void result(Intent asked, int code, Intent data) {
        // The intent that was asked for is passed back with the answer, so Robolectric routes the
        // result to the request that started it.
        shadowOf(host.activity).receiveResult(asked, code, data);
        host.idle();
    }

    @Test
    public void pictureFromGalleryAndCameraIsTurnedCroppedAndDeleted() throws Exception {
        ActivityController wish = editWish("pictures", "Bike");
        Intent gallery = picture(wish, ImageSelector.REQUEST_PIC_SELECT);
        // With no picture yet, the popup offers no remove item.
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(ImageSelector.REQUEST_PIC_REMOVE));
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        result(gallery, Activity.RESULT_CANCELED, null);
        // A cancelled result leaves the wish without a picture.
        assertNull(wish.responseObject.getImageItemID());
        result(picture(wish, ImageSelector.REQUEST_PIC_SELECT), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpeg(40, 20, ExifInterface.ORIENTATION_ROTATE_90))));
        ItemID picture = wish.responseObject.getImageItemID();
        WishBase saved = load(wish.itemID);
        assertEquals(picture.toString(), saved.getAttrValue("_img"));
        // The saved wish holds the picture's ID in "_img" and records "gallery" as its source.
        assertEquals("gallery", saved.getAttrField("_img", "source"));
        assertEquals(20, width(picture)); // turned upright

        Intent camera = picture(wish, ImageSelector.REQUEST_CAMERA_PIC);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        ProviderInfo provider = new ProviderInfo(); // as the system sets up the manifest's provider
        provider.authority = "com.quadavia.provider";
        provider.grantUriPermissions = true;
        // Registers the file provider under the app's authority, so the content URI in
        // EXTRA_OUTPUT can be opened for writing.
        Robolectric.buildContentProvider(GenericFileProvider.class).create(provider);
        // The test stands in for the camera app by writing a 60 by 30 JPEG to the output URI the
        // app handed over.
        try (OutputStream out = host.activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(jpeg(60, 30, ExifInterface.ORIENTATION_NORMAL).toPath()));
        }
        result(camera, Activity.RESULT_OK, null);
        // The camera picture replaces the file of the same picture item, so the ID stays the same
        // and the width becomes 60.
        assertEquals(picture, wish.responseObject.getImageItemID());
        assertEquals(60, width(picture));

        Intent cropping = picture(wish, ImageSelector.REQUEST_PIC_CROP);
        // The crop intent is run in a real CropImageActivity, and its done button finishes it with
        // a result.
        org.robolectric.android.controller.ActivityController<CropImageActivity> crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup();
        crop.get().getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        // The crop activity's result code and intent are passed back as the result; the saved
        // picture then measures 60 × 4 / 5 = 48 wide.
        result(cropping, shadowOf(crop.get()).getResultCode(), shadowOf(crop.get()).getResultIntent());
        // Takes the crop activity through its lifecycle to the end so it is torn down before the
        // next step.
        crop.pause().stop().destroy();
        assertEquals(48, width(picture)); // the middle four fifths

        picture(wish, ImageSelector.REQUEST_PIC_REMOVE);
        assertFalse(picture.fileExists());
        // Removing deletes the picture file and leaves "_img" empty on the saved wish.
        assertEquals("", load(wish.itemID).getAttrValue("_img"));
    }

    @Test
    public void coverPictureOpensFullScreen() throws Exception {
        ActivityController wish = editWish("cover", "Bike");
        result(picture(wish, ImageSelector.REQUEST_PIC_SELECT), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpeg(40, 20, ExifInterface.ORIENTATION_NORMAL))));
        done(wish);
        holder(pane(3), 0).innerView.performClick(); // the cover heads the wish
        Intent full = shadowOf(host.activity).getNextStartedActivity();
        // The intent started for the cover opens ImageActivity, which is built here to check that
        // it shows the full picture.
        org.robolectric.android.controller.ActivityController<ImageActivity> viewer = Robolectric.buildActivity(ImageActivity.class, full).setup();
        ImageView image = (ImageView) ((ViewGroup) viewer.get().findViewById(android.R.id.content)).getChildAt(0);
        // The image view is the first child of the content view, and its bitmap keeps the
        // picture's 40 pixel width.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        viewer.pause().stop().destroy();
    }
}
