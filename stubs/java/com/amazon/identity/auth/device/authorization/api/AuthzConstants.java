// Stand-in for the constants of Amazon's older login API (com.amazon.identity.auth.device, not
// served by any registry); written from the app's callers (LoginController).
package com.amazon.identity.auth.device.authorization.api;

public class AuthzConstants {
    /** Keys of the result Bundles; val is the key string. */
    public enum BUNDLE_KEY {
        TOKEN("token");

        public final String val;

        BUNDLE_KEY(String val) {
            this.val = val;
        }
    }
}
