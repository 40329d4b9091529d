// Stand-in for com.google.android.gms.internal.consent_sdk.zzcn (an internal helper of Google's
// User Messaging Platform consent SDK, not on Maven Central), as the UMP copy in consent/ calls
// it: b() tells whether the app runs on an emulator, a(Context) gives this device's hashed id
// (MD5 of ANDROID_ID, upper-case hex), the form that test-device lists hold.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class zzcn {
    private zzcn() {
    }

    public static boolean b() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.startsWith("sdk");
    }

    public static String a(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "emulator";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte d : digest) {
                hex.append(String.format("%02X", d));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
