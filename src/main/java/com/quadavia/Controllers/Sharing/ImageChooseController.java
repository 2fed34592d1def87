/*
 * Displays a dialog list of image candidates, each labelled with its pixel size and its title or
 * alt text. A tap on a cell, or the no-image button, goes through onImageClick. That method
 * reports the choice to the owning ShareController and closes the dialog.
 */
package com.quadavia.Controllers.Sharing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import com.quadavia.Controllers.API;
import com.quadavia.Controllers.BaseController;
import com.quadavia.FlexActivity;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.R;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.FlexListViewFragment;

import java.util.List;

/**
 * This dialog lists imagesDescs. Picking a cell passes its bitmap to parent.onImageChosen; the
 * no-image button passes null. Either way the dialog is dismissed.
 */
class ImageChooseController extends BaseController<FlexActivity, FlexListViewFragment>
{
    ShareController parent;
    List<API.WebItemResponse.ImgElement> imagesDescs;

    ImageChooseController(ShareController shareController, List<API.WebItemResponse.ImgElement> imagesDescs) {
        parent = shareController;
        this.imagesDescs = imagesDescs;
        // titleID is the dialog title used by BaseController.
        titleID = R.string.rechoose_image;
    }

    @Override
    public void onCreatingDialog(AlertDialog.Builder dialogBuilder) {
        super.onCreatingDialog(dialogBuilder);
        dialogBuilder.setNegativeButton(R.string.no_image, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passing null tells the parent that no image should be used.
                onImageClick(null);
            }
        });
    }

    @Override
    public void onResumeController() {
        super.onResumeController();
        // The list is rebuilt on every resume, so it always reflects imagesDescs as it is at that
        // moment.
        refillView();
    }

    @Override
    public boolean refillView() {
        // Clearing first keeps repeated resumes from adding duplicate cells.
        listAdapter.clear();
        for(int i=0;i < imagesDescs.size();i++)
        {
            final API.WebItemResponse.ImgElement imgElement = imagesDescs.get(i);
            String title = imgElement.title;
            // The title wins over the alt text; if both are null, the cell shows only the size.
            if (title == null)
                title = imgElement.alt;
            Bitmap bitmap = imgElement.bitmap;
            // Every element needs a non-null bitmap here. For example, a 640x480 image titled
            // "Logo" gives "640 x 480 - Logo".
            String cellTitle = String.format("%d x %d", bitmap.getWidth(), bitmap.getHeight());
            if (title != null)
                cellTitle += " - " + title;
            FlexCellDesc imageCell = FlexCellDesc.imageCardCell(new FlexCellDesc.DirectImgData(bitmap), cellTitle);
            // Each cell stores its bitmap as a tag, so the shared click handler can find the
            // bitmap from the tapped view.
            imageCell.setTag(bitmap);
            imageCell.cellController = new MyThreads.View_OnClickListener() {
                @Override
                public void onClick_secure(View v) {
                    FlexCellDesc cd = getFragment().listView.getFlexCellForChildView(v);
                    if (cd != null)
                    {
                        onImageClick((Bitmap) cd.getTag());
                    }
                }
            };

            listAdapter.add(imageCell);
        }
        return true;
    }

    void onImageClick(Bitmap bitmap)
    {
        // The dialog is dismissed even when no parent is set.
        if (parent != null)
        {
            parent.onImageChosen(bitmap);
        }
        getFragment().getDialog().dismiss();
    }
}
