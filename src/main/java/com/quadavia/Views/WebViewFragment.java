/*
 * Shows a web page in one WebView and an HTML error notice in a second one, both exposing the same
 * WebAppInterface to scripts as "Android". Each load follows a fixed sequence: onPageStarted
 * clears the pending notice, onReceivedError builds it from escaped app strings with a reload
 * link, and onPageFinished shows webView2 with that notice or hides it. The link calls reload,
 * which reloads the main view on the UI thread. URLs with the intent scheme are turned into
 * browsable intents and started through the controller's activity. escapeHtml turns arbitrary text
 * into HTML-safe text with numeric entities.
 */
package com.quadavia.Views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.MyThreads;
import com.quadavia.WishExploreApp;

public class WebViewFragment extends WEFragment {

    public WebView webView = null;
    WebView webView2 = null; // to show errors
    /**
     * Loaded on first creation only if set before the view is built; it is also saved and restored
     * with the instance state.
     */
    public String homeURL = null;



    public WebViewFragment() {
        super(R.layout.fragment_webview);
    }

    /*
//%%%%%%  LIFE CYCLE
     */

    ProgressBar progressBar = null;


    /**
     * Runs once per inflated view: either restores the URL and page state from the saved bundle or
     * loads homeURL, then configures both WebViews.
     */
    protected void bindToView(View viewObj, Bundle savedInstanceState) {
        progressBar = viewObj.findViewById(R.id.progressBar);

        webView = viewObj.findViewById(R.id.webView);
        webView2 = viewObj.findViewById(R.id.webView2);

        // On a fresh start only a non-null homeURL is loaded; after recreation restoreState brings
        // back the page instead of reloading homeURL.
        if(savedInstanceState == null){
            if (homeURL != null) {
                webView.loadUrl(homeURL);
            }
        }else {
            homeURL = savedInstanceState.getString("homeURL");
            webView.restoreState(savedInstanceState);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // One interface object is shared by both WebViews, so the link in the error notice in
        // webView2 can call Android.reload() on the main webView.
        final WebAppInterface webAppInterface = new WebAppInterface(getActivity());
        webView.addJavascriptInterface(webAppInterface, "Android"); // exposed to the page's javascript as "Android"
        webView.setWebViewClient(new MyWebViewClient());

        // The WebChromeClient.onProgressChanged(WebView, int) callback is used to update the progress bar.
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // The bar reappears for any value below 100 and is hidden at exactly 100, so each
                // new load shows it again.
                if(newProgress<100 && progressBar.getVisibility() == ProgressBar.GONE){
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }

                progressBar.setProgress(newProgress);

                if(newProgress == 100){
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });

        webSettings = webView2.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // JavaScript is enabled on webView2 because the notice's reload link runs script.
        webView2.addJavascriptInterface(webAppInterface, "Android");

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("homeURL", homeURL);
        // The page state goes into the same bundle as the base class's layout IDs and homeURL.
        webView.saveState(outState);
    }

    /*
//%%%%%%  CALLBACKS
*/
public class WebAppInterface {
        /**
         * The activity passed in from bindToView, used to show toasts.
         */
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface   // must be added for API 17 or higher
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface   // must be added for API 17 or higher
        public void reload() {
            MyThreads.generalMainThreadHandler.post(new MyThreads.Runnable0() { //because it is called from a js callback outside Android UI thread

                @Override
                public void run_secure() {
                    // Reloads the main webView, not webView2; the resulting onPageStarted clears
                    // the pending notice.
                    webView.reload();
                }
            });
        }
    }

