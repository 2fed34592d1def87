/*
 * Works out the device owner's phone number and a display name. A background job gathers candidate
 * numbers from active subscriptions, the line number and the digits in the names of one account
 * type. It then formats the first one that parses against the user's country as E.164 into
 * myPhoneE164 and finally raises myPhoneFetched. Both fields are volatile so other threads can
 * read them: a true flag with a null number means no candidate parsed. The username comes from the
 * contacts profile name, falling back to account names.
 */
package com.quadavia.Utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.quadavia.Model.Permissions;
import com.quadavia.WishExploreApp;

import java.util.ArrayList;
import java.util.List;

public class AccountUtils {
    /**
     * Only the worker job adds to this list, and it is never cleared, so each call to
     * initPhoneNumber appends more candidates.
     */
    public static List<PhoneNoData> myPhoneLocalFormat = new ArrayList<>();
    public static volatile String myPhoneE164 = null;
    public static volatile boolean myPhoneFetched = false;
    public static PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    public static void initPhoneNumber() {
        MyThreads.generalWorker.schedule(
                new MyThreads.Action0_0() {
                    @Override
                    public void call_secure() throws NumberParseException {
                        Context context = WishExploreApp.getApp();
                        String userCountry = LocationUtils.getUserCountry(context);
                        // Phone-state sources are read only when both a country and the permission
                        // are available. Account names are read either way.
                        if(!TextUtils.isEmpty(userCountry) && Permissions.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                            try {
                                // Strictly greater than LOLLIPOP, so only API 22 and later read
                                // subscriptions. Each source has its own try block, so a failure
                                // in one still lets the next run.
                                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                                    SubscriptionManager subscriptionManager = (SubscriptionManager)context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                                    @SuppressWarnings({"ResourceType"})
                                    List<SubscriptionInfo> sis = subscriptionManager.getActiveSubscriptionInfoList();
                                    if(sis!=null) {
                                        for(SubscriptionInfo si : sis) {
                                            myPhoneLocalFormat.add(new PhoneNoData("subscription", si.getNumber()));
                                        }
                                    }
                                }
                            } catch (Throwable ex) {
                                CmnUtils.handleException(ex);
                            }
                            try {
                                TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                if(mTelephonyMgr != null) {
                                    myPhoneLocalFormat.add(new PhoneNoData("sim", mTelephonyMgr.getLine1Number()));
                                }
                            } catch (Throwable ex) {
                                CmnUtils.handleException(ex);
                            }
                        }

                        Account[] accounts = AccountManager.get(context).getAccounts();
                        for(Account account : accounts) {
                            if(account.type.equals("com.icq.mobile.client")) {
                                // Keeps only the digits of the account name, e.g. "abc 12-34"
                                // becomes "+1234". Names with no digits are skipped.
                                String phone_no = account.name.replaceAll("[^\\d]", "");
                                if(!TextUtils.isEmpty(phone_no))
                                    myPhoneLocalFormat.add(new PhoneNoData(account.type, "+" + phone_no));
                            }
                        }

                        for(PhoneNoData phoneNoData : myPhoneLocalFormat) {
                            // Sources such as the line number may yield null or empty strings.
                            // These are skipped rather than parsed.
                            if(TextUtils.isEmpty(phoneNoData.number)) continue;
                            try {
                                // A number starting with "+" carries its own country code. Local
                                // numbers are read against the user's country, uppercased as the
                                // region code.
                                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNoData.number, userCountry == null ? null : userCountry.toUpperCase());
                                myPhoneE164 = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                                // Stops at the first candidate that formats to a non-empty value,
                                // so list order sets priority: subscriptions, then the line
                                // number, then accounts.
                                if(!TextUtils.isEmpty(myPhoneE164))
                                    break;
                            } catch (Exception ex) {
                                // unparsable number, try the next one
                            }
                        }
                        // Set after the loop whether or not a number was found, so readers should
                        // test this flag before trusting myPhoneE164.
                        myPhoneFetched = true;
                    }
                });
    }

    public static String getDeviceUsername() {
        String username = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            username = getDeviceUsernameOnIcs();
        }
        if(TextUtils.isEmpty(username))
            username = getDeviceUsernameOnGingerbread();
        return username;
    }
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static String getDeviceUsernameOnIcs() {
        String username = "";
        try {
            if(!Permissions.hasPermission(Manifest.permission.READ_CONTACTS))
                return "";
            Context context = WishExploreApp.getApp();
            String userCountry = LocationUtils.getUserCountry(context);
            Cursor c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
            try {
                // Scans profile rows until a display name does not parse as a phone number. A
                // parse exception means the name is real text, so the loop breaks and keeps it. A
                // name that does parse is cleared, and the scan goes on.
                while (c.moveToNext()) {
                    int columnIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    if (columnIndex >= 0) {
                        username = c.getString(columnIndex);
                    }
                    if(!TextUtils.isEmpty(username)) {
                        // a display name that parses as a phone number is not a usable name
                        try {
                            phoneUtil.parse(username, userCountry.toUpperCase());
                            username = "";
                        } catch (Exception ex) {
                            break;
                        }
                    }
                }
            } finally {
                c.close();
            }
        } catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
        return username;
    }

    /**
     * Returns the part before "@" of the first account of one type, e.g. "name@host" gives "name".
     * Otherwise it returns the full name of the first account of a second type, or "".
     */
    public static String getDeviceUsernameOnGingerbread() {
        Account account = getGoogleAccount();
        if(account!=null) {
            String[] email_pieces = TextUtils.split(account.name, "@");
            if(email_pieces!=null && email_pieces.length > 0)
                return email_pieces[0];
        }
        account = getAmazonAccount();
        if(account!=null) {
            return account.name;
        }
        return "";
    }

    /**
     * Only the first matching account is returned. It returns null when there are none or when the
     * lookup throws.
     */
    private static Account getAccountWithType(String type) {
        Account ret = null;
        try {
            AccountManager accountManager = AccountManager.get(WishExploreApp.getApp());
            Account[] accounts = accountManager.getAccountsByType(type);
            if(accounts.length > 0)
                ret = accounts[0];
        } catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
        return ret;
    }

    /**
     * Each account type is followed by a comma, e.g. types x and y give "x,y,". Repeated types are
     * repeated, and no accounts gives "".
     */
    public static String getAccountSummary() {
        String summary = "";
        try {
            AccountManager accountManager = AccountManager.get(WishExploreApp.getApp());
            Account[] accounts = accountManager.getAccounts();
            for(Account account : accounts)
                summary += account.type + ",";
        } catch (Throwable ex) {
            CmnUtils.handleException(ex);
        }
        return summary;
    }

    public static Account getGoogleAccount() {
        return getAccountWithType("com.google");
    }

    public static Account getAmazonAccount() {
        return getAccountWithType("com.amazon.account");
    }

    /**
     * Pairs a candidate number with a label for where it came from. The number may be null or
     * empty.
     */
    public static class PhoneNoData {
        public PhoneNoData(String src, String number) {
            this.src = src;
            this.number = number;
        }
        public String src;
        public String number;
    }
}
