package com.adobe.air;

/**
 * The input given to a packager cannot be used.
 */
public class InvalidInputException extends ADTException {
  public InvalidInputException(String message) {
    super(message, 5);
  }
}
