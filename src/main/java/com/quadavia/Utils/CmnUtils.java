/*
 * Static helpers shared across the app: central error reporting and toasts, JSON parsing and
 * conversion, stream and asset reading, list reordering, soft keyboard control, view inflation and
 * hit-testing, link span replacement, unit conversion and color blending. handleException is the
 * common error path: it turns network errors into localized messages, logs the rest to
 * Crashlytics, and shows a toast through makeAndShowToast unless told to stay silent.
 * makeAndShowToast shows the toast directly on the main thread and otherwise posts a ToastEvent on
 * the default EventBus, leaving display to whichever subscriber receives it. State is held in
 * static fields: one Gson and JsonParser, shared date formats, a lazily made PrettyTime, and a
 * lazily set up ImageLoader with its default display options, guarded by a lock.
 */
package com.quadavia.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.quadavia.Controllers.API;
import com.quadavia.Controllers.LoginController;
import com.quadavia.Controllers.WebViewController;
import com.quadavia.FlexActivity;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.WishBase;
import com.quadavia.Model.WishDB;
import com.quadavia.Model.WishList;
import com.quadavia.R;
import com.quadavia.Views.WEFragment;
import com.quadavia.WishExploreApp;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.ocpsoft.prettytime.PrettyTime;

import retrofit2.Response;

import rx.functions.Action1;

/**
 * Common utilities, mostly static methods.
 */
public class CmnUtils {

    /**
     * One Gson instance shared by gson() and parseJson.
     */
    static Gson gson = new Gson();
    /**
     * Shared parser used by jsonObjectFromInputStream and handed out by jsonParser().
     */
    static JsonParser jsonParser = new JsonParser();

    /**
     * Fixed server timestamp pattern: year-month-day order, 24-hour clock, minute precision, with
     * no time zone in the text.
     */
    public static DateFormat serverDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Uses the device locale, with a medium date and a short time.
     */
    public static DateFormat defaultDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    public static DateFormat defaultDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

    /**
     * Stays null until the first call to prettyTime().
     */
    private static PrettyTime _prettyTime = null;

    /**
     * Guards both image-loader fields so the loader is set up only once.
     */
    private static final Object lock = new Object();
    /**
     * Filled in only inside getImageLoader, so it stays null until that method has run.
     */
    private static DisplayImageOptions defaultDisplayImageOptions = null;
    private static ImageLoader imageLoader = null;

    /**
     * Pre-encoded mailto link, with spaces in the subject written as %20 so it can be passed to a
     * URI handler unchanged.
     */
    public static String contactMailLink = "mailto:support@mail.example?subject=Wish%20Explorer%20Android%20App%20(v1.27)";

    /**
     * Only on API 17, and only when the message mentions menu.MenuBuilder, this logs a custom
     * Answers event, turns off FlexActivity.useToolbarMenu and returns without crash reporting.
     * Any other error goes to handleException silently, so it is logged but no toast is shown.
     */
    public static void handleNoClassDefFoundError(NoClassDefFoundError err) {

        ///// Try to recover from the Toolbar menu error on Android API 17
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1)
            if (err.getMessage().contains("menu.MenuBuilder")) {
                // The event records the device model, the logged-in user and whether a hardware
                // menu key was found, so the failing devices can be told apart.
                CustomEvent ev = new CustomEvent("NoClassDefFoundError: MenuBuilder");
                    ev.putCustomAttribute("devName", Build.MODEL);
                    ev.putCustomAttribute("user", LoginController.getLoggedInUserIDWithName());
                    ev.putCustomAttribute("hwMenuKey", FlexActivity.hasHardwareMenuKey ? "yes" : "no");
                Answers.getInstance().logCustom(ev);

                // Clearing this flag is the recovery step, and returning here keeps this known
                // case out of the exception log.
                FlexActivity.useToolbarMenu = false;
                return;
            }

