package com.adobe.air;

import java.io.IOException;

/**
 * An error that ends a packaging run; the command line exits with its code.
 */
public class ADTException extends IOException {
  private final int m_code;

  public ADTException(String message, int code) {
    super(message);
    m_code = code;
  }

  public int getCode() {
    return m_code;
  }
}
