/*
 * Takes the page address from the creation arguments and hands it to the fragment before the
 * fragment builds its view, so the page loads on display. getWebView is how subclasses reach the
 * page, and it returns null whenever no fragment is attached.
 */
package com.quadavia.Controllers;

import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.quadavia.FlexActivity;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Views.WEFragment;
import com.quadavia.Views.WebViewFragment;

/**
 * Shows a web page in a pane.
 */
public class WebViewController extends BaseController<FlexActivity, WebViewFragment> {
    String url;

    public static JsonObject arguments(String url) {
        JsonObject rt = new JsonObject();
        rt.addProperty("class", WebViewController.class.getName());
        rt.addProperty("url", url);
        return rt;
    }

    public WebViewController(JsonObject createArgs) {
        url = CmnUtils.attrAsString(createArgs, "url");
    }

    /**
     * WebViewFragment loads homeURL when its view is created, before the controller attaches.
     */
    @Override
    public WEFragment createFragment() {
        WEFragment f = super.createFragment();
        // Only a WebViewFragment receives the address; any other fragment is returned unchanged.
        if (f instanceof WebViewFragment)
            ((WebViewFragment) f).homeURL = url;
        return f;
    }

    WebView getWebView() {
        // Callers must check for null, because fragment is null before the controller attaches and
        // after it detaches.
        return fragment != null ? fragment.webView : null;
    }
}