        // Silent is true here: the error is logged but the user sees no toast.
        handleException(err, null, true);
    }

    /**
     * Not silent, so a toast is shown as well as any logging.
     */
    public static void handleException(Throwable err) {
        handleException(err, null, false);
    }

    /**
     * Builds a message, treats some network errors as expected (no logging), adds the optional
     * description and silent prefix, logs to Crashlytics when needed, and finally shows a toast
     * unless silent.
     */
    public static void handleException(Throwable err, String extraDesc, boolean silent) {
        try {
            // Falls back to the class name so the message is never empty.
            String msg = err.getLocalizedMessage();
            if (TextUtils.isEmpty(msg))
                msg = err.getClass().getSimpleName();
            boolean log = true;

            // A 401 gets no message or logging at all and only restarts the sync socket: when
            // connected it disconnects and schedules a reconnect, otherwise it schedules one after
            // 60 * 1000 ms, which is one minute.
            if (err instanceof API.HttpError401) {
                if (WishExploreApp.getSyncService().isConnected()) {
                    WishExploreApp.getSyncService().disconnectSocket();
                    WishExploreApp.getSyncService().scheduleConnecting();
                } else
                    WishExploreApp.getSyncService().scheduleConnecting(60 * 1000);
                return;
            }

            // For timeouts the text depends on connectivity at the time of handling: no network
            // gives the no-internet message, otherwise the timeout message.
            if (err instanceof SocketTimeoutException || err instanceof InterruptedIOException) {
                msg = WishExploreApp.getApp().getString(!hasInternetConnection() ?
                        R.string.error_no_internet : R.string.error_timeout);
                log = false;
            }

            // A refused connection is always reported as having no internet and is not logged.
            if (err instanceof ConnectException) {
                msg = WishExploreApp.getApp().getString(R.string.error_no_internet);
                log = false;
            }

            // Only unknown hosts whose message contains "we-api" are treated as offline; other
            // unknown hosts are still logged.
            if (err instanceof UnknownHostException && msg.contains("we-api")) {
                msg = WishExploreApp.getApp().getString(R.string.error_no_internet);
                log = false;
            }

            // Example: extraDesc "Saving" and msg "Timeout" give "Saving\nTimeout", and silent
            // makes it "Silent: Saving\nTimeout"; the prefix is added before logging, so
            // Crashlytics sees it too.
            if (extraDesc != null)
                msg = extraDesc + "\n" + msg;

            if (silent)
                msg = "Silent: " + msg;

            if (log) {
                // The message is set as a custom key only while the exception is logged, then
                // cleared so it does not stick to later reports.
                Crashlytics.setString("msg", msg);
                Crashlytics.logException(err);
                Crashlytics.setString("msg", null);
            }

            // Silent hides only the toast; logging above has already been decided.
            if (silent == false)
                CmnUtils.makeAndShowToast(msg);

        } catch (Throwable err2) {
            // Any failure while handling is swallowed, so this method never throws to its caller.
            return;
        }
    }

    /**
     * Returns null when there is no error body, when its content type does not contain "json" (a
     * type such as application/json; charset=utf-8 passes), or when the body can't be read or
     * converted.
     */
    public static API.ErrorResponse deserializeErrorResponse(API api, Response<?> response) {
        try {
            API.ErrorResponse errResponse = null;
            ResponseBody errBody = response.errorBody();
            if (errBody != null && errBody.contentType().toString().contains("json"))
                errResponse = api.errorResponseConverter.convert(response.errorBody());
            return errResponse;
        } catch (Throwable err) {
            return null;
        }
    }

    /**
     * Only API.HttpError carries a parsed error response; any other throwable gives null.
     */
    public static API.ErrorResponse deserializeErrorResponse(Throwable err) {
        return err instanceof API.HttpError ? ((API.HttpError)err).getErrorResponse() : null;
    }

    /**
     * Carries a toast message from a background thread over EventBus.
     */
    static public class ToastEvent {
        public String msg;
    }

    /**
     * Resolves the string against the application context before showing it.
     */
    public static void makeAndShowToast(@StringRes int msgResource) {
        makeAndShowToast(WishExploreApp.getApp().getString(msgResource));
    }

    /**
     * The toast is made directly only on the main thread; other threads post a ToastEvent instead.
     */
    public static void makeAndShowToast(String msg) {
        if (MyThreads.isMainThread())
            Toast.makeText(WishExploreApp.getApp(), msg, Toast.LENGTH_LONG).show();
        else {
            ToastEvent ev = new ToastEvent();
            ev.msg = msg;
            EventBus.getDefault().post(ev);
        }
    }

    /**
     * On first call, builds the placeholder and fade-in options, puts them into a global
     * configuration, and initializes the library singleton with it; later calls just return the
     * cached loader.
     */
    public static ImageLoader getImageLoader() {

        synchronized (lock) {
            if (imageLoader == null) {

                defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.ph_na)
                        .showImageOnLoading(R.drawable.ph_load)
                        .showImageOnFail(R.drawable.ph_err)
                        .displayer(new FadeInBitmapDisplayer(300))
                        .build();

                // Create global configuration and initialize ImageLoader with this configuration
                ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(WishExploreApp.getApp())
                        .defaultDisplayImageOptions(defaultDisplayImageOptions)
                        .build();
                // The field is set only after init, so a non-null imageLoader always means the
                // singleton is configured.
                ImageLoader.getInstance().init(config);

                imageLoader = ImageLoader.getInstance();
            }
        }

        return imageLoader;
    }

    /**
     * Sets up the image loader first, which makes the options.
     */
    public static DisplayImageOptions getDefaultDisplayImageOptions() {
        // Called for its side effect: the options are built as part of loader setup.
        getImageLoader();
        return defaultDisplayImageOptions;
    }

    /**
     * Lazily created, shared PrettyTime instance.
     */
    public static PrettyTime prettyTime() {
        // Created on first use and reused after that.
        if (_prettyTime == null)
            _prettyTime = new PrettyTime();
        return _prettyTime;
    }

    public static Gson gson() {
        return gson;
    }

    public static JsonParser jsonParser() {
        return jsonParser;
    }

    /**
     * Null input gives null; malformed JSON, or JSON that is not an object, goes through
     * handleException (which shows a toast) and gives null.
     */
    public static JsonObject parseJson(String jsonString) {
        if (jsonString == null)
            return null;

        try {
            return gson.fromJson(jsonString, JsonObject.class);
        } catch (Throwable err) {
            handleException(err);
            return null;
        }
    }

    /**
     * Reads the whole stream as one JSON value and expects an object at the top level; the stream
     * is not closed here, so the caller keeps that job.
     */
    public static JsonObject jsonObjectFromInputStream(InputStream is) {
        BufferedReader streamReader = new BufferedReader(new InputStreamReader(is));
        JsonElement elem = jsonParser.parse(streamReader);
        return elem != null ? elem.getAsJsonObject() : null;
    }

    /**
     * Copies the stream in 1 KB chunks into memory, then decodes all of it as UTF-8; the stream is
     * left open, and any read error is reported and gives null.
     */
    public static String pumpStreamToString(InputStream inputStream) {
        try {
            ByteArrayOutputStream str = new ByteArrayOutputStream();
            int n;
            byte[] buffer = new byte[1024];
            while ((n = inputStream.read(buffer)) > 0) {
                str.write(buffer, 0, n);
            }

            return str.toString("UTF-8");
        } catch (Throwable err) {
            handleException(err);
            return null;
        }
    }

    /**
     * Opens the asset by its path within assets, reads it fully, and always closes the stream in
     * finally; close errors are ignored.
     */
    public static String loadFileAsStringFromAssets(String filePath) {
        InputStream stream = null;
        try {
            stream = WishExploreApp.getApp().getResources().getAssets().open(filePath);
            // pumpStreamToString reports its own errors, so a read failure also ends up as null
            // here.
            return pumpStreamToString(stream);
        } catch (Throwable err) {
            handleException(err);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }

        return null;
    }

    /**
     * True only when an active network exists and reports itself as connected; no active network
     * gives false.
     */
    public static boolean hasInternetConnection() {
        ConnectivityManager conMngr = (ConnectivityManager)WishExploreApp.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMngr.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Any index out of range makes this a no-op instead of an error; i equal to j leaves the list
     * unchanged.
     */
    public static <T> void swapInList(List<T> list, int i, int j) {

        if (i < 0 || j < 0 || i >= list.size() || j >= list.size())
            return;

        T tmp = list.get(i);
        list.set(i, list.get(j));
        list.set(j, tmp);
    }

    /**
     * Removes and then reinserts. Example: [A,B,C,D] with i=1 and newIndex=3 removes B to get
     * [A,C,D], then inserts at 3 to get [A,C,D,B]. newIndex is checked against the size before
     * removal, and size minus one is still a valid insert position afterwards.
     */
    public static <T> void moveInList(List<T> list, int i, int newIndex) {

        if (i < 0 || newIndex < 0 || i >= list.size() || newIndex >= list.size())
            return;

        T tmp = list.get(i);
        list.remove(i);
        list.add(newIndex, tmp);
    }

    /**
     * Does not throw or stop: a failed condition only shows a toast starting with "Assert! ".
     */
    public static void Assert(boolean okCondition, String onFailureMsg) {
        if (okCondition == false) {
            String msg = "Assert! " + onFailureMsg;
            makeAndShowToast(msg);
        }
    }

    public static void AssertFalse(String onFailureMsg) {
        Assert(false, onFailureMsg);
    }

    /**
     * Walks the list tree depth first from parent and fills the shared map with child id strings
     * mapped to lists of parent id strings. The map builds up across calls, and an item that is
     * not a WishList ends that branch. A child reached through several lists gets one entry per
     * reference, and its subtree is walked again each time. DB errors propagate to the caller.
     */
    public static void getChildToParents(ItemID parent, Map<String, List<String>> childToParents) throws WishDB.DBAccessException {

        WishBase wishBase = parent.loadWishBase(true);

        if (wishBase instanceof WishList == false)
            return;

        WishList wishList = (WishList)wishBase;

        for (WishList.SubItemRef child : wishList.content) {
            // The parent list for a child is created the first time that child is seen.
            if (childToParents.containsKey(child.id.toString()) == false)
                childToParents.put(child.id.toString(), new ArrayList<String>());

            // Re-parented refs are appended; all other parents go to the front of the list.
            if (child.src != null && "reparent".equals(child.src))
                childToParents.get(child.id.toString()).add(parent.toString());
            else
                childToParents.get(child.id.toString()).add(0, parent.toString());
            // Recurses after recording this link, so the whole subtree below the child is added
            // too.
            getChildToParents(child.id, childToParents);
        }
    }

    /**
     * With a focused view, its window token is used; with no focus, it tries a null token and then
     * the decor view's token.
     */
    public static void hideSoftKeyboard(Activity activity){

        InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);

        View currentFocus = activity.getCurrentFocus();

        if (currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    currentFocus.getWindowToken(),
                    0);

        } else {
            // No focus. Use brute force:
            inputMethodManager.hideSoftInputFromWindow(
                    null,
                    0);

            if (activity.getWindow() != null && activity.getWindow().getDecorView() != null)
                inputMethodManager.hideSoftInputFromWindow(
                        activity.getWindow().getDecorView().getWindowToken(),
                        0);
        }
    }

    /**
     * The keyboard is requested only if the view actually takes focus; SHOW_IMPLICIT asks for it
     * without forcing it.
     */
    public static void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager)
                    WishExploreApp.getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Clearing the alt-focusable flag lets the window take keyboard input, and the resize mode
     * shrinks the layout to fit above the keyboard.
     */
    public static void prepareWindowForSoftKeyboard(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Inflate a new view without attaching it to the parent.
     */
    public static View createViewFromXml(int xmlId, ViewGroup parent) {
        // Uses the parent's context and layout params but not attachToRoot, so the caller must add
        // the view itself.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(xmlId, parent, false);
    }

    /**
     * Inflate a new view without attaching it to the parent.
     */
    public static View createViewFromXml(int xmlId, ViewGroup parent, LayoutInflater inflater ) {
        // Same as above, but with the caller's inflater.
        return inflater.inflate(xmlId, parent, false);
    }

    /**
     * Chosen per text, and read by MyURLSpan.onClick when a link is tapped.
     */
    public static enum LinkHandling {
        /**
         * Handle using original URLSpan.onClick()
         */
        defaultHandling,

        /**
         * Let callback handle.
         */
        callback,

        /**
         * Internal WebViewFragment
         */
        intWebView,

        /**
         * Don't display links at all
         */
        noLinks
    }

    /**
     * Text that is not Spannable is left untouched, and the modified text is not returned.
     */
    public static void changeLinkHandling(CharSequence s, LinkHandling linkHandling, Action1<String> linkCallback) {
        if (s instanceof Spannable)
            changeLinkHandling((Spannable)s, linkHandling, linkCallback);
    }

    /**
     * Replace the URLSpan links in the text with ones using the requested linkHandling.
     */
    public static Spannable changeLinkHandling(Spannable s, LinkHandling linkHandling, Action1<String> linkCallback) {
        // All spans are collected first, so replacing them while looping does not change the array
        // being walked.
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

        for (URLSpan sp: spans) {
            int spanStart = s.getSpanStart(sp);
            int spanEnd = s.getSpanEnd(sp);
            s.removeSpan(sp); // Make sure we always remove the original URLSpan

            // With noLinks the range keeps no span and reads as plain text; other modes put a new
            // span over the same range.
            if (linkHandling != LinkHandling.noLinks)
                s.setSpan(new MyURLSpan(sp.getURL(), linkHandling, linkCallback), spanStart, spanEnd, 0);
        }

        return s;
    }

    /**
     * Keeps the URL but routes clicks according to its LinkHandling and optional callback.
     */
    static class MyURLSpan extends URLSpan {
        LinkHandling handling;
        Action1<String> linkCallback;

        public MyURLSpan(String url, LinkHandling handling, Action1<String> linkCallback) {
            super(url);
            this.handling = handling;
            this.linkCallback = linkCallback;
        }

        @Override
        public void onClick(View widget) {
            try {
                // Only inside a FlexActivity, and only for callback or intWebView, is the default
                // open skipped. Panes are searched from the highest index down, and the first
                // WEFragment whose view holds the tapped widget decides.
                if (widget.getContext() instanceof FlexActivity) {
                    // Find the topmost fragment whose view contains the link's view.
                    FlexActivity flex = (FlexActivity)widget.getContext();
                    for (int i = flex.panesDelegate.getNumPanes() - 1; i >= 0; i--) {
                        Fragment fragment = flex.panesDelegate.getFragment(i);
                        // areViewsLinked gives false when the fragment has no view yet, so such
                        // panes are skipped.
                        if (areViewsLinked(fragment.getView(), widget) && fragment instanceof WEFragment) {
                            switch (handling) {
                                case callback:
                                    linkCallback.call(getURL());
                                    return;
                                case intWebView:
                                    flex.showFragment((WEFragment)fragment, WebViewController.arguments(getURL()));
                                    return;
                            }
                            // defaultHandling and noLinks reach this break and fall through to the
                            // normal URL open.
                            break;
                        }
                    }
                }

                // Opening the URL in the standard way; if it fails, for example with no app to
                // handle it, the catch shows an error toast.
                super.onClick(widget);
            } catch (Throwable err) {
                makeAndShowToast(R.string.error_no_activity_for_link);
            }
        }
    }

    /**
     * Convert a JsonArray to a regular Java list.
     */
    public static List<JsonObject> jsonArrayToList(JsonArray jArray) {
        // Each element must be a JSON object for the cast; a null array gives an empty list.
        ArrayList<JsonObject> list = new ArrayList<>();
        if (jArray != null) {
            for (JsonElement e : jArray) {
                list.add((JsonObject)e);
            }
        }
        return list;
    }

    /**
     * Convert a Java list to a JsonArray
     */
    public static JsonArray listToJsonArray(List<JsonObject> list) {
        // A null list gives an empty array, not null.
        JsonArray jArray = new JsonArray();
        if (list != null) {
            for (JsonObject obj : list) {
                jArray.add(obj);
            }
        }
        return jArray;
    }

    public static String attrAsString(JsonObject obj, String attrName) {
        return attrAsString(obj, attrName, null);
    }

    /**
     * Handle missing values and nulls
     */
    public static String attrAsString(JsonObject obj, String attrName, String defaultValue) {
        // A null object, a missing key or a JSON null all give defaultValue. Example: {"a":5}
        // gives "5", while {"a":null} gives the default.
        if (obj != null && obj.has(attrName)) {
            JsonElement elem = obj.get(attrName);
            if (elem.isJsonNull() == false)
                return elem.getAsString();
        }

        return defaultValue;
    }

    /**
     * Reads the system resources, not the app's, so it works without a context.
     */
    public static float getDisplayDensity() {
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Converting dp and px units in devices with different screen density
     */
    public static float dpToPx(float dp) {
        // Example: 56 dp at density 3.0 gives 168 px, and pxToDp divides it back to 56.
        return dp * getDisplayDensity();
    }
    public static float pxToDp(float px) {
        return px / getDisplayDensity();
    }

    /**
     * Search in the top level only (1st sub-view)
     */
    public static View findChildViewByIdAtTopLevel(ViewGroup root, int idToFind) {
        // Only direct children are checked; a null root or no match gives null.
        if (root != null) {
            int numChildren = root.getChildCount();
            for (int i = 0; i < numChildren; i++) {
                View view = root.getChildAt(i);
                if (view.getId() == idToFind)
                    return view;
            }
        }

        return null;
    }

    /**
     * Find if a certain view is in another view's hierarchy.
     */
    public static boolean areViewsLinked(View upperView, View lowerView) {
        // Walks up the parent chain of lowerView and is true when upperView is lowerView itself or
        // any ancestor; the walk stops at the first parent that is not a View.
        return upperView == lowerView || (upperView != null && lowerView != null && lowerView.getParent() instanceof View && areViewsLinked(upperView, (View)lowerView.getParent()));
    }

    /**
     * The hit rect is in the parent's coordinates, so x and y must be too; positive margins shrink
     * the area and negative ones grow it.
     */
    public static boolean isPointInView(View view, int x, int y, int marginX, int marginY) {
        Rect viewRect = new Rect();
        view.getHitRect(viewRect);
        viewRect.inset(marginX, marginY);
        return viewRect.contains(x, y);
    }

    /**
     * x and y are relative to rootView and are shifted into each child's space by its left and top
     * when descending. Returns the deepest view that is not a ViewGroup; a group with no hit child
     * is skipped and lower siblings are tried.
     */
    public static View getViewAtPoint(ViewGroup rootView, int x, int y) {
        // Go backwards, i.e. upper z-order first
        for (int i = rootView.getChildCount() - 1; i >= 0; i--) {
            View child = rootView.getChildAt(i);
            Rect hitRect = new Rect();
            child.getHitRect(hitRect);
            if (hitRect.contains(x, y)) {
                if (child instanceof ViewGroup) {
                    View sub = getViewAtPoint((ViewGroup)child, x - child.getLeft(), y - child.getTop());
                    if (sub != null)
                        return sub;
                } else
                    return child;
            }
        }

        return null;
    }

    /**
     * Reads the color from the app's resources each time it is called.
     */
    public static int getPrimaryColor() {
        return WishExploreApp.getApp().getResources().getColor(R.color.primary_material_dark);
    }

    /**
     * Uses the toolbar's measured height once it is laid out, otherwise the theme default.
     */
    public static int calcActionBarHeight(Toolbar toolbar) {
        int actionBarHeight;

        if (toolbar != null && toolbar.getHeight() > 0)
            actionBarHeight = toolbar.getHeight();
        else
            actionBarHeight = getDefaultActionBarHeight();

        return actionBarHeight;
    }

    /**
     * Resolves the theme's actionBarSize into pixels; if it can't be resolved, or before
     * Honeycomb, it falls back to 56 dp.
     */
    public static int getDefaultActionBarHeight() {
        TypedValue tv = new TypedValue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                WishExploreApp.getApp().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            return TypedValue.complexToDimensionPixelSize(tv.data, WishExploreApp.getApp().getResources().getDisplayMetrics());
        }
        else
            return (int)dpToPx(56);
    }

    /**
     * Shows a dialog with a text field and passes its text to onEnd either from the positive
     * button or from Enter or Done on the keyboard.
     */
    public static void showEditDlg(Activity activity, Action1<String> onEnd) {
        final LayoutInflater layoutInflater = LayoutInflater.from(activity);
        final View view = layoutInflater.inflate(R.layout.editfield, null, false);
        final EditText editField = view.findViewById(R.id.editText);

        final AlertDialog dlg = new AlertDialog.Builder(activity).setMessage(R.string.username).setView(view)
                .setPositiveButton(R.string.add_button_dlg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onEnd.call(editField.getText().toString());
                    }
                }).show();

        editField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event!=null && event.getKeyCode()== KeyEvent.KEYCODE_ENTER) || (actionId== EditorInfo.IME_ACTION_DONE)) {
                    onEnd.call(editField.getText().toString());
                    dlg.dismiss();
                }
                // Returning false lets the editor's own handling of the action go on as well.
                return false;
            }
        });

        // Posted with a 10 ms delay on the main handler, so focus and keyboard are requested after
        // show() returns.
        MyThreads.generalMainThreadHandler.postDelayed(new MyThreads.Runnable0() {
            @Override
            public void run_secure() {
                showSoftKeyboard(editField);
            }
        }, 10);
    }

    /**
     * Clamps fraction to 0..1 and blends each ARGB channel linearly, dropping fractions. Example:
     * 0xFF000000 to 0xFFFFFFFF at 0.5 gives red 0 + 255 * 0.5 = 127.5, cut to 127, for 0xFF7F7F7F.
     */
    public static int lerpColor(int color1, int color2, float fraction) {
        fraction = fraction < 0 ? 0 : fraction;
        fraction = fraction > 1 ? 1 : fraction;

        // The shift copies the sign bit, but the 0xff mask keeps only the 8 channel bits.
        int a1 = (color1 >> 24) & 0xff;
        int r1 = (color1 >> 16) & 0xff;
        int g1 = (color1 >> 8) & 0xff;
        int b1 = color1 & 0xff;

        int a2 = (color2 >> 24) & 0xff;
        int r2 = (color2 >> 16) & 0xff;
        int g2 = (color2 >> 8) & 0xff;
        int b2 = color2 & 0xff;

        int a = (int)(a1 + (a2 - a1) * fraction);
        int r = (int)(r1 + (r2 - r1) * fraction);
        int g = (int)(g1 + (g2 - g1) * fraction);
        int b = (int)(b1 + (b2 - b1) * fraction);

        // Each channel stays within 0..255, so the shifted parts never overlap when joined.
        int color = a << 24 | r << 16 | g << 8 | b;

        return color;
    }
}
