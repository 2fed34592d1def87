/*
 * Downloads the share controller's extra image candidates on the network thread and keeps only
 * those that load and are at least 50x50 pixels. It then sorts them largest first and moves them
 * into the main image list before reopening the image chooser. The static loadImages is also meant
 * for other FetchWorkerBase workers, which it updates with progress text.
 */
package com.quadavia.Controllers.Sharing;

import android.graphics.Bitmap;

import com.koushikdutta.ion.Ion;
import com.quadavia.Controllers.API;
import com.quadavia.FlexActivity;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.WishExploreApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class MoreImagesFetcher extends FetchWorkerBase {
    ShareController shareController;
    List<API.WebItemResponse.ImgElement> imagesDescs = null;

    public MoreImagesFetcher(ShareController shareController) {
        this.shareController = shareController;
        // This is the same list object as more_images, not a copy, so loadImages edits it in
        // place.
        imagesDescs = shareController.siteAnalyseResult.more_images;
    }

    @Override
    void doWorkInThread() {
        try {
            loadImages(imagesDescs, this);
        }
        catch (Throwable e) {
            CmnUtils.handleException(e);
        }
    }

    @Override
    void displayResults() {
        try {
            // The flag is set before the activity check, so a paused worker shows its results when
            // the activity resumes.
            readyToDisplayResults = true;
            if (activity == null)
                return;

            FlexActivity.removeWorkerController();
            if (shareController != null && shareController.activity != null)
            {
                // Because imagesDescs is more_images itself, the addAll must come before the clear
                // or nothing would be moved.
                shareController.siteAnalyseResult.images.addAll(imagesDescs);
                shareController.siteAnalyseResult.more_images.clear();
                shareController.onChooseImage();
            }
        }
        catch (Throwable e) {
            CmnUtils.handleException(e);
        }
    }

    public static void loadImages(List<API.WebItemResponse.ImgElement> imagesDescs, final FetchWorkerBase worker)
    {
        try {
            List<Bitmap> images = new ArrayList<Bitmap>();
            // images.size() works as the cursor. A failed or too-small entry is removed so the
            // next one slides into its slot; a good one advances the cursor. For example, with
            // three entries where the second fails, the result is two loaded images for two
            // remaining entries.
            for(;images.size() < imagesDescs.size();){
                // The counter shown is the 1-based position out of the current total, and the
                // total shrinks as entries are removed.
                worker.lastMessage = String.format(WishExploreApp.getApp().getString(R.string.loading_images), images.size() + 1, imagesDescs.size());
                if (worker.activity != null) {
                    worker.activity.setProgressMessage(worker.lastMessage);
                }

                String path = imagesDescs.get(images.size()) != null ? imagesDescs.get(images.size()).src : null;
                Bitmap img = null;
                try
                {
                    if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
                        // Ion's get() blocks until the download finishes, which is why this must
                        // run off the main thread.
                        img = Ion.with(WishExploreApp.getApp()).load(path).asBitmap().get();
                    }
                }
                catch (Throwable ignored) {}

                if (img == null) {
                    imagesDescs.remove(images.size());
                }
                else if (img.getWidth() < 50 || img.getHeight() < 50)
                {
                    imagesDescs.remove(images.size());
                }
                else
                {
                    images.add(img);
                }
            }

            for(int b = 0; b < images.size() && b < imagesDescs.size(); b++)
            {
                // Bitmaps are paired with entries by index, which works because the loop kept both
                // lists aligned.
                imagesDescs.get(b).bitmap = images.get(b);
            }

            for(int b = 0; b < imagesDescs.size(); )
            {
                // Any entry still without a bitmap is dropped here, so the sort below can read
                // every bitmap.
                if (imagesDescs.get(b).bitmap == null)
                {
                    imagesDescs.remove(b);
                }
                else
                {
                    b++;
                }
            }

            // Largest images first
            Collections.sort(imagesDescs, new Comparator<API.WebItemResponse.ImgElement>() {
                @Override
                public int compare(API.WebItemResponse.ImgElement lhs, API.WebItemResponse.ImgElement rhs) {
                    // Entries are compared by pixel area in descending order. For example, 100x100
                    // (10000) sorts before 60x60 (3600).
                    Integer lp = lhs.bitmap.getWidth() * lhs.bitmap.getHeight();
                    Integer rp = rhs.bitmap.getWidth() * rhs.bitmap.getHeight();
                    return rp.compareTo(lp);
                }
            });
        }
        catch (Throwable e)
        {
            CmnUtils.handleException(e);
        }
    }

}
