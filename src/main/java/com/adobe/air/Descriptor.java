/*
 * Reads an application descriptor into memory, then parses it twice: once into a DOM only to read
 * the root element's namespace, and once with SAX using the validator class mapped to that
 * namespace. That validator becomes the source of every value the accessors return and the target
 * of every later validateFor* call, so a constructor with validate set to true must run first.
 * Problems found directly here throw at once through dispatchError. Problems the validator reports
 * through its listener build up into one exception, which failIfError throws after each validation
 * step.
 */
package com.adobe.air;

import com.adobe.air.validator.ApplicationDescriptorValidationException;
import com.adobe.air.validator.ApplicationDescriptorValidator;
import com.adobe.air.validator.ApplicationDescriptorValidator10;
import com.adobe.air.validator.ApplicationDescriptorValidator20beta2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Descriptor {

  private final static String NAMESPACE_1_0 = "http://ns.adobe.com/air/application/1.0";
  private final static String NAMESPACE_1_1 = "http://ns.adobe.com/air/application/1.1";
  private final static String NAMESPACE_1_5 = "http://ns.adobe.com/air/application/1.5";
  private final static String NAMESPACE_1_5_1 = "http://ns.adobe.com/air/application/1.5.1";
  private final static String NAMESPACE_1_5_2 = "http://ns.adobe.com/air/application/1.5.2";
  private final static String NAMESPACE_1_5_3 = "http://ns.adobe.com/air/application/1.5.3";
  private final static String NAMESPACE_2_0_BETA2 = "http://ns.adobe.com/air/application/2.0beta2";
  // map from namespace to validator classname
  private final static Map<String, String> NAMESPACES;
  static {
    // Lookups use the exact namespace string; a namespace not in this map yields null, which
    // validateXML reports with error 102.
    Map<String, String> tempMap = new HashMap<String, String>();
    tempMap.put(NAMESPACE_1_0, "com.adobe.air.validator.ApplicationDescriptorValidator10");
    tempMap.put(NAMESPACE_1_1, "com.adobe.air.validator.ApplicationDescriptorValidator11");
    tempMap.put(NAMESPACE_1_5, "com.adobe.air.validator.ApplicationDescriptorValidator15");
    tempMap.put(NAMESPACE_1_5_1, "com.adobe.air.validator.ApplicationDescriptorValidator151");
    tempMap.put(NAMESPACE_1_5_2, "com.adobe.air.validator.ApplicationDescriptorValidator152");
    tempMap.put(NAMESPACE_1_5_3, "com.adobe.air.validator.ApplicationDescriptorValidator153");
    tempMap.put(NAMESPACE_2_0_BETA2, "com.adobe.air.validator.ApplicationDescriptorValidator20beta2");
    NAMESPACES = Collections.unmodifiableMap(tempMap);
  }

  /**
   * Constructs a descriptor from a file.
   * 
   * @param descriptorFile a .xml file without signatures
   */
  public Descriptor(File descriptorFile) throws ApplicationDescriptorValidationException {
    // Validation runs by default, so accessors and validateFor* calls work on a Descriptor built
    // this way.
    this(descriptorFile, true /*validate*/);
  }

  /**
   * Constructs a descriptor from an input stream.
   * 
   * @param in a descriptor input stream without signatures
   */
  public Descriptor(InputStream in) throws ApplicationDescriptorValidationException {
    this(in, true /*validate*/);
  }

  /**
   * Constructs a descriptor from a file.
   * 
   * @param descriptorFile a .xml file without signatures
   */
  public Descriptor(File descriptorFile, boolean validate) throws ApplicationDescriptorValidationException {
    // The whole content is read into memory before any parsing; a read failure throws from
    // setInput, so validateXML never runs on missing bytes.
    setInput(descriptorFile);
    if (validate) {
      validateXML();
    }
  }

  /**
   * Constructs a descriptor from an input stream.
   * 
   * @param in a descriptor input stream without signatures
   */
  public Descriptor(InputStream in, boolean validate) throws ApplicationDescriptorValidationException {
    setInput(in);
    if (validate) {
      validateXML();
    }
  }

  /**
   * The path is recorded before opening so every later error message names this file instead of
   * the default "Descriptor". Open, read and close failures all become error 301, and the finally
   * block closes the stream even when reading fails.
   */
  private void setInput(File descriptorFile) throws ApplicationDescriptorValidationException {
    if (descriptorFile == null)
      throw new IllegalArgumentException("set null descriptor");
    _descriptorFileName = descriptorFile.getPath();
    try {
      InputStream in = new FileInputStream(descriptorFile);
      try {
        setInput(in);
      }
      finally {
        in.close();
      }
    }
    catch (IOException e) {
      dispatchError(301);
    }
  }

  /**
   * This overload reads to the end but leaves closing the stream to the caller; the File overload
   * closes the stream it opened.
   */
  private void setInput(InputStream in) throws ApplicationDescriptorValidationException {
    try {
      setInput(Utils.readIn(in));
    }
    catch (IOException e) {
      dispatchError(301);
    }
  }

  /**
   * The array is kept by reference, and getBytes hands this same array back.
   */
  private void setInput(byte[] descriptorFileBytes) throws ApplicationDescriptorValidationException {
    _descriptorBytes = descriptorFileBytes;
  }

  /**
   * Validates the base xml.
   * 
   * <p>The following things are checked:
   * - well-formedness
   * - the presence of a namespace
   * - namespace is findable
   * - content passes the validator for that namespace
   * 
   * Validation is namespace-specific.
   */
  private void validateXML() throws ApplicationDescriptorValidationException {
    // _document is cleared first so that a failed parse leaves no tree from an earlier call.
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = null;
    _document = null;
    documentBuilderFactory.setNamespaceAware(true);
    try {
      // no external entities or DTDs are loaded from the descriptor
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // If the parser rejects one of these features, the ParserConfigurationException is reported
      // as error 100, the same code as malformed XML.
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // dom tree for xpath
      builder = documentBuilderFactory.newDocumentBuilder();
      // Every handler rethrows, so even a parser warning aborts the parse and is reported as error
      // 100.
      builder.setErrorHandler(new ErrorHandler() {
        public void error(SAXParseException ex) throws SAXException {
          throw ex;
        }

        public void fatalError(SAXParseException ex) throws SAXException {
          throw ex;
        }

        public void warning(SAXParseException ex) throws SAXException {
          throw ex;
        }
      });
      // Parsing from the stored bytes rather than the original stream lets the same content be
      // parsed a second time below.
      _document = builder.parse(new ByteArrayInputStream(_descriptorBytes));
    }
    catch (IOException e) {
      dispatchError(301);
    }
    catch (SAXException e) {
      dispatchError(100);
    }
    catch (ParserConfigurationException e) {
      dispatchError(100);
    }
    // find a namespace
    String namespaceUri = _document.getDocumentElement().getNamespaceURI();
    // dispatchError always throws, so each check after the parse runs only when the earlier steps
    // succeeded and _document is set.
    if (namespaceUri == null) {
      dispatchError(101, -1, -1, null);
    }
    // find validator based on namespace
    String validatorClassName = NAMESPACES.get(namespaceUri);
    // For example, a root element in an unlisted namespace stops here with error 102, and that
    // namespace is passed as the message's identifier.
    if (validatorClassName == null) {
      dispatchError(102, -1, -1, new String[] {namespaceUri});
    }
    // do the validation
    Class<?> validatorClass = null;
    try {
      // The validator class is loaded by name and built with its no-argument constructor; a
      // missing class becomes a RuntimeException, not a validation error.
      validatorClass = Class.forName(validatorClassName);
      _validator = (ApplicationDescriptorValidator)validatorClass.newInstance();
      _validator.setDescriptorName(_descriptorFileName);
      // The first message creates the failure exception and each later one is appended to it, so a
      // single SAX pass can report several problems together.
      _validator.setListener(new Listener() {
        public void message(final Message message) {
          if (_failureException == null) {
            _failureException = new ApplicationDescriptorValidationException(message);
          }
          else {
            _failureException.appendErrorMessage(message);
          }
        }

        // Progress callbacks are ignored.
        public void progress(int soFar, final int total) {

        }
      });
      // The second parse turns off the same external-entity and DTD features as the DOM parse, and
      // feeds the SAX events to the validator, which collects values and checks them.
      SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
      saxParserFactory.setNamespaceAware(true);
      saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser parser = saxParserFactory.newSAXParser();
      parser.parse(new ByteArrayInputStream(_descriptorBytes), _validator);

      // Errors gathered during the SAX pass are thrown only now, after the whole document has been
      // read.
      this.failIfError();
    }
    catch (ClassNotFoundException e) {
      throw new RuntimeException("cannot load appropriate validator:'" + e.getMessage() + "'");
    }
    catch (ApplicationDescriptorValidationException e) {
      // rethrow adt errors
      throw e;
    }
    catch (IOException e) {
      // I/O failures while re-reading the in-memory bytes are wrapped as RuntimeException rather
      // than reported as descriptor errors.
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
    catch (SAXException e) {
      throw new RuntimeException(e.getMessage());
    }
    catch (ParserConfigurationException e) {
      throw new RuntimeException(e.getMessage());
    }
    catch (InstantiationException e) {
      throw new RuntimeException(e.getMessage());
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * _failureException is never cleared, so once any error is recorded, every later call that ends
   * in failIfError throws it again, together with any messages appended after it.
   */
  private void failIfError() throws ApplicationDescriptorValidationException {
    if (_failureException != null) {
      throw _failureException;
    }
  }

  /**
   * Validates an AIRI against some sources.
   * 
   * @see #validateForAIRPackaging
   * @see #validateXML
   * 
   * @param sources a list of the files to package
   */
  public void validateForAIRIPackaging(final SortedMap<String, File> sources) throws ApplicationDescriptorValidationException {
    // Intermediates allow HTML root content and crushed PNG images, and they skip the profile
    // check that AIR packaging performs.
    validateFiles(sources, true /*allowHTML*/, true /*allowCrushedPNG*/);
  }

  /**
   * Validates for AIR packaging.
   * 
   * The following things are also checked:
   * - the desktop, mobileDevice or extendedMobileDevice profile is supported
   * 
   * @see #validateForAIRIPackaging
   * @see #validateXML
   */
  public void validateForAIRPackaging() throws ApplicationDescriptorValidationException {
    // support for one of the AIR profiles.
    if (!hasProfile("desktop") &&
        !hasProfile("mobileDevice") &&
        !hasProfile("extendedMobileDevice")) {
      // Reached only when none of the three profiles is supported. Descriptors whose validator is
      // not ApplicationDescriptorValidator20beta2 report only "desktop", so they always pass this
      // check.
      final String profileList = "desktop, mobileDevice, or extendedMobileDevice";
      dispatchError(306, -1, -1, new String[] {profileList});
    }
  }

  /**
   * Validates for AIR packaging.
   * 
   * @param sources a list of the files to package
   * 
   * @see #validateForAIRPackaging()
   * @see #validateXML
   */
  public void validateForAIRPackaging(final SortedMap<String, File> sources) throws ApplicationDescriptorValidationException {
    // The profile check runs first, so a wrong profile throws before any file is examined.
    validateForAIRPackaging();
    validateFiles(sources, true /*allowHTML*/, false /*allowCrushedPNG*/);
  }

  /**
   * Validates for Native packaging.
   * 
   * @see #validateXML
   */
  public void validateForNativePackaging() throws ApplicationDescriptorValidationException {
    // verify that we're looking at a 2.0beta2 descriptor - the only one with a "profile"
    if (!(_validator instanceof ApplicationDescriptorValidator20beta2)) {
      dispatchError(307, -1, -1,
        new String[] {getVersionFromNamespace(NAMESPACE_2_0_BETA2)});
    }

    // Native packaging requires the extendedDesktop profile, which only a 2.0beta2 descriptor can
    // declare, so the check above must pass first.
    if (!hasProfile("extendedDesktop")) {
      dispatchError(306, -1, -1, new String[] {"extendedDesktop"});
    }
  }

  /**
   * Validates for Native packaging.
   * 
   * @param sources a list of the files to package
   * 
   * @see #validateXML
   */
  public void validateForNativePackaging(final SortedMap<String, File> sources) throws ApplicationDescriptorValidationException {
    validateForNativePackaging();
    validateFiles(sources, true /*allowHTML*/, false /*allowCrushedPNG*/);
  }

  /**
   * Validates for IPA packaging.
   * 
   * @see #validateXML
   */
  public void validateForIPAPackaging() throws ApplicationDescriptorValidationException {
    // verify that we're looking at a 2.0beta2 descriptor - the only one with a "profile"
    if (!(_validator instanceof ApplicationDescriptorValidator20beta2)) {
      dispatchError(307, -1, -1,
        new String[] {getVersionFromNamespace(NAMESPACE_2_0_BETA2)});
    }

    // IPA packaging requires the mobileDevice profile, checked after the version check above.
    if (!hasProfile("mobileDevice")) {
      dispatchError(306, -1, -1, new String[] {"mobileDevice"});
    }
  }

  /**
   * Validates for IPA packaging.
   * 
   * @param sources a list of the files to package
   * 
   * @see #validateXML
   * @see #validateForIPAPackaging()
   */
  public void validateForIPAPackaging(final SortedMap<String, File> sources) throws ApplicationDescriptorValidationException {
    validateForIPAPackaging();
    // Unlike AIR packaging, IPA packaging rejects HTML root content but accepts crushed PNG
    // images.
    validateFiles(sources, false /*allowHTML*/, true /*allowCrushedPNG*/);
  }

  /**
   * Validates for all files that were packaged in.
   * 
   * @param sources a list of the files to package
   */
  private void validateFiles(final SortedMap<String, File> sources, boolean allowHTML, boolean allowCrushedPNG) throws ApplicationDescriptorValidationException {
    // _validator is still null when the Descriptor was built with validate set to false.
    if (_validator == null) {
      throw new IllegalStateException("Tried to validate a descriptor's files before its xml");
    }

    // failIfError runs before and after each step: earlier errors stop the process at once, and
    // root-content errors prevent the image check from running.
    failIfError();
    // The validator gets a TreeMap copy, so the caller's SortedMap is passed on without being
    // handed to the validator itself.
    TreeMap<String, File> validatorSources = new TreeMap<String, File>();
    validatorSources.putAll(sources);
    _validator.validateRootContentFile(validatorSources, allowHTML);

    failIfError();
    _validator.validateImageFiles(validatorSources, allowCrushedPNG);

    failIfError();
  }

  private boolean hasProfile(String profile) throws ApplicationDescriptorValidationException {
    // Only the 2.0beta2 validator reads a list of profiles; every older namespace counts as
    // supporting "desktop" alone.
    if (_validator instanceof ApplicationDescriptorValidator20beta2) {
      return ((ApplicationDescriptorValidator20beta2)_validator).supportedProfiles().contains(profile);
    }
    else {
      return profile == "desktop";
    }
  }

  /**
   * The validator reads from the stream, and AIROutputStream resets the stream afterwards before
   * copying the same bytes into the package.
   */
  public void validateIcon(final InputStream is, String name, boolean allowCrushedPNG) throws ApplicationDescriptorValidationException {
    _validator.validateImage(is, name, allowCrushedPNG);
    failIfError();
  }

  public void validateInitialContent(final InputStream is, boolean allowHTML) throws ApplicationDescriptorValidationException {
    _validator.validateRootContentFile(is, allowHTML);
    failIfError();
  }
  
  private void dispatchError(int code) throws ApplicationDescriptorValidationException {
    dispatchError(code, -1, -1, null);
  }

  /**
   * errorID is always "ERROR", and -1 marks an unknown line or column. This method never returns
   * normally.
   */
  private void dispatchError(int code, int line, int column, String[] identifiers) throws ApplicationDescriptorValidationException {
    String errorID = "ERROR";

    throw new ApplicationDescriptorValidationException(new Message(code, errorID,
      _descriptorFileName, line, column, identifiers));
  }

  public String filename() {
    // These accessors return values the validator collected during the SAX pass, so they need
    // validateXML to have run.
    return ((ApplicationDescriptorValidator10)_validator).filename();
  }
  /**
   * Falls back in a chain: an empty or missing window title uses name(), which in turn falls back
   * to filename().
   */
  public String initialWindowTitle() {
    String title = ((ApplicationDescriptorValidator10)_validator).initialWindowTitle(); 
    if ((title == null) || (title.length() == 0))
      title = name();
    return title;
  }
  public String name() {
    String name = ((ApplicationDescriptorValidator10)_validator).name(); 
    if ((name == null) || (name.length() == 0))
      name = filename();
    return name;
  }
  public String id() {
    return ((ApplicationDescriptorValidator10)_validator).id();
  }
  public String version() {
    return ((ApplicationDescriptorValidator10)_validator).version();
  }
  public Boolean visible() {
    return ((ApplicationDescriptorValidator10)_validator).visible();
  }
  public String aspectRatio() {
    // Properties found only in 2.0beta2 descriptors return null for older namespaces instead of
    // throwing.
    if (_validator instanceof ApplicationDescriptorValidator20beta2) {
      return ((ApplicationDescriptorValidator20beta2)_validator).aspectRatio();
    }
    else {
      return null;
    }
  }
  public String renderMode() {
    if (_validator instanceof ApplicationDescriptorValidator20beta2) {
      return ((ApplicationDescriptorValidator20beta2)_validator).renderMode();
    }
    else {
      return null;
    }
  }
  public Boolean autoOrients() {
    if (_validator instanceof ApplicationDescriptorValidator20beta2) {
      return ((ApplicationDescriptorValidator20beta2)_validator).autoOrients();
    }
    else {
      return null;
    }
  }
  public Boolean fullscreen() {
    if (_validator instanceof ApplicationDescriptorValidator20beta2) {
      return ((ApplicationDescriptorValidator20beta2)_validator).fullScreen();
    }
    else {
      return null;
    }
  }
  public String getIcon(int size) {
    // The icon map is keyed by pixel size; a size with no declared icon gives null.
    return ((ApplicationDescriptorValidator10)_validator).appIcons().get(size);
  }
  public Collection<String> appIcons() {
    return ((ApplicationDescriptorValidator10)_validator).appIcons().values();
  }
  public Collection<String> icons() {
    return _validator.getIcons();
  }
  public String initialContent() {
    return ((ApplicationDescriptorValidator10)_validator).initialContent();
  }
  public String infoAdditions() {
    if (_validator instanceof ApplicationDescriptorValidator20beta2) {
      return ((ApplicationDescriptorValidator20beta2)_validator).infoAdditions();
    }
    else {return null;}
  }
  public boolean migrationGracePeriodInEffect() {
    return _validator.migrationGracePeriodInEffect();
  }
  public byte[] getBytes() {
    return _descriptorBytes;
  }
  // Get the version from the namespace
  private String getVersionFromNamespace(String nameSpace) {
    // Returns the text after the last slash, for example "1.5.3" from the 1.5.3 namespace.
    return nameSpace.substring(nameSpace.lastIndexOf('/')+1);
  }

  private ApplicationDescriptorValidationException _failureException = null;
  /**
   * Package-private, unlike the other fields, so other classes in this package can read it
   * directly.
   */
  ApplicationDescriptorValidator _validator = null;
  private Document _document;
  private byte[] _descriptorBytes;
  /**
   * Stays "Descriptor" when the input is a stream, and is used as the file name in messages.
   */
  private String _descriptorFileName = "Descriptor";
}
