/*
 * Finds two-letter codes for the user's country and language, and a locale-aware number format.
 * The country comes from telephony data when available, otherwise from the app's current
 * configuration locale.
 */
package com.quadavia.Utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.quadavia.WishExploreApp;

import java.text.NumberFormat;
import java.util.Locale;

public class LocationUtils {
    /**
     * Tries the SIM country first, then the network country unless the phone is CDMA, then the
     * configured locale. A telephony value is used only if it has exactly two characters, and it
     * is lowercased. Any exception, such as a missing telephony service, falls through to the
     * locale.
     */
    public static String getUserCountry(Context context)
    {
        try
        {
            final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2)
                return simCountry.toLowerCase();
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
            {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2)
                    return networkCountry.toLowerCase();

            }
        }
        catch (Exception e)
        {
        }
        return getCountry_2ch();
    }

    static void test()
    {
        Locale l=WishExploreApp.getApp().getResources().getConfiguration().locale;
        String a;
        a=l.getCountry();
        a=l.getDisplayCountry();
        a=l.getLanguage();
        a=l.getDisplayName();
        a=l.getISO3Country();
        a=l.getISO3Language();

        String b=getUserCountry(WishExploreApp.getApp());
    }

    public static String getLanguage_2ch()
    {
        return WishExploreApp.getApp().getResources().getConfiguration().locale.getLanguage();
    }
    public static String getCountry_2ch()
    {
        return WishExploreApp.getApp().getResources().getConfiguration().locale.getCountry().toLowerCase();
    }
    public static NumberFormat getNumberFormat()
    {
        // Grouping and decimal symbols follow the configuration locale.
        return NumberFormat.getInstance(WishExploreApp.getApp().getResources().getConfiguration().locale);
    }
}
