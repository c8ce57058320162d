/*
 * Exercises Descriptor's parsing and validation: values read from valid descriptors of the
 * 2.0beta2, 1.5.3 and 1.0 namespaces, rejection messages that name the file, position and error
 * number, and per-target refusals for profile, namespace, content and icons. setUp writes
 * main.swf, index.html and three square PNGs into the temporary root and records them in sources,
 * keyed by package path, which the validate methods take as the packaged files. failure runs an
 * action that must throw ApplicationDescriptorValidationException and returns its message.
 */
package com.adobe.air.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.air.Descriptor;
import com.adobe.air.TestData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The validators, driven through Descriptor as the packagers drive them.
 */
public class DescriptorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The required identity elements; the id holds a dot and a hyphen, both accepted, unlike the
   * space rejected in the bad-descriptor test.
   */
  private static final String IDS = "<id>com.example.App-1</id><filename>App</filename><version>1.0</version>";
  private static final String WINDOW = "<initialWindow><content>main.swf</content></initialWindow>";

  private File dir;
  /**
   * Package path to file on disk; JUnit makes a new instance per test, so a source added in one
   * test never reaches another.
   */
  private TreeMap<String, File> sources = new TreeMap<String, File>();

  @Before
  public void setUp() throws Exception {
    dir = tmp.getRoot();
    source("main.swf", TestData.write(new File(dir, "main.swf"), TestData.swf()));
    source("index.html", TestData.write(new File(dir, "index.html"), "<html></html>"));
    // TestData.png writes a square PNG of the given side, so these are 57x57, 512x512 and 16x16
    // pixels.
    source("icons/57.png", TestData.png(new File(dir, "icons/57.png"), 57));
    source("icons/512.png", TestData.png(new File(dir, "icons/512.png"), 512));
    source("icons/doc.png", TestData.png(new File(dir, "icons/doc.png"), 16));
  }

  private void source(String path, File file) {
    sources.put(path, file);
  }

  /**
   * Every call rewrites the same app.xml, so a test can replace the descriptor and build a new
   * Descriptor from the same file.
   */
  private File descriptor(String version, String body) throws Exception {
    return TestData.descriptor(new File(dir, "app.xml"), version, body);
  }

  /** The text of the exception that the action throws, after checking it is the first message's. */
  private String failure(Action action) throws Exception {
    try {
      action.run();
    }
    catch (ApplicationDescriptorValidationException e) {
      // The message must equal the first message's text exactly, and the code must be 12.
      assertEquals(e.getFirstMessage().toString(), e.getMessage());
      assertEquals(12, e.getCode());
      return e.getMessage();
    }
    fail("no ApplicationDescriptorValidationException");
    return null;
  }

  /**
   * Runnable cannot throw checked exceptions; this interface lets the lambdas call constructors
   * and validators that do.
   */
  private interface Action {
    void run() throws Exception;
  }

  @Test
  public void valid20beta2DescriptorGivesItsValues() throws Exception {
    Descriptor d = new Descriptor(descriptor("2.0beta2", IDS
      + "<name><text xml:lang=\"en\">Hello</text><text xml:lang=\"fr\">Bonjour</text></name>"
      + "<supportedProfiles> desktop\n mobileDevice </supportedProfiles>"
      + "<initialWindow><title>Main</title><content> main.swf </content><visible>true</visible>"
      + "<autoOrients>false</autoOrients><fullScreen>true</fullScreen>"
      + "<aspectRatio>portrait</aspectRatio><renderMode>gpu</renderMode></initialWindow>"
      + "<icon><image57x57>icons/57.png</image57x57><image512x512>icons/512.png</image512x512>"
      + "<image16x16></image16x16></icon>"
      + "<fileTypes><fileType><name>doc</name><extension>doc</extension>"
      + "<icon><image16x16>icons/doc.png</image16x16></icon></fileType></fileTypes>"
      + "<iPhone><InfoAdditions><![CDATA[<key>UIStatusBarStyle</key>]]></InfoAdditions></iPhone>"
      + "<x:extra xmlns:x=\"urn:other\"><id>ignored</id></x:extra>"));
    // The <id> inside x:extra belongs to urn:other, so it does not replace the application id.
    assertEquals("com.example.App-1", d.id());
    assertEquals("App", d.filename());
    // Of the two localized texts, the English one is returned.
    assertEquals("Hello", d.name());
    assertEquals("Main", d.initialWindowTitle());
    assertEquals("1.0", d.version());
    // The spaces around " main.swf " are trimmed.
    assertEquals("main.swf", d.initialContent());
    assertEquals(Boolean.TRUE, d.visible());
    assertEquals(Boolean.FALSE, d.autoOrients());
    assertEquals(Boolean.TRUE, d.fullscreen());
    assertEquals("portrait", d.aspectRatio());
    assertEquals("gpu", d.renderMode());
    assertEquals("<key>UIStatusBarStyle</key>", d.infoAdditions());
    assertEquals("icons/57.png", d.getIcon(57));
    assertEquals("icons/512.png", d.getIcon(512));
    // The empty <image16x16> counts as no icon, so appIcons holds only the 57 and 512 images.
    assertNull(d.getIcon(16));
    assertEquals(2, d.appIcons().size());
    // icons() also lists the file type's icon, which appIcons() leaves out.
    assertEquals(new HashSet<String>(Arrays.asList("icons/57.png", "icons/512.png", "icons/doc.png")),
      new HashSet<String>(d.icons()));
    // True here and for 1.5.3, false for 1.0, as the next test shows.
    assertTrue(d.migrationGracePeriodInEffect());
    d.validateForIPAPackaging(sources);
    d.validateForAIRPackaging(sources);
  }

  @Test
  public void olderNamespacesAreAccepted() throws Exception {
    Descriptor d = new Descriptor(descriptor("1.0", IDS
      + "<name>Old</name><initialWindow><content>index.html</content></initialWindow>"));
    assertEquals("Old", d.name());
    // The 1.0 descriptor sets no <visible> or <renderMode>, and the getters give null, not a
    // default.
    assertNull(d.visible());
    assertNull(d.renderMode());
    assertFalse(d.migrationGracePeriodInEffect());
    // HTML content is allowed for AIR, and old namespaces support the desktop profile
    d.validateForAIRPackaging(sources);

    d = new Descriptor(descriptor("1.5.3", IDS + WINDOW));
    assertTrue(d.migrationGracePeriodInEffect());
    d.validateForAIRIPackaging(sources);

    // An archive entry's stream does not know its length; the whole descriptor is read from it.
    ByteArrayOutputStream airi = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(airi)) {
      zip.putNextEntry(new ZipEntry("META-INF/AIR/application.xml"));
      zip.write(Files.readAllBytes(new File(dir, "app.xml").toPath()));
    }
    // Built in memory, so the Descriptor(InputStream) constructor reads a zip entry whose length
    // the stream does not report.
    ZipInputStream entry = new ZipInputStream(new ByteArrayInputStream(airi.toByteArray()));
    entry.getNextEntry();
    assertEquals("App", new Descriptor(entry).filename());
  }

  @Test
  public void badDescriptorsAreRejectedNamingFileAndProblem() throws Exception {
    final File file = new File(dir, "app.xml");
    String path = file.getPath();
    descriptor("2.0beta2", "<filename>App</filename>\n<version>1</version>" + WINDOW);
    String text = failure(() -> new Descriptor(file));
    assertTrue(text, text.startsWith(path + "(2:"));
    assertTrue(text, text.endsWith("error 103: required element <id> is missing"));

    descriptor("2.0beta2", IDS + "<initialWindow><title>t</title></initialWindow>");
    assertTrue(failure(() -> new Descriptor(file)).contains("error 103: required element <content> is missing"));

    descriptor("9.9", IDS + WINDOW);
    text = failure(() -> new Descriptor(file));
    // An unknown namespace version gives error 102 with no position, only the path and the full
    // namespace string.
    assertEquals(path + ": error 102: unknown descriptor namespace " + TestData.NS + "9.9", text);

    // The XML stops inside <id>, so parsing fails with error 100 before any element is checked.
    TestData.write(file, "<application xmlns=\"" + TestData.NS + "1.0\"><id>");
    assertTrue(failure(() -> new Descriptor(file)).startsWith(path + ": error 100:"));

    descriptor("1.5", "<id>com example</id><filename>App</filename><version>1</version>" + WINDOW);
    assertTrue(failure(() -> new Descriptor(file)).contains("error 104: invalid id \"com example\""));

    descriptor("2.0beta2", IDS + "<initialWindow><content>main.swf</content><fullScreen>yes</fullScreen></initialWindow>");
    assertTrue(failure(() -> new Descriptor(file)).contains("error 105: <fullScreen> must be true or false"));
  }

  @Test
  public void ipaPackagingRefusesOtherProfilesOldNamespacesAndHTML() throws Exception {
    final Descriptor desktop = new Descriptor(descriptor("2.0beta2", IDS
      + "<supportedProfiles>desktop extendedMobileDevice</supportedProfiles>" + WINDOW));
    // extendedMobileDevice does not meet the mobileDevice requirement; the 306 message names the
    // required profile.
    assertTrue(failure(() -> desktop.validateForIPAPackaging()).endsWith("error 306: the descriptor's <supportedProfiles> must include mobileDevice"));

    final Descriptor old = new Descriptor(descriptor("1.5", IDS + WINDOW));
    assertTrue(failure(() -> old.validateForIPAPackaging()).contains("error 307: this target needs a descriptor of namespace version 2.0beta2"));

    final Descriptor html = new Descriptor(descriptor("2.0beta2", IDS
      + "<initialWindow><content>index.html</content></initialWindow>"));
    html.validateForAIRPackaging(sources);
    // validateInitialContent reads the content stream itself; "<html>" gives error 304 naming the
    // declared content path.
    assertTrue(failure(() -> html.validateInitialContent(new ByteArrayInputStream("<html>".getBytes()), false))
      .endsWith("error 304: initial content index.html is not a SWF file"));
  }

  @Test
  public void iconProblemsAreReportedWhereDeclared() throws Exception {
    source("icons/32.png", TestData.png(new File(dir, "icons/32.png"), 32));
    // The newlines before <icon> and <image57x57> put that element at the line and column, (5:13),
    // that the message reports.
    final Descriptor wrongSize = new Descriptor(descriptor("2.0beta2", IDS + WINDOW
      + "\n<icon>\n<image57x57>icons/32.png</image57x57></icon>"));
    assertTrue(failure(() -> wrongSize.validateForIPAPackaging(sources))
      .contains("(5:13): error 309: icon icons/32.png is 32x32 pixels, which does not match <image57x57>"));

    // icons/128.png is never written or added to sources, so AIR packaging fails with error 303
    // naming the slot and path.
    final Descriptor missing = new Descriptor(descriptor("1.0", IDS + WINDOW
      + "<icon><image128x128>icons/128.png</image128x128></icon>"));
    assertTrue(failure(() -> missing.validateForAIRPackaging(sources))
      .contains("error 303: <image128x128> names icons/128.png, which is not among the packaged files"));

    // an iOS crushed PNG: a CgBI chunk before IHDR
    final byte[] crushed = TestData.concat(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10},
      new byte[] {0, 0, 0, 4, 'C', 'g', 'B', 'I', 0x50, 0, 0x20, 6, 0, 0, 0, 0},
      new byte[] {0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 57, 0, 0, 0, 57, 8, 6, 0, 0, 0});
    final Descriptor d = new Descriptor(descriptor("2.0beta2", IDS + WINDOW
      + "<icon><image57x57>icons/57.png</image57x57></icon>"));
    // The same bytes pass when the flag is true and fail with error 310 when it is false.
    d.validateIcon(new ByteArrayInputStream(crushed), "icons/57.png", true);
    assertTrue(failure(() -> d.validateIcon(new ByteArrayInputStream(crushed), "icons/57.png", false))
      .contains("error 310: icon icons/57.png is a crushed iOS PNG"));

    final Descriptor notPNG = new Descriptor(descriptor("2.0beta2", IDS + WINDOW
      + "<icon><image57x57>main.swf</image57x57></icon>"));
    assertTrue(failure(() -> notPNG.validateForAIRPackaging(sources)).contains("error 308: icon main.swf is not a PNG file"));
  }
}
