package com.adobe.argv;

/**
 * The command line does not follow the usage.
 */
public class UsageError extends Exception {
  public UsageError(String message) {
    super(message);
  }
}
