/*
 * Runs a single WeNative call from the command line through PluginHost and prints its first
 * answer. Before the call it optionally registers an account of the type the login method reads,
 * and afterwards it plays the sign-in screen the call opened.
 */
package com.quadavia.weplugin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the plugin in BridgeActivity and calls one WeNative method, printing its answer:
 * mvn -B -q -o test -Dtest=PluginRun -Dsurefire.failIfNoSpecifiedTests=false -Dcall=echo -Djson='{"value":"hi"}'
 * For googleLogin/amazonLogin, -Daccount=NAME sets that account up and the user chooses it;
 * without it the user backs out.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginRun {
    @Test
    public void run() throws Exception {
        PluginHost host = new PluginHost();
        String method = System.getProperty("call", "echo");
        String account = System.getProperty("account");
        if (account != null) {
            // Every method other than googleLogin gets the Amazon account type.
            String type = method.equals("googleLogin") ? "com.google" : "com.amazon.account";
            shadowOf(AccountManager.get(host.controller.get())).addAccount(new Account(account, type));
        }
        String id = host.call(method, System.getProperty("json", "{}"));
        // Both login methods open a screen. signIn(null) backs out of it when -Daccount is
        // missing.
        if (method.endsWith("Login")) {
            host.signIn(account);
        }
        host.settle();
        // A method of return type "none" never answers, so waiting for an answer would only time
        // out after 10 s.
        System.out.println(method + " -> " + (host.returnType(method).equals("none") ? "(answers nothing)" : host.answer(id, 1)));
    }
}
