/*
 * Runs fai-packager's command line in process and checks its exit codes and printed text. run
 * swaps System.out and System.err for buffers, then restores them and keeps what was printed in
 * stdout and output. Help and version exit 0, usage errors exit 2 with their message followed by
 * the usage, and a wrong password exits with some other code. assertNoStackTrace checks after each
 * failure that no exception text was printed.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.air.ipa.FAIPackager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * fai-packager's command line, run as FAIPackager.main runs it.
 */
public class CommandLineTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * This holds the standard output of the most recent run.
   */
  private String stdout;
  private String output; // standard error

  /** Runs the command line and returns its exit code; what it printed goes to stdout and output. */
  private int run(String... argv) {
    ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
    ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
    PrintStream out = System.out;
    PrintStream err = System.err;
    // Autoflush makes sure every print reaches the buffer before it is read.
    System.setOut(new PrintStream(outBytes, true));
    System.setErr(new PrintStream(errBytes, true));
    try {
      return new FAIPackager().run(argv);
    }
    finally {
      System.setOut(out);
      System.setErr(err);
      stdout = outBytes.toString();
      output = errBytes.toString();
    }
  }

  private void assertNoStackTrace() {
    String all = stdout + output;
    // A line holding a tab followed by "at " is a stack frame.
    assertFalse(all, all.contains("Exception") || all.contains("\tat "));
  }

  @Test
  public void helpPrintsTheUsage() {
    // Help goes to standard error, which is where the usage text is checked.
    assertEquals(0, run("-help"));
    assertTrue(output, output.contains("fai-packager -package -target"));
    assertTrue(output, output.contains("FILE_OPTIONS:"));
  }

  @Test
  public void versionPrintsAVersion() {
    assertEquals(0, run("-version"));
    assertTrue(stdout, stdout.startsWith("fai-packager version "));
  }

  @Test
  public void usageErrorsPrintTheirMessageAndTheUsageAndExit2() throws Exception {
    File profile = TestData.write(tmp.newFile("p.mobileprovision"), "profile");
    // The first string of each case is the message that output must start with, and the rest is
    // the command line.
    String[][] cases = {
        {"unknown package target ipa-nope", "-package", "-target", "ipa-nope"},
        {"-tsa option not supported", "-package", "-target", "ipa-test", "-tsa", "http://tsa"},
        {"Invalid value for -Xo", "-package", "-Xo", "7", "-target", "ipa-test"},
        {"expected signing options", "-package", "-target", "ipa-test", "out.ipa"},
        // with a profile the signing options may be absent there, yet -storetype is still needed
        {"expected -storetype", "-package", "-target", "ipa-test", "-provisioning-profile",
            profile.getPath(), "out.ipa"},
        {"expected -package", "-pack"},
        {"unexpected argument now", "-help", "now"},
    };
    for (String[] c : cases) {
      String[] argv = Arrays.copyOfRange(c, 1, c.length);
      assertEquals(Arrays.toString(argv), 2, run(argv));
      // The specific message must come before the usage text.
      assertTrue(output, output.startsWith(c[0]));
      assertTrue(output, output.contains("usage:"));
      assertNoStackTrace();
    }
  }

  /** The files come after the signing options, so they are parsed before the keystore loads. */
  private String[] packageArgs(String storePass, String... files) throws Exception {
    // The keystore is made only once per folder, since packageArgs may run twice within one test
    // and TestData.p12 always writes signing.p12.
    File p12 = new File(tmp.getRoot(), "signing.p12");
    if (!p12.exists()) {
      TestData.p12(tmp.getRoot(), "fai");
    }
    File desc = TestData.descriptor(new File(tmp.getRoot(), "app.xml"), "2.0", "<id>a</id>");
    // The output path sits between the signing options and the descriptor, and any file options
    // follow the descriptor.
    String[] head = {"-package", "-target", "ipa-test", "-storetype", "pkcs12", "-keystore",
        p12.getPath(), "-storepass", storePass, new File(tmp.getRoot(), "out").getPath(), desc.getPath()};
    String[] argv = Arrays.copyOf(head, head.length + files.length);
    System.arraycopy(files, 0, argv, head.length, files.length);
    return argv;
  }

  @Test
  public void aWrongKeystorePasswordFailsWithAMessageAndLeavesNoFile() throws Exception {
    File dir = tmp.newFolder("assets");
    TestData.write(new File(dir, "sub/a.txt"), "a");
    int code = run(packageArgs("wrong", "-C", dir.getPath(), "."));
    // A nonzero code other than 2 marks a runtime failure rather than a usage error.
    assertNotEquals(0, code);
    assertNotEquals(2, code);
    assertTrue(output, output.contains("password"));
    assertNoStackTrace();
    assertFalse(new File(tmp.getRoot(), "out.ipa").exists());
    // Only the test's own inputs may remain, with no partial output left behind.
    String[] left = tmp.getRoot().list();
    Arrays.sort(left);
    assertEquals(Arrays.asList("app.xml", "assets", "signing.p12"), Arrays.asList(left));
  }

  @Test
  public void aMissingFileOrAFileOptionOutOfPlaceIsAUsageError() throws Exception {
    File file = TestData.write(new File(tmp.getRoot(), "a.txt"), "a");
    // The correct password is used here, so the usage error comes from the missing file alone.
    assertEquals(2, run(packageArgs(TestData.PASSWORD, "nope.swf")));
    assertTrue(output, output.startsWith("File does not exist"));
    // after -e <file> <path>, only -C or -e may follow
    assertEquals(2, run(packageArgs(TestData.PASSWORD, "-e", file.getPath(), "a.txt", "b.txt")));
    assertTrue(output, output.startsWith("expected -C"));
    assertNoStackTrace();
  }
}
