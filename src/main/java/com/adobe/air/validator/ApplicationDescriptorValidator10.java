/*
 * Stores the values of the 1.0 descriptor's elements as the base handler passes each one to
 * element() at its end tag, and the getters return them afterwards. A child always ends before its
 * parent, so the checks at "application/initialWindow" and "application" run once all their
 * children have been seen, and a missing child is reported at the parent's position. Paths that no
 * case matches go to icon(). Icons of the sizes in iconSizes() are added both to the shared
 * m_icons list, which the base class uses for its file checks, and, for the application's own
 * icons, to a map by size. Subclasses widen the set of elements by overriding element() and
 * iconSizes().
 */
package com.adobe.air.validator;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Validator of the 1.0 namespace: collects the values Descriptor reads and checks the required
 * elements (id, filename, version, initialWindow/content) and the form of ids and booleans.
 */
public class ApplicationDescriptorValidator10 extends ApplicationDescriptorValidator {
  private String m_id;
  private String m_filename;
  /** The application's name; set once, by the first element that gives it. */
  protected String m_name;
  private String m_version;
  private String m_title;
  private Boolean m_visible;
  /**
   * Set when initialWindow ends and read when application ends, which always comes later.
   */
  private boolean m_initialWindowFound;
  /**
   * Keyed by edge, so appIcons() runs from the smallest size up; a second element of the same size
   * replaces the first path here, though both stay in m_icons.
   */
  private final Map<Integer, String> m_appIcons = new TreeMap<Integer, String>();

  public String filename() {
    return m_filename;
  }

  public String initialWindowTitle() {
    return m_title;
  }

  public String name() {
    return m_name;
  }

  public String id() {
    return m_id;
  }

  public String version() {
    return m_version;
  }

  public Boolean visible() {
    return m_visible;
  }

  /** The application icons' paths by size. */
  public Map<Integer, String> appIcons() {
    // A read-only view, so icons recorded later still show through it.
    return Collections.unmodifiableMap(m_appIcons);
  }

  public String initialContent() {
    // Null also when <content> was empty, since empty text never creates m_content.
    return m_content == null ? null : m_content.path;
  }

  /** The edges of the icons this namespace declares, as in &lt;image16x16&gt;. */
  protected int[] iconSizes() {
    // A new array on each call.
    return new int[] {16, 32, 48, 128};
  }

  protected void element(String path, String text, int line, int column) {
    switch (path) {
      case "application":
        // Absent (null) and empty both count as missing and are reported with code 103 at the
        // application element.
        required("id", m_id, line, column);
        required("filename", m_filename, line, column);
        required("version", m_version, line, column);
        if (!m_initialWindowFound) {
          report(103, line, column, "initialWindow");
        }
        break;
      case "application/id":
        m_id = text;
        // An empty id is left to the required check above; "app.one-2" passes, while "my_app"
        // fails on the underscore and is reported with 104.
        if (!text.isEmpty() && !text.matches("[A-Za-z0-9.-]+")) {
          report(104, line, column, text);
        }
        break;
      case "application/filename":
        m_filename = text;
        break;
      case "application/name":
        // First one wins. In the 1.1 form the inner text element ends first and sets the name, so
        // this guard keeps the parent's own trimmed text from replacing it.
        if (m_name == null) {
          m_name = text;
        }
        break;
      case "application/version":
        m_version = text;
        break;
      case "application/initialWindow":
        m_initialWindowFound = true;
        // <content> ends before its initialWindow, so m_content is already settled here.
        if (m_content == null) {
          report(103, line, column, "content");
        }
        break;
      case "application/initialWindow/title":
        m_title = text;
        break;
      case "application/initialWindow/content":
        // Empty content is left null and so is reported as missing when initialWindow ends.
        if (!text.isEmpty()) {
          m_content = new FileRef("content", text, 0, line, column);
        }
        break;
      case "application/initialWindow/visible":
        m_visible = bool("visible", text, line, column);
        break;
      case "application/initialWindow/transparent":
      case "application/initialWindow/minimizable":
      case "application/initialWindow/maximizable":
      case "application/initialWindow/resizable":
      case "application/customUpdateUI":
      case "application/allowBrowserInvocation":
        // Only the last segment names the element in a report, e.g. "resizable"; the parsed value
        // itself is not kept.
        bool(path.substring(path.lastIndexOf('/') + 1), text, line, column);
        break;
      default:
        // Every other path, known or not, ends here; icon() ignores any that are not icon
        // elements.
        icon(path, text, line, column);
    }
  }

  /**
   * Records an icon of the application (application/icon/imageNxN) or of a file type
   * (application/fileTypes/fileType/icon/imageNxN).
   */
  private void icon(String path, String text, int line, int column) {
    boolean appIcon = path.startsWith("application/icon/");
    if (text.isEmpty() || !(appIcon || path.startsWith("application/fileTypes/fileType/icon/"))) {
      return;
    }
    String element = path.substring(path.lastIndexOf('/') + 1);
    // For example, "image32x32" matches size 32, so the base class requires the PNG to be 32 by
    // 32. A name whose size is missing from iconSizes(), such as image57x57 in 1.0, is ignored.
    for (int size : iconSizes()) {
      if (element.equals("image" + size + "x" + size)) {
        m_icons.add(new FileRef(element, text, size, line, column));
        if (appIcon) {
          m_appIcons.put(size, text);
        }
      }
    }
  }

  private void required(String element, String value, int line, int column) {
    if (value == null || value.isEmpty()) {
      report(103, line, column, element);
    }
  }

  /** The value of a boolean element: null when empty, reported when neither true nor false. */
  protected Boolean bool(String element, String text, int line, int column) {
    // An empty element gives null without a report.
    if (text.isEmpty()) {
      return null;
    }
    if (text.equals("true") || text.equals("false")) {
      return Boolean.valueOf(text);
    }
    // The match is case-sensitive, so "True" or "yes" is reported with code 105.
    report(105, line, column, element, text);
    return null;
  }
}
