/*
 * Offers a popup for changing a picture and starts the matching action: camera capture, gallery
 * selection, cropping, or marking the existing image for deletion. The static resultImageUri
 * carries the camera or crop output location from the request to
 * copyImageFromActivityResultToDestination, so only one such request can be pending at a time.
 * Subclasses implement onActivityResult, and the protected copy helper reads the result for a
 * given request code into a destination file. Adapter links a controller, the image data and a
 * selector to a view's clicks and the popup's item clicks.
 */
package com.quadavia.Utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.quadavia.Controllers.BaseController;
import com.quadavia.CropImageActivity;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.Model.WishDB;
import com.quadavia.R;
import com.quadavia.WishExploreApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

//<imagecode>
/**
 * handles image selection via camera and picture selection
 */
public abstract class ImageSelector {
    /**
     * These constants serve both as popup item IDs and as activity request codes, so a menu choice
     * and the result it returns share one value.
     */
    public static final int REQUEST_PIC_REMOVE = 0;
    public static final int REQUEST_CAMERA_PIC = 1;
    public static final int REQUEST_PIC_SELECT = 2;
    public static final int REQUEST_PIC_CROP = 3;

    /**
     * Set before the camera or crop activity starts and read when its result is copied; a second
     * request overwrites it.
     */
    static Uri resultImageUri;


    public abstract void onActivityResult (int requestCode, int resultCode, Intent data);

    /**
     * Does nothing without image data. Remove and crop appear only when the data points to an
     * existing JPG item, and crop also needs showCrop. The capture and gallery labels change
     * wording when an image exists. Gallery gets order Menu.FIRST while the others use Menu.NONE,
     * which places it last.
     */
    public void showPopupMenu(View v, Adapter adapter) {
        if (adapter.imgData != null) {
            boolean existingImageFound = adapter.imgData.itemID != null && adapter.imgData.itemID.isJpgID() && adapter.imgData.itemID.fileExists();
            PopupMenu popup = new PopupMenu(v.getContext(), v);
            if (existingImageFound) {
                popup.getMenu().add(Menu.NONE, REQUEST_PIC_REMOVE, Menu.NONE, R.string.deletepic);
                if (adapter.showCrop)
                    popup.getMenu().add(Menu.NONE, REQUEST_PIC_CROP, Menu.NONE, R.string.croppic);
            }
            popup.getMenu().add(Menu.NONE, REQUEST_CAMERA_PIC, Menu.NONE, existingImageFound ? R.string.takepic_new : R.string.takepic);
            popup.getMenu().add(Menu.NONE, REQUEST_PIC_SELECT, Menu.FIRST, existingImageFound ? R.string.opengallery_new : R.string.opengallery);
            popup.setOnMenuItemClickListener(adapter);
            popup.show();
        }
    }

    /**
     * Select, capture and remove return true, while crop returns false even after it starts.
     * Removal holds the database write lock and releases it in finally, even if deletion throws. A
     * failure to get the lock propagates as DBAccessException.
     */
    public boolean onMenuItemClick(MenuItem item, Adapter adapter) throws WishDB.DBAccessException {
        switch (item.getItemId()) {
            case REQUEST_PIC_SELECT:
                selectPictureFromGallery(adapter.controller);
                return true;
            case REQUEST_CAMERA_PIC:
                capturePicture(adapter.controller);
                return true;
            case REQUEST_PIC_REMOVE: {
                WishDB.Access access = WishDB.writeLock("image file (ISH.DI)", true);
                try {
                    deleteImage(adapter.imgData, access);
                } finally {
                    access.unlock();
                }
            }
            return true;
            case REQUEST_PIC_CROP:
                // Cropping works on a snapshot copy of the image, and the crop output path is
                // stored in resultImageUri before the crop activity starts.
                if (adapter.imgData.itemID.fileExists()) {
                    File cropSrcFile = WishDB.getFileSnapshot(adapter.imgData.itemID, "cropSrc.jpg", "item picture for crop");
                    if (cropSrcFile != null) {
                        resultImageUri = Uri.fromFile(WishDB.getTmpFile("cropDst.jpg"));
                        CropImageActivity.start(adapter.controller, REQUEST_PIC_CROP, Uri.fromFile(cropSrcFile), resultImageUri, adapter.circleCrop, 0);
                    }
                }
                return false;
        }
        return false;
    }

