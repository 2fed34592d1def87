// Stand-in for Login with Amazon's sign-in page (the SDK is not served): it lists the Amazon
// accounts set up on this machine (AccountManager, type com.amazon.account). Choosing one grants
// the request with the stand-in access token (AmazonAuthorizationManager.token, shared with the
// older API) and the account name as user name; backing out cancels; with no such account the
// request fails.
package com.amazon.identity.auth.device.api.authorization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;

import java.util.ArrayList;
import java.util.List;

public class StandInSignInActivity extends ListActivity {
    static AuthorizeRequest request;
    private Account[] accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accounts = AccountManager.get(this).getAccountsByType("com.amazon.account");
        if (accounts.length == 0) {
            request.context.setOutcome(new AuthError("No Amazon account is set up on this device."));
            finish();
            return;
        }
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
            String token = AmazonAuthorizationManager.token(this, accounts[position]);
            boolean profile = false;
            for (Scope scope : request.scopes) {
                profile |= "profile".equals(scope.name);
            }
            request.context.setOutcome(new AuthorizeResult(token, profile ? new User(name) : null));
        } catch (Exception e) {
            request.context.setOutcome(new AuthError(e.getMessage()));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        request.context.setOutcome(new AuthCancellation("The user cancelled the sign-in."));
        super.onBackPressed();
    }
}
