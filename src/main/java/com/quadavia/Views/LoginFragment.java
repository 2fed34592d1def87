/*
 * Login screen whose view gets the transparent app background and whose login view, when tapped,
 * calls onClickGetStarted() on this fragment's LoginController through a MyThreads click listener.
 */
package com.quadavia.Views;

import android.os.Bundle;
import android.view.View;

import com.quadavia.Controllers.LoginController;
import com.quadavia.R;
import com.quadavia.Utils.MyThreads;

public class LoginFragment extends WEFragment<LoginController> {
    public LoginFragment() {
        super(R.layout.fragment_login);
    }

    @Override protected void bindToView(View view, Bundle savedInstanceState) {
        view.setBackgroundResource(R.color.app_bgnd_transparent);

        View login = view.findViewById(R.id.login);
        login.setOnClickListener(new MyThreads.View_OnClickListener() {
            @Override public void onClick_secure(View v) {
                getController().onClickGetStarted();
            }
        });
    }
}
