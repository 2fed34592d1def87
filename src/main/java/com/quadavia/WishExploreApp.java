/*
 * Sets up the app once at process start: crash reporting, an analytics tracker, a "start" event
 * naming the installer, the phone number in some cases, the sync service and a restored login. The
 * app instance, tracker and sync service are kept in static fields for other code to read, so they
 * are set only after onCreate has run.
 */
package com.quadavia;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.Sync.SyncService;
import com.quadavia.Utils.AccountUtils;
import com.quadavia.Utils.CmnUtils;

import io.fabric.sdk.android.Fabric;

import java.util.Date;

public class WishExploreApp extends Application
{
	public static GoogleAnalytics analytics;
	public static Tracker tracker;

	private static SyncService syncService;

	private static WishExploreApp app;

	@Override
	public void onCreate()
	{
		super.onCreate();

		Fabric.with(this, new Crashlytics());

		analytics = GoogleAnalytics.getInstance(this);
		// The local dispatch period is given in seconds.
		analytics.setLocalDispatchPeriod(1800); //30min

		//use a separate tracker for each "property". Each property gets a different ID to display in the chart:
		tracker = analytics.newTracker("UA-00000000-0");
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);

		app = this;

		//check the installer package:
		{
			String installerPack = null;
			// Any failure is ignored and leaves installerPack null, which is then treated as an
			// unknown installer.
			try {installerPack=getPackageManager().getInstallerPackageName(getPackageName());}catch(Throwable err) { }
			// Known installer packages become short labels, other package names are logged
			// unchanged, and null becomes "" so the equals call below cannot fail.
			if("com.android.vending".equals(installerPack)) installerPack = "google";
			else if("com.google.android.packageinstaller".equals(installerPack)) installerPack = "packageinstaller";
			else if("com.amazon.venezia".equals(installerPack)) installerPack = "amazon";
			else if(installerPack==null) installerPack = "";

			//log the app start with its installer:
			CustomEvent startEvent = new CustomEvent("start");
			startEvent.putCustomAttribute("installer", installerPack);
			Answers.getInstance().logCustom(startEvent);

			Date currTime = new Date();
			Date date = new Date(2018 - 1900, 5, 20);
			// Millisecond values are compared, so after the cutoff the phone number is set up
			// whatever the installer is.
			if(installerPack.equals("google") || currTime.getTime()>date.getTime())
			{
				//init the phone number for Play Store installs or after the cutoff date
				AccountUtils.initPhoneNumber();
			}
		}

		syncService = new SyncService();
		LoginController.restoreLoginAtAppStart();
	}

	public static WishExploreApp getApp() {return app;}

	public static SyncService getSyncService()
	{
		// It fails the assertion if called before onCreate has created the service.
		CmnUtils.Assert(syncService != null, "WEA.gs1");
		return syncService;
	}
}
