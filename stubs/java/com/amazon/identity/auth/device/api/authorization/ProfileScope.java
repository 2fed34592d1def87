package com.amazon.identity.auth.device.api.authorization;

/**
 * Stand-in for Login with Amazon's profile scopes (the SDK is not served).
 */
public class ProfileScope {
    public static Scope profile() {
        return new Scope("profile");
    }
}
