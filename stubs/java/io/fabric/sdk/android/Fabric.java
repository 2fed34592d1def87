// Stand-in for Fabric's kit starter (io.fabric.sdk.android, not served by any registry): the
// reporting service is not rebuilt, so starting kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
