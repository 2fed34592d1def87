/*
 * Turns the server's REST endpoints into blocking Java calls and defines the JSON shapes sent and
 * received. Two pieces of static state are shared by every instance: the instance handed out by
 * v1, and the auth user. The OkHttp interceptor reads the auth user afresh on each request, so
 * setAuth takes effect from the next request on. Each instance builds its own Retrofit service
 * over the one client, and every typed method passes through execute. A sync round runs
 * getUploadURLs, then uploadBlockBlob on each URL, then commitUploadedItems.
 */
package com.quadavia.Controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.NetUtils;
import com.quadavia.WishExploreApp;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Client of the app's own server. JSON calls go through Retrofit under /v1/, each carrying the
 * session of the user set with setAuth (header X-Session), this install's device id
 * (X-Device-ID) and the device name (X-Device-Name). Blob uploads go through Ion to the URLs the
 * server hands out. A non-2xx answer throws HttpError with the server's message; 401 throws
 * HttpError401.
 */
public class API {

    /** User id of the offline guest; it never has a session, so it never connects. */
    public static final String guestID = "guest";

    /** When set to a base URL (e.g. http://127.0.0.1:8080), the fixed server addresses point there. */
    public static final String serverSetting = "quadavia.server";

    /**
     * Created lazily by v1 and replaced by initAPI; both methods hold the class lock while they
     * touch it.
     */
    private static API v1API;
    /**
     * Copied to a local before use in getTicketID, so a request that is already building keeps the
     * session it has read.
     */
    private static WishUser authUser;

    /**
     * One client serves every API instance, so requests to any base URL carry the same headers.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            // header() replaces any value the request already has under the same name instead of
            // adding a second one. The first call to getCurrentDevID may create the id and write
            // it to preferences.
            Request.Builder request = chain.request().newBuilder()
                    .header("X-Device-ID", getCurrentDevID())
                    .header("X-Device-Name", Build.MODEL != null ? Build.MODEL : "");
            String session = getTicketID();
            // With no auth user, or a user without a session, the header is left out instead of
            // being sent empty.
            if (!session.isEmpty()) {
                request.header("X-Session", session);
            }
            return chain.proceed(request.build());
        }
    }).build();

    public String baseUrl;
    /**
     * Parses an error body into ErrorResponse with the same Gson settings the service uses for
     * normal answers.
     */
    public Converter<ResponseBody, ErrorResponse> errorResponseConverter;
    Service service;

