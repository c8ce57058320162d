package com.adobe.air;

/**
 * Receives the messages and the progress of a packaging run.
 */
public interface Listener {
  public void message(Message message);

  public void progress(int soFar, int total);
}
