/*
 * Produces one cached fingerprint string for the app and hex MD5 digests of strings. init fills
 * the shared static appMd5 from the MD5 of the first signing certificate, or from the package name
 * plus version name when there is no signature. getMd5, sign and md5 all return that cached value,
 * running init first while it is still empty.
 */
package com.by122006.jeweltd.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    /**
     * The app fingerprint sent as the request parameter "md5". It is computed once in init, so
     * callers that pass a null context (Game.activity before a game starts) still get it.
     */
    private static String appMd5 = "";

    /**
     * 计算应用指纹：签名证书的MD5，无签名时用包名与版本名的MD5
     */
    public static void init(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Only the first certificate counts, so the result does not depend on how many
            // signatures there are.
            if (info.signatures != null && info.signatures.length > 0) {
                appMd5 = digest(info.signatures[0].toByteArray());
            } else {
                appMd5 = hash(context.getPackageName() + info.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // appMd5 keeps its previous value, so the next getMd5 call with a context tries again.
            e.printStackTrace();
        }
    }

    /**
     * 获取应用指纹，未初始化时用给定的context计算
     */
    public static String getMd5(Context context) {
        // With a null context and nothing computed yet, the empty initial value is returned.
        if (appMd5.length() == 0 && context != null) init(context);
        return appMd5;
    }

    public static String sign(Context context) {
        return getMd5(context);
    }

    public static String md5(Context context) {
        return getMd5(context);
    }

    /**
     * 字符串的MD5，32位小写十六进制（空字符串同样有结果）
     */
    public static String hash(String text) {
        return digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String digest(byte[] data) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder builder = new StringBuilder();
            for (byte b : md5) {
                // The & 0xff turns the signed byte into 0 to 255, so byte -1 prints "ff"; %02x
                // pads 10 to "0a", and 16 digest bytes give 32 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException(e);
        }
    }
}