    private class MyWebViewClient extends WebViewClient{
        /**
         * HTML of the error notice for the current load: cleared in onPageStarted, set in
         * onReceivedError and displayed by onPageFinished.
         */
        String surrogateMessage = null;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Uri uri = Uri.parse(url);
                // Only intent: URLs are handled, and only while a controller with an activity is
                // attached; any other URL returns false and the WebView loads it itself.
                if ("intent".equals(uri.getScheme()) && controller != null && controller.activity != null) {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // web pages may only reach activities that accept browsable intents
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // With component and selector cleared, the intent can only be resolved through
                    // intent filters, never sent to a named class.
                    intent.setComponent(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.setSelector(null);
                    }
                    controller.activity.startActivity_secure(intent);
                    return true; // we do handle it
                }
            }catch (Exception e){
                CmnUtils.handleException(e);
            }
            // Also reached after a parse failure, which leaves the URL to the WebView.
            return false; // don't touch
    }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) { super.onPageStarted(view, url, favicon); surrogateMessage = null; }
        @Override public void onLoadResource(WebView view, String url) { super.onLoadResource(view, url); }

        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            try {
                // The strings are escaped before the {1} and {/1} markers are swapped for link
                // markup, so the inserted tags stay live; braces pass through escapeHtml
                // unchanged.
                surrogateMessage = "<div align='center'>" +
                        "<h3>" + escapeHtml(WishExploreApp.getApp().getString(R.string.offline_hint_1)) + "</h3>" +
                        escapeHtml(WishExploreApp.getApp().getString(R.string.offline_hint_2)) +
                        "</div>";
                surrogateMessage = surrogateMessage.replace("{1}", "<u><a onclick='javascript:Android.reload();'>");
                surrogateMessage = surrogateMessage.replace("{/1}", "</a></u>");
                if(errorCode != WebViewClient.ERROR_HOST_LOOKUP) // no code is shown for a failed host lookup
                    surrogateMessage += "<br><br><br><br><br>(Code:" + errorCode + ")";
            } catch (Exception e) { CmnUtils.handleException(e); }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                // With no controller, or a controller no longer linked to a fragment as after
                // detachController, nothing is updated.
                if(controller == null || controller.getFragment() == null) {
                    return;
                }
                // A load with no error hides webView2; an error makes it visible and loads the
                // notice into it as HTML.
                if (surrogateMessage == null) {
                    if (webView2.getVisibility() == View.VISIBLE) {
                        webView2.setVisibility(View.GONE);
                    }
                } else {
                    if (webView2.getVisibility() == View.GONE) {
                        webView2.setVisibility(View.VISIBLE);
                    }
                    webView2.loadDataWithBaseURL(null, surrogateMessage, "text/html", "utf-8", null);
                }
                // The options menu is rebuilt after every finished load.
                refreshOptionsMenu();
            }catch (Exception e){
                CmnUtils.handleException(e);
            }

            super.onPageFinished(view, url);
        }
    }


    // escape special characters inside HTML text
    public static String escapeHtml(CharSequence str) {

        // Goes character by character: <, > and & become named entities, a valid surrogate pair
        // becomes one decimal entity, and other characters outside 0x20 to 0x7e become decimal
        // entities.
        int len = str.length();

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < len; i++) {
            char x = str.charAt(i);

            if(x == '<'){
                out.append("&lt;");
                continue;
            }
            if(x == '>'){
                out.append("&gt;");
                continue;
            }
            if(x == '&'){
                out.append("&amp;");
                continue;
            }

            if (x >= '\uD800'/*U+D800*/ && x <= '\uDFFF'/*U+DFFF*/) { // surrogate range
                if (x < '\uDC00'/*U+DC00*/ && i+1 < len) { //high surrogate followed by the low surrogate
                    char xx = str.charAt(i+1);
                    if(xx >= '\uDC00'/*U+DC00*/ && xx <= '\uDFFF'){ //ok, its valid unicode
                        //store back
                        out.append("&#");
                        // U+1F600 is stored as D83D DE00, so 0x10000 + (0x3D << 10) + 0x200 =
                        // 128512, the output is &#128512;, and i++ skips the low half.
                        out.append(0x10000 + ((x - '\uD800') << 10) + (xx - '\uDC00'));
                        out.append(";");
                        i++;
                    }
                }
                // A surrogate that does not start a valid pair reaches this continue without any
                // output.
                continue;
            }

            // Control and non-ASCII characters become decimal entities, e.g. 'é' (U+00E9) gives
            // "&#233;", and a tab gives "&#9;".
            if (x > 0x7e || x < 0x20) { // everything outside printable ASCII becomes a numeric entity
                out.append("&#");
                out.append((int) x);
                out.append(";");
                continue;
            }

            // In a run of spaces all but the last become &nbsp;, so three spaces give
            // "&nbsp;&nbsp; ", and the browser keeps the run.
            if (x == ' ') {
                while (i+1 < len && str.charAt(i+1) == ' ') {
                    out.append("&nbsp;");
                    i++;
                }

                out.append(' ');
            } else {
                out.append(x);
            }

        }
        return out.toString();
    }}
