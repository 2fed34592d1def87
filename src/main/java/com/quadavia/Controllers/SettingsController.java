/*
 * Builds the settings list: a help section, an account section that depends on login state, and an
 * about section of web pages. refillView rebuilds it on every resume from the login current at
 * that moment. With no login or an offline guest, a login hint and button are put on top. With a
 * real login, the account section links to the profile, the providers used, the sessions screen
 * and logout. Web and mail entries open through ACTION_VIEW intents.
 */
package com.quadavia.Controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.JsonObject;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.MainActivity;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.FlexListViewFragment;

public class SettingsController extends BaseController<MainActivity,FlexListViewFragment> {

	public SettingsController(JsonObject state) {
		titleID = R.string.title_section3;
		showListDividers = false;
	}

	public static JsonObject arguments() {
		JsonObject argsObj = new JsonObject();
		argsObj.addProperty("class", SettingsController.class.getName());
		return argsObj;
	}

	@Override
	public void onResumeController() {
		super.onResumeController();
		refillView();
	}

	@Override
	public boolean refillView()
	{
		listAdapter.clear();

		// Read once per refill, so the account section reflects the login state at the last
		// resume.
		final WishUser user = LoginController.getLoggedInUser();

		FlexCellDesc cellDesc = FlexCellDesc.cellWithText(activity.getString(R.string.faq), FlexCellDesc.Mode.text);
		cellDesc.setHeaderTitle(R.string.title_help);
		cellDesc.cellController = new MyThreads.View_OnClickListener() {
			@Override
			public void onClick_secure(View v) {
				Uri uri = Uri.parse("https://www.listmaker.example/faq/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Passing the package name as EXTRA_APPLICATION_ID lets the browser reuse one
				// window for links opened from this app.
				intent.putExtra(Browser.EXTRA_APPLICATION_ID,activity.getPackageName());
				activity.startActivity(intent);
			}
		};
		listAdapter.add(cellDesc);

		cellDesc = FlexCellDesc.cellWithText(activity.getString(R.string.menu_mail_dev), FlexCellDesc.Mode.text);
		cellDesc.cellController = new MyThreads.View_OnClickListener() {
			@Override
			public void onClick_secure(View v) {
				// ACTION_VIEW on the contact mail URI leaves the choice of app to the system.
				Uri uri = Uri.parse(CmnUtils.contactMailLink);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID,activity.getPackageName());
				activity.startActivity(intent);
			}
		};
		listAdapter.add(cellDesc);

		if (user == null || user.isOfflineGuestUser())
		{
			// One listener serves both the button and the hint text, so tapping either makes the
			// same logOutUser call.
			MyThreads.View_OnClickListener loginListener = new MyThreads.View_OnClickListener() {
				@Override
				public void onClick_secure(View v) throws Exception {
					LoginController.logOutUser(activity, null, false, false);
				}
			};

			cellDesc = new FlexCellDesc();
			cellDesc.mode = FlexCellDesc.Mode.button;
			cellDesc.Title = activity.getString(R.string.title_login);
			cellDesc.cellController = loginListener;
			// Both cells are inserted at index 0. Example: FAQ, Mail becomes Button, FAQ, Mail and
			// then Hint, Button, FAQ, Mail, so the hint ends up first.
			listAdapter.add(0,cellDesc);

			cellDesc = FlexCellDesc.cellWithText(activity.getString(R.string.hint_please_login), FlexCellDesc.Mode.text_centered);
			cellDesc.cellController = loginListener;
			listAdapter.add(0,cellDesc);
		} else {
			cellDesc = FlexCellDesc.cellWithText(activity.getString(R.string.menu_profile), FlexCellDesc.Mode.text);
			cellDesc.setHeaderTitle(R.string.title_account);
			cellDesc.cellController = new MyThreads.View_OnClickListener() {
				@Override
				public void onClick_secure(View v) {
					activity.showFragment(fragment, ControllerHub.argumentsForMainView(ControllerHub.Views.MyProfile));
				}
			};
			listAdapter.add(cellDesc);

			// One untagged cell per provider. Example: name "X" with user ID "u1" gives "X: u1";
			// an empty user ID leaves just "X".
			for (API.UserData.ProviderData provider : user.getProviders()) {
				String title = provider.name;
				if (!TextUtils.isEmpty(provider.userid))
					title += ": "+provider.userid;
				cellDesc = FlexCellDesc.attrCell(null, activity.getString(R.string.signed_with), title, false);
				cellDesc.linkHandling = CmnUtils.LinkHandling.noLinks;
				listAdapter.add(cellDesc);
			}

			cellDesc = FlexCellDesc.cellWithText(activity.getString(R.string.title_sessions), FlexCellDesc.Mode.text);
			cellDesc.cellController = new MyThreads.View_OnClickListener() {
				@Override
				public void onClick_secure(View v) {
					activity.showFragment(fragment, SessionsController.arguments());
				}
			};
			listAdapter.add(cellDesc);

			cellDesc = FlexCellDesc.cellWithText(activity.getString(R.string.menu_logout), FlexCellDesc.Mode.text);
			cellDesc.cellController = new MyThreads.View_OnClickListener() {
				@Override
				public void onClick_secure(View v) {
					// Logout runs only from the dialog's positive button; errors from it go to
					// handleException.
					new AlertDialog.Builder(activity).setMessage(R.string.confirm_logout)
						.setPositiveButton(R.string.menu_logout, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								try {
									LoginController.logOutUser(activity, null, false, false);
								} catch (Throwable th) {
									CmnUtils.handleException(th);
								}
							}
						}).show();
				}
			};
			listAdapter.add(cellDesc);
		}

		// add links to more about info
		cellDesc = FlexCellDesc.cellWithText("Terms of Service", FlexCellDesc.Mode.text);
		cellDesc.setHeaderTitle(R.string.about);
		cellDesc.cellController = new MyThreads.View_OnClickListener() {
			@Override
			public void onClick_secure(View v) {
				Uri uri = Uri.parse("https://www.listmaker.example/terms-of-service/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID,activity.getPackageName());
				activity.startActivity(intent);
			}
		};
		listAdapter.add(cellDesc);

		cellDesc = FlexCellDesc.cellWithText("Privacy Policy", FlexCellDesc.Mode.text);
		cellDesc.cellController = new MyThreads.View_OnClickListener() {
			@Override
			public void onClick_secure(View v) {
				Uri uri = Uri.parse("https://www.listmaker.example/privacy-policy/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID,activity.getPackageName());
				activity.startActivity(intent);
			}
		};
		listAdapter.add(cellDesc);

		cellDesc = FlexCellDesc.cellWithText("Acceptable Use Policy", FlexCellDesc.Mode.text);
		cellDesc.cellController = new MyThreads.View_OnClickListener() {
			@Override
			public void onClick_secure(View v) {
				Uri uri = Uri.parse("https://www.listmaker.example/acceptable-use/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID,activity.getPackageName());
				activity.startActivity(intent);
			}
		};
		listAdapter.add(cellDesc);

		return true;
	}

}
