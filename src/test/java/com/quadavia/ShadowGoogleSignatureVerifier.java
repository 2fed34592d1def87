/*
 * Robolectric shadow that replaces the static check in GoogleSignatureVerifier. While it is
 * applied, the check accepts a package only if that package carries exactly one signature and it
 * equals STAND_IN.
 */
package com.quadavia;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.android.gms.common.GoogleSignatureVerifier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play services' availability check accepts only packages signed with Google's own certificates,
 * which nothing on this machine is. This host takes the signature of the Play services stand-in
 * that AppHost.installGooglePlayServices() sets up as Google's instead; every other package stays
 * refused, as it would be. (GoogleSignatureVerifier.zza(PackageInfo, boolean) is that check in
 * play-services-basement 17.0.0.)
 */
@Implements(GoogleSignatureVerifier.class)
public class ShadowGoogleSignatureVerifier {
    public static final Signature STAND_IN = new Signature("5374616e642d696e");

    @Implementation
    public static boolean zza(PackageInfo info, boolean allowTestKeys) {
        // A null package, a null signature array, or more than one signature all give false.
        // allowTestKeys is ignored.
        return info != null && info.signatures != null && info.signatures.length == 1 && STAND_IN.equals(info.signatures[0]);
    }
}