    public API(String baseUrl) {
        this.baseUrl = baseUrl;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(CmnUtils.gson()))
                .build();
        service = retrofit.create(Service.class);
        errorResponseConverter = retrofit.responseBodyConverter(ErrorResponse.class, new Annotation[0]);
    }

    /** Before a ticket request answered, calls go to the fixed server address. */
    public static synchronized API v1() {
        // The serverSetting property is read only when the instance is first built. A later change
        // to the property doesn't reach the cached instance unless initAPI replaces it.
        if (v1API == null) {
            v1API = new API(serverURL("https://api1.example"));
        }
        return v1API;
    }

    public static synchronized void initAPI(API api) {
        // Passing null makes the next v1 call build the default instance again.
        v1API = api;
    }

    /** Requests carry this user's session; null (logged out) sends none. */
    public static void setAuth(WishUser user) {
        authUser = user;
    }

    /** The session of the auth user, empty without one. */
    public static String getTicketID() {
        WishUser user = authUser;
        String session = (user != null) ? user.getSession() : null;
        return (session != null) ? session : "";
    }

    /** A random id made once per install and kept in the app's preferences. */
    public static String getCurrentDevID() {
        // The preferences are fetched outside the lock. The class lock makes read, create and
        // store one step, so two threads on first use can't store different ids. commit writes
        // synchronously, so the id is stored before it is returned.
        SharedPreferences prefs = WishExploreApp.getApp().getSharedPreferences("api", Context.MODE_PRIVATE);
        synchronized (API.class) {
            String devID = prefs.getString("devid", null);
            if (devID == null) {
                // A random UUID with its dashes removed, giving 32 hex characters.
                devID = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("devid", devID).commit();
            }
            return devID;
        }
    }

    /**
     * The offline guest (false), or the logged-out device on the login screen (true), which has
     * no user id and no session: its requests carry the device id only.
     */
    public static UserData getOfflineUser(boolean loggedOutDevice) {
        UserData user = new UserData();
        // A null id together with offlineUser marks the logged-out device, while guestID marks the
        // guest.
        user.id = loggedOutDevice ? null : guestID;
        user.offlineUser = true;
        return user;
    }

    /**
     * With the setting serverSetting, a fixed address keeps its path and goes to that base URL
     * instead; unset, it is returned as it is.
     */
    public static String serverURL(String url) {
        // Read from JVM system properties, not from the app's preferences.
        String server = System.getProperty(serverSetting);
        if (server == null || server.isEmpty()) return url;
        String path = URI.create(url).getRawPath();
        return server.replaceAll("/+$", "") + (path != null ? path : "");
    }

    static String uid(WishUser user) {
        // A null user puts the segment "me" in the path instead of a user id, matching the fixed
        // path that addSubUser uses.
        return (user == null) ? "me" : user.getUserID();
    }

    <T> T execute(Call<T> call) throws Exception {
        // Synchronous: the calling thread blocks until the answer arrives, and transport failures
        // surface as IOException. A 2xx answer returns its parsed body, which can be null when the
        // body is empty. 401 is tested before the general case so callers can catch HttpError401
        // on its own.
        Response<T> response = call.execute();
        if (response.isSuccessful()) return response.body();
        if (response.code() == 401) throw new HttpError401();
        throw new HttpError(response.code(), CmnUtils.deserializeErrorResponse(this, response));
    }

    /**
     * Builds a one-property request body; for example, ("token", t) gives {"token": t}.
     */
    static JsonObject jsonWith(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    /**
     * Returns the call unexecuted, so the caller decides how to run it. None of execute's
     * status-code mapping applies to it.
     */
    public retrofit2.Call<TicketResponse> getTicketCall() {
        return service.ticket();
    }

    public UserData authWithGoogle(String token) throws Exception {
        // Posts {"token": token} to v1/auth/google and returns the user from the answer.
        return execute(service.auth("google", jsonWith("token", token)));
    }

    public UserData authWithAmazon(String token) throws Exception {
        return execute(service.auth("amazon", jsonWith("token", token)));
    }

    public UserData authDummy(String key) throws Exception {
        // Sends the value under "key", not "token".
        return execute(service.auth("dummy", jsonWith("key", key)));
    }

    public UserData authSubUser(String subUserID) throws Exception {
        // Sends the value under "id", not "token".
        return execute(service.auth("subuser", jsonWith("id", subUserID)));
    }

    public ResponseBase logout() throws Exception {
        return execute(service.logout());
    }

    public UserData getUser(WishUser user) throws Exception {
        return execute(service.getUser(uid(user)));
    }

    public UserData updateUser(WishUser user, UserData data) throws Exception {
        return execute(service.updateUser(uid(user), data));
    }

    /** Answers the logged-in (main) user with the new sub-user in subusers. */
    public UserData addSubUser(UserData data) throws Exception {
        return execute(service.addSubUser(data));
    }

    /** Answers the logged-in (main) user. */
    public UserData deleteUser(WishUser subUser) throws Exception {
        return execute(service.deleteUser(uid(subUser)));
    }

    public UserResponse getUsersInfo(List<String> userIDs) throws Exception {
        // Sends {"ids": [...]}; an empty list sends an empty array.
        JsonObject body = new JsonObject();
        JsonArray ids = new JsonArray();
        for (String id : userIDs) ids.add(id);
        body.add("ids", ids);
        return execute(service.usersInfo(body));
    }

    public SessionResponse getSessions() throws Exception {
        return execute(service.sessions());
    }

    public SessionResponse deleteSession(String devid) throws Exception {
        return execute(service.deleteSession(devid));
    }

    public ItemsResponse getItems(WishUser user) throws Exception {
        return execute(service.items(uid(user)));
    }

    public URLResponse getDownloadURLs(WishUser user, List<IDAndRevData> items) throws Exception {
        return execute(service.downloadURLs(uid(user), items));
    }

    public URLResponse getUploadURLs(WishUser user, List<ULRequest> items) throws Exception {
        return execute(service.uploadURLs(uid(user), items));
    }

    public boolean commitUploadedItems(WishUser user, List<CommitData> items) throws Exception {
        // Returns true only for a 2xx answer whose body has ok set; an empty 2xx body gives false.
        ResponseBase response = execute(service.commit(uid(user), items));
        return response != null && response.ok;
    }

    public ResponseBase ackItems(List<IDAndRevData> items) throws Exception {
        // Unlike the other item calls, this path has no user segment.
        return execute(service.ack(items));
    }

    /** Merges item (a mark) into the owner's item itemID. */
    public ResponseBase postItem(WishUser owner, String itemID, JsonObject item) throws Exception {
        return execute(service.postItem(uid(owner), itemID, item));
    }

    public SimpleURLResponse shareurl(String userID, List<String> itemIDs) throws Exception {
        // The body is {"user": userID, "items": [id, ...]}.
        JsonObject body = jsonWith("user", userID);
        JsonArray items = new JsonArray();
        for (String id : itemIDs) items.add(id);
        body.add("items", items);
        return execute(service.shareurl(body));
    }

    public WebItemsResponse suggest() throws Exception {
        return execute(service.suggest());
    }

    /** PUTs the file to a URL the server handed out; the URL itself authorises the upload. */
    public NetUtils.SimpleRequest uploadBlockBlob(String url, File file, String contentType, NetUtils.SimpleCallback callback) {
        // Asynchronous: the request returns at once. It is Ion's callback itself, and
        // requestHandle keeps what Ion returned. The shared OkHttp client isn't involved, so none
        // of its device or session headers are sent.
        NetUtils.SimpleRequest request = new NetUtils.SimpleRequest();
        request.callback = callback;
        request.requestHandle = Ion.with(WishExploreApp.getApp())
                .load("PUT", url)
                .setHeader("Content-Type", contentType)
                .setFileBody(file)
                .asInputStream()
                .withResponse()
                .setCallback(request);
        return request;
    }

    interface Service {
        @POST("v1/ticket") Call<TicketResponse> ticket();
        @POST("v1/auth/{provider}") Call<UserData> auth(@Path("provider") String provider, @Body JsonObject body);
        @POST("v1/logout") Call<ResponseBase> logout();
        @GET("v1/users/{uid}") Call<UserData> getUser(@Path("uid") String uid);
        @PUT("v1/users/{uid}") Call<UserData> updateUser(@Path("uid") String uid, @Body UserData data);
        @POST("v1/users/me/subusers") Call<UserData> addSubUser(@Body UserData data);
        @DELETE("v1/users/{uid}") Call<UserData> deleteUser(@Path("uid") String uid);
        @POST("v1/users/info") Call<UserResponse> usersInfo(@Body JsonObject body);
        @GET("v1/sessions") Call<SessionResponse> sessions();
        @DELETE("v1/sessions/{devid}") Call<SessionResponse> deleteSession(@Path("devid") String devid);
        @GET("v1/users/{uid}/items") Call<ItemsResponse> items(@Path("uid") String uid);
        @POST("v1/users/{uid}/items/download-urls") Call<URLResponse> downloadURLs(@Path("uid") String uid, @Body List<IDAndRevData> items);
        @POST("v1/users/{uid}/items/upload-urls") Call<URLResponse> uploadURLs(@Path("uid") String uid, @Body List<ULRequest> items);
        @POST("v1/users/{uid}/items/commit") Call<ResponseBase> commit(@Path("uid") String uid, @Body List<CommitData> items);
        @POST("v1/items/ack") Call<ResponseBase> ack(@Body List<IDAndRevData> items);
        @POST("v1/users/{uid}/items/{itemID}") Call<ResponseBase> postItem(@Path("uid") String uid, @Path("itemID") String itemID, @Body JsonObject item);
        @POST("v1/shareurl") Call<SimpleURLResponse> shareurl(@Body JsonObject body);
        @GET("v1/suggest") Call<WebItemsResponse> suggest();
    }

    public static class HttpError extends Exception {
        /**
         * Null when the error body was missing or couldn't be parsed.
         */
        ErrorResponse errorResponse;

        public HttpError(int code, ErrorResponse errorResponse) {
            // The server's message is used when the error body has one; otherwise the message
            // reads "HTTP <code>", for example "HTTP 503".
            super((errorResponse != null && errorResponse.message != null) ? errorResponse.message : "HTTP " + code);
            this.errorResponse = errorResponse;
        }

        public ErrorResponse getErrorResponse() {
            return errorResponse;
        }
    }

    /** Thrown for a 401 answer, and posted on the EventBus when a ticket request got one. */
    public static class HttpError401 extends HttpError {
        public HttpError401() {
            // Carries no error body, so its message is always "HTTP 401".
            super(401, null);
        }
    }

    public static class ErrorResponse {
        public String message;
    }

    public static class ResponseBase {
        public boolean ok;
    }

    public static class TicketResponse {
        public String ticket;
        public String wireURL;
        public boolean pollingOnly;
    }

    /** Also the on-disk form of a user in user.json. */
    public static class UserData {
        public String id;
        public String session;
        public String name;
        public int maxSubUsers;
        public List<String> subusers;
        public List<ProviderData> provider = new ArrayList<>();
        public boolean offlineUser;

        /**
         * Has value equality so that UserData.equals can compare provider lists element by
         * element.
         */
        public static class ProviderData {
            public String name;
            public String userid;

            @Override
            public boolean equals(Object o) {
                if (!(o instanceof ProviderData)) return false;
                ProviderData p = (ProviderData) o;
                return Objects.equals(name, p.name) && Objects.equals(userid, p.userid);
            }

            @Override
            public int hashCode() {
                return Objects.hash(name, userid);
            }
        }

        /** Answers without a session or provider list keep the ones held. */
        public void copyFrom(UserData o) {
            // Every other field is overwritten, even with null. For example, an answer without
            // subusers clears the list held here.
            id = o.id;
            if (o.session != null) session = o.session;
            name = o.name;
            maxSubUsers = o.maxSubUsers;
            subusers = o.subusers;
            if (o.provider != null) provider = o.provider;
            offlineUser = o.offlineUser;
        }

        @Override
        public boolean equals(Object other) {
            // Every field takes part, including session, so the same user with a renewed session
            // compares unequal. UserInfo inherits this method, and its own extra fields don't take
            // part.
            if (!(other instanceof UserData)) return false;
            UserData o = (UserData) other;
            return Objects.equals(id, o.id) && Objects.equals(session, o.session) && Objects.equals(name, o.name)
                    && maxSubUsers == o.maxSubUsers && Objects.equals(subusers, o.subusers)
                    && Objects.equals(provider, o.provider) && offlineUser == o.offlineUser;
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields equals compares, keeping the two consistent.
            return Objects.hash(id, session, name, maxSubUsers, subusers, provider, offlineUser);
        }
    }

    public static class UserInfo extends UserData {
        public String thumbnail;
        public String message;
        public Map<String, ItemsResponse.Element> items;
    }

    public static class UserResponse {
        public ArrayList<UserInfo> users;
    }

    public static class ItemsResponse {
        public Map<String, Element> items;
        public String serverTime;

        public static class Element {
            public int rev;
            public boolean del;
            public String url;
            public JsonObject itemcontent;
        }
    }

    public static class IDAndRevData {
        public String id;
        public int rev;

        public IDAndRevData(String id, int rev) {
            this.id = id;
            this.rev = rev;
        }
    }

    public static class ULRequest {
        public String id;
        public int rev;
        public boolean thumbnail;

        public ULRequest(String id, int rev) {
            this.id = id;
            this.rev = rev;
        }
    }

    public static class CommitData {
        public String id;
        public int rev;
        public boolean del;

        public CommitData(String id, int rev, boolean del) {
            this.id = id;
            this.rev = rev;
            this.del = del;
        }
    }

    public static class URLResponse {
        public List<Element> items;

        public static class Element {
            public String id;
            public String url;
        }
    }

    public static class SessionResponse {
        public List<SessionDesc> sessions;

        public static class SessionDesc {
            public String devid;
            public String devname;
            public String stamp;
        }
    }

    public static class SimpleURLResponse {
        public String url;
    }

    public static class WebItemsResponse {
        public List<WebItemResponse> items;
    }

    public static class WebItemResponse {
        public String url;
        public String title;
        public List<ImgElement> images;
        /**
         * Holds images past the first few, which URLAnalyzeFetcher leaves unloaded until the user
         * asks for more.
         */
        public List<ImgElement> more_images;
        public List<PriceElement> price;
        public String size;
        public String color;

        public static class ImgElement {
            public String src;
            public String title;
            public String alt;
            /**
             * transient, so Gson neither sends nor fills it; the bitmap is set in the app once the
             * image at src has been loaded.
             */
            public transient Bitmap bitmap;
        }

        public static class PriceElement {
            public String cond;
            public String text;
        }
    }
}
