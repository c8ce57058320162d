package com.adobe.air.validator;

/**
 * Validator of the 1.1 namespace: &lt;name&gt; may hold localized &lt;text xml:lang=".."&gt;
 * children, of which the first gives the name.
 */
public class ApplicationDescriptorValidator11 extends ApplicationDescriptorValidator10 {
  protected void element(String path, String text, int line, int column) {
    if (path.equals("application/name/text")) {
      if (m_name == null) {
        m_name = text;
      }
    }
    else {
      super.element(path, text, line, column);
    }
  }
}
