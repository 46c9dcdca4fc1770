/*
 * Hashes text with MD5 into lowercase hex, returned either as the full 32-character digest or as a
 * 16-character middle slice of it.
 */
package com.galrovel.zplayads;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {
  private static final char[] BASE64_ALPHABET =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
  private static byte[] KEY_BYTES = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08 };

  /**
   * MD5 摘要，返回小写十六进制字符串
   */
  public static String md5(String string) {
    // TextUtils.isEmpty is true for null too, so null and empty input both return "" without
    // hashing.
    if (TextUtils.isEmpty(string)) {
      return "";
    }
    MessageDigest md5;
    try {
      md5 = MessageDigest.getInstance("MD5");
      md5.reset();
      md5.update(string.getBytes("utf-8"));
    } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
      // A missing algorithm or charset yields null, unlike the "" returned for empty input.
      return null;
    }
    byte[] bytes = md5.digest();

    StringBuilder result = new StringBuilder();
    for (byte b : bytes) {
      int v = b & 0xFF;
      // Pads single-digit values so each byte takes two characters: 0x0A gives "a", padded to
      // "0a", keeping the result at 32 characters.
      if (Integer.toHexString(v).length() == 1) {
        result.append("0");
      }
      result.append(Integer.toHexString(v));
    }
    return result.toString();
  }

  public static String md5Short(String string) {
    // A null from md5 passes through unchanged, since TextUtils.isEmpty treats it as empty.
    String md5 = md5(string);
    // Keeps the middle 16 of the 32 hex characters; no input gives "" as md5 does.
    return TextUtils.isEmpty(md5) ? md5 : md5.substring(8, 24);
  }
}
