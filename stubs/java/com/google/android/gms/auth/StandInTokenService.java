// Stand-in for Google Play services' token service (the bound service
// com.google.android.gms/com.google.android.gms.auth.GetToken that GoogleAuthUtil.getToken calls;
// Play services is not on this machine). Written from the library's client side: the binder
// interface com.google.android.auth.IAuthManagerService, call 5 getToken(Account, scope, options)
// answering a Bundle with "tokenDetails" (a Bundle holding "TokenData") or an "Error" string.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Answers an ID token for "audience:server:client_id:<id>" and a Google account set up here
 * (AccountManager, type com.google): an unsigned JWT {"iss":"standin.google", "sub", "email",
 * "name": the account name, "aud": <id>}. Another account answers BadAuthentication, another
 * scope INVALID_SCOPE.
 */
public class StandInTokenService extends Binder {
    static final String DESCRIPTOR = "com.google.android.auth.IAuthManagerService";
    static final int GET_TOKEN = 5;
    static final String AUDIENCE = "audience:server:client_id:";

    private final Context context;

    public StandInTokenService(Context context) {
        this.context = context;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != GET_TOKEN)
            return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
        // The options Bundle that follows the scope is never read.
        String scope = data.readString();
        Bundle result = new Bundle();
        boolean known = false;
        for (Account a : AccountManager.get(context).getAccountsByType("com.google"))
            known |= a.equals(account);
        if (!known) {
            result.putString("Error", "BadAuthentication");
        } else if (scope == null || !scope.startsWith(AUDIENCE)) {
            result.putString("Error", "INVALID_SCOPE");
        } else {
            Bundle details = new Bundle();
            details.putParcelable("TokenData", tokenData(idToken(account.name, scope.substring(AUDIENCE.length()))));
            result.putBundle("tokenDetails", details);
        }
        reply.writeNoException();
        reply.writeInt(1);
        result.writeToParcel(reply, 0);
        return true;
    }

    private static String idToken(String name, String audience) throws RemoteException {
        try {
            // sub is the account name here, whereas Google puts a stable numeric account id there;
            // there is also no exp or iat claim, which Google's ID tokens always carry.
            JSONObject payload = new JSONObject().put("iss", "standin.google").put("sub", name).put("email", name).put("name", name).put("aud", audience);
            return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(payload.toString()) + ".";
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /** TokenData as it arrives from the service: fields 1 (version) and 2 (the token). */
    private static TokenData tokenData(String token) {
        Parcel parcel = Parcel.obtain();
        try {
            int header = SafeParcelWriter.beginObjectHeader(parcel);
            // Only version and token are written; the service's TokenData can also carry an expiry
            // and granted scopes, and these stay unset here.
            SafeParcelWriter.writeInt(parcel, 1, 1);
            SafeParcelWriter.writeString(parcel, 2, token, false);
            SafeParcelWriter.finishObjectHeader(parcel, header);
            parcel.setDataPosition(0);
            return TokenData.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
