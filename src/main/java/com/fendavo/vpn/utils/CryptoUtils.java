/*
 * Decodes Base64 text into a UTF-8 string; bad Base64 makes decode throw.
 */
package com.fendavo.vpn.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class CryptoUtils {

    public static String Base64Decode(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
