package com.adobe.air.validator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Validator of the 2.0beta2 namespace: adds the supported profiles, the mobile settings of the
 * initial window, the iPhone's Info.plist additions and the 29, 57 and 512 pixel icons.
 */
public class ApplicationDescriptorValidator20beta2 extends ApplicationDescriptorValidator153 {
  /** The profiles of a descriptor without &lt;supportedProfiles&gt;: it restricts none. */
  private static final Collection<String> ALL_PROFILES = Collections.unmodifiableList(
    Arrays.asList("desktop", "extendedDesktop", "mobileDevice", "extendedMobileDevice"));

  private Collection<String> m_profiles = ALL_PROFILES;
  private String m_aspectRatio;
  private String m_renderMode;
  private Boolean m_autoOrients;
  private Boolean m_fullScreen;
  private String m_infoAdditions;

  /** The names listed in &lt;supportedProfiles&gt;, or every profile when it is absent. */
  public Collection<String> supportedProfiles() {
    return m_profiles;
  }

  public String aspectRatio() {
    return m_aspectRatio;
  }

  public String renderMode() {
    return m_renderMode;
  }

  public Boolean autoOrients() {
    return m_autoOrients;
  }

  public Boolean fullScreen() {
    return m_fullScreen;
  }

  /** The text of &lt;iPhone&gt;&lt;InfoAdditions&gt;, usually CDATA holding Info.plist entries. */
  public String infoAdditions() {
    return m_infoAdditions;
  }

  private static String optional(String text) {
    return text.isEmpty() ? null : text;
  }

  protected int[] iconSizes() {
    return new int[] {16, 29, 32, 48, 57, 128, 512};
  }

  protected void element(String path, String text, int line, int column) {
    switch (path) {
      case "application/supportedProfiles":
        if (!text.isEmpty()) {
          m_profiles = Collections.unmodifiableList(Arrays.asList(text.split("\\s+")));
        }
        break;
      case "application/initialWindow/aspectRatio":
        m_aspectRatio = optional(text);
        break;
      case "application/initialWindow/renderMode":
        m_renderMode = optional(text);
        break;
      case "application/initialWindow/autoOrients":
        m_autoOrients = bool("autoOrients", text, line, column);
        break;
      case "application/initialWindow/fullScreen":
        m_fullScreen = bool("fullScreen", text, line, column);
        break;
      case "application/iPhone/InfoAdditions":
        m_infoAdditions = optional(text);
        break;
      default:
        super.element(path, text, line, column);
    }
  }
}
