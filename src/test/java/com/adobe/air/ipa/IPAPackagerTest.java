/*
 * Runs fai-packager -package in process on a freshly made app and checks the resulting IPA. inputs
 * writes a keystore, a provisioning profile, a descriptor, a SWF with two ABC blocks and three
 * icons, and sets os.name and sun.arch.data.model to a 32-bit Mac for the packager; restore puts
 * both properties back after each test. fai assembles the command line and captures standard
 * error. assertIPA reads the bundle's plists and digests, then walks the Mach-O load commands to
 * find the __ic section, __LINKEDIT and the code signature, and inspects their bytes.
 */
package com.adobe.air.ipa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.air.AIRPackager;
import com.adobe.air.TestData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * fai-packager -package through the stand-in AOT SDK, on a host that claims to be the 32-bit Mac.
 */
public class IPAPackagerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final String APP = "Payload/Hello.app/";
  /**
   * Two distinct ABC blocks, which Main.swf carries as DoABC tags and which the __ic section must
   * no longer contain.
   */
  private static final byte[] ABC1 = {0x10, 0, 0x2e, 0, 1, 2, 3};
  private static final byte[] ABC2 = {0x10, 0, 0x2e, 0, 4, 5, 6, 7};

  /**
   * These hold the property values from before the test, so restore can put them back.
   */
  private String osName;
  private String dataModel;
  private File in;
  private File p12;
  private File profile;
  private String err;

  @Before
  public void inputs() throws Exception {
    in = tmp.newFolder("in");
    p12 = TestData.p12(in, "iPhone Developer: Test");
    // The profile's prefix PREFIX must reappear, joined with the app id, in the signed
    // entitlements.
    profile = TestData.write(new File(in, "test.mobileprovision"),
        "<plist><dict>\n<key>ApplicationIdentifierPrefix</key>\n<array>\n<string>PREFIX</string>\n</array>\n</dict></plist>\n");
    TestData.descriptor(new File(in, "app.xml"), "2.0beta2",
        "<id>com.example.hello</id><filename>Hello</filename><name>Hello</name><version>1.2.3</version>"
        + "<supportedProfiles>mobileDevice</supportedProfiles>"
        + "<initialWindow><content>Main.swf</content></initialWindow>"
        + "<icon><image29x29>icons/i29.png</image29x29><image57x57>icons/i57.png</image57x57>"
        + "<image512x512>icons/i512.png</image512x512></icon>");
    TestData.write(new File(in, "Main.swf"), TestData.swf(ABC1, ABC2));
    for (int size : new int[] {29, 57, 512}) {
      TestData.png(new File(in, "icons/i" + size + ".png"), size);
    }
    // setProperty returns the previous value, and that value is kept for restore.
    osName = System.setProperty("os.name", "Mac OS X");
    dataModel = System.setProperty("sun.arch.data.model", "32");
  }

  @After
  public void restore() {
    System.setProperty("os.name", osName);
    System.setProperty("sun.arch.data.model", dataModel);
  }

  /** Runs fai-packager -package with the test key; the standard error goes to err. */
  private int fai(String target, boolean withProfile, File out, String... inputs) {
    // Without a profile, the option is left out entirely.
    String[] head = withProfile
        ? new String[] {"-package", "-target", target, "-provisioning-profile", profile.getPath()}
        : new String[] {"-package", "-target", target};
    String[] signing = {"-storetype", "pkcs12", "-keystore", p12.getPath(), "-storepass", TestData.PASSWORD,
        out.getPath()};
    String[] argv = concat(concat(head, signing), inputs);
    PrintStream stderr = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // Only standard error is captured, and standard output passes through.
    System.setErr(new PrintStream(captured, true));
    try {
      return new FAIPackager().run(argv);
    }
    finally {
      System.setErr(stderr);
      err = captured.toString();
    }
  }

  private static String[] concat(String[] a, String[] b) {
    String[] all = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, all, a.length, b.length);
    return all;
  }

  private String[] sources() {
    // The descriptor comes first, then -C switches the base to in for Main.swf and the whole icons
    // folder.
    return new String[] {new File(in, "app.xml").getPath(), "-C", in.getPath(), "Main.swf", "icons"};
  }

  @Test
  public void packagesSignedIPA() throws Exception {
    File out = new File(tmp.getRoot(), "Hello.ipa");
    // Passing err as the message shows the tool's own error text when the code is not 0.
    assertEquals(err, 0, fai("ipa-test", true, out, sources()));
    assertIPA(out, false);
  }

  @Test
  public void packagesFromIntermediate() throws Exception {
    // The intermediate is unsigned, so no key or certificate is set on this packager.
    AIRPackager air = new AIRPackager();
    File airi = new File(tmp.getRoot(), "Hello.airi");
    air.setOutput(airi);
    air.setDescriptor(new File(in, "app.xml"));
    air.addSourceWithPath(new File(in, "Main.swf"), "Main.swf");
    for (int size : new int[] {29, 57, 512}) {
      air.addSourceWithPath(new File(in, "icons/i" + size + ".png"), "icons/i" + size + ".png");
    }
    air.createIntermediate();
    air.close();

    File out = new File(tmp.getRoot(), "FromAiri.ipa");
    assertEquals(err, 0, fai("ipa-test", true, out, airi.getPath()));
    assertIPA(out, false);
  }

  /** ipa-debug skips the strip step, so the executable keeps its local symbols. */
  @Test
  public void debugKeepsSymbols() throws Exception {
    File out = new File(tmp.getRoot(), "Debug.ipa");
    assertEquals(err, 0, fai("ipa-debug", true, out, sources()));
    assertIPA(out, true);
  }

  @Test
  public void refusesBadInputs() throws Exception {
    File out = new File(tmp.getRoot(), "Bad.ipa");
    // Leaving out the profile fails with exit code 5.
    assertEquals(5, fai("ipa-test", false, out, sources()));
    assertTrue(err, err.contains("Mobile provisioning profile not specified."));

    // a SWF header that the validator accepts, but whose first tag runs past the end
    TestData.write(new File(in, "Main.swf"), Arrays.copyOf(TestData.swf(ABC1, ABC2), 20));
    // After the 8-byte header and 5 frame bytes, the ABC1 tag header ends at byte 19 and declares
    // 17 data bytes, yet only one byte remains.
    assertEquals(5, fai("ipa-test", true, out, sources()));
    assertTrue(err, err.contains("Invalid input. Not a valid swf file"));
  }

  /**
   * The bundle's files with their digests in CodeResources, the Info.plist, and the signed Mach-O:
   * its __ic section is the SWF without ABC, its entitlements name PREFIX and the app's id, and its
   * symbol table keeps the local symbols only when not stripped.
   */
  private void assertIPA(File ipa, boolean withLocalSymbols) throws Exception {
    try (ZipFile zip = new ZipFile(ipa)) {
      String info = new String(zip.getInputStream(zip.getEntry(APP + "Info.plist")).readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(info, info.contains("<string>com.example.hello</string>") && info.contains("<string>1.2.3</string>"));
      assertNotNull(zip.getEntry(APP + "ResourceRules.plist"));
      // The root CodeResources entry holds exactly the text of the path to the real file.
      assertEquals("_CodeSignature/CodeResources", new String(zip.getInputStream(zip.getEntry(APP + "CodeResources")).readAllBytes()));
      String resources = new String(zip.getInputStream(zip.getEntry(APP + "_CodeSignature/CodeResources")).readAllBytes(), StandardCharsets.UTF_8);
      // Each file's Base64 SHA-1 must appear in exactly this plist layout, tabs and newlines
      // included.
      for (String name : new String[] {"Icon.png", "Icon-Small.png", "iTunesArtwork", "MainWindow.nib", "embedded.mobileprovision"}) {
        byte[] bytes = zip.getInputStream(zip.getEntry(APP + name)).readAllBytes();
        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(bytes));
        assertTrue(name + " in " + resources, resources.contains("<key>" + name + "</key>\n\t\t<data>\n\t\t" + digest + "\n"));
      }
      // The SWF is compiled into the executable and is not shipped as a file.
      assertNull(zip.getEntry(APP + "Main.swf"));

      ByteBuffer macho = ByteBuffer.wrap(zip.getInputStream(zip.getEntry(APP + "Hello")).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
      // This is the 32-bit little-endian Mach-O magic.
      assertEquals(0xfeedface, macho.getInt(0));
      int ic = -1, icSize = 0, linkedit = -1, signature = -1;
      // Load commands start after the 28-byte 32-bit header, their count is at offset 16, and each
      // command's size at cmd + 4 leads to the next one.
      for (int i = 0, cmd = 28; i < macho.getInt(16); i++, cmd += macho.getInt(cmd + 4)) {
        if (macho.getInt(cmd) == 0x1d) { // LC_CODE_SIGNATURE
          // The signature's file offset lies at cmd + 8.
          signature = macho.getInt(cmd + 8);
        }
        else if (macho.getInt(cmd) == 1 && name(macho, cmd + 8).equals("__LINKEDIT")) {
          linkedit = macho.getInt(cmd + 32);
        }
        else if (macho.getInt(cmd) == 1) {
          // The section count is at cmd + 48, sections start at cmd + 56, and each 32-bit section
          // entry takes 68 bytes.
          for (int s = 0, sect = cmd + 56; s < macho.getInt(cmd + 48); s++, sect += 68) {
            if (name(macho, sect).equals("__ic")) {
              // Within a section entry, the size is at offset 36 and the file offset at offset 40.
              icSize = macho.getInt(sect + 36);
              ic = macho.getInt(sect + 40);
            }
          }
        }
      }
      // The expected bytes are a SWF built with no ABC blocks at all. If __ic is missing, ic stays
      // -1 and copyOfRange throws.
      assertArrayEquals(TestData.swf(), Arrays.copyOfRange(macho.array(), ic, ic + icSize));
      // The code signature is big-endian, and 0xfade0cc0 is the magic of its superblob.
      assertEquals(0xfade0cc0, macho.order(ByteOrder.BIG_ENDIAN).getInt(signature));
      // ISO_8859_1 maps each byte to one char, so raw bytes can be searched as text.
      String signed = new String(macho.array(), signature, macho.capacity() - signature, StandardCharsets.ISO_8859_1);
      assertTrue(signed.contains("<string>PREFIX.com.example.hello</string>"));
      // The span from __LINKEDIT's start to the signature holds the symbol and string tables
      // searched below.
      String symbols = new String(macho.array(), linkedit, signature - linkedit, StandardCharsets.ISO_8859_1);
      assertTrue(symbols, symbols.contains("\0_main\0"));
      // The local symbol Labc1 must be present exactly when the executable was not stripped.
      assertEquals(symbols, withLocalSymbols, symbols.contains("\0Labc1\0"));
    }
  }

  private static String name(ByteBuffer macho, int at) {
    // Segment and section names are fixed 16-byte fields padded with NUL bytes.
    return new String(macho.array(), at, 16, StandardCharsets.US_ASCII).replace("\0", "");
  }
}
