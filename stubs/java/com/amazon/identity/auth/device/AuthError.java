// Stand-in for Login with Amazon's error type (Amazon's login SDK is not served): a failed
// sign-in, carrying its message.
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    public AuthError(String message) {
        super(message);
    }
}
