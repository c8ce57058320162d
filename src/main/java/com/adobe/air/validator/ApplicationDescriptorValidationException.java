package com.adobe.air.validator;

import com.adobe.air.ADTException;
import com.adobe.air.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The problems found in a descriptor, in the order they were found. Its message is the first
 * problem's text.
 */
public class ApplicationDescriptorValidationException extends ADTException {
  private static final int EXIT_CODE = 12;

  private final List<Message> m_messages = new ArrayList<Message>();

  public ApplicationDescriptorValidationException(Message message) {
    super(message.toString(), EXIT_CODE);
    m_messages.add(message);
  }

  public void appendErrorMessage(Message message) {
    m_messages.add(message);
  }

  public Message getFirstMessage() {
    return m_messages.get(0);
  }
}
