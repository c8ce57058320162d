/*
 * Drives AIRPackager end to end against a single pkcs12 key that is generated once for the whole
 * class. The packager helper lays out a small app in the per-test temporary folder and adds its
 * sources in two ways. The names helper lists the zip entries in order. signatureValid parses
 * META-INF/signatures.xml, first checks the signature itself against the signer's public key, and
 * then checks each manifest reference against the bytes of its zip entry. The tests cover the
 * signed layout and tampering, going from an intermediate to a signed package, descriptor icon
 * checks, reporting through a listener, and which source paths are refused.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.air.validator.ApplicationDescriptorValidationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AIRPackagerTest {
  /**
   * The rule gives every test a fresh, empty folder, so output files from one test never meet
   * another.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Shared by every test and by signatureValid, which checks against the first certificate of this
   * same chain.
   */
  private static KeyStore keys;

  @BeforeClass
  public static void makeKey() throws Exception {
    // The TemporaryFolder rule is an instance field, so the static @BeforeClass method makes its
    // own directory instead.
    File dir = java.nio.file.Files.createTempDirectory("airkeys").toFile();
    keys = TestData.load(TestData.p12(dir, "Test Publisher"));
  }

  /** A descriptor, a SWF and two icons, each added as the README's example does. */
  private AIRPackager packager(File out, String icon32) throws Exception {
    File dir = tmp.getRoot();
    // icon32 lets a test fill the 32x32 slot with an unpackaged path or with the 16x16 icon.
    TestData.descriptor(new File(dir, "app.xml"), "1.5.3", "<id>com.example.hello</id><filename>Hello</filename>"
        + "<name>Hello</name><version>1.0</version><initialWindow><content>main.swf</content></initialWindow>"
        + "<icon><image16x16>icons/16.png</image16x16><image32x32>" + icon32 + "</image32x32></icon>");
    TestData.write(new File(dir, "main.swf"), TestData.swf(new byte[] {1, 2, 3}));
    // Each PNG is drawn at the size of the icon slot it fills.
    TestData.png(new File(dir, "icons/16.png"), 16);
    TestData.png(new File(dir, "icons/32.png"), 32);
    AIRPackager packager = new AIRPackager();
    packager.setPrivateKey(TestData.key(keys));
    packager.setCertificateChain(TestData.chain(keys));
    packager.setSignerCertificate(TestData.chain(keys)[0]);
    packager.setDescriptor(new File(dir, "app.xml"));
    // The packaged path is main.swf relative to dir, while the icons below get their paths given
    // explicitly.
    packager.addSourceWithRoot(new File(dir, "main.swf"), dir);
    packager.addSourceWithPath(new File(dir, "icons/16.png"), "icons/16.png");
    packager.addSourceWithPath(new File(dir, "icons/32.png"), "icons/32.png");
    packager.setOutput(out);
    return packager;
  }

  /**
   * Entry names come back in the order ZipFile lists them, which the layout assertions compare
   * against.
   */
  private static List<String> names(File zip) throws IOException {
    List<String> names = new ArrayList<String>();
    try (ZipFile z = new ZipFile(zip)) {
      for (ZipEntry e : Collections.list(z.entries())) {
        names.add(e.getName());
      }
    }
    return names;
  }

  /** The signature validates, and every manifest reference matches its entry's bytes. */
  private static boolean signatureValid(File air) throws Exception {
    try (ZipFile zip = new ZipFile(air)) {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      // Namespace awareness is required for the ds: lookups on the two lines below.
      Document doc = dbf.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("META-INF/signatures.xml")));
      Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
      Element manifest = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Manifest").item(0);
      X509Certificate cert = (X509Certificate) TestData.chain(keys)[0];
      // The context validates with the public key of the first chain certificate, the one the
      // packager was signing with.
      DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), signature);
      // This mirrors the signing side, so that "#PackageContents" resolves to the Manifest
      // element.
      context.setIdAttributeNS(manifest, null, "Id");
      XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
      // Core validation checks the SignedInfo signature and the digest of the Manifest element
      // only, not the references inside the manifest. A changed file can therefore pass this step.
      if (!xmlSignature.validate(context)) {
        return false;
      }
      // The dereferencer is swapped only after core validation, because the same-document manifest
      // reference needs the default one. From here on each manifest URI is read as the zip entry
      // of that name.
      context.setURIDereferencer((URIReference uri, javax.xml.crypto.XMLCryptoContext c) -> {
        try {
          return (Data) new OctetStreamData(zip.getInputStream(zip.getEntry(uri.getURI())));
        } catch (IOException e) {
          throw new URIReferenceException(e);
        }
      });
      // The signer put the Manifest as the only content of the signature's first Object.
      Manifest contents = (Manifest) ((XMLObject) xmlSignature.getObjects().get(0)).getContent().get(0);
      // The test app yields exactly five manifest references, and any other count fails the
      // assertion rather than returning false.
      assertEquals(5, contents.getReferences().size());
      for (Object reference : contents.getReferences()) {
        // Each reference digests its entry's bytes and compares the result with the digest stored
        // in the manifest.
        if (!((Reference) reference).validate(context)) {
          return false;
        }
      }
      return true;
    }
  }

  @Test
  public void createAIRWritesASignedPackage() throws Exception {
    File air = new File(tmp.getRoot(), "hello.air");
    AIRPackager packager = packager(air, "icons/32.png");
    packager.createAIR();
    packager.close();

    // mimetype must come first and the signature last, with the descriptor and hash entries ahead
    // of the sources.
    assertEquals(List.of("mimetype", "META-INF/AIR/application.xml", "META-INF/AIR/hash", "icons/16.png",
        "icons/32.png", "main.swf", "META-INF/signatures.xml"), names(air));
    try (ZipFile zip = new ZipFile(air)) {
      ZipEntry mimetype = zip.getEntry("mimetype");
      // The mimetype entry has to be stored uncompressed.
      assertEquals(ZipEntry.STORED, mimetype.getMethod());
      assertEquals("application/vnd.adobe.air-application-installer-package+zip",
          new String(zip.getInputStream(mimetype).readAllBytes()));
      assertEquals(32, zip.getEntry("META-INF/AIR/hash").getSize());
    }
    assertTrue(signatureValid(air));

    // one file changed inside the zip breaks the signature
    File tampered = new File(tmp.getRoot(), "tampered.air");
    // Every entry is copied into a new zip with default settings, so only main.swf's bytes differ
    // in content.
    try (ZipFile zip = new ZipFile(air); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tampered))) {
      for (ZipEntry e : Collections.list(zip.entries())) {
        out.putNextEntry(new ZipEntry(e.getName()));
        byte[] bytes = zip.getInputStream(e).readAllBytes();
        if (e.getName().equals("main.swf")) {
          // Flipping the lowest bit of the last byte is enough to change that file's digest.
          bytes[bytes.length - 1] ^= 1;
        }
        out.write(bytes);
      }
    }
    // The manifest itself is unchanged, so core validation still passes, and it is the
    // per-reference loop that returns false.
    assertFalse(signatureValid(tampered));
  }

  @Test
  public void anIntermediateIsUnsignedAndTurnsIntoASignedPackage() throws Exception {
    File airi = new File(tmp.getRoot(), "hello.airi");
    AIRPackager packager = packager(airi, "icons/32.png");
    // An intermediate package carries no signature and has its own mimetype.
    packager.createIntermediate();
    packager.close();
    assertFalse(names(airi).contains("META-INF/signatures.xml"));
    try (ZipFile zip = new ZipFile(airi)) {
      assertEquals("application/vnd.adobe.air-application-intermediate-package+zip",
          new String(zip.getInputStream(zip.getEntry("mimetype")).readAllBytes()));
    }

    File air = new File(tmp.getRoot(), "fromairi.air");
    AIRPackager signer = new AIRPackager();
    signer.setPrivateKey(TestData.key(keys));
    signer.setCertificateChain(TestData.chain(keys));
    // The airi file supplies the descriptor and sources, so no descriptor, source or signer
    // certificate is set here.
    signer.setAIRIFile(airi);
    signer.setOutput(air);
    signer.createAIR();
    signer.close();
    // Signing from the intermediate must produce the same layout as packaging directly.
    assertEquals(List.of("mimetype", "META-INF/AIR/application.xml", "META-INF/AIR/hash", "icons/16.png",
        "icons/32.png", "main.swf", "META-INF/signatures.xml"), names(air));
    assertTrue(signatureValid(air));
  }

  @Test
  public void anIconThatIsNotPackagedIsRefused() throws Exception {
    AIRPackager packager = packager(new File(tmp.getRoot(), "bad.air"), "icons/missing.png");
    try {
      packager.createAIR();
      fail("packaged a descriptor naming a missing icon");
    } catch (ApplicationDescriptorValidationException e) {
      // The error must name the missing path so the user can find it.
      assertTrue(e.getMessage(), e.getMessage().contains("icons/missing.png"));
    } finally {
      packager.close();
    }
  }

  @Test
  public void validateReportsTheFirstProblemToTheListener() throws Exception {
    final List<Message> messages = new ArrayList<Message>();
    // The listener records the reported messages and ignores progress.
    Listener listener = new Listener() {
      public void message(Message message) {
        messages.add(message);
      }

      public void progress(int soFar, int total) {
      }
    };
    AIRPackager good = packager(new File(tmp.getRoot(), "good.air"), "icons/32.png");
    good.setListener(listener);
    // validate reports through the listener rather than throwing, and a valid app reports nothing.
    good.validate();
    good.close();
    assertTrue(messages.isEmpty());

    // The 32x32 slot names the 16x16 PNG, which is one problem for validate to report.
    AIRPackager bad = packager(new File(tmp.getRoot(), "bad.air"), "icons/16.png");
    bad.setListener(listener);
    bad.validate();
    bad.close();
    // The list is shared with the valid run, which added nothing, so one message means exactly one
    // problem was reported.
    assertEquals(1, messages.size());
    assertTrue(messages.get(0).toString(), messages.get(0).toString().contains("icons/16.png"));
  }

  @Test
  public void packagerRefusesReservedConflictingAndBlankNames() throws Exception {
    AIRPackager packager = new AIRPackager();
    File file = TestData.write(new File(tmp.getRoot(), "a.txt"), "a");
    packager.addSourceWithPath(file, "a.txt");
    // The three paths are a case-only clash with a.txt, a path under META-INF, and a path with a
    // parent step.
    for (String path : new String[] {"A.TXT", "META-INF/x", "sub/../a.txt"}) {
      try {
        packager.addSourceWithPath(file, path);
        fail(path);
      } catch (IllegalArgumentException expected) {
      }
    }
    try {
      // The packaged path is fine here, so the refusal comes from the source file's name starting
      // with a space.
      packager.addSourceWithPath(TestData.write(new File(tmp.getRoot(), " b.txt"), "b"), "b.txt");
      fail("leading whitespace");
    } catch (IllegalArgumentException expected) {
    }
  }
}
