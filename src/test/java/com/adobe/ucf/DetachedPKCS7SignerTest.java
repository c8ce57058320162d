/*
 * Signs a small file with DetachedPKCS7Signer using a key from a new PKCS#12 keystore, then has
 * openssl cms check that the detached signature verifies against that file and fails against other
 * bytes.
 */
package com.adobe.ucf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.adobe.air.TestData;

import java.io.File;
import java.security.KeyStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DetachedPKCS7SignerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private int opensslVerify(File content, File signature) throws Exception {
    // -noverify skips the certificate chain check, so only the signature over -content is tested;
    // -binary keeps the content bytes unchanged.
    Process p = new ProcessBuilder("openssl", "cms", "-verify", "-binary", "-inform", "DER", "-noverify",
        "-content", content.getPath(), "-in", signature.getPath(), "-out", "/dev/null")
        .redirectErrorStream(true).start();
    // Draining the merged output keeps openssl from blocking on a full pipe before waitFor.
    p.getInputStream().readAllBytes();
    return p.waitFor();
  }

  @Test
  public void writesADetachedSignatureOfTheInput() throws Exception {
    KeyStore keys = TestData.load(TestData.p12(tmp.getRoot(), "Detached"));
    File input = TestData.write(new File(tmp.getRoot(), "input.bin"), "bytes to sign");
    File output = new File(tmp.getRoot(), "input.p7s");
    DetachedPKCS7Signer signer = new DetachedPKCS7Signer();
    signer.setPrivateKey(TestData.key(keys));
    signer.setCertificateChain(TestData.chain(keys));
    signer.setSignerCertificate(TestData.chain(keys)[0]);
    signer.setInput(input);
    signer.setOutput(output);
    signer.sign();

    assertEquals(0, opensslVerify(input, output));
    File other = TestData.write(new File(tmp.getRoot(), "other.bin"), "other bytes");
    assertNotEquals(0, opensslVerify(other, output));
  }
}
