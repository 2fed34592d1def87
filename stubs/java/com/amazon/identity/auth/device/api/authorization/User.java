// Stand-in for Login with Amazon's user profile (the SDK is not served): the signed-in user's name.
package com.amazon.identity.auth.device.api.authorization;

public class User {
    private final String userName;

    User(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
