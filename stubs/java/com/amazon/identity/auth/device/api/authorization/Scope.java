// Stand-in for Login with Amazon's scope (the SDK is not served): a named permission asked for.
package com.amazon.identity.auth.device.api.authorization;

public class Scope {
    final String name;

    Scope(String name) {
        this.name = name;
    }
}
