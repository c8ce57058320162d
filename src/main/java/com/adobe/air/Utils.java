package com.adobe.air;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

/**
 * Process and file helpers shared by the packagers.
 */
public class Utils {
  /** Names the SDK's lib folder when the jar does not lie in it. */
  public static final String SDK_LIB_DIR_PROPERTY = "sdk.lib.dir";

  /**
   * The SDK's lib folder: the folder of the running jar, unless the system property names another.
   */
  public static File getSDKLibDir() throws IOException {
    String libDir = System.getProperty(SDK_LIB_DIR_PROPERTY);
    if (libDir != null) {
      return new File(libDir).getAbsoluteFile();
    }
    try {
      File jar = new File(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      return jar.getParentFile();
    }
    catch (URISyntaxException e) {
      throw new IOException("Cannot locate the SDK: " + e.getMessage());
    }
  }

  /**
   * Reads a process's output and error streams to their end, so it never blocks on a full pipe.
   */
  public static void consumeOutput(Process process) {
    OutputEater out = new OutputEater(process.getInputStream(), false, false);
    OutputEater err = new OutputEater(process.getErrorStream(), false, false);
    out.start();
    err.start();
    try {
      out.join();
      err.join();
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Reads a stream to its end, optionally echoing it to standard output and keeping it.
   */
  public static class OutputEater extends Thread {
    private final InputStream m_in;
    private final boolean m_echo;
    private final ByteArrayOutputStream m_kept;

    public OutputEater(InputStream in, boolean echo, boolean keep) {
      m_in = in;
      m_echo = echo;
      m_kept = keep ? new ByteArrayOutputStream() : null;
    }

    public void run() {
      byte[] buffer = new byte[4096];
      try {
        for (int n = m_in.read(buffer); n != -1; n = m_in.read(buffer)) {
          if (m_echo) {
            System.out.write(buffer, 0, n);
            System.out.flush();
          }
          if (m_kept != null) {
            m_kept.write(buffer, 0, n);
          }
        }
      }
      catch (IOException e) {
        // the process went away; what was read is kept
      }
    }

    public String output() {
      return m_kept == null ? "" : m_kept.toString();
    }
  }

  public static byte[] readIn(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copyTo(in, out);
    return out.toByteArray();
  }

  /** Deletes a file, or a folder with all it holds. */
  public static void deleteAll(File file) {
    File[] children = file.listFiles();
    if (children != null && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
      for (File child : children) {
        deleteAll(child);
      }
    }
    file.delete();
  }

  public static void copyTo(File from, File to) throws IOException {
    InputStream in = new FileInputStream(from);
    try {
      OutputStream out = new FileOutputStream(to);
      try {
        copyTo(in, out);
      }
      finally {
        out.close();
      }
    }
    finally {
      in.close();
    }
  }

  public static void copyTo(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
      out.write(buffer, 0, n);
    }
  }
}
