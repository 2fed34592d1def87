/*
 * Covers product search and the in-app web view. Each test signs in a new user, so no search
 * history or provider choice carries over from another test on the shared server, and then opens
 * Home's search cell. search types a term into the box and submits it, and openedURL reads the URL
 * loaded by the web view in pane 3. The tests check the provider tabs and their URL templates, the
 * kept provider choice, history rows and their clearing, and the web view's JavaScript interface,
 * intent: link handling and offline page.
 */
package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;

import com.quadavia.Controllers.ProductSearchController;
import com.quadavia.Controllers.WebSearchController;
import com.quadavia.Model.SearchProviderManager;
import com.quadavia.Views.WebViewFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WebSearchTest {
    /**
     * Static, so the counter runs across test instances and each key, web1 then web2, is new
     * within the run.
     */
    static int users;
    final AppHost host;

    public WebSearchTest() throws Exception {
        host = new AppHost();
        // Serves MenuHomeTest's suggestions, which the last test opens from Home.
        AppHost.server.setSuggestions(MenuHomeTest.SUGGESTIONS);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    void openProductSearch() throws Exception {
        host.signInAtHome("web" + ++users); // a new user each test: the server keeps what others stored
        host.clickRow(1, 0); // Home's search cell
    }

    /** Enters a term (without the provider's suggestion fetch, which would call the real site) and submits it. */
    void search(String term) {
        AutoCompleteTextView box = host.activity.getFragment(2).getView().findViewById(R.id.editText);
        // The false argument stops the AutoCompleteTextView from filtering, so the provider's
        // suggestion fetch never starts.
        box.setText(term, false);
        // Submits as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.idle();
    }

    String openedURL() {
        // Fails unless a WebSearchController now occupies pane 3.
        assertTrue(host.controllerIn(3) instanceof WebSearchController);
        return shadowOf(((WebViewFragment) host.activity.getFragment(3)).webView).getLastLoadedUrl();
    }

    @Test
    public void providerTabsSearchAndTheSearchURLOpensInTheBrowser() throws Exception {
        openProductSearch();
        assertTrue(host.controllerIn(2) instanceof ProductSearchController);
        assertTrue(host.viewWithText("Amazon").isSelected()); // the default provider
        // The tab texts appear in this order, one per line, inside the joined shown texts.
        assertTrue(host.shownTexts().contains("Amazon\neBay\nGoogle Shopping\nGoogle\n")); // searchengines.json's order
        host.click("eBay");
        search("red shoes");
        // eBay's template puts the term into _nkw, with the space encoded as +.
        assertEquals("https://www.ebay.com/sch/i.html?_nkw=red+shoes", openedURL());

        host.activity.onBackPressed();
        // Two backs leave the web view and then the search screen; opening the cell again shows
        // whether the choice was stored.
        host.activity.onBackPressed();
        host.clickRow(1, 0); // the choice was kept
        assertTrue(host.viewWithText("eBay").isSelected());
        assertEquals("ebay", SearchProviderManager.getActive().id);
    }

    @Test
    public void historyRowsSearchAgainAndClearHistoryEmptiesIt() throws Exception {
        openProductSearch();
        host.click("Amazon");
        search("lamp");
        search(""); // searched, but not kept
        // The empty term still opens Amazon with an empty k parameter.
        assertEquals("https://www.amazon.com/s?k=", openedURL());
        // Only lamp was kept, so the list holds one entry.
        assertEquals(Arrays.asList("lamp"), SearchProviderManager.getLastSearches());
        host.activity.onBackPressed();
        // A history row searches again with the active provider.
        host.click("lamp");
        assertEquals("https://www.amazon.com/s?k=lamp", openedURL());
        host.activity.onBackPressed();
        host.click(host.activity.getString(R.string.clear_history));
        assertNull(host.viewWithText("lamp"));
        // Reloading from storage shows the clear was saved, not only removed from the screen.
        SearchProviderManager.loadUserData();
        assertTrue(SearchProviderManager.getLastSearches().isEmpty());
    }

    @Test
    public void webViewOffersItsJsInterfaceOpensIntentLinksAndShowsTheOfflinePage() throws Exception {
        host.signInAtHome("web" + ++users);
        // The suggestions come from the test server, so the page opened next is its own.
        host.waitUntil("suggestions", () -> host.viewWithText("Reading lamp") != null);
        host.click("Reading lamp"); // its page, served by the server replacement
        WebViewFragment fragment = (WebViewFragment) host.activity.getFragment(2);
        WebView webView = fragment.webView;
        String url = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The page reaches the interface under the name Android.
        WebViewFragment.WebAppInterface js = (WebViewFragment.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        js.showToast("Hello from the page");
        assertEquals("Hello from the page", ShadowToast.getTextOfLatestToast());

        // an intent: link reaches only browsable activities, never the component the page names
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=org.scanner;component=org.evil/.Steal;end"));
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Uri.parse("zxing://scan/"), started.getData());
        assertNull(started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        // An ordinary link to the test server is left for the web view to load.
        assertFalse(client.shouldOverrideUrlLoading(webView, AppHost.server.url() + "/suggest/1"));

        // no app for it: the store page of the named package, else a toast
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.scanner"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        // The link names package org.scanner, so the fallback opens that package's store page.
        client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=org.scanner;end");
        assertEquals(market.getData(), shadowOf(host.activity).getNextStartedActivity().getData());
        // With no package named there is no store page to fall back to, so a toast is shown.
        client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;end");
        assertEquals(host.activity.getString(R.string.error_no_activity_for_link), ShadowToast.getTextOfLatestToast());

        WebView offline = fragment.getView().findViewById(R.id.webView2);
        // Plays the client callbacks of a failed load by hand: start, error, then finish.
        client.onPageStarted(webView, url, null);
        client.onReceivedError(webView, -6, "connection refused", url);
        client.onPageFinished(webView, url);
        assertEquals(View.VISIBLE, offline.getVisibility());
        String page = shadowOf(offline).getLastLoadDataWithBaseURL().data;
        // The error code passes into the page text as (Code:-6).
        assertTrue(page.contains(host.activity.getString(R.string.offline_hint_1)) && page.contains("(Code:-6)"));
        // The offline page's link calls Android.reload().
        assertTrue(page.contains("Android.reload()"));

        // the page's reload link
        ((WebViewFragment.WebAppInterface) shadowOf(offline).getJavascriptInterface("Android")).reload();
        host.idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // A load that finishes without an error hides the offline view again.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        assertEquals(View.GONE, offline.getVisibility());
    }
}
