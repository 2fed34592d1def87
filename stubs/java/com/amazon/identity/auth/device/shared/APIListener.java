// Stand-in for the result listener of Amazon's older login API (com.amazon.identity.auth.device,
// not served by any registry); written from the app's callers (LoginController).
package com.amazon.identity.auth.device.shared;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

public interface APIListener {
    void onSuccess(Bundle result);

    void onError(AuthError error);
}
