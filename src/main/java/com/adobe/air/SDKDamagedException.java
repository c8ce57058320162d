package com.adobe.air;

/**
 * A file that the SDK should hold is missing.
 */
public class SDKDamagedException extends ADTException {
  public SDKDamagedException(String path) {
    super("SDK is damaged: " + path + " is missing", 6);
  }
}
