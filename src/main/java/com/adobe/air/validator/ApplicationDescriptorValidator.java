package com.adobe.air.validator;

import com.adobe.air.Listener;
import com.adobe.air.Message;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the descriptor validators: a SAX handler that hands each element of the descriptor's
 * namespace, with its trimmed text and where it starts, to element(), and checks the files the
 * descriptor names (initial content and icons). Problems go to the listener as Messages; nothing
 * is thrown.
 */
public abstract class ApplicationDescriptorValidator extends DefaultHandler {

  /** A file that the descriptor names, and where. size is the icon's edge, 0 for other files. */
  protected static class FileRef {
    final String element;
    final String path;
    final int size;
    final int line;
    final int column;

    FileRef(String element, String path, int size, int line, int column) {
      this.element = element;
      this.path = path;
      this.size = size;
      this.line = line;
      this.column = column;
    }
  }

  /** An element still open during the parse. */
  private static class Open {
    final String path;
    final StringBuilder text = new StringBuilder();
    final int line;
    final int column;

    Open(String path, int line, int column) {
      this.path = path;
      this.line = line;
      this.column = column;
    }
  }

  private static final byte[] PNG_SIGNATURE = {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10};

  private Listener m_listener;
  private String m_descriptorName = "Descriptor";
  private Locator m_locator;
  private String m_namespace;
  private final Deque<Open> m_open = new ArrayDeque<Open>();

  /** The initial content, once found. */
  protected FileRef m_content;
  /** Every declared icon, the application's and the file types'. */
  protected final List<FileRef> m_icons = new ArrayList<FileRef>();

  public void setDescriptorName(String name) {
    m_descriptorName = name;
  }

  public void setListener(Listener listener) {
    m_listener = listener;
  }

  /** Whether the descriptor's namespace is recent enough for the migration grace period. */
  public boolean migrationGracePeriodInEffect() {
    return false;
  }

  /** Every declared icon path. */
  public Collection<String> getIcons() {
    List<String> paths = new ArrayList<String>();
    for (FileRef icon : m_icons) {
      paths.add(icon.path);
    }
    return paths;
  }

  /**
   * Called as each element of the descriptor's namespace ends.
   *
   * @param path the names from the root down, joined by '/', e.g. "application/initialWindow/content"
   * @param text the element's own text, trimmed
   */
  protected abstract void element(String path, String text, int line, int column);

  /** Reports a problem at the given place (line -1 when not known). */
  protected void report(int code, int line, int column, String... ids) {
    m_listener.message(new Message(code, "ERROR", m_descriptorName, line, column, ids));
  }

  public void setDocumentLocator(Locator locator) {
    m_locator = locator;
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    if (m_open.isEmpty()) {
      m_namespace = uri;
    }
    // Elements of other namespaces get names that no validator looks for.
    String name = uri.equals(m_namespace) ? localName : "{" + uri + "}" + localName;
    String path = m_open.isEmpty() ? name : m_open.peek().path + "/" + name;
    m_open.push(new Open(path, m_locator.getLineNumber(), m_locator.getColumnNumber()));
  }

  public void characters(char[] ch, int start, int length) {
    m_open.peek().text.append(ch, start, length);
  }

  public void endElement(String uri, String localName, String qName) {
    Open open = m_open.pop();
    if (uri.equals(m_namespace)) {
      element(open.path, open.text.toString().trim(), open.line, open.column);
    }
  }

  /**
   * Checks that the initial content is among the sources and is a SWF, or HTML where allowed.
   */
  public void validateRootContentFile(TreeMap<String, File> sources, boolean allowHTML) {
    if (m_content == null) {
      return; // already reported as missing
    }
    File file = sources.get(m_content.path);
    if (file == null) {
      report(303, m_content.line, m_content.column, m_content.element, m_content.path);
      return;
    }
    try (InputStream in = new FileInputStream(file)) {
      validateRootContentFile(in, allowHTML);
    }
    catch (IOException e) {
      report(302, m_content.line, m_content.column, file.getPath());
    }
  }

  /**
   * Checks that the bytes of the initial content are a SWF, or that it is HTML where allowed.
   * The stream is read but not closed.
   */
  public void validateRootContentFile(InputStream in, boolean allowHTML) {
    if (m_content == null) {
      return;
    }
    byte[] head;
    try {
      head = in.readNBytes(3);
    }
    catch (IOException e) {
      report(302, m_content.line, m_content.column, m_content.path);
      return;
    }
    boolean swf = head.length == 3 && (head[0] == 'F' || head[0] == 'C') && head[1] == 'W' && head[2] == 'S';
    String lower = m_content.path.toLowerCase();
    boolean html = lower.endsWith(".html") || lower.endsWith(".htm");
    if (!swf && !(allowHTML && html)) {
      report(allowHTML ? 305 : 304, m_content.line, m_content.column, m_content.path);
    }
  }

  /**
   * Checks that every declared icon is among the sources, is a PNG of its element's size, and is
   * a crushed iOS PNG only where allowed.
   */
  public void validateImageFiles(TreeMap<String, File> sources, boolean allowCrushedPNG) {
    for (FileRef icon : m_icons) {
      File file = sources.get(icon.path);
      if (file == null) {
        report(303, icon.line, icon.column, icon.element, icon.path);
        continue;
      }
      try (InputStream in = new FileInputStream(file)) {
        validateImage(in, icon, allowCrushedPNG);
      }
      catch (IOException e) {
        report(302, icon.line, icon.column, file.getPath());
      }
    }
  }

  /**
   * Checks the bytes of the icon at the given package path, against the first icon element that
   * names it. The stream is read but not closed.
   */
  public void validateImage(InputStream in, String name, boolean allowCrushedPNG) {
    FileRef icon = new FileRef(null, name, 0, -1, -1);
    for (FileRef declared : m_icons) {
      if (declared.path.equals(name)) {
        icon = declared;
        break;
      }
    }
    try {
      validateImage(in, icon, allowCrushedPNG);
    }
    catch (IOException e) {
      report(302, icon.line, icon.column, name);
    }
  }

  private void validateImage(InputStream in, FileRef icon, boolean allowCrushedPNG) throws IOException {
    DataInputStream data = new DataInputStream(in);
    boolean crushed = false;
    int width;
    int height;
    try {
      byte[] signature = new byte[PNG_SIGNATURE.length];
      data.readFully(signature);
      if (!Arrays.equals(signature, PNG_SIGNATURE)) {
        report(308, icon.line, icon.column, icon.path);
        return;
      }
      int length = data.readInt();
      String type = chunkType(data);
      // A crushed iOS PNG has a CgBI chunk before IHDR.
      if (type.equals("CgBI")) {
        crushed = true;
        data.readFully(new byte[length + 4]); // the chunk's data and CRC
        data.readInt(); // IHDR's length
        type = chunkType(data);
      }
      if (!type.equals("IHDR")) {
        report(308, icon.line, icon.column, icon.path);
        return;
      }
      width = data.readInt();
      height = data.readInt();
    }
    catch (EOFException e) {
      report(308, icon.line, icon.column, icon.path);
      return;
    }
    if (crushed && !allowCrushedPNG) {
      report(310, icon.line, icon.column, icon.path);
    }
    if (icon.size != 0 && (width != icon.size || height != icon.size)) {
      report(309, icon.line, icon.column, icon.path, width + "x" + height, icon.element);
    }
  }

  private static String chunkType(DataInputStream data) throws IOException {
    byte[] type = new byte[4];
    data.readFully(type);
    return new String(type, StandardCharsets.ISO_8859_1);
  }
}
