package com.adobe.air;

/**
 * One problem found in a descriptor or a package: a numbered code, the descriptor's name, where
 * in it (line -1 when not known) and the identifiers the code's text mentions.
 */
public class Message {
  private final int m_code;
  private final String m_errorID;
  private final String m_descriptorName;
  private final int m_line;
  private final int m_column;
  private final String[] m_ids;

  public Message(int code, String errorID, String descriptorName, int line, int column, String[] ids) {
    m_code = code;
    m_errorID = errorID;
    m_descriptorName = descriptorName;
    m_line = line;
    m_column = column;
    m_ids = ids;
  }

  /**
   * The full readable text, for example "app.xml(12:5): error 103: required element &lt;id&gt; is
   * missing".
   */
  public String toString() {
    StringBuilder text = new StringBuilder(m_descriptorName);
    if (m_line != -1) {
      text.append('(').append(m_line);
      if (m_column != -1) {
        text.append(':').append(m_column);
      }
      text.append(')');
    }
    text.append(": ").append(m_errorID.toLowerCase()).append(' ').append(m_code).append(": ");
    return text.append(text()).toString();
  }

  /** The readable text of the code, using the identifiers where it has them. */
  private String text() {
    switch (m_code) {
      case 100: return "the descriptor is not well-formed XML";
      case 101: return "the root element has no namespace";
      case 102: return "unknown descriptor namespace " + m_ids[0];
      case 103: return "required element <" + m_ids[0] + "> is missing";
      case 104: return "invalid id \"" + m_ids[0] + "\": only letters, digits, '-' and '.' are allowed";
      case 105: return "<" + m_ids[0] + "> must be true or false, not \"" + m_ids[1] + "\"";
      case 301: return "the descriptor cannot be read";
      case 302: return "cannot read " + m_ids[0];
      case 303: return "<" + m_ids[0] + "> names " + m_ids[1] + ", which is not among the packaged files";
      case 304: return "initial content " + m_ids[0] + " is not a SWF file";
      case 305: return "initial content " + m_ids[0] + " is neither a SWF nor an HTML file";
      case 306: return "the descriptor's <supportedProfiles> must include " + m_ids[0];
      case 307: return "this target needs a descriptor of namespace version " + m_ids[0] + " or later";
      case 308: return "icon " + m_ids[0] + " is not a PNG file";
      case 309: return "icon " + m_ids[0] + " is " + m_ids[1] + " pixels, which does not match <" + m_ids[2] + ">";
      case 310: return "icon " + m_ids[0] + " is a crushed iOS PNG, which is not allowed here";
      default: return m_ids == null ? "" : String.join(" ", m_ids);
    }
  }
}
