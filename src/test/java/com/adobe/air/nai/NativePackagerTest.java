/*
 * Checks that the DMG, EXE, DEB and RPM packagers turn a descriptor, main.swf and a PKCS#12 key
 * into installers, and that bad profiles, unreadable .air files, unreadable keystores and a
 * missing converter raise the expected exceptions. The keystore is made once per class, and each
 * test gets fresh folders from tmp. inputs fills a packager, and output places each package alone
 * in its own folder. The tests then open the results: the DMG with tar, the EXE as a sea.exe
 * prefix followed by a zip, and DEB and RPM output as a directory tree.
 */
package com.adobe.air.nai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.air.ADTException;
import com.adobe.air.ADTPackager;
import com.adobe.air.AIRPackager;
import com.adobe.air.InvalidInputException;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.TestData;
import com.adobe.air.validator.ApplicationDescriptorValidationException;
import com.adobe.ucf.UCF;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The native installer packagers, run on the stand-in converter, bootstrappers, signer and hdiutil.
 */
public class NativePackagerTest {
  @ClassRule public static TemporaryFolder keys = new TemporaryFolder();
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Text that each natively signed file must end with once trimmed: the installer, setup.msi and
   * the app executable.
   */
  private static final String SIGNED = "[signed by nais.exe stand-in]";
  private static File p12;

  @BeforeClass
  public static void makeKey() throws Exception {
    p12 = TestData.p12(keys.getRoot(), "Native Test");
  }

  /** A packager given the key, a descriptor of the given profiles and main.swf, writing to out. */
  private <T extends ADTPackager> T inputs(T p, String profiles, File out) throws Exception {
    File in = tmp.newFolder();
    KeyStore ks = TestData.load(p12);
    p.setPrivateKey(TestData.key(ks));
    p.setCertificateChain(TestData.chain(ks));
    p.setSignerCertificate(TestData.chain(ks)[0]);
    // The profiles string goes into <supportedProfiles> unchanged, so callers may pass a
    // space-separated list such as "desktop extendedDesktop".
    p.setDescriptor(TestData.descriptor(new File(in, "app.xml"), "2.0beta2",
        "<id>com.example.Hello</id><filename>Hello</filename><name>Hello</name><version>1.0</version>"
        + "<initialWindow><content>main.swf</content></initialWindow>"
        + "<supportedProfiles>" + profiles + "</supportedProfiles>"));
    p.addSourceWithPath(TestData.write(new File(in, "main.swf"), TestData.swf()), "main.swf");
    p.setOutput(out);
    return p;
  }

  /**
   * Each name gets its own folder out-<name>, so the folder lists only what the packager left
   * there; asking twice for one name in a test fails because the folder already exists.
   */
  private File output(String name) throws Exception {
    return new File(tmp.newFolder("out-" + name), name);
  }

  private static String text(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void dmgHoldsTheInstallerAppWithTheConvertedApp() throws Exception {
    File out = output("Hello.dmg");
    DMGPackager p = inputs(new DMGPackager(), "extendedDesktop", out);
    p.createPackage();
    p.close();
    assertArrayEquals(new String[] {"Hello.dmg"}, out.getParentFile().list());
    File image = tmp.newFolder("image");
    // The image is read as a gzip tar; inheritIO sends tar's messages to the test log, and exit
    // status 0 shows the archive could be read.
    Process tar = new ProcessBuilder("tar", "-xzf", out.getPath(), "-C", image.getPath()).inheritIO().start();
    assertEquals(0, tar.waitFor());
    // The installer app is named "Install " plus the descriptor's name, and it carries the
    // converted Hello app under Contents/Resources/Hello.
    File app = new File(image, "Install Hello.app/Contents");
    assertTrue(text(new File(app, "Info.plist")).contains("<string>Install Hello</string>"));
    assertTrue(new File(app, "MacOS/Install Hello").canExecute());
    assertTrue(new File(app, "Resources/Hello/Contents/Resources/META-INF/AIR/application.xml").isFile());
    assertTrue(new File(app, "Resources/Hello/Contents/Resources/main.swf").isFile());
  }

  @Test
  public void exeIsSeaThenZipAndSignsMsiAppAndInstaller() throws Exception {
    File out = output("Hello.exe");
    EXEPackager p = inputs(new EXEPackager(), "extendedDesktop", out);
    UCF.SigningOptions options = new UCF.SigningOptions();
    options.keyStoreFile = p12.getPath();
    p.setNativeSigningOptions(options);
    p.createPackage();
    p.close();

    File lib = new File(System.getProperty("sdk.lib.dir"), "nai/lib");
    byte[] sea = Files.readAllBytes(new File(lib, "sea.exe").toPath());
    byte[] exe = Files.readAllBytes(out.toPath());
    // The EXE must begin with sea.exe byte for byte, so the zip starts at offset sea.length.
    assertArrayEquals(sea, Arrays.copyOf(exe, sea.length));
    assertTrue(new String(exe, StandardCharsets.UTF_8).trim().endsWith(SIGNED));

    Map<String, String> entries = new TreeMap<String, String>();
    // The three-argument ByteArrayInputStream starts at sea.length and clips the length to the
    // bytes that remain, so the ZipInputStream sees only the appended zip; it reads local entries
    // in turn and stops before the trailing signature marker.
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(exe, sea.length, exe.length))) {
      for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
        entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    assertTrue(entries.keySet().toString(), entries.keySet().containsAll(Arrays.asList(".launch",
        "Install Hello.exe", "Hello/Hello.exe", "Hello/setup.msi", "Hello/META-INF/AIR/application.xml")));
    assertEquals("Install Hello.exe", entries.get(".launch"));
    // The bootstrapper is naib.exe copied unchanged under the name "Install Hello.exe", compared
    // here as UTF-8 text.
    assertEquals(text(new File(lib, "naib.exe")), entries.get("Install Hello.exe"));
    assertTrue(entries.get("Hello/setup.msi").trim().endsWith(SIGNED));
    assertTrue(entries.get("Hello/Hello.exe").trim().endsWith(SIGNED));
  }

