/*
 * Wraps Android runtime permission checks for the contacts permission.
 * getContactPermissionRequestCell returns a list cell whose click asks for READ_CONTACTS under
 * request code 1. The hosting activity must pass its permission results to
 * onRequestPermissionsResult. For that code, a grant posts a ContactPermissionGrantedEvent on the
 * default EventBus and starts contact sync. Each grant or denial is also logged to Answers
 * together with the signed-in user.
 */
package com.quadavia.Model;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.Sync.ContactsSync;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.R;
import com.quadavia.Utils.MyThreads;
import com.quadavia.WishExploreApp;

import de.greenrobot.event.EventBus;

public class Permissions
{

	/**
	 * Request code that ties a READ_CONTACTS request to its branch in onRequestPermissionsResult.
	 */
	static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;

	/**
	 * Should we show a rationale before requesting the permission?
	 *
	 * @param permission
	 * @return true if an explanation should be shown to the user.
	 */
	public static boolean shouldShowExplanation(@NonNull Activity activity, @NonNull String permission)
	{
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}

	//-------------------------------------------------------------------------
	public static boolean hasPermission(@NonNull String permission)
	{
		// Checks against the application context, so no activity is needed.
		return ContextCompat.checkSelfPermission(WishExploreApp.getApp(), permission)
				== PackageManager.PERMISSION_GRANTED;
	}

	//-------------------------------------------------------------------------
	public static FlexCellDesc getContactPermissionRequestCell(@NonNull Activity activity)
	{
		FlexCellDesc desc = FlexCellDesc.cellWithText(activity.getString(R.string.allow_contact_permission), FlexCellDesc.Mode.text_centered);
		// The click listener captures the activity, and the system later delivers the answer back
		// to that activity.
		desc.cellController = new MyThreads.View_OnClickListener()
		{
			@Override
			public void onClick_secure(View view)
			{
				ActivityCompat.requestPermissions(activity,
						new String[]{Manifest.permission.READ_CONTACTS},
						MY_PERMISSIONS_REQUEST_READ_CONTACTS);
			}
		};
		return desc;
	}

	//-------------------------------------------------------------------------
	public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only the contacts code is handled; results for any other request code are ignored.
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_READ_CONTACTS:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Subscribers are told before the sync starts. A result array that is empty,
					// or whose first entry is not a grant, takes the DENIED branch below.
					EventBus.getDefault().post(new ContactPermissionGrantedEvent());
					ContactsSync.ensureSync();
					// permission was granted
					Answers.getInstance().logCustom(new CustomEvent("Permission")
							.putCustomAttribute("name", "read_contacts")
							.putCustomAttribute("user", LoginController.getLoggedInUserIDWithName())
							.putCustomAttribute("result", "GRANTED"));
				}
				else
				{
					// not allowed
					Answers.getInstance().logCustom(new CustomEvent("Permission")
							.putCustomAttribute("name", "read_contacts")
							.putCustomAttribute("user", LoginController.getLoggedInUserIDWithName())
							.putCustomAttribute("result", "DENIED"));
				}
				break;
			}
		}
	}

	public static class ContactPermissionGrantedEvent
	{
	}
}
