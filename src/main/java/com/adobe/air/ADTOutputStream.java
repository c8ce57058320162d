package com.adobe.air;

import com.adobe.ucf.UCFOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.ZipEntry;

/**
 * The package stream of the application packagers: it knows the application descriptor, and takes
 * the files of an intermediate package entry by entry.
 */
public abstract class ADTOutputStream extends UCFOutputStream {

  protected Descriptor m_descriptor;
  protected Listener m_listener;
  /** The output's folder; temporary files are made beside the output. */
  protected File outputDir;

  public void setOutput(File output) throws IOException {
    super.setOutput(output);
    outputDir = output.getAbsoluteFile().getParentFile();
  }

  /**
   * Sets m_descriptor; subclasses add the descriptor's files.
   */
  public void addDescriptor(Descriptor descriptor, boolean sign) throws IOException {
    m_descriptor = descriptor;
  }

  /**
   * Adds the mimetype entry, stored, which must come first in the package.
   */
  public void addMimeTypeFile(String mimeType, boolean sign) throws IOException {
    addData(mimeType.getBytes("US-ASCII"), "mimetype", new Date(), sign, true);
  }

  public abstract void addHashFile(String path) throws IOException;

  public abstract void addDescriptorFromZipEntry(ZipEntry entry, InputStream data) throws IOException;

  public abstract void addIconFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException;

  public abstract void addInitialContentFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException;

  /**
   * Adds an intermediate package's entry to the signed package.
   */
  public void addFileFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException {
    UCFOutputStream.FileRecord record = new UCFOutputStream.FileRecord(new Date(entry.getTime()));
    record.path = entry.getName();
    record.permissions = permissions;
    addFile(record, data, true, false);
  }
}
