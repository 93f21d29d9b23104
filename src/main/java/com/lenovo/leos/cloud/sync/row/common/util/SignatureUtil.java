/*
 * Derives a comparable key string from the signing certificates of an APK. The APK is either an
 * installed package or an archive file. Each certificate's public key becomes a decimal string:
 * the modulus for RSA or Y for DSA. The strings are sorted and concatenated. `checkSignature` then
 * compares such a key with an expected one.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

public final class SignatureUtil {
    /**
     * Shared static caches. The package manager is taken from the first context passed in and
     * reused for all later calls.
     */
    private static CertificateFactory mCertFactory;
    private static PackageManager mPackageManager;

    private SignatureUtil() {

    }

    public static String getAPKPublicKey(Context context, String apkPackageName)
            throws Exception {
        Signature [] signs = getSignatures(context, apkPackageName);
        return findPublicKeyFromCert(signs);
    }

    public static String getAPKPublicKey(Context context, File apkFile)
            throws Exception {
        Signature [] signs = getSignatures(context, apkFile);
        return findPublicKeyFromCert(signs);
    }

    /**
     * Yields "" for null or empty signature arrays. Sorting before concatenation makes the result
     * independent of signature order. The sort is by string, not by number: keys "9" and "12" join
     * as "129".
     */
    private static String findPublicKeyFromCert(Signature [] signs)
            throws CertificateException {
        String pkScript = "";
        if (signs != null && signs.length >= 1) {
            String [] keyArr = new String[signs.length];
            for(int i = 0; i < signs.length; i++){
                keyArr[i] = findPublicKeyFromCert(signs[i]);
            }
            pkScript = appendKey(keyArr);
        }
        return pkScript;
    }

    /**
     * Keys that are neither RSA nor DSA yield "", which `checkSignature` treats as a mismatch when
     * a key is expected.
     */
    private static String findPublicKeyFromCert(Signature sign)
            throws CertificateException {
        String pkScript = "";
        X509Certificate x509 = generateCertificate(sign);
        PublicKey pk = x509.getPublicKey();
        if (pk instanceof RSAPublicKey) {
            RSAPublicKey rsa = (RSAPublicKey) pk;
            pkScript = rsa.getModulus().toString();
        }
        if (pk instanceof DSAPublicKey) {
            DSAPublicKey rsa = (DSAPublicKey) pk;
            pkScript = rsa.getY().toString();
        }
        return pkScript;
    }
    private static String appendKey(String [] keyArr){
        StringBuffer sbKey = new StringBuffer("");
        Arrays.sort(keyArr);
        for(int i = 0; i < keyArr.length; i++){
            sbKey.append(keyArr[i]);
        }
        return sbKey.toString();
    }
    private static CertificateFactory getCertFactory() throws CertificateException {
        if(mCertFactory== null) {
            mCertFactory = CertificateFactory.getInstance("X.509");
        }
        return mCertFactory;
    }
    private static PackageManager getPackageManager(Context context) {
        if (mPackageManager == null) {
            mPackageManager = context.getPackageManager();
        }
        return mPackageManager;
    }
    private static X509Certificate generateCertificate(Signature sign) throws CertificateException {
        return (X509Certificate) getCertFactory().generateCertificate(new ByteArrayInputStream(sign.toByteArray()));
    }
    /**
     * A package that is not installed gives null, which `findPublicKeyFromCert` turns into "".
     */
    public static Signature[] getSignatures(Context context, String apkPackageName) {
        PackageInfo pis = null;
        try {
            pis = getPackageManager(context).getPackageInfo(apkPackageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return findSignatures(pis);
    }
    private static Signature[] getSignatures(Context context, File file) throws PackageManager.NameNotFoundException {
        // Null package info, for a file that cannot be parsed as a package, again leads to a null
        // array and an empty key.
        PackageInfo packageInfo = getPackageManager(context).getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        return findSignatures(packageInfo);
    }
    private static Signature[] findSignatures(PackageInfo packageInfo) {
        return packageInfo == null ? null : packageInfo.signatures;
    }

    /**
     * An empty expected key accepts any APK. Otherwise the APK key must be non-empty and equal.
     * Examples: ("", "x") is true, ("a", "") is false, ("a", "a") is true.
     */
    public static boolean checkSignature(String key, String APKKey) {
        return TextUtils.isEmpty(key) || (!TextUtils.isEmpty(APKKey) && key.equals(APKKey));
    }
}
