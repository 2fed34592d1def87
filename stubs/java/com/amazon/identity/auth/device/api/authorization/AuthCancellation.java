// Stand-in for Login with Amazon's cancellation (the SDK is not served): the user left the sign-in.
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
    private final String description;

    AuthCancellation(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
