/*
 * Runs in two steps. doWorkInThread downloads and parses the page and loads the first images'
 * bitmaps. displayResults then hands the filled WebItemResponse to ShareController and opens its
 * dialog. analyze makes one regex pass over the page's tags, collecting key/value pairs and image
 * URLs. It then looks up each field by a list of keys and falls back to a plain text search of the
 * whole page for JSON-style pairs.
 */
package com.quadavia.Controllers.Sharing;

import android.text.Html;
import android.text.TextUtils;

import com.quadavia.Controllers.API;
import com.quadavia.FlexActivity;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.NetUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the shared link's page and reads from its HTML what the share dialog offers: title,
 * images, prices, size and color, from Open Graph and product meta tags, schema.org microdata and
 * JSON-LD. The first images are loaded here; the rest wait in more_images until the user asks for
 * them. A page that can't be fetched gives an empty result, so the link alone is offered.
 */
class URLAnalyzeFetcher extends FetchWorkerBase {
    /**
     * For example, a page with 30 distinct images puts 5 in images and 20 in more_images, and
     * drops the last 5.
     */
    static final int IMAGES_TO_LOAD = 5;
    static final int MORE_IMAGES = 20;

    /**
     * Matches meta, img and link tags and any tag carrying itemprop. For an itemprop tag, group 1
     * holds everything from the tag name up to itemprop. An img is therefore recognised only when
     * the img alternative itself matched.
     */
    static final Pattern TAG = Pattern.compile("<(meta|img|link|[a-z]+[^>]*\\bitemprop)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * The value comes in double quotes (group 2), single quotes (group 3) or unquoted (group 4).
     * Attributes written without a value are not matched.
     */
    static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");
    /**
     * Only matches a title with no nested tag inside it.
     */
    static final Pattern TITLE = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);

    ShareController shareController;
    /**
     * Its image lists are created in the constructor, so analyze can append to them and
     * displayResults can read them even when the fetch failed.
     */
    API.WebItemResponse result = new API.WebItemResponse();

    URLAnalyzeFetcher(ShareController shareController) {
        this.shareController = shareController;
        result.url = shareController.intentLink;
        result.images = new ArrayList<>();
        result.more_images = new ArrayList<>();
    }

    @Override
    void doWorkInThread() {
        try {
            // A failure inside analyze also skips image loading, but whatever analyze already set
            // on result is kept.
            analyze(result, result.url, NetUtils.loadStringFromURL(result.url));
            MoreImagesFetcher.loadImages(result.images, this);
        } catch (Throwable e) {
            CmnUtils.handleException(e);
        }
    }

    @Override
    void displayResults() {
        try {
            // As in MoreImagesFetcher: a paused screen shows the results when it resumes.
            readyToDisplayResults = true;
            // With no activity attached nothing is shown now; the flag set above lets the results
            // be shown later.
            if (activity == null)
                return;

            // Taken before removeWorkerController so the dialog opens on the activity that was
            // current before that call.
            FlexActivity owner = activity;
            FlexActivity.removeWorkerController();
            shareController.siteAnalyseResult = result;
            // Exactly one image is preselected; with none or several, nothing is. The bitmap may
            // still be null if loading that image failed.
            if (result.images.size() == 1)
                shareController.selectedImage = result.images.get(0).bitmap;
            shareController.showDialog(owner);
        } catch (Throwable e) {
            CmnUtils.handleException(e);
        }
    }

