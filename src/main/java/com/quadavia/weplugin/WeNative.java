/*
 * Logs the given string under the "Echo" tag and returns it unchanged.
 */
package com.quadavia.weplugin;

import android.util.Log;

public class WeNative {
    public String echo(String str) {
        Log.i("Echo", String.valueOf(str));
        return str;
    }
}
