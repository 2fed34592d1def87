// Stand-in for Login with Amazon's profile scopes (the SDK is not served).
package com.amazon.identity.auth.device.api.authorization;

public class ProfileScope {
    public static Scope profile() {
        return new Scope("profile");
    }
}
