/*
 * Checks googleLogin and amazonLogin end to end. Accounts are registered in Robolectric's
 * AccountManager, the call is made, and PluginHost plays the user in the sign-in screen. Each test
 * gets a new PluginHost from the field initializer, so accounts and call ids never carry over
 * between tests. Success cases read the name and token from the resolved data. Failure cases
 * compare the exact rejection message.
 */
package com.quadavia.weplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeNativeLoginTest {
    private final PluginHost host = new PluginHost();

    private void addAccount(String name, String type) {
        // The account type decides which login sees the account: "com.google" for googleLogin,
        // "com.amazon.account" for amazonLogin.
        shadowOf(AccountManager.get(host.controller.get())).addAccount(new Account(name, type));
    }

    /**
     * The helper covers one complete login: the call, the user's choice and the first answer as a
     * full envelope, not yet unwrapped.
     */
    private JSObject signIn(String method, String account) throws Exception {
        String id = host.call(method, "{}");
        host.signIn(account);
        return host.answer(id, 1);
    }

    @Test
    public void googleLoginGivesTheIdTokenOfTheChosenAccount() throws Exception {
        addAccount("ann@example.org", "com.google");
        addAccount("bob@example.org", "com.google");
        // Choosing the second account (list position 1) shows that the answer follows the choice,
        // not the first account on the list.
        JSObject data = signIn("googleLogin", "bob@example.org").getJSObject("data");
        assertEquals("bob@example.org", data.getString("name"));
        assertNotNull(data.getString("token"));
    }

    @Test
    public void googleLoginRejectsACancelledSignIn() throws Exception {
        addAccount("ann@example.org", "com.google");
        String id = host.call("googleLogin", "{}");
        host.signIn(null);
        // Backing out of the Google screen yields this cancel message as the rejection.
        assertEquals("User cancelled the sign-in flow.", host.rejection(id));
    }

    @Test
    public void amazonLoginGivesTheAccessTokenOfTheChosenAccount() throws Exception {
        addAccount("ann@example.org", "com.amazon.account");
        JSObject data = signIn("amazonLogin", "ann@example.org").getJSObject("data");
        assertEquals("ann@example.org", data.getString("name"));
        assertNotNull(data.getString("token"));
        // The static AmazonLogin.requestContext is expected to be null again once the flow has
        // answered.
        assertNull(AmazonLogin.requestContext);
    }

    @Test
    public void amazonLoginRejectsCancelAndMissingAccount() throws Exception {
        String id = host.call("amazonLogin", "{}");
        // With no Amazon account registered, signIn(null) plays the screen that opens, and the
        // rejection names the missing account instead of a cancel.
        host.signIn(null);
        assertEquals("No Amazon account is set up on this device.", host.rejection(id));
        addAccount("ann@example.org", "com.amazon.account");
        // This second call on the same host gets id "2", so its answer is kept apart from the
        // first rejection.
        id = host.call("amazonLogin", "{}");
        host.signIn(null);
        assertEquals("The user cancelled the sign-in.", host.rejection(id));
    }
}