    /**
     * Only marks the item for deletion under the caller's lock; null data or a null item ID does
     * nothing.
     */
    public void deleteImage(FlexCellDesc.LocalImgData imgData, WishDB.Access access) {
        if (imgData != null && imgData.itemID != null)
            imgData.itemID.markForDelete(access);
    }

    /**
     * The photo goes to the app's external pictures directory on API 23 and above, and to the
     * shared external storage root otherwise. A fixed file name means each capture replaces the
     * last. The file is exposed through a FileProvider URI, and the camera app is granted read and
     * write access to it.
     */
    public void capturePicture(BaseController controller) {
        try {
            File outputDir = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                outputDir = WishExploreApp.getApp().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (outputDir == null)
                outputDir = Environment.getExternalStorageDirectory();
            File outputFile = new File(outputDir, "camcapture-QuadaVia.jpg");
            outputDir.mkdirs();
            resultImageUri = FileProvider.getUriForFile(WishExploreApp.getApp(), "com.quadavia.provider", outputFile);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, resultImageUri);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            controller.startNewActivityForResult(takePictureIntent, REQUEST_CAMERA_PIC);
        }
        catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
    }

    /**
     * Accepts any image type through ACTION_GET_CONTENT; the chosen URI comes back as the result
     * intent's data.
     */
    public void selectPictureFromGallery(BaseController controller) {
        try {
            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            controller.startNewActivityForResult(i, REQUEST_PIC_SELECT);
        }
        catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
    }

    /**
     * Camera and crop results are read from resultImageUri, and gallery results from the returned
     * intent's data, which is skipped if absent. Other request codes, a null stream or a null
     * dstFile leave dstFile untouched. resultCode is not checked here. Both streams are closed in
     * finally, and close errors are ignored.
     */
    protected static void copyImageFromActivityResultToDestination(Activity act, int requestCode, int resultCode, Intent data, File dstFile) {
        // copy the picture to the destination file
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            switch (requestCode) {
                case REQUEST_CAMERA_PIC:
                case REQUEST_PIC_CROP:
                    inputStream = act.getContentResolver().openInputStream(resultImageUri);
                    break;
                case REQUEST_PIC_SELECT:
                    Uri selectedImageUri = data == null ? null : data.getData();
                    if (selectedImageUri != null)
                        inputStream = act.getContentResolver().openInputStream(selectedImageUri);
                    break;
            }
            if (inputStream != null  &&  dstFile != null) {
                // Parent directories are created before the output file is opened.
                dstFile.getParentFile().mkdirs();
                outputStream = new FileOutputStream(dstFile);
                FileUtils.pumpStreams(inputStream, outputStream);
            }
        }
        catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
        finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            }
            catch (IOException e) {}
            try {
                if (outputStream != null)
                    outputStream.close();
            }
            catch (IOException e) {}
        }
    }


    /**
     * One instance serves as the click listener for the image view and as the popup's item
     * listener, so the popup calls back with the same controller and image data.
     */
    public static class Adapter extends MyThreads.View_OnClickListener implements PopupMenu.OnMenuItemClickListener {
        BaseController controller = null;
        FlexCellDesc.LocalImgData imgData = null;
        ImageSelector imageSelectHandler = null;
        public boolean showCrop = false;
        public boolean circleCrop = false;
        public Adapter(BaseController controller, FlexCellDesc.LocalImgData imgData, ImageSelector imageSelectHandler) {
            this.controller = controller;
            this.imgData = imgData;
            this.imageSelectHandler = imageSelectHandler;
        }
        @Override
        public void onClick_secure(View v) {
            // The popup opens only when there is a handler and an attached activity; the soft
            // keyboard is hidden first.
            if (imageSelectHandler != null  &&  controller.activity != null) {
                CmnUtils.hideSoftKeyboard(controller.activity);
                imageSelectHandler.showPopupMenu(v, this);
            }
        }
        /**
         * Any exception, including failure to get the database lock, is reported, and the click is
         * treated as handled.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean result = false;
            try {
                if (imageSelectHandler != null)
                    result = imageSelectHandler.onMenuItemClick(item, this);
            }
            catch (Throwable ex) {
                CmnUtils.handleException(ex);
                result = true;
            }
            return result;
        }
    }
}
//</imagecode>
