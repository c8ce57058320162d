package com.adobe.air;

import com.adobe.argv.Arguments;
import com.adobe.argv.UsageError;
import com.adobe.ucf.Packager;
import com.adobe.ucf.UCF;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * The command line of a packager: parses the arguments, hands them to the packager that
 * newPackager creates, and builds the package. Subclasses supply the tool's own options.
 */
public abstract class ADTEntrypoint {
  private static final int EXIT_FAILURE = 1;
  private static final int EXIT_USAGE = 2;

  /** The signing options, each given once with its value. */
  private static final String[] SIGNING_OPTIONS =
      {"-storetype", "-keystore", "-storepass", "-alias", "-keypass", "-providerName", "-tsa"};

  protected Arguments args;

  private Packager m_packager;
  private final UCF.SigningOptions m_signingOptions = new UCF.SigningOptions();

  public abstract String getExecutableName();

  protected abstract void printUsage();

  /** Consumes one undocumented (-X) option and returns true, or returns false. */
  protected abstract boolean parseUndocumentedParam() throws UsageError;

  protected abstract void parseAppSigningOptions() throws UsageError;

  protected abstract void parseTarget() throws UsageError;

  /** The output's extension, added when the output's name has none. */
  protected abstract String getExtension();

  protected abstract Packager newPackager();

  /**
   * Runs the command line and returns the exit code: 0 on success, 2 on a usage error, an
   * ADTException's own code, or 1 on any other I/O or security failure.
   */
  public int run(String[] argv) {
    args = new Arguments(argv);
    try {
      if (args.peek("-help")) {
        args.accept("-help");
        expectEnd();
        printUsage();
      }
      else if (args.peek("-version")) {
        args.accept("-version");
        expectEnd();
        System.out.println(getExecutableName() + " version " + getVersion());
      }
      else {
        args.accept("-package");
        parsePackage();
        loadSigningOptions();
        ((ADTPackager) m_packager).createPackage();
      }
      return 0;
    }
    catch (UsageError e) {
      System.err.println(e.getMessage());
      printUsage();
      return EXIT_USAGE;
    }
    catch (ADTException e) {
      System.err.println(e.getMessage());
      return e.getCode();
    }
    catch (IOException | GeneralSecurityException e) {
      System.err.println(e.getMessage());
      return EXIT_FAILURE;
    }
    finally {
      if (m_packager != null) {
        m_packager.close();
      }
    }
  }

  /**
   * Consumes one signing option and its value into the options and returns true, or returns
   * false when no signing option comes next.
   */
  protected boolean cacheSigningOption(UCF.SigningOptions options) throws UsageError {
    String option = args.peek();
    if (!Arrays.asList(SIGNING_OPTIONS).contains(option)) {
      return false;
    }
    args.accept(option);
    String value = args.accept();
    switch (option) {
      case "-storetype": options.storeType = value; break;
      case "-keystore": options.keyStoreFile = value; break;
      case "-storepass": options.storePass = value; break;
      case "-alias": options.alias = value; break;
      case "-keypass": options.keyPass = value; break;
      case "-providerName": options.providerName = value; break;
      default: options.timestampURL = value; break;
    }
    return true;
  }

  /**
   * Caches the signing options that come next. The keystore is loaded once all arguments are
   * parsed.
   */
  protected void parseNativeSigningOptions() throws UsageError {
    if (signingOptionNext(args)) {
      while (cacheSigningOption(m_signingOptions)) {
      }
    }
  }

  /** True when a signing option comes next. */
  protected boolean signingOptionNext(Arguments arguments) {
    return Arrays.asList(SIGNING_OPTIONS).contains(arguments.peek());
  }

  protected Packager getPackager() {
    return m_packager;
  }

