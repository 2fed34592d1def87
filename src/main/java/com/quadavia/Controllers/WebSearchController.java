/*
 * Reuses WebViewController's page display and adds a menu item once a page has a URL. Choosing it
 * packs the page's URL and title into a plain-text ACTION_SEND intent and hands that intent to
 * ShareController. This is the same path a link shared from another app takes, so the wish is made
 * by the share dialog, not here.
 */
package com.quadavia.Controllers;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.quadavia.Controllers.Sharing.ShareController;
import com.quadavia.R;

/**
 * The in-app browser for shop and search pages. Its menu adds the page on show as a wish, through
 * the same share dialog a link shared from another app opens.
 */
public class WebSearchController extends WebViewController {
    /**
     * This ID is how onOptionsItemSelected recognises its own menu item.
     */
    static final int MENU_ADD_PAGE = 301;

    public static JsonObject arguments(String url) {
        JsonObject rt = new JsonObject();
        rt.addProperty("class", WebSearchController.class.getName());
        rt.addProperty("url", url);
        return rt;
    }

    public WebSearchController(JsonObject createArgs) {
        // super reads "url" from createArgs, so the page to open comes from arguments(url).
        super(createArgs);
        titleID = R.string.search_internet;
    }

    /**
     * Refilled after each page load, so the item appears once a page is shown.
     */
    @Override
    public void onFillOptionsMenu(Menu menu) {
        WebView webView = getWebView();
        // No item is added while no page is loaded (a null or empty URL) or the view is gone.
        if (webView != null && !TextUtils.isEmpty(webView.getUrl()))
            MenuItemCompat.setShowAsAction(menu.add(0, MENU_ADD_PAGE, 0, R.string.add_button_dlg), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        WebView webView = getWebView();
        // Returning false leaves other menu items, and the case of a missing view or activity, to
        // other handlers.
        if (item.getItemId() != MENU_ADD_PAGE || webView == null || activity == null)
            return false;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
        // The title becomes the subject, next to the URL as the text, as a sharing app would send
        // them.
        intent.putExtra(Intent.EXTRA_SUBJECT, webView.getTitle());
        ShareController controller = (ShareController) ControllerHub.getController(ShareController.arguments(intent));
        // When no controller is returned, nothing opens, but the item still counts as handled.
        if (controller != null)
            controller.start(activity);
        return true;
    }
}