  @Test
  public void debAndRpmGiveTheConverterOutputAlsoFromAGivenAir() throws Exception {
    // An earlier package at the output path is replaced.
    File debOut = TestData.write(output("Hello.deb"), "earlier");
    // debOut already exists as a file holding "earlier"; after packaging the same path is a
    // directory, so the old file was replaced.
    DEBPackager deb = inputs(new DEBPackager(), "extendedDesktop", debOut);
    deb.createPackage();
    deb.close();
    assertTrue(new File(debOut, "Contents/Resources/META-INF/AIR/application.xml").isFile());

    // A given .air is converted as it is: no descriptor, sources or key are set to build another.
    File airOut = output("Hello.air");
    AIRPackager air = inputs(new AIRPackager(), "desktop extendedDesktop", airOut);
    // given.txt exists only in this .air, so finding it in the RPM output shows that the .air was
    // converted and not rebuilt from a descriptor.
    air.addSourceWithPath(TestData.write(tmp.newFile("given.txt"), "given"), "given.txt");
    air.createAIR();
    air.close();
    RPMPackager rpm = new RPMPackager();
    File rpmOut = TestData.write(output("Hello.rpm"), "earlier");
    rpm.setAIRFile(airOut);
    rpm.setOutput(rpmOut);
    rpm.createPackage();
    rpm.close();
    assertEquals("given", text(new File(rpmOut, "Contents/Resources/given.txt")));
    assertArrayEquals(new String[] {"Hello.rpm"}, rpmOut.getParentFile().list());
  }

  @Test
  public void refusals() throws Exception {
    // A descriptor without the extendedDesktop profile.
    DMGPackager dmg = inputs(new DMGPackager(), "desktop", output("Hello.dmg"));
    try {
      dmg.createPackage();
      fail("descriptor without extendedDesktop accepted");
    } catch (ApplicationDescriptorValidationException e) {
      // The first message must carry error number 306, written as " 306: ", and must name the
      // extendedDesktop profile.
      String message = e.getFirstMessage().toString();
      assertTrue(message, message.contains(" 306: ") && message.contains("extendedDesktop"));
    } finally {
      dmg.close();
    }

    // An .air the converter cannot read.
    RPMPackager rpm = new RPMPackager();
    rpm.setAIRFile(TestData.write(tmp.newFile("bad.air"), "not a zip"));
    rpm.setOutput(new File(tmp.getRoot(), "bad.rpm"));
    try {
      rpm.createPackage();
      fail("unreadable .air converted");
    } catch (InvalidInputException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid AIR file"));
    } finally {
      rpm.close();
    }

    // A keystore that the native signer cannot read.
    EXEPackager exe = inputs(new EXEPackager(), "extendedDesktop", output("Hello.exe"));
    // These signing options name no keystore file, so native signing cannot read a key; error code
    // 7 is expected.
    exe.setNativeSigningOptions(new UCF.SigningOptions());
    try {
      exe.createPackage();
      fail("signed without a keystore");
    } catch (ADTException e) {
      assertEquals(e.getMessage(), 7, e.getCode());
    } finally {
      exe.close();
    }

    // An SDK without the converter.
    String lib = System.getProperty("sdk.lib.dir");
    File empty = tmp.newFolder("emptysdk");
    // sdk.lib.dir is global to the JVM; pointing it at an empty folder removes the converter for
    // this packager, and the finally block restores it so later tests see the real SDK.
    System.setProperty("sdk.lib.dir", empty.getPath());
    DEBPackager deb = inputs(new DEBPackager(), "extendedDesktop", output("Hello.deb"));
    try {
      deb.createPackage();
      fail("converted without a converter");
    } catch (SDKDamagedException e) {
      // The exception names the converter path it looked for, nai/bin/naip under the SDK folder.
      assertTrue(e.getMessage(), e.getMessage().contains(new File(empty, "nai/bin/naip").getPath()));
    } finally {
      System.setProperty("sdk.lib.dir", lib);
      deb.close();
    }
  }
}
