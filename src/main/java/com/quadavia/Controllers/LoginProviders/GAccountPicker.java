/*
 * Starts Android's account chooser, limited to accounts of type com.google, as soon as it is
 * constructed, and then waits for the one result matching its request code.
 */
package com.quadavia.Controllers.LoginProviders;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.quadavia.Controllers.BaseController;

import rx.functions.Action1;

/**
 * Lets the user pick one of the Google accounts set up on the device. The chooser is started for
 * a result through the controller, so FlexActivity routes the result back to it. The callback gets
 * the account name, or null when none was picked.
 */
public class GAccountPicker {
    /**
     * Results with any other request code are ignored here and left to other receivers.
     */
    int requestCode;
    Action1<String> onPicked;

    public GAccountPicker(BaseController controller, int requestCode, Action1<String> onPicked) {
        this.requestCode = requestCode;
        this.onPicked = onPicked;
        // alwaysPromptForAccount is false, so with a single matching account the chooser may
        // return it without showing a list.
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
        controller.startNewActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode)
            return;
        String accountName = null;
        // Both cancel and an OK without data end as null, so the callback runs once for every
        // result carrying this request code.
        if (resultCode == Activity.RESULT_OK && data != null)
            accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        onPicked.call(accountName);
    }
}
