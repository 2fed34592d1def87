/*
 * Builds the objects returned by the plugin's getAppData and getLocalizationData. App data holds
 * the package version and build, the WebView class name, the SQLite plugin's files directory and
 * device details. Localization data holds the language, the country and the currency for the
 * current locale.
 */
package com.quadavia.weplugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;

import java.util.Currency;
import java.util.Locale;

class WeNativeGeneralImpl {
    WeNativeGeneralImpl() {
    }

    public static JSObject getAppData(WeNativePlugin weNativePlugin) throws Exception {
        Context applicationContext = weNativePlugin.getContext().getApplicationContext();
        PackageManager packageManager = applicationContext.getPackageManager();
        // Throws if the package is not found; getAppData declares Exception, so WeNativePlugin
        // turns this into a rejection.
        PackageInfo packageInfo = packageManager.getPackageInfo(applicationContext.getPackageName(), 0);
        JSObject appData = new JSObject();
        appData.put("version", packageInfo.versionName);
        appData.put("build", packageInfo.versionCode);
        appData.put("engine", weNativePlugin.getBridge().getWebView().getClass().getName());
        appData.put("dbDir", weNativePlugin.sqlPlugin.filesDir.toString());
        appData.put("devModel", Utils.getDeviceName());
        appData.put("devPlatform", "Android");
        appData.put("devVersion", Build.VERSION.RELEASE);
        return appData;
    }

    public static JSObject getLocalizationData(WeNativePlugin weNativePlugin) {
        Locale locale = weNativePlugin.getContext().getApplicationContext().getResources().getConfiguration().locale;
        Currency currency = Currency.getInstance(locale);
        JSObject localizationData = new JSObject();
        // The language is read from a string resource, so it follows the app's resolved
        // translation rather than the raw locale.
        localizationData.put("lang", weNativePlugin.getContext().getString(R.string.lang));
        localizationData.put("country", locale.getCountry().toLowerCase());
        // Currency.getInstance gives null for a country without a currency, and then both currency
        // keys are left out.
        if (currency != null) {
            localizationData.put("currencySymbol", currency.getSymbol());
            localizationData.put("currencyCode", currency.getCurrencyCode());
        }
        return localizationData;
    }
}
