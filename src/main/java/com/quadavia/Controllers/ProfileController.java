/*
 * Shows a profile screen, either for the user whose ID is in the state JSON or, when no ID is
 * given, for the logged-in user's own profile, which is the only case where the name and image can
 * be edited. refillView rebuilds the list each time: an optional first-time hint, a large image
 * cell and a name cell tagged "name". Image changes enter through the controller's
 * onActivityResult and pass to imageSelectHandler. A picked or camera photo is copied to a temp
 * file and sent to the crop activity, and the cropped file is then moved under a write lock into
 * the profile image's file. Back and Done compare the name cell with the login name; if they
 * differ, the name is uploaded on the network worker, stored locally on the main thread, and the
 * fragment is popped.
 */
package com.quadavia.Controllers;

import android.app.Activity;
import android.camera.ImageManager;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.JsonObject;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.CropImageActivity;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.MainActivity;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.WishDB;
import com.quadavia.R;
import com.quadavia.Utils.AccountUtils;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.FileUtils;
import com.quadavia.Utils.ImageSelector;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.FlexListViewFragment;

import java.io.File;

public class ProfileController extends BaseController<MainActivity,FlexListViewFragment> {
	/**
	 * Null means the screen shows the logged-in user's own profile; that case alone gets the hint,
	 * an editable name and an image handler.
	 */
	WishUser user = null;
	/**
	 * Computed in onResumeController and read by refillView.
	 */
	boolean showFTUHint=false;

