/*
 * Accepts activity results for the Google login and ignores every one of them, holding no state.
 */
package com.quadavia.Controllers.LoginProviders;

import android.content.Intent;

/**
 * The Google API client of the login controller. Nothing creates one at present, so it has no
 * connection whose errors a result could resolve.
 */
public class GAPI {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
