// Stand-in for Google Play services' sign-in screen, which answers the Intent of
// GoogleSignInClient.getSignInIntent() (Play services is not on this machine). It lists the
// Google accounts set up here (AccountManager, type com.google). Choosing one answers RESULT_OK
// with the extra "googleSignInAccount" that GoogleSignIn.getSignedInAccountFromIntent reads: an
// account whose ID token is an unsigned JWT {"iss":"standin.google", "sub", "email", "name",
// "aud": the client id asked for}, display name the account name; like the library's sign-in hub
// it saves the account as the last signed in (Storage), which signOut clears. Backing out answers
// the extra "googleSignInStatus" with status 12501 (SIGN_IN_CANCELLED).
// No public factory takes an ID token: the account is built by GoogleSignInAccount.zaa(json),
// which reads the library's own JSON form of an account; the options asked for come from the
// Intent's "config" (SignInConfiguration.zzm()).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StandInSignInActivity extends ListActivity {
    private Account[] accounts;
    private GoogleSignInOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        options = ((SignInConfiguration) getIntent().getBundleExtra("config").getParcelable("config")).zzm();
        accounts = AccountManager.get(this).getAccountsByType("com.google");
        List<String> names = new ArrayList<>();
        for (Account account : accounts) {
            names.add(account.name);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        String name = accounts[position].name;
        try {
            JSONObject payload = new JSONObject().put("iss", "standin.google").put("sub", name).put("email", name).put("name", name).put("aud", options.getServerClientId());
            // A token is made even when no ID token was requested, whereas the library's account
            // would then have none.
            String idToken = base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(payload.toString()) + ".";
            JSONArray scopes = new JSONArray();
            for (Scope scope : options.getScopes()) {
                scopes.put(scope.getScopeUri());
            }
            // id is the account name, whereas Google gives a numeric id; no photo or given and
            // family names are set.
            JSONObject json = new JSONObject().put("id", name).put("tokenId", idToken).put("email", name).put("displayName", name)
                    .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600)).put("grantedScopes", scopes).put("obfuscatedIdentifier", name);
            GoogleSignInAccount account = GoogleSignInAccount.zaa(json.toString());
            Storage.getInstance(this).saveDefaultGoogleSignInAccount(account, options);
            setResult(RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        } catch (Exception e) {
            setResult(RESULT_OK, new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED)));
        }
        finish();
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