	/**
	 * Passed to the image cell only for the own profile; both overrides end in refillView so the
	 * image cell redraws from the changed file.
	 */
	ImageSelector imageSelectHandler = new ImageSelector() {
		@Override
		public void deleteImage(FlexCellDesc.LocalImgData imgData, WishDB.Access access) {
			super.deleteImage(imgData, access);
			refillView();
		}
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
			try {
				// image picked (camera or gallery): crop it first
				if (requestCode == REQUEST_CAMERA_PIC || requestCode == REQUEST_PIC_SELECT )
				{
					File cropSrc = WishDB.getTmpFile("cropSrc.jpg");
					// Copies the camera or gallery result into a file so the crop activity can be
					// given a file URI in both cases.
					copyImageFromActivityResultToDestination(activity, requestCode, resultCode, imageReturnedIntent, cropSrc);

					File cropDst = WishDB.getTmpFile("cropDst.jpg");

					// The EXIF orientation of the copied photo is handed to the crop so the
					// rotation stored in the photo can be applied there.
					int exifOri = ImageManager.getExifOrientation(cropSrc.getAbsolutePath());
					// REQUEST_PIC_CROP routes the crop result back into the branch below. The crop
					// writes to cropDst.jpg, which that branch then reads.
					CropImageActivity.start(ProfileController.this, REQUEST_PIC_CROP, Uri.fromFile(cropSrc), Uri.fromFile(cropDst), true, exifOri);
				} else if (requestCode == REQUEST_PIC_CROP) {
					// crop finished: store the cropped image as profile image
					if (resultCode != Activity.RESULT_OK)
						return;

					WishDB.Access access = null;
					try {
						// The move and the mark both happen under one write lock, and the finally
						// block releases it even when the move throws.
						access = WishDB.writeLock("image file (ISH.P)", true);
						FileUtils.moveFile(WishDB.getTmpFile("cropDst.jpg"), access.fileForID(imgID));
						imgID.markForUndelete(access);
					} finally {
						if (access != null)
							access.unlock();
					}
			        refillView();
				}
			} catch(Throwable th) {
				// Errors from either branch go to handleException and do not propagate out of the
				// activity-result callback.
				CmnUtils.handleException(th);
			}
		}
	};

	/**
	 * Set once in the constructor from user; its file is what the image cell shows and what the
	 * crop result replaces.
	 */
	ItemID imgID;

	/**
	 * Expects the object built by arguments; without "user_id" the controller opens the own
	 * profile.
	 */
	public ProfileController(JsonObject state) {
		String userID = CmnUtils.attrAsString(state,"user_id");
		if (userID != null)
			user = WishUser.loadWithID(userID);
		// Must follow the user lookup because the image ID is derived from user, which is still
		// null for the own profile.
		imgID = ItemID.profileJpgItemID(user);

		titleID = R.string.title_contact;
		// Makes onResumeController add a Done bar wired to onDone.
		modalFragment=true;
	}

	/**
	 * "class" names the controller to build; "user_id" is left out for a null user, so the
	 * constructor falls back to the own profile.
	 */
	public static JsonObject arguments(WishUser user) {
		JsonObject argsObj = new JsonObject();
		argsObj.addProperty("class", ProfileController.class.getName());
		if (user != null)
			argsObj.addProperty("user_id", user.getUserID());
		return argsObj;
	}

	/////////////////////////////////////////////////////////////////////
	///// display direction

	@Override
	public void onResumeController() {
		super.onResumeController();

		WishUser login = LoginController.getLoggedInUser();
		// Example: own profile, logged in with an empty name, gives true; viewing another user
		// gives false whatever the login holds.
		showFTUHint = user==null && login!=null && (TextUtils.isEmpty(login.getName())||!imgID.fileExists());
		if (modalFragment)
			fragment.createDoneBar(new MyThreads.View_OnClickListener() {
				@Override
				public void onClick_secure(View v) {
					onDone();
				}
			});
		refillView();
	}

	@Override
	public boolean refillView()
	{
		// Clearing first keeps repeated refills, from resume and from image changes, from stacking
		// duplicate cells.
		listAdapter.clear();

		if (showFTUHint) {
			FlexCellDesc cellDesc = FlexCellDesc.cellWithText(activity.getString(R.string.ftu_profile_hint), FlexCellDesc.Mode.text_block);
			listAdapter.add(cellDesc);
		}

		String name;
		if (user==null) {
			// For the own profile the shown name falls back to the device username when there is
			// no login or its name is empty.
			name = LoginController.getLoggedInUser() != null ? LoginController.getLoggedInUser().getName() : null;
			if (TextUtils.isEmpty(name))
				name = AccountUtils.getDeviceUsername();
		} else
			name = user.getName();

		FlexCellDesc.LocalImgData imgData = new FlexCellDesc.LocalUserImgData(imgID, new FlexCellDesc.TextImgData(name));
		imgData.onShowImage = FlexCellDesc.bigImgResizer;
		// For another user's profile a null handler is passed, so that image has no select
		// handler.
		FlexCellDesc cellDesc = FlexCellDesc.imageBigCell(imgData, new ImageSelector.Adapter(this, imgData, (user==null)?imageSelectHandler:null));
		listAdapter.add(cellDesc);

		// The "name" tag is how nameChanged and commitNameAndGoBack find this cell; the last
		// argument is true only for the own profile.
		cellDesc = FlexCellDesc.attrCell("name",activity.getString(R.string.profile_name),name, user==null);
		cellDesc.linkHandling = CmnUtils.LinkHandling.noLinks;
		cellDesc.maxTitleLines = 1;
		listAdapter.add(cellDesc);
		return true;
	}

	/////////////////////////////////////////////////////////////////////
	///// buttons

	@Override
	public boolean onBack()
	{
		// Consumes Back while the save runs; the save pops the fragment itself once the upload
		// succeeds.
		if (user == null && nameChanged()) {
			commitNameAndGoBack();
			return true;
		}
		return super.onBack();
	}

	public void onDone() {
		if (user==null && nameChanged())
			commitNameAndGoBack();
		else
			activity.popTopFragment();
	}

	////////////////////////////////////////////////////////////////////////
	//// save name

	boolean nameChanged()
	{
		WishUser lui = LoginController.getLoggedInUser();
		int nameIdx = listAdapter.getCellPositionByTag("name");
		if (nameIdx<0)
			return false;

		// Compares the edited cell text with the stored login name. If the cell or the login is
		// absent, nothing counts as changed.
		return lui != null && !listAdapter.getItem(nameIdx).getSubtitleString().equals(lui.getName());
	}

	void commitNameAndGoBack()
	{
		int nameIdx = listAdapter.getCellPositionByTag("name");
		if (nameIdx<0)
			return;

		// Records which login started the save, so the main-thread step below does nothing if the
		// login changed during the upload.
		final String userIDAtStart = LoginController.getLoggedInUser().getUserID();
		final String newName = listAdapter.getItem(nameIdx).getSubtitleString();
		fragment.showProgress("upload", "progress");
		MyThreads.networkWorker.schedule(new MyThreads.Action0_0() {
			@Override
			public void call_secure() throws Exception {
				API.UserData uiu = new API.UserData();
				uiu.name = newName;
				// An empty name is sent as "?", but the local copy is set to newName as typed.
				if (TextUtils.isEmpty(uiu.name))
					uiu.name = "?";
				// On failure a toast is shown and the error rethrown, so the main-thread step is
				// never posted and the screen stays open; the progress view is removed in both
				// cases.
				try {
					API.v1().updateUser(null,uiu);
				} catch (Throwable th) {
					CmnUtils.makeAndShowToast("Cannot save");
					throw th;
				} finally {
					if (fragment != null)
						fragment.removeAlternativeView("progress");
				}
				// The login object is changed and saved on the main thread, after the server call
				// has succeeded.
				MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable0() {
					@Override
					public void run_secure() {
						WishUser lui = LoginController.getLoggedInUser();
						if (lui != null && userIDAtStart.equals(lui.getUserID())) {
							lui.setName(newName);
							LoginController.saveCurrentLogin();
							// The fragment is popped only while the activity is not paused.
							if (activity != null && !activity.isPaused)
								activity.popTopFragment();
						}
					}
				});
			}
		});
	}

	////////////////////////////////////////////////////////////////////////
	//// image upload/delete

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		// Only successful results are forwarded, so a cancelled pick or crop changes nothing.
		if (resultCode == Activity.RESULT_OK && imageSelectHandler !=null)
			imageSelectHandler.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	}
}
