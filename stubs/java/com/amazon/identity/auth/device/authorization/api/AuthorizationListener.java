// Stand-in for the authorize listener of Amazon's older login API (com.amazon.identity.auth.device,
// not served by any registry); written from the app's callers (LoginController).
package com.amazon.identity.auth.device.authorization.api;

import android.os.Bundle;

import com.amazon.identity.auth.device.shared.APIListener;

public interface AuthorizationListener extends APIListener {
    /** The user turned the sign-in down. */
    void onCancel(Bundle cause);
}
