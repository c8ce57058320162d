package com.adobe.air;

import com.adobe.air.validator.ApplicationDescriptorValidationException;
import com.adobe.ucf.Packager;
import com.adobe.ucf.UCFOutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Builds an application package from a descriptor and its files, or from the entries of an
 * intermediate (.airi) package.
 */
public abstract class ADTPackager extends Packager {

  private static final String DESCRIPTOR_PATH = "META-INF/AIR/application.xml";

  protected Descriptor m_descriptor;
  protected File m_descriptorFile;
  protected boolean m_validate = true;
  protected boolean m_sign = true;
  protected Listener m_listener;
  protected File m_airiFile;
  protected File m_airFile;
  protected File m_runtimeDir;
  protected boolean m_debug = false;

  public void setDescriptor(File descriptorFile) {
    m_descriptorFile = descriptorFile;
  }

  public Descriptor getDescriptor() {
    return m_descriptor;
  }

  /** Takes the descriptor and files from an intermediate package instead. */
  public void setAIRIFile(File intermediate) {
    m_airiFile = intermediate;
  }

  public void setAIRFile(File air) {
    m_airFile = air;
  }

  /** Receives the messages and progress of this packager and its stream. */
  public void setListener(Listener listener) {
    m_listener = listener;
    if (getStream() != null) {
      getStream().m_listener = listener;
    }
  }

  /** The runtime the native converter bundles, instead of the SDK's. */
  public void setRuntimeDir(File runtimeDir) {
    m_runtimeDir = runtimeDir;
  }

  protected void setDebug(boolean debug) {
    m_debug = debug;
  }

  protected ADTOutputStream getStream() {
    return (ADTOutputStream) super.getStream();
  }

  /**
   * Validates the descriptor, adds the special files, then the sources and the intermediate's
   * entries, and moves the finished package to the output.
   */
  public void createPackage() throws GeneralSecurityException, IOException {
    if (m_airiFile == null) {
      validateDescriptor();
    }
    addSpecialFiles();
    for (Map.Entry<String, File> source : getSources().entrySet()) {
      getStream().addFile(source.getValue(), source.getKey(), m_sign);
    }
    if (m_airiFile != null) {
      addIntermediateEntries();
    }
    getStream().close();
    renameOutput();
  }

  protected void validateDescriptor() throws ApplicationDescriptorValidationException {
    m_descriptor = new Descriptor(m_descriptorFile, m_validate);
  }

  /**
   * Adds the descriptor, from its file or from the intermediate.
   */
  protected void addSpecialFiles() throws IOException {
    if (m_airiFile == null) {
      getStream().addDescriptor(m_descriptor, m_sign);
      return;
    }
    ZipFile intermediate = new ZipFile(m_airiFile);
    try {
      ZipEntry entry = intermediate.getEntry(DESCRIPTOR_PATH);
      if (entry == null) {
        throw new InvalidInputException(m_airiFile.getPath() + " holds no " + DESCRIPTOR_PATH);
      }
      getStream().addDescriptorFromZipEntry(entry, readEntry(intermediate, entry));
      m_descriptor = getStream().m_descriptor;
    }
    finally {
      intermediate.close();
    }
  }

  /**
   * Adds the intermediate's files: icons and initial content are validated on the way.
   */
  private void addIntermediateEntries() throws IOException {
    ZipFile intermediate = new ZipFile(m_airiFile);
    try {
      for (Enumeration<? extends ZipEntry> entries = intermediate.entries(); entries.hasMoreElements();) {
        ZipEntry entry = entries.nextElement();
        String name = entry.getName();
        if (entry.isDirectory() || name.equals("mimetype") || name.startsWith("META-INF/")) {
          continue;
        }
        InputStream data = readEntry(intermediate, entry);
        if (m_descriptor.icons().contains(name)) {
          getStream().addIconFromZipEntry(entry, data, UCFOutputStream.DEFAULT_FILE_PERMISSONS);
        }
        else if (name.equals(m_descriptor.initialContent())) {
          getStream().addInitialContentFromZipEntry(entry, data, UCFOutputStream.DEFAULT_FILE_PERMISSONS);
        }
        else {
          getStream().addFileFromZipEntry(entry, data, UCFOutputStream.DEFAULT_FILE_PERMISSONS);
        }
      }
    }
    finally {
      intermediate.close();
    }
  }

  /** The entry's bytes in a stream that can be reset to its start and knows its length. */
  private static InputStream readEntry(ZipFile zip, ZipEntry entry) throws IOException {
    InputStream in = zip.getInputStream(entry);
    try {
      return new ByteArrayInputStream(Utils.readIn(in));
    }
    finally {
      in.close();
    }
  }
}
