package com.adobe.air;

import com.adobe.air.validator.ApplicationDescriptorValidationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * AIRPackager builds AIR packages and AIR intermediates on top of ADTPackager.
 */
public final class AIRPackager extends ADTPackager {

  private static String Adobe_patent_P817  = "AdobePatentId=\"P817\"";

  // Absolute filenames
  /** Reserved namespace for air intermediates */
  static private final String AIR_INTERMEDIATE = "META-INF/AIR/";
  /** Reserved filenames. */
  static private final String HASHES_F = AIR_INTERMEDIATE + "hash";
  static private final String DEBUG_F = AIR_INTERMEDIATE + "debug";

  private static final String AIR_MIME_TYPE = "application/vnd.adobe.air-application-installer-package+zip";
  private static final String AIR_INTERMEDIATE_MIME_TYPE = "application/vnd.adobe.air-application-intermediate-package+zip";

  private boolean m_nativeMode = false; // true: packaging for native installers

  /**
  * Construct an AIRPackager. 
  */
  public AIRPackager() {
    super();
    // getStream casts to AIROutputStream, so the stream installed here must stay of that type.
    setStream(new AIROutputStream());
  }

  /**
  * Set the private key.
  */
  public void setPrivateKey(PrivateKey key) {
    super.setPrivateKey(key);
    // This runs after the superclass call, so every new key also resets the timestamp URL to this
    // fixed service. An earlier setTimestampURL call is overridden.
    setTimestampURL("https://timestamp.geotrust.com/tsa");
  }

  /**
  * Sets the CA certificate chain for signing. The first cert in the chain should be
  * CodeSigning. Throws an exception if not.
  */
  public void setCertificateChain(Certificate[] certchain) throws CertificateException {
    if (certchain == null || certchain.length == 0) {
      throw new IllegalArgumentException("empty certificate chain");
    }
    super.setCertificateChain(certchain);

    // the signing certificate must allow code signing in its extended key usage
    final String CODE_SIGNING_OID = "1.3.6.1.5.5.7.3.3";
    // Only the first certificate is checked. getExtendedKeyUsage returns null when the extension
    // is absent, and such certificates are rejected too.
    List<String> extendedKeyUsage = ((X509Certificate)certchain[0]).getExtendedKeyUsage();
    if (extendedKeyUsage == null || !extendedKeyUsage.contains(CODE_SIGNING_OID)) {
      throw new CertificateException("not a code signing certificate");
    }
  }

  /**
  * Set the descriptor (in XML ) for the package.
  */
  public void setDescriptor(File descriptorFile) {
    // A descriptor file and an .airi input cannot both be set.
    if (m_airiFile != null) {
      throw new IllegalStateException(".airi input already set");
    }
    super.setDescriptor(descriptorFile);
  }

  /**
  * Sets whether the META-INF/AIR/debug file is added to the package.
  */
  public void setDebug(boolean debug) {
    m_debug = debug;
  }

  /**
  * Create an intermediate from its inputs: descriptor, files and directories.
  */
  public void createIntermediate() throws IOException {
    // signing is disabled, so a security exception is not expected here
    m_sign = false;
    // With m_sign false, addSpecialFiles writes the intermediate mimetype and validateDescriptor
    // applies the AIRI rules.
    try {
      createPackage();
    }
    catch (GeneralSecurityException ex) {
      throw new RuntimeException("certificate exception with signing disabled");
    }
  }

  /**
  * Create an AIR file from its inputs: descriptor, files and directories.
  */
  public void createAIR() throws GeneralSecurityException, IOException {
    createPackage();
  }

  /**
  * Specifies the output of the package.
  */
  public void setOutput(File output) throws FileNotFoundException, IOException {
    super.setOutput(output);
    initTempFile("air");
  }

  /**
  * Return the intermediate file we're creating.
  */
  public File getIntermediate() {
    return m_airiFile;
  }

  /**
  * Get the descriptor for package from xml file, validate it.
  */
  protected void validateDescriptor() throws ApplicationDescriptorValidationException {
    // Parse descriptor
    try {
      m_descriptor = new Descriptor(m_descriptorFile, m_validate);
      if (m_validate) {
        // Native mode takes precedence over signing. Otherwise a signed package gets the AIR rules
        // and an unsigned intermediate gets the looser AIRI rules.
        if (m_nativeMode) {
          getDescriptor().validateForNativePackaging(getSources());
        }
        else {
          if (m_sign) {
            getDescriptor().validateForAIRPackaging(getSources());
          }
          else {
            getDescriptor().validateForAIRIPackaging(getSources());
          }
        }
      }
    }
    catch (ApplicationDescriptorValidationException ex) {
      // API-wise, anyone using us should use callback mechanisms
      if (m_listener == null) {
        // With no listener the error propagates. With a listener only its first message is
        // reported, and packaging goes on.
        throw ex;
      }
      else {
        // just tell the first one
        m_listener.message(ex.getFirstMessage());
      }
    }
  }

  /**
  * Add special files that go before regular files.
  */
  protected void addSpecialFiles() throws IOException {
    // Add mimetype
    getStream().addMimeTypeFile(m_sign ? AIR_MIME_TYPE : AIR_INTERMEDIATE_MIME_TYPE, m_sign);

    // Add the base special files
    super.addSpecialFiles();

    // Add hash
    getStream().addHashFile(HASHES_F);
    // The debug file joins the signature only when the package is signed.
    if (m_debug) {
      getStream().addDebugFile(DEBUG_F, m_sign);
    }
  }

  /**
  * Set whether we're packaging for native installers.
  */
  public void setNativeMode(boolean mode) {
    m_nativeMode = mode;
    // Both flags must agree. The packager's flag picks the rules for the descriptor file, and the
    // stream's flag picks them for descriptors read from zip entries.
    getStream().setNativeMode(mode);
  }

  /**
  * ADTPackager override: ADT should never set
  * an AIR file as an input on an AIRPackager
  */
  public void setAIRFile(File arg) {
      throw new IllegalStateException("Tried to set an air file as input on an AIRPackager");
  }

  // Typesafe override: can only be an AIROutputStream
  protected AIROutputStream getStream() {
    return (AIROutputStream) super.getStream();
  }
  
  public void validate() {
    try {
      // This always applies the AIR packaging rules, whatever the native mode. Errors reach only a
      // listener.
      Descriptor desc = new Descriptor(m_descriptorFile);
      desc.validateForAIRPackaging(getSources());
    } catch (ApplicationDescriptorValidationException ex) {
      // API-wise, anyone using us should use callback mechanisms
      if (m_listener != null) {
        // just tell the first one
        m_listener.message(ex.getFirstMessage());
      }
    }
  }  
}