    static void analyze(API.WebItemResponse result, String pageUrl, String html) {
        // Values by tag property, name or itemprop; first one wins.
        Map<String, String> values = new HashMap<>();
        Set<String> imageSources = new LinkedHashSet<>();
        List<String[]> imageTexts = new ArrayList<>();
        Matcher tag = TAG.matcher(html);
        while (tag.find()) {
            Map<String, String> attrs = new HashMap<>();
            Matcher attr = ATTR.matcher(tag.group());
            while (attr.find()) {
                // Names are lower-cased so Content and content land on the same key. Values are
                // decoded, so &amp; becomes &.
                String value = attr.group(2) != null ? attr.group(2) : attr.group(3) != null ? attr.group(3) : attr.group(4);
                attrs.put(attr.group(1).toLowerCase(), Html.fromHtml(value).toString().trim());
            }
            // For example, <meta property="og:title" content="X"> gives the key og:title with the
            // value X.
            String key = attrs.containsKey("property") ? attrs.get("property") : attrs.containsKey("itemprop") ? attrs.get("itemprop") : attrs.get("name");
            String value = attrs.containsKey("content") ? attrs.get("content") : attrs.containsKey("src") ? attrs.get("src") : attrs.get("href");
            // A plain <img> without property, itemprop or name still counts as an image, under the
            // key img.
            if (key == null && tag.group(1).equalsIgnoreCase("img"))
                key = "img";
            if (key == null)
                continue;
            key = key.toLowerCase();
            if (key.equals("og:image") || key.equals("image") || key.equals("img")) {
                String src = absoluteURL(pageUrl, value);
                if (src != null && (src.startsWith("http://") || src.startsWith("https://")) && imageSources.add(src))
                    imageTexts.add(new String[]{attrs.get("title"), attrs.get("alt")});
                continue;
            }
            // Microdata without a content attribute carries its value as the element's text.
            int textEnd = html.indexOf('<', tag.end());
            if (value == null && attrs.containsKey("itemprop") && textEnd > tag.end())
                value = Html.fromHtml(html.substring(tag.end(), textEnd)).toString().trim();
            // Empty values are never stored, so they don't block a later tag with the same key.
            if (!TextUtils.isEmpty(value) && !values.containsKey(key))
                values.put(key, value);
        }

        String title = first(values, "og:title", "twitter:title");
        if (title == null)
            title = find(TITLE, html);
        // Decoded here because the <title> fallback comes raw from the page.
        result.title = title != null ? Html.fromHtml(title).toString().trim() : null;

        int i = 0;
        for (String src : imageSources) {
            API.WebItemResponse.ImgElement img = new API.WebItemResponse.ImgElement();
            img.src = src;
            img.title = imageTexts.get(i)[0];
            img.alt = imageTexts.get(i)[1];
            if (i < IMAGES_TO_LOAD)
                result.images.add(img);
            else if (i < IMAGES_TO_LOAD + MORE_IMAGES)
                result.more_images.add(img);
            i++;
        }

        String amount = first(values, "product:price:amount", "og:price:amount", "price");
        if (amount == null)
            amount = find(Pattern.compile("\"price\"\\s*:\\s*\"?([0-9][0-9.,]*)"), html);
        if (amount != null) {
            String currency = first(values, "product:price:currency", "og:price:currency", "pricecurrency");
            if (currency == null)
                currency = find(Pattern.compile("\"priceCurrency\"\\s*:\\s*\"([^\"]+)\""), html);
            String condition = first(values, "product:condition", "og:condition", "itemcondition");
            if (condition == null)
                condition = find(Pattern.compile("\"itemCondition\"\\s*:\\s*\"([^\"]+)\""), html);
            API.WebItemResponse.PriceElement price = new API.WebItemResponse.PriceElement();
            // The currency is appended only to a purely numeric amount: 19.99 with EUR gives
            // "19.99 EUR", while "$19.99" stays as it is.
            price.text = currency != null && amount.matches("[0-9.,]+") ? amount + " " + currency : amount;
            price.cond = conditionOf(condition);
            result.price = new ArrayList<>();
            result.price.add(price);
        }

        result.size = first(values, "product:size", "size");
        if (result.size == null)
            result.size = find(Pattern.compile("\"size\"\\s*:\\s*\"([^\"]+)\""), html);
        result.color = first(values, "product:color", "color");
        if (result.color == null)
            result.color = find(Pattern.compile("\"color\"\\s*:\\s*\"([^\"]+)\""), html);
    }

    /**
     * "new", "used" or "refurb" from an Open Graph value or a schema.org condition URL.
     */
    static String conditionOf(String condition) {
        if (condition == null)
            return null;
        condition = condition.toLowerCase();
        if (condition.contains("refurb"))
            return "refurb";
        if (condition.contains("used"))
            return "used";
        if (condition.contains("new"))
            return "new";
        return null;
    }

    static String absoluteURL(String pageUrl, String src) {
        try {
            // Gives null for an empty source, an unparsable page URL or a source that can't be
            // resolved.
            return TextUtils.isEmpty(src) ? null : new URL(new URL(pageUrl), src).toString();
        } catch (Exception e) {
            return null;
        }
    }

    static String first(Map<String, String> values, String... keys) {
        // Returns the value of the first key present; since empty values are never stored, a
        // present key always has text.
        for (String key : keys) {
            if (values.containsKey(key))
                return values.get(key);
        }
        return null;
    }

    static String find(Pattern pattern, String html) {
        Matcher m = pattern.matcher(html);
        // Returns group 1 of the first match only, trimmed, or null when nothing matches.
        return m.find() ? m.group(1).trim() : null;
    }
}
