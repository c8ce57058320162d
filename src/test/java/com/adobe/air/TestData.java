/*
 * Creates the inputs the packaging tests need, as files under a given folder. p12 runs the JDK's
 * keytool to make a keystore, and load, key and chain read it back with the shared PASSWORD and
 * the alias "key". png writes a blank square image, swf assembles an uncompressed SWF from DoABC
 * tags, and descriptor wraps a body in an application element of a given namespace version. The
 * write helpers create missing parent folders first.
 */
package com.adobe.air;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.imageio.ImageIO;

/**
 * Inputs the tests package: keystores, icons, SWFs and descriptors.
 */
public class TestData {
  public static final String PASSWORD = "password";
  public static final String NS = "http://ns.adobe.com/air/application/";

  /** A pkcs12 keystore holding one RSA key, alias "key", with a code-signing certificate. */
  public static File p12(File dir, String commonName) throws Exception {
    File store = new File(dir, "signing.p12");
    // keytool comes from the running JDK, and the store and key share PASSWORD so load and key can
    // open them. keytool refuses an alias that already exists, so this is meant to run once per
    // folder.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "key", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
        "-dname", "CN=" + commonName, "-ext", "EKU=codeSigning", "-storetype", "pkcs12",
        "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
        .redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0) {
      throw new IOException("keytool failed: " + out);
    }
    return store;
  }

  public static KeyStore load(File p12) throws Exception {
    KeyStore ks = KeyStore.getInstance("pkcs12");
    ks.load(Files.newInputStream(p12.toPath()), PASSWORD.toCharArray());
    return ks;
  }

  public static PrivateKey key(KeyStore ks) throws Exception {
    return (PrivateKey) ks.getKey("key", PASSWORD.toCharArray());
  }

  public static Certificate[] chain(KeyStore ks) throws Exception {
    return ks.getCertificateChain("key");
  }

  /** A size by size PNG. */
  public static File png(File file, int size) throws IOException {
    file.getAbsoluteFile().getParentFile().mkdirs();
    // A new TYPE_INT_ARGB image has every pixel zero, so the PNG is fully transparent.
    ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", file);
    return file;
  }

  /** An uncompressed SWF holding one DoABC tag (code 82) for each given ABC block. */
  public static byte[] swf(byte[]... abcs) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(new byte[] {0, 0, 24, 1, 0}); // empty frame RECT, 24 fps, 1 frame
    for (byte[] abc : abcs) {
      byte[] name = "frame\0".getBytes(StandardCharsets.US_ASCII);
      // The tag data is a 32-bit little-endian flags value of 1, then a NUL-terminated name, then
      // the ABC bytes.
      tag(body, 82, concat(new byte[] {1, 0, 0, 0}, name, abc));
    }
    tag(body, 1, new byte[0]); // ShowFrame
    tag(body, 0, new byte[0]); // End
    ByteArrayOutputStream swf = new ByteArrayOutputStream();
    // The bytes F, W, S mark an uncompressed SWF, followed by version 10.
    swf.write(new byte[] {'F', 'W', 'S', 10});
    // The length counts the 8 header bytes as well. For example, swf() with no blocks has a body
    // of 5 + 6 + 6 = 17 bytes, giving a length of 25.
    int length = 8 + body.size();
    swf.write(new byte[] {(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)});
    body.writeTo(swf);
    return swf.toByteArray();
  }

  private static void tag(ByteArrayOutputStream out, int code, byte[] data) throws IOException {
    // Every tag uses the long form: the code goes in the upper ten bits, and 0x3f in the low six
    // bits says a 32-bit length follows. For code 82, 82 << 6 | 63 = 5311, which is written as BF
    // 14.
    int header = (code << 6) | 0x3f;
    out.write(new byte[] {(byte) header, (byte) (header >> 8)});
    int n = data.length;
    out.write(new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
    out.write(data);
  }

  public static byte[] concat(byte[]... parts) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      out.write(part);
    }
    return out.toByteArray();
  }

  /** A descriptor of the given namespace version whose root element holds the given body. */
  public static File descriptor(File file, String version, String body) throws IOException {
    // The namespace is NS plus the version, for example NS followed by 1.5.3.
    write(file, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<application xmlns=\"" + NS + version + "\">\n"
        + body + "\n</application>\n");
    return file;
  }

  public static File write(File file, String text) throws IOException {
    file.getAbsoluteFile().getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
    return file;
  }

  public static File write(File file, byte[] bytes) throws IOException {
    file.getAbsoluteFile().getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
    return file;
  }
}
