/*
 * Network helpers: a base for Ion completion callbacks that records the HTTP status and passes
 * successful bodies to a subclass, and blocking URL readers that return a string or parse it into
 * a Gson array or object.
 */
package com.quadavia.Utils;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.Future;

public class NetUtils {
    public static class BaseRequest
    {
        public int responseCode=0;
    }

    public static abstract class BaseInStreamRequest extends BaseRequest implements FutureCallback<Response<InputStream>>
    {
        public Future<Response<InputStream>> requestHandle=null;

        @Override
        public void onCompleted(Exception e, Response<InputStream> result)
        {
            // responseCode/100==2 accepts 200 to 299 (204 gives 2, 302 gives 3); other bodies go
            // to CmnUtils.pumpStreamToString and the result is dropped. With a null result or
            // headers, the code keeps its earlier value, which is 0 on a new request.
            // onCompleted() runs in every case, after any body error has been reported.
            if (result!=null && result.getHeaders()!=null)
                try
                {
                    responseCode=result.getHeaders().code();
                    if (responseCode/100==2)
                        transformStreamResponseToResult(result.getResult());
                    else
                        CmnUtils.pumpStreamToString(result.getResult());
                }
                catch (Throwable th)
                {
                    CmnUtils.handleException(th);
                }
            onCompleted();
        }

        public abstract void onCompleted();

        public abstract void transformStreamResponseToResult(InputStream in);
    }

    /**
     * Ignores the body and only forwards completion, so callers see just responseCode.
     */
    public static class SimpleRequest extends BaseInStreamRequest
    {
        public SimpleCallback callback;

        @Override
        public void onCompleted() {
            if (callback!=null)
                callback.onCompleted(this);
        }
        @Override
        public void transformStreamResponseToResult(InputStream in) {
        }

    }

    public static interface SimpleCallback  //common callback
    {
        void onCompleted(BaseRequest request);
    }

    /**
     * Blocking; uses the platform default charset and joins lines with no separator, so "a\nb"
     * becomes "ab". Open and read errors propagate as IOException, while a failure on close is
     * only reported.
     */
    public static String loadStringFromURL(String url) throws IOException
    {
        URL Url;
        String line;
        String ret="";
        BufferedReader reader=null;
        try {
            Url = new URL(url);
            reader = new BufferedReader(new InputStreamReader(Url.openStream()));
            while ((line = reader.readLine()) != null) {
                ret+=line; 
            }
        } finally {
            if (reader!=null)
            try {
                reader.close();
            } catch (Throwable th) {
                CmnUtils.handleException(th);
            }
        }
        return ret;

    }

    public static JsonArray loadArrayFromURL(String url) throws IOException
    {
        JsonArray ret=null;
        String json=loadStringFromURL(url);
        // A parse failure is reported with the raw text stored under the Crashlytics key "tmp",
        // which is cleared afterwards, and yields an empty array; fetch errors still propagate.
        try
        {
            ret=CmnUtils.gson().fromJson(json,JsonArray.class);
        }
        catch (Throwable th)
        {
            Crashlytics.setString("tmp", "json:" + json);
            CmnUtils.handleException(th);
            Crashlytics.setString("tmp", null);
            ret=new JsonArray();
        }
        return ret;
    }

    public static JsonObject loadObjectFromURL(String url) throws IOException
    {
        JsonObject ret=null;
        String json=loadStringFromURL(url);
        // Same handling as the array loader, with an empty object on a parse failure.
        try
        {
            ret=CmnUtils.gson().fromJson(json,JsonObject.class);
        }
        catch (Throwable th)
        {
            Crashlytics.setString("tmp", "json:" + json);
            CmnUtils.handleException(th);
            Crashlytics.setString("tmp", null);
            ret=new JsonObject();
        }
        return ret;
    }
}
