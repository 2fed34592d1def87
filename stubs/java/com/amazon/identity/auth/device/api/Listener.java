// Stand-in for Login with Amazon's callback interface (the SDK is not served): one outcome of a
// request, success or error.
package com.amazon.identity.auth.device.api;

public interface Listener<T, U> {
    void onSuccess(T result);

    void onError(U error);
}
