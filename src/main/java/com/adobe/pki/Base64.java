package com.adobe.pki;

/**
 * Base64 text for the digests and signatures in package manifests.
 */
public class Base64 {
  public static String encodeBytes(byte[] bytes) {
    return java.util.Base64.getEncoder().encodeToString(bytes);
  }
}
