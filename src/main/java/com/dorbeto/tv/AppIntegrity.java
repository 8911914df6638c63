/*
 * Checks that the app is signed by exactly one certificate whose SHA-256 digest, written as
 * lowercase hex, equals a fixed value.
 */
package com.dorbeto.tv;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

final class AppIntegrity {
    private static final String EXPECTED_SHA256 = "bbde5fcacff142f71002bd7e4638943fe26daf47809f58594625f102fb9454ee";
    static boolean valid(Context context) {
        try {
            PackageManager pm=context.getPackageManager();
            Signature[] sigs;
            // API 28 and later read signers from signingInfo; older releases use the deprecated
            // signatures field.
            if (Build.VERSION.SDK_INT>=28) sigs=pm.getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
            else sigs=pm.getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES).signatures;
            // Zero or several signers fail the check, as does any exception thrown below.
            if (sigs==null||sigs.length!=1) return false;
            byte[]digest=MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray());
            StringBuilder h=new StringBuilder();
            // Masking with 0xff keeps negative bytes as two hex digits; for example, -1 becomes
            // "ff".
            for(byte b:digest) h.append(String.format(Locale.ROOT,"%02x",b&0xff));
            return h.toString().equals(EXPECTED_SHA256);
        } catch(Exception e){return false;}
    }
}
