/*
 * Second modal login screen, opened by LoginController.onClickGetStarted and shown with an
 * overlapping title bar.
 */
package com.quadavia.Controllers;

import android.graphics.Color;

import com.google.gson.JsonObject;
import com.quadavia.MainActivity;
import com.quadavia.R;
import com.quadavia.Views.LoginFragment2;

public class LoginController2 extends BaseController<MainActivity, LoginFragment2>
{
    public static JsonObject arguments()
    {
        JsonObject result = new JsonObject();
        result.addProperty("class", LoginController2.class.getName());
        return result;
    }

    public LoginController2(JsonObject arguments)
    {
        titleID = R.string.title_login;
        titleBarMode = TitleBarMode.overlappingTitleBar;
        modalFragment = true;
    }

    @Override
    public void resumeController()
    {
        super.resumeController();
        // The title bar colors are set again on every resume, using one transparent entry.
        fragment.setTitlebarColors(new int[]{ Color.TRANSPARENT });
    }

    @Override
    protected void onPauseController() {
        super.onPauseController();
    }

}
