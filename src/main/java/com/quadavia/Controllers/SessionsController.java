/*
 * Lists the account's sessions from the server, one cell per device, with the current device moved
 * to the top and every other device given a delete button. Each resume starts a fetch on the
 * network worker. reloadAndDisplay reposts itself to the main thread before it rebuilds the list.
 * Deleting asks for confirmation, calls the server on the worker, and shows the session list that
 * the delete call returns.
 */
package com.quadavia.Controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.JsonObject;
import com.quadavia.FlexList.Model.FlexCellComponent;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.MainActivity;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.ISO8601DateParser;
import com.quadavia.Utils.MyThreads;
import com.quadavia.Views.FlexListViewFragment;

import java.text.ParseException;
import java.util.Date;

public class SessionsController extends BaseController<MainActivity,FlexListViewFragment> {

	public SessionsController(JsonObject state) {
		titleID = R.string.title_sessions;
	}

	public static JsonObject arguments() {
		JsonObject argsObj = new JsonObject();
		argsObj.addProperty("class", SessionsController.class.getName());
		return argsObj;
	}

	@Override
	public void onResumeController() {
		super.onResumeController();

		// Passing null makes reloadAndDisplay return at once, so the old list stays visible until
		// the fetch completes.
		reloadAndDisplay(null);
		fragment.showProgress(null, "progress");
		MyThreads.networkWorker.schedule(new MyThreads.Action0_0() {
			@Override
			public void call_secure() throws Exception {
				API.SessionResponse result = API.v1().getSessions();
				// If fragment is null by the time the fetch returns, the result is dropped.
				if (fragment != null) {
					fragment.removeAlternativeView("progress");
					reloadAndDisplay(result);
				}
			}
		});
	}

	@Override
	protected void onPauseController() {
		super.onPauseController();
	}

	/**
	 * A null response or a null session list leaves the list unchanged. Calls from worker threads
	 * repost the same response to the main thread, so the adapter is only changed there.
	 */
	void reloadAndDisplay(API.SessionResponse ssr) {
		if (ssr==null || ssr.sessions == null)
			return;
		if (!MyThreads.isMainThread()) {
			MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable1<API.SessionResponse>(ssr) {
				@Override
				public void run_secure(API.SessionResponse ssr) {
					reloadAndDisplay(ssr);
				}
			});
			return;
		}

		listAdapter.clear();
		String currDevID = API.v1().getCurrentDevID();
		for (API.SessionResponse.SessionDesc ssd : ssr.sessions)
		{
			// The stamp stays "-" when empty and falls back to the raw string when it cannot be
			// parsed as ISO 8601.
			String stamp = "-";
			if (!TextUtils.isEmpty(ssd.stamp))
			{
				try {
					Date date = ISO8601DateParser.parse(ssd.stamp);
					stamp = CmnUtils.defaultDateTimeFormat.format(date);
				} catch (ParseException ex) {
					stamp = ssd.stamp;
				}
			}
			FlexCellDesc cellDesc = FlexCellDesc.cellWithImgTextAndSubtext(null, ssd.devname!=null ? ssd.devname : "<unknown>", activity.getString(R.string.last_seen) + " " + stamp);
			// The delete listener reads the session back from this tag.
			cellDesc.setTag(ssd); // for onDeleteSession
			// The current device gets a fixed subtitle, goes to index 0 and has no delete button.
			// Example: sessions A, B (current), C give the list B, A, C.
			if (currDevID.equals(ssd.devid)) {
				cellDesc.Subtitle = activity.getString(R.string.current_device);
				listAdapter.add(0, cellDesc);
			}
			else {
				cellDesc.rightComponent = new FlexCellComponent.DeleteButton(onDeleteSession);
				listAdapter.add(cellDesc);
			}
		}
	}

	/**
	 * One listener serves every delete button; it finds the cell that holds the clicked view and
	 * uses its tag.
	 */
	View.OnClickListener onDeleteSession = new MyThreads.View_OnClickListener() {
		@Override
		public void onClick_secure(View v) {
			FlexCellDesc cellDesc = fragment.listView.getFlexCellForChildView(v);
			// Cells whose tag is not a session are ignored.
			if (!(cellDesc.getTag() instanceof API.SessionResponse.SessionDesc))
				return;
			final API.SessionResponse.SessionDesc sessionDesc = (API.SessionResponse.SessionDesc) cellDesc.getTag();

			new AlertDialog.Builder(activity)
				.setMessage(String.format(activity.getString(R.string.confirm_session_delete), sessionDesc.devname))
				.setPositiveButton(R.string.menu_logout, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try {
							fragment.showProgress(null,"progress");
							MyThreads.networkWorker.schedule(new MyThreads.Action0_0() {
								@Override public void call_secure() throws Exception {
									// The delete call returns a session list, which replaces the
									// shown one.
									API.SessionResponse sessionResponse = API.v1().deleteSession(sessionDesc.devid);
									if (fragment != null) {
										fragment.removeAlternativeView("progress");
										reloadAndDisplay(sessionResponse);
									}
								}
							});
						} catch (Throwable th) {
							CmnUtils.handleException(th);
						}
					}
				}).show();
		}
	};
}
