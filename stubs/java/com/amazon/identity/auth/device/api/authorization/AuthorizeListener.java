// Stand-in for Login with Amazon's sign-in listener (the SDK is not served): a sign-in is granted,
// fails or is cancelled by the user.
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public interface AuthorizeListener extends Listener<AuthorizeResult, AuthError> {
    void onCancel(AuthCancellation cancellation);
}