  /**
   * Parses what follows -package, handing it to a new packager. An input the packager refuses
   * (IllegalArgumentException: a missing file, a clashing path, a number that is not one) is a
   * usage error.
   */
  private void parsePackage() throws UsageError, IOException {
    m_packager = newPackager();
    ((ADTPackager) m_packager).setListener(new Listener() {
      public void message(Message message) {
        System.err.println(message.toString());
      }

      public void progress(int soFar, int total) {
        System.out.println("progress: " + soFar + "/" + total);
      }
    });
    try {
      while (parseUndocumentedParam()) {
      }
      parseAppSigningOptions();
      parseTarget();
      parseNativeSigningOptions();

      String output = args.accept();
      if (m_signingOptions.storeType == null) {
        throw new UsageError("expected -storetype");
      }
      if (!new File(output).getName().contains(".")) {
        output += "." + getExtension();
      }
      m_packager.setOutput(new File(output));

      String input = args.accept();
      if (input.toLowerCase().endsWith(".airi")) {
        ((ADTPackager) m_packager).setAIRIFile(new File(input));
        expectEnd();
      }
      else {
        ((ADTPackager) m_packager).setDescriptor(new File(input));
        parseFileOptions();
      }
    }
    catch (IllegalArgumentException e) {
      throw new UsageError(e.getMessage());
    }
  }

  /** The files after the descriptor: <fileOrDir>* (( -C <dir> <fileOrDir>+ ) | ( -e <file> <path> ))* */
  private void parseFileOptions() throws UsageError {
    File cwd = normalize(new File(""));
    while (args.hasNext() && !fileOptionNext()) {
      addSource(new File(args.accept()), cwd);
    }
    while (args.hasNext()) {
      if (args.peek("-e")) {
        args.accept("-e");
        File file = new File(args.accept());
        m_packager.addSourceWithPath(file, args.accept());
      }
      else {
        args.accept("-C");
        File root = normalize(new File(args.accept()));
        do {
          addSource(new File(root, args.accept()), root);
        } while (args.hasNext() && !fileOptionNext());
      }
    }
  }

  private boolean fileOptionNext() {
    return args.peek("-C") || args.peek("-e");
  }

  /** Adds a file, or all that a folder holds, with package paths relative to root. */
  private void addSource(File file, File root) {
    file = normalize(file);
    File[] children = file.listFiles();
    if (children == null) {
      m_packager.addSourceWithRoot(file, root);
      return;
    }
    Arrays.sort(children);
    for (File child : children) {
      addSource(child, root);
    }
  }

  /** An absolute path without "." or "..", so that package paths relativize cleanly. */
  private static File normalize(File file) {
    return file.toPath().toAbsolutePath().normalize().toFile();
  }

  private void expectEnd() throws UsageError {
    if (args.hasNext()) {
      throw new UsageError("unexpected argument " + args.peek());
    }
  }

  /**
   * Loads the keystore that the signing options name and hands the key, its certificate chain and
   * the signer's certificate to the packager. Without -alias the first private key entry is taken;
   * the key password defaults to the store's.
   */
  private void loadSigningOptions() throws IOException, GeneralSecurityException {
    UCF.SigningOptions options = m_signingOptions;
    KeyStore store = options.providerName == null
        ? KeyStore.getInstance(options.storeType)
        : KeyStore.getInstance(options.storeType, options.providerName);
    char[] storePass = options.storePass == null ? null : options.storePass.toCharArray();
    if (options.keyStoreFile == null) {
      store.load(null, storePass);
    }
    else {
      try (InputStream in = new FileInputStream(options.keyStoreFile)) {
        store.load(in, storePass);
      }
    }

    String alias = options.alias;
    if (alias == null) {
      for (Enumeration<String> aliases = store.aliases(); alias == null && aliases.hasMoreElements(); ) {
        String candidate = aliases.nextElement();
        if (store.entryInstanceOf(candidate, KeyStore.PrivateKeyEntry.class)) {
          alias = candidate;
        }
      }
      if (alias == null) {
        throw new KeyStoreException("no private key found in the keystore");
      }
    }
    else if (!store.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
      throw new KeyStoreException("no private key for alias " + alias + " in the keystore");
    }

    char[] keyPass = options.keyPass == null ? storePass : options.keyPass.toCharArray();
    PrivateKey key = (PrivateKey) store.getKey(alias, keyPass);
    Certificate[] chain = store.getCertificateChain(alias);
    m_packager.setPrivateKey(key);
    m_packager.setCertificateChain(chain);
    m_packager.setSignerCertificate(chain[0]);
    if (options.timestampURL != null) {
      m_packager.setTimestampURL(options.timestampURL);
    }
  }

  /** The jar manifest's Implementation-Version, or a note when run from loose classes. */
  private static String getVersion() {
    String version = ADTEntrypoint.class.getPackage().getImplementationVersion();
    return version != null ? version : "(unknown: not run from its jar)";
  }
}
