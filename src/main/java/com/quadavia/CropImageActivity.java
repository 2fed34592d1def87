/*
 * Hosts a crop screen built on CropImage, adding a Done button in the action bar and a toolbar
 * item that turns the image. The Done button calls onSaveClicked. Rotating swaps mBitmap for a
 * copy turned by 90 degrees and resets each crop highlight's bounds to match it. The static start
 * method builds the launch Intent, with the source as data, the target as EXTRA_OUTPUT and the
 * rotation and circle options as extras, and passes it to the controller to be started for a
 * result.
 */
package com.quadavia;

import android.camera.CropImage;
import android.camera.HighlightView;
import android.camera.ImageViewTouchBase;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.quadavia.Controllers.BaseController;
import com.quadavia.Utils.ImageUtils;
import com.quadavia.Utils.MyThreads;

import java.util.ArrayList;

public class CropImageActivity extends CropImage
{
	/**
	 * The same id is used to add the menu item and to recognize it in onOptionsItemSelected.
	 */
	public static final int MENU_ROTATE = 201;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//customized action bar
		ActionBar actionBar = getSupportActionBar();
		if(actionBar!=null)
		{
			LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.actionbar_custom_view_done, null);
			// The mask names five options but only DISPLAY_SHOW_CUSTOM is set, so the title, home
			// icon and up arrow are turned off and the custom view is shown alone.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
			actionBar.setCustomView(v);
			//also set the listener here:
			getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).setOnClickListener(new MyThreads.View_OnClickListener()
			{
				@Override
				public void onClick_secure(View v)
				{
					onSaveClicked();
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, MENU_ROTATE, Menu.NONE, R.string.action_rotate).setIcon(android.R.drawable.ic_menu_rotate),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId()!=MENU_ROTATE)
			return (super.onOptionsItemSelected(item));

		ImageViewTouchBase imageView = mImageView;
		ArrayList<HighlightView> highlightViews = getHighlightViews();

		// If no rotated copy comes back, the image and highlights stay as they were, but the menu
		// event is still consumed.
		Bitmap bitmap = ImageUtils.getRotated(mBitmap, 90);
		if(bitmap!=null)
		{
			imageView.setImageBitmapResetBase(bitmap, true);

			// The old bitmap is recycled only after the view has been given the new one.
			mBitmap.recycle();
			mBitmap = bitmap;

			//fit the crop highlights to the rotated image bounds
			for(HighlightView hv: highlightViews)
			{
				// Width and height swap on a quarter turn, so a 400x300 image gives a 300x400 rect
				// here.
				hv.mImageRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
				hv.moveBy(0, 0);
			}
		}

		return true;
	}

	public static void start(BaseController controller, int requestCode, Uri srcUri, Uri tgtUri,
							 boolean circleCrop, int preRotate)
	{
		// If any argument is missing it returns without starting anything, and the caller gets no
		// error or result.
		if(srcUri==null || tgtUri==null || controller==null || controller.activity==null)
			return;

		Intent intent = new Intent(controller.activity, CropImageActivity.class);
		intent.setData(srcUri);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tgtUri);
		intent.putExtra("preRotate", preRotate);
		// The circleCrop extra is added only when it is true.
		if(circleCrop)
			intent.putExtra("circleCrop", true);

		controller.startNewActivityForResult(intent, requestCode);
	}
}
