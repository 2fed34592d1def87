/*
 * Sign-in screen offering Google, Amazon, Facebook, dummy and guest entries, plus two hint texts.
 * Provider clicks go to the LoginController fetched from ControllerHub at click time, not to this
 * fragment's own LoginController2. Which provider buttons stay visible depends on the Google and
 * Amazon accounts that AccountUtils finds.
 */
package com.quadavia.Views;

import android.accounts.Account;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quadavia.Controllers.API;
import com.quadavia.Controllers.ControllerHub;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.LoginController2;
import com.quadavia.R;
import com.quadavia.Utils.AccountUtils;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.MyThreads;

import rx.functions.Action1;

public class LoginFragment2 extends WEFragment<LoginController2> {
    public LoginFragment2() {
        super(R.layout.fragment_login2);
    }

    @Override protected void bindToView(View view, Bundle savedInstanceState) {
        final Account googleAccount = AccountUtils.getGoogleAccount();
        final Account amazonAccount = AccountUtils.getAmazonAccount();

        view.setBackgroundResource(R.color.app_bgnd_transparent);

        final View login_with_google = view.findViewById(R.id.signGgl);
        final View login_with_amazon = view.findViewById(R.id.login_with_amazon);
        final View login_with_facebook = view.findViewById(R.id.signFb);
        final View login_with_dummy = view.findViewById(R.id.signDummy);

        login_with_google.setOnClickListener(new MyThreads.View_OnClickListener() {
            @Override public void onClick_secure(View v) {
                // The controller is looked up on every click, so whichever one ControllerHub
                // currently holds is used.
                LoginController controller = (LoginController) ControllerHub.getController(LoginController.arguments());
                controller.signInWithGoogle();
            }
        });

        login_with_amazon.setOnClickListener(new MyThreads.View_OnClickListener() {
            @Override public void onClick_secure(View v) {
                LoginController controller = (LoginController) ControllerHub.getController(LoginController.arguments());
                controller.signInWithAmazon();
            }
        });

        // Facebook sign-in only shows a toast.
        login_with_facebook.setOnClickListener(new MyThreads.View_OnClickListener() {
            @Override public void onClick_secure(View v) {
                CmnUtils.makeAndShowToast("not implemented");
            }
        });

        login_with_dummy.setOnClickListener(new MyThreads.View_OnClickListener() {
            @Override public void onClick_secure(View v) {
                // Asks for an account name in an edit dialog and signs in with the name passed to
                // the callback.
                CmnUtils.showEditDlg(getActivity(), new Action1<String>() {
                    @Override
                    public void call(String accountName) {
                        LoginController controller = (LoginController) ControllerHub.getController(LoginController.arguments());
                        controller.signInDummy(accountName);
                    }
                });
            }
        });

        // If exactly one of the two accounts exists, the other provider's button is hidden. Both
        // accounts, or neither while the account summary is non-empty, throw an exception that is
        // caught straight away and reported with the summary under the Crashlytics key "tmp",
        // which is cleared afterwards; in those cases both buttons stay visible.
        try {
            if (googleAccount!=null && amazonAccount==null) {
                login_with_amazon.setVisibility(View.GONE);
            } else if (googleAccount==null && amazonAccount!=null) {
                login_with_google.setVisibility(View.GONE);
            } else if (googleAccount!=null && amazonAccount!=null) {
                throw new Exception("ggl+amz account");
            } else if (!AccountUtils.getAccountSummary().isEmpty()) {
                throw new Exception("no accounts");
            }
        } catch (Throwable e) {
            Crashlytics.setString("tmp", "accounts: "+ AccountUtils.getAccountSummary());
            CmnUtils.handleException(e, null, true);
            Crashlytics.setString("tmp", null);
        }

        // The dummy button is wired above but always hidden here.
        login_with_dummy.setVisibility(View.GONE);

        view.findViewById(R.id.signGuest).setOnClickListener(new MyThreads.View_OnClickListener() {
            @Override
            public void onClick_secure(View v) {
                LoginController controller = (LoginController) ControllerHub.getController(LoginController.arguments());
                // The guest entry signs in with the offline user from API.getOfflineUser(false),
                // passing null as the second argument.
                controller.onSignedInUserDataFromServer(API.getOfflineUser(false), null);
            }
        });

        view.findViewById(R.id.signHint).setOnClickListener(new MyThreads.View_OnClickListener() {
            @Override public void onClick_secure(View v) {
                // Wraps the two hint strings in a centered block, with the short hint as a
                // heading, and shows it in an OK dialog.
                String full = "<div align='center'> <h5>"+ getActivity().getString(R.string.login_provider_hint)+ "</h5>"+getActivity().getString(R.string.login_provider_hint_full) +"</div>";
                controller.activity.showOKDialog(Html.fromHtml(full));
            }
        });


        TextView hint2 = view.findViewById(R.id.signHint2);

        // Add hint about Terms of use and Privacy policy
        hint2.setMovementMethod(LinkMovementMethod.getInstance());
        // The string's {1}, {2}, {/1} and {/2} placeholders become links to the terms and privacy
        // pages bundled in the app's assets; the movement method set above makes them clickable.
        Spanned sp = Html.fromHtml(getString(R.string.login_provider_hint2)
                .replace("{1}", "<a href=\"file:///android_asset/html/terms-of-service.html\">")
                .replace("{2}", "<a href=\"file:///android_asset/html/privacy-policy.html\">")
                .replace("{/1}", "</a>")
                .replace("{/2}", "</a>")
        );
        // Link handling is switched to the in-app web view mode before the text is set.
        CmnUtils.changeLinkHandling(sp, CmnUtils.LinkHandling.intWebView, null);
        hint2.setText(sp);

    }
}
