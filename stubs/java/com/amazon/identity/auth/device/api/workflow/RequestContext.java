// Stand-in for Login with Amazon's request context (the SDK is not served): it holds the app's
// listener and hands it the sign-in page's outcome once, when the app comes back (onResume).
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;

public class RequestContext {
    private final Context context;
    private AuthorizeListener listener;
    private Object outcome;

    private RequestContext(Context context) {
        this.context = context;
    }

    public static RequestContext create(Context context) {
        return new RequestContext(context);
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    public void onResume() {
        Object outcome = this.outcome;
        this.outcome = null;
        if (outcome instanceof AuthorizeResult) {
            listener.onSuccess((AuthorizeResult) outcome);
        } else if (outcome instanceof AuthCancellation) {
            listener.onCancel((AuthCancellation) outcome);
        } else if (outcome instanceof AuthError) {
            listener.onError((AuthError) outcome);
        }
    }

    /** Stand-in glue: the context the sign-in page is opened from. */
    public Context getContext() {
        return context;
    }

    /** Stand-in glue: the sign-in page leaves its outcome (result, cancellation or error) here. */
    public void setOutcome(Object outcome) {
        this.outcome = outcome;
    }
}
