package com.adobe.air.ipa;

import com.adobe.ucf.ISigner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * Utility class to code sign a Mach O formatted binary in a specific way.
 */
public class MachoSigner implements ISigner {

  private static final String SHA1_WITH_RSA = "SHA1withRSA";
  private static final String SHA1 = "SHA1";
  private static final int PAGE_SIZE = 4096;
  private static final String CHAIN_RESOURCE_PATH = "com/adobe/air/ipa/AppleChain.pem";
  private String applicationIdentifier = null;
  private String applicationIdentifierPrefix = null;
  private PrivateKey signingKey = null;
  private Certificate signingCert = null;
  private List<Certificate> signingChain = new ArrayList<Certificate>();

  private byte[] hashInfoPlist = null;
  private byte[] hashCodeResources = null;
  
	protected MachoSigner() {}
  
  public static void main(String [] argv) {
		if (argv.length != 3) {
			System.err.println("usage: signipa <macho> <info> <resources>");
			System.err.println("\twhere these are the executable, Info.plist, and _CodeSignature/CodeResources as in an application");
			System.exit(2);
		}
		
		try {
			File macho = new File(argv[0]);
			File info  = new File(argv[1]);
			File codeResources = new File(argv[2]);
			MachoSigner moi = new MachoSigner();

      // TODO: populate me from somewhere else, debugging only
      String appIdentifier = "com.adobe.airteam.HelloWorld";
      String appIdentifierPrefix = "TEAMID0000";
      
			moi.setApplicationIdentifier(appIdentifier);
      moi.setApplicationIdentifierPrefix(appIdentifierPrefix);
			moi.setHashInfoPlist(newDigestOfFile(info));
			moi.setHashCodeResources(newDigestOfFile(codeResources));

      // TODO: populate me from somewhere else, debugging only
      String pkcs12SigningCertificatePath = "/Users/developer/signing/certificate.p12";
      String pkcs12SigningCertificatePassword = "PASSWORD";
      
			moi.loadSigningCert(pkcs12SigningCertificatePath, pkcs12SigningCertificatePassword);
      moi.loadCertificateChain();

			moi.sign(macho);
		}
		catch (Exception ex) {
			ex.printStackTrace(System.err);
			System.exit(3);
		}
    
		System.err.println("hello, world!");
	}
  
	public void sign(File unsignedMacho)
  throws  IOException, CertificateNotYetValidException, CertificateExpiredException,
          GeneralSecurityException {

		// reflect any changes in memory to underlying file
    RandomAccessFile raFile = null;
    try {
      // The file is opened read-write because it is signed in place and grows by the signature.
      raFile = new RandomAccessFile(unsignedMacho, "rw");
      sign(raFile);
    }
    finally {
      if (raFile != null) {
        raFile.close();
      }
      raFile = null;
    }
	}
  
  private void sign(RandomAccessFile macho)
  throws  IOException, CertificateNotYetValidException, CertificateExpiredException,
          GeneralSecurityException {

    // Certificates already in the chain are skipped, so calling this again (main does it before
    // sign) does not add duplicates.
    loadCertificateChain();
    
    // we must have everything populated to code sign for sure
    if (applicationIdentifier == null) {
      throw new IllegalStateException("Missing application identifier");
    }
    if (applicationIdentifierPrefix == null) {
      throw new IllegalStateException("Missing application identifier prefix");
    }
    if (hashCodeResources == null) {
      throw new IllegalStateException("Missing hash for CodeResources");
    }
    if (hashInfoPlist == null) {
      throw new IllegalStateException("Missing hash for Info.plist");
    }
    if (signingCert == null) {
      throw new IllegalStateException("Missing signing certificate");
    }
    if (signingKey == null) {
      throw new IllegalStateException("Missing signing private key");
    }
    if (signingChain.size() == 0) {
      throw new IllegalStateException("Empty certificate chain");
    }

    // is the certficate currently valid
    if (signingCert instanceof X509Certificate == false) {
      throw new CertificateException("Only X509Certificates are supported");
    }
    ((X509Certificate)signingCert).checkValidity(new Date());
    
    // validate the certificate chain is for the certificate just in case
    X500Principal issuerX500 = ((X509Certificate)signingCert).getIssuerX500Principal();
    boolean foundIssuer = false;
    for (Certificate maybeIssuer : signingChain) {
      X500Principal nameX500 = ((X509Certificate)maybeIssuer).getSubjectX500Principal();
      if (issuerX500.equals(nameX500)) {
        foundIssuer = true;
        break;
      }
    }
    if (foundIssuer == false) {
      throw new CertificateException("The signing certficate is not from the expected issuer");
    }
    
    // quick look to ensure we have a macho file
    final int MACH_MAGIC = 0xfeedface;
    // Only the 32-bit little-endian magic is accepted. Any other value ends the process instead of
    // throwing.
    if (readIntLE(macho) != MACH_MAGIC) {
			System.err.println("not a MachO binary");
			System.exit(3);
		}
    
    // do not touch these known sizes
		final int oldEndOfLinkEditSegment = (int)macho.length();
    // Round the current file length up to a multiple of 16 to get where the signature starts, e.g.
    // 1000 becomes 1008. Later offsets and page hashes all depend on this value, so it is fixed
    // before any edits.
    final int startOfCodeSignature = ((oldEndOfLinkEditSegment + (0x10-1))/0x10)*0x10;

    // from the developers certificate lookup the subject dn for details about
    // who are signing this package as
    final X500Name x500Name = new X500Name(((X509Certificate)signingCert).getSubjectX500Principal().getName());
    final String cn = x500Name.getCommonName();
    // A distribution certificate turns get-task-allow off in the entitlements. Any other common
    // name leaves it on.
    final boolean isDistributionCert = cn.startsWith("iPhone Distribution:");
    final byte entitlementBlob[] = newEntitlementBlob(applicationIdentifierPrefix, applicationIdentifier, isDistributionCert);
    final byte requirementsBlob[] = newRequirementsBlob();
    
    // unfortunately we need this sized to populate the header but we need the header
    // to generate... so some hacks are needed
    final byte tempCodeDirectoryBlob[] = newCodeDirectoryBlob(macho, startOfCodeSignature,
                                                              applicationIdentifier,
                                                              entitlementBlob, requirementsBlob);
    final byte tempCMSBlob[] = newCMSBlob(tempCodeDirectoryBlob);

    // now we can calculate the epected size of the code directory and cms data
    final int HEADER_SIZE = 12;
    // 4 index entries of (type, offset), each 2 ints of 4 bytes: 32 bytes. With the 12-byte header
    // the code directory starts at 44.
    final int INDEX_SIZE = 4 * 2 * 4;
    final int codeDirectoryOffset = HEADER_SIZE + INDEX_SIZE;
    final int requirementsOffset = codeDirectoryOffset + tempCodeDirectoryBlob.length;
    final int entitlementsOffset = requirementsOffset + requirementsBlob.length;
    final int cmsSignatureOffset = entitlementsOffset + entitlementBlob.length;
    // Total superblob size rounded up to 16, e.g. 4000 becomes 4000 and 4001 becomes 4016. It ends
    // up as both the LC_CODE_SIGNATURE datasize and the superblob length.
    final int signatureLength = ((cmsSignatureOffset + tempCMSBlob.length + (0x10-1))/0x10)*0x10;

    // which load command is the __LINKEDIT command
    final long OFFSET_TO_NCMDS_FIELD = 4l * 4l;
    macho.seek(OFFSET_TO_NCMDS_FIELD);
    final int numLoadCommands = readIntLE(macho);
    final int MACH_HEADER_SIZE = 28;
    int linkEditSegmentCommandOffset = 0;
    final int LC_SEGMENT = 0x1;
    macho.seek(MACH_HEADER_SIZE);
    
    for (int commandIdx = 0; commandIdx < numLoadCommands; ++commandIdx) {
      // Every command begins with cmd and cmdsize. The seek below uses cmdsize, so the loop lands
      // on the next command whether or not the segment name was read.
      int currentOffset = (int)macho.getFilePointer();
      int commandType = readIntLE(macho);
      int commandSize = readIntLE(macho);
      
      if (commandType == LC_SEGMENT) {
        // unfortunately we need load this up if only to check its the expected segment
        byte[] LINKEDIT_SEGMENT_NAME = { (byte)'_',(byte)'_',(byte)'L',(byte)'I',(byte)'N',
                                          (byte)'K',(byte)'E',(byte)'D',(byte)'I',(byte)'T',
                                          0,0,0,0,0,0 };
        byte segmentName[] = new byte[16];
        macho.read(segmentName);
        if (Arrays.equals(segmentName, LINKEDIT_SEGMENT_NAME)) {
          linkEditSegmentCommandOffset = currentOffset;
          break;
        }
      }
      
      macho.seek(currentOffset+commandSize);
    }
    
    if (linkEditSegmentCommandOffset == 0) {
      System.err.println("no __LINKEDIT command");
      System.exit(3);
    }
    
    // now magically rewrite a few specific values
    final int SEGMENT_NAME_SIZE = 16;
    // Layout of segment_command: cmd, cmdsize, segname[16], vmaddr, vmsize, fileoff, filesize.
    // That puts vmsize at 12+16=28 and filesize at 20+16=36 from the command start.
    final int vmSizeOffset = linkEditSegmentCommandOffset + (3*4)+SEGMENT_NAME_SIZE;
    final int fileSizeOffset = linkEditSegmentCommandOffset + (5*4)+SEGMENT_NAME_SIZE;
    macho.seek(fileSizeOffset);
    final int oldLinkEditSegmentSize = readIntLE(macho);
    // The old filesize is padded to 16 and the whole superblob is added. For example, 0x1234
    // becomes 0x1240 + signatureLength.
    final int newLinkEditSegmentSize = (((oldLinkEditSegmentSize+(0x10-1))/0x10)*0x10) + signatureLength;
    
    // vmsize must be whole pages, e.g. 5000 rounds up to 8192.
    final int vmsize = ((newLinkEditSegmentSize + (PAGE_SIZE-1))/PAGE_SIZE)*PAGE_SIZE;

    macho.seek(fileSizeOffset);
    writeIntLE(macho, newLinkEditSegmentSize);
    macho.seek(vmSizeOffset);
    writeIntLE(macho, vmsize);

    // add in the CodeSignature load command - number of commands
    macho.seek(OFFSET_TO_NCMDS_FIELD);
    // Both ncmds and sizeofcmds must grow together with the appended command. Otherwise the loader
    // would stop before it, or read past it.
    writeIntLE(macho, numLoadCommands+1);

    // add in the CodeSignature load command - size of commands
    final long OFFSET_TO_SIZEOFCMDS = OFFSET_TO_NCMDS_FIELD+4;
    final int CODESIGNATURE_COMMAND_SIZE = 4 * 4;
    macho.seek(OFFSET_TO_SIZEOFCMDS);
    final int originalLoadCommandSize = readIntLE(macho);
    macho.seek(OFFSET_TO_SIZEOFCMDS);
    writeIntLE(macho, originalLoadCommandSize+CODESIGNATURE_COMMAND_SIZE);

    // add in the CodeSignature load command
    final int MACHO_HEADER_SIZE = 7 * 4;
    // The new command is written over the 16 bytes that directly follow the existing load
    // commands.
    final long endOfExistingLoadCommands = MACHO_HEADER_SIZE + originalLoadCommandSize;
    final int CODESIGNATURE_COMMAND_MAGIC = 0x1d;
    macho.seek(endOfExistingLoadCommands);
    // LC_CODE_SIGNATURE fields are cmd, cmdsize, dataoff, datasize, all little-endian like the
    // rest of the header.
    writeIntLE(macho, CODESIGNATURE_COMMAND_MAGIC);
    writeIntLE(macho, CODESIGNATURE_COMMAND_SIZE);
    writeIntLE(macho, startOfCodeSignature);
    writeIntLE(macho, signatureLength);
    
    // zero out space after the image but not yet the Signature blobs
    macho.seek(oldEndOfLinkEditSegment);
    for (int i = oldEndOfLinkEditSegment; i < startOfCodeSignature; ++i) {
      macho.write(0);
    }
    
    // The code directory is rebuilt only now, after all header edits and padding, so its page
    // hashes match the bytes that will be on disk.
    final byte codeDirectoryBlob[] = newCodeDirectoryBlob(macho, startOfCodeSignature,
                                                          applicationIdentifier,
                                                          entitlementBlob, requirementsBlob);
    final byte cmsBlob[] = newCMSBlob(codeDirectoryBlob);
    
    // finally write all the blobs
    final int SIGNATURE_MAGIC = 0xfade0cc0;
    macho.seek(startOfCodeSignature);
    // RandomAccessFile.writeInt is big-endian. The signature superblob uses big-endian, unlike the
    // little-endian Mach-O header fields written with writeIntLE.
    macho.writeInt(SIGNATURE_MAGIC);
    macho.writeInt(signatureLength);

    // number of blobs
    final int numberOfSignatureBlobs = 4;
    macho.writeInt(numberOfSignatureBlobs);

    // entry 1: code directory info
    final int SLOT_TYPE_CODE_DIRECTORY = 0x00;
    macho.writeInt(SLOT_TYPE_CODE_DIRECTORY);
    // The code directory always starts at 44, directly after the header and the 4 index entries.
    macho.writeInt(codeDirectoryOffset);

    // entry 2: requirements info
    final int SLOT_TYPE_REQUIREMENTS = 0x02;
    macho.writeInt(SLOT_TYPE_REQUIREMENTS);
    macho.writeInt(requirementsOffset);

    // entry 3: entitlements info
    final int SLOT_TYPE_ENTITLEMENTS = 0x05;
    macho.writeInt(SLOT_TYPE_ENTITLEMENTS);
    macho.writeInt(entitlementsOffset);

    // entry 4: cms signature info
    final int SLOT_TYPE_SIGNATURE = 0x10000;
    macho.writeInt(SLOT_TYPE_SIGNATURE);
    macho.writeInt(cmsSignatureOffset);

    // finally write out the file blobs
    macho.write(codeDirectoryBlob);
    macho.write(requirementsBlob);
    macho.write(entitlementBlob);
    macho.write(cmsBlob);
    // Pad with zeros up to signatureLength so the file ends exactly where datasize says.
    while (macho.getFilePointer() < (startOfCodeSignature+signatureLength)) {
      macho.write(0);
    }
	}

  /**
   * Create an entitlement blob for the given developer team and application information.
   * 
   * @param seedIdentifier 
   * @param appIdentifier
   * @param isDistributionCert
   * @return
   * @throws UnsupportedEncodingException
   */
  private byte[] newEntitlementBlob(String seedIdentifier, String appIdentifier, boolean isDistributionCert)
  throws UnsupportedEncodingException {

    final StringBuilder entitlement = new StringBuilder();
    // The leading newline and every character are part of the hashed blob. Any change to this text
    // changes the entitlement slot hash.
    entitlement.append("\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    entitlement.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
    entitlement.append("<plist version=\"1.0\">\n");
    entitlement.append("<dict>\n");
    entitlement.append("\t<key>application-identifier</key><string>");
    entitlement.append(seedIdentifier);
    entitlement.append(".");
    entitlement.append(appIdentifier);
    entitlement.append("</string>\n\t");
    entitlement.append("<key>get-task-allow</key><");
    entitlement.append(isDistributionCert ? "false" : "true");  // no debugger for shipping binaries
    entitlement.append("/>\n");
    entitlement.append("</dict>\n");
    entitlement.append("</plist>");
    
    final int MAGIC = 0xfade7171;
    // The blob is an 8-byte header (magic, size) followed by the plist text.
    final int size = 2 * 4 + entitlement.length();
    ByteBuffer result = ByteBuffer.allocate(size);
    result.putInt(MAGIC);
    result.putInt(size);
    result.put(entitlement.toString().getBytes("UTF-8"));
    return result.array();
  }

  /**
   * The requirements blob is always the same for now so just statically create it.
   */
	private byte[] newRequirementsBlob() {
		final int MAGIC = 0xfade0c01;
		// An empty requirements set: magic, total size 12, and a count of 0.
		final int SIZE = 3 * 4;
    final int ZERO = 0;
    
		ByteBuffer result = ByteBuffer.allocate(SIZE);
		result.putInt(MAGIC);
		result.putInt(SIZE);
		result.putInt(ZERO);
		return result.array();
	}

  private byte[] newCodeDirectoryBlob(RandomAccessFile macho, int endOfSignedImage,
                                      String appIdentifier, byte[] entitlementBlob,
                                      byte[] requirementsBlob)
  throws IOException, NoSuchAlgorithmException {

    final int MAGIC = 0xfade0c02;
    final int VERSION = 0x00020001;
    final int FLAGS = 0x00000000;
    final int NUM_SPECIAL_SLOTS = 5;
    // Nine 4-byte header fields, then 4 single bytes, then spare2: 36+4+4 = 44, where the
    // identifier begins.
    final int IDENT_OFFSET = 4*11;
    final byte SHA1_HASH_SIZE = (byte)0x14;
    final byte SHA1_HASH_TYPE = (byte)0x1;
    final byte LOG_OF_PAGE_SIZE = (byte)0xc;
    final byte UNUSED_ZERO = (byte)0x0;
    final byte[] identifierUTF8 = appIdentifier.getBytes("UTF-8");
    // One hash per started page, e.g. 10000 bytes gives 3 slots.
    final int numCodeSlots = (endOfSignedImage + (PAGE_SIZE - 1)) / PAGE_SIZE;
    // Identifier, its NUL, then 5 special-slot hashes of 20 bytes. For a 15-byte identifier:
    // 44+16+100 = 160. Code page hashes start there.
    final int hashOffset = IDENT_OFFSET + identifierUTF8.length + 1 + (SHA1_HASH_SIZE * NUM_SPECIAL_SLOTS);
    final int codeDirSize = IDENT_OFFSET + identifierUTF8.length + 1 + (SHA1_HASH_SIZE * (NUM_SPECIAL_SLOTS + numCodeSlots));
    
    ByteBuffer result = ByteBuffer.allocate(codeDirSize);
    result.putInt(MAGIC);
    result.putInt(codeDirSize);
    result.putInt(VERSION);
    result.putInt(FLAGS);
    result.putInt(hashOffset);
    result.putInt(IDENT_OFFSET);
    result.putInt(NUM_SPECIAL_SLOTS);
    result.putInt(numCodeSlots);
    result.putInt(endOfSignedImage);
    result.put(SHA1_HASH_SIZE);
    result.put(SHA1_HASH_TYPE);
    result.put(UNUSED_ZERO);
    result.put(LOG_OF_PAGE_SIZE);
    result.putInt(0);   // spare2
    result.put(appIdentifier.getBytes("UTF-8"));
    result.put((byte)0);
    
    // calculate the digest based on pre-and-post loading of the existing RandomAccessFile
    MessageDigest sha1hasher = MessageDigest.getInstance("SHA-1");
    // Special slots are written from the highest index down: entitlements (5), an all-zero slot
    // (4), CodeResources (3), requirements (2), Info.plist (1).
    result.put(sha1hasher.digest(entitlementBlob));
    for (int i = 0; i < SHA1_HASH_SIZE; ++i) {
      result.put((byte)0);
    }
    result.put(hashCodeResources);
    result.put(sha1hasher.digest(requirementsBlob));
    result.put(hashInfoPlist);

    macho.seek(0l);
    byte pageBuffer[] = new byte[PAGE_SIZE];
    // Each page is hashed on its own, since digest() resets the hasher. The last page may be
    // short: 10000 bytes hashes as 4096, 4096 and 1808.
    for (long bytesRemaining = endOfSignedImage; bytesRemaining > 0l; bytesRemaining -= PAGE_SIZE) {
      int bytesRead = macho.read(pageBuffer, 0, (int)Math.min(PAGE_SIZE, bytesRemaining));
      sha1hasher.update(pageBuffer, 0, bytesRead);
      result.put(sha1hasher.digest());
    }
    
    return result.array();
  }

  private byte[] newCMSBlob(byte[] codeDirectoryBlob)
  throws IOException, GeneralSecurityException {

    final ByteArrayOutputStream signatureStream = new ByteArrayOutputStream(PAGE_SIZE);
    signToStream(signatureStream, codeDirectoryBlob);
    
    final int MAGIC = 0xfade0b01;
    // 8-byte header (magic, size) followed by the DER-encoded PKCS#7 signature.
    final int size = 8 + signatureStream.size();
    final ByteBuffer result = ByteBuffer.allocate(size);
    result.putInt(MAGIC);
    result.putInt(size);
    result.put(signatureStream.toByteArray());

    return result.array();
  }

  private void signToStream(OutputStream signatureStream, byte[] bytesToSign)
  throws IOException, GeneralSecurityException {
    MessageDigest digester = MessageDigest.getInstance(SHA1);
    digester.update(bytesToSign);
    byte[] digestBytes = digester.digest();

    Date signingDate = new Date(System.currentTimeMillis());
    PKCS9Attribute[] pkcs9AttributeArray = {
      new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID),
      new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, digestBytes),
      new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, signingDate),
    };
    PKCS9Attributes authenticatedPkcs9Attributes = new PKCS9Attributes(pkcs9AttributeArray);

    byte[] signatureBytes = null;
    try {
      Signature signature = Signature.getInstance(SHA1_WITH_RSA);
      signature.initSign(signingKey);
      // The RSA signature covers the DER encoding of the authenticated attributes. The code
      // directory is bound only through the message digest attribute.
      signature.update(authenticatedPkcs9Attributes.getDerEncoding());
      signatureBytes = signature.sign();
    }
    catch (NoSuchAlgorithmException e) {
      assert (false);
    }
    PKCS9Attributes unauthenticatedPkcs9Attributes = null;

    // For next operation, we need signer's issuer name in proper ASN1 format. Use
    // X500Name to do it. Note that for some special UTC encoded certificate,
    // X500Name does not recognizes PRINTABLE_STRING in string, we need to call
    // our special method to convert UTC encoding into UTF-8.
    final X500Name signingCertificateName = new X500Name(((X509Certificate)signingCert).getIssuerX500Principal().getName());
    // The issuer name must match the certificate's issuer bytes as the verifier sees them. The
    // conversion keeps the encoded length unchanged.
    final byte[] fixedAsn1 = asn1ConvertPrintableStringToUtf8(signingCertificateName.getEncoded());
    final X500Name setStraightName = new X500Name(fixedAsn1);
    final BigInteger signingCertificateSerial = ((X509Certificate)signingCert).getSerialNumber();

    SignerInfo signerInfo = new SignerInfo(setStraightName, signingCertificateSerial,
        new AlgorithmId(AlgorithmId.SHA_oid), authenticatedPkcs9Attributes,
        new AlgorithmId(AlgorithmId.RSAEncryption_oid), signatureBytes,
        unauthenticatedPkcs9Attributes);

    // The content is left empty, so the signature is detached from the code directory it covers.
    ContentInfo noContent = new ContentInfo(ContentInfo.DATA_OID, null);
    AlgorithmId[] algorithmIds = { AlgorithmId.get(SHA1) };
    SignerInfo[] signerInfos = { signerInfo };

    PKCS7 pkcs7 = new PKCS7(algorithmIds, noContent,
        signingChain.toArray(new X509Certificate[0]), signerInfos);

    pkcs7.encodeSignedData(signatureStream);
  }
  
  /**
   * Reconstruct the ASN1 tree copying all information EXCEPT Sun
   * specifically creates ASN1 PrintableString when it needs to encode
   * a string rather than always encoding a UTF-8 string and for compatibility
   * on Mac it needs to be a UTF-8 encoding rather than PrintableString.
   * @throws IOException
   */
  private byte[] asn1ConvertPrintableStringToUtf8(byte[] asn1bytes)
  throws IOException {
    // this buffer represents the change to the incoming content as
    // an enlarged version created byte by byte with all changes we do
    final ByteArrayOutputStream baos = new ByteArrayOutputStream(asn1bytes.length);
    
    // while we copy the entire given ASN1 content we typically do this
    // one object at a time so we have some notion of type and length information
    for (int i = 0; i < asn1bytes.length;) {
      byte dataType = asn1bytes[i];
      // The length byte is signed. When the high bit is set, the low 7 bits give the number of
      // length bytes that follow. For example, 0x82 0x01 0x00 gives 256 with 2 extra bytes, and
      // lengthBytes ends as 3 after the increment.
      int dataLength = asn1bytes[i+1];
      int lengthBytes = 0;
      if ((dataLength & 0x80) != 0) {
        lengthBytes = dataLength & 0x7f;
        dataLength = 0;
        for (int j = 0; j < lengthBytes; ++j) {
          dataLength = (dataLength << 8) + (asn1bytes[i+2+j] & 0xff);
        }
      }
      ++lengthBytes;
      
      // ASN1 tag of a PrintableString
      final byte ASN1_TAG_PRINTABLE_STRING = 0x13;
      
      // by default we just write out the bytes we started with top to bottom
      int length = -1;
      switch (dataType) {

        // print string means we have to copy this bit entirely different
        case ASN1_TAG_PRINTABLE_STRING:
          // if we have a short value we can write this safely without changing anything
          if (1 + lengthBytes + dataLength <= 4) {
            length = 1 + lengthBytes + dataLength;
            baos.write(asn1bytes, i, length);
          }
          // otherwise we have actually encode this differently
          else {
            // Only the tag differs between PrintableString and UTF8String. The string bytes and
            // the length stay the same, which keeps the total length unchanged.
            DerValue derValue = new DerValue(Arrays.copyOfRange(asn1bytes, i, i + 1 + lengthBytes + dataLength));
            String stringValue = derValue.getAsString();
            DerOutputStream dos = new DerOutputStream();
            dos.putUTF8String(stringValue);
            byte[] asn1Utf8Bytes = dos.toByteArray();
            baos.write(asn1Utf8Bytes);
            length = 1 + lengthBytes + dataLength;
          }

          break;
          
        // often we have specific data types simply to represent sequences so we
        // we do not need to copy along the bytes they represent just the enum
        // itself and simply data a step into those bytes.
        case DerValue.tag_Sequence:
        case DerValue.tag_Set:
          length = 1 + lengthBytes;
          baos.write(asn1bytes, i, length);
          break;
          
        // all other bytes just get simply copied and we move on
        default:
          length = 1 + lengthBytes + dataLength;
          baos.write(asn1bytes, i, length);
          break;
      }
      i += length;
    }
    
    // Suppose to be same length or there is an issue.
    if (asn1bytes.length != baos.size()) {
      throw new IllegalStateException("ASN1 encoding length mismatch");
    }
    
    return baos.toByteArray();
  }
  
  /**
   * Load our embedded AppleChain certificates
   */
	private void loadCertificateChain()
  throws FileNotFoundException, CertificateException, IOException {

		InputStream chainStream = null;
    try {
      
      // load the stored apple chain from resource
      chainStream = getClass().getClassLoader().getResourceAsStream(CHAIN_RESOURCE_PATH);
      final CertificateFactory cf = CertificateFactory.getInstance("X.509");
      final Collection<? extends Certificate> certs = cf.generateCertificates(chainStream);
      
      // shove them all into our local chain IFF they have not been added already
      for (Certificate cert : certs) {
        // Certificate equality decides duplicates. The signing certificate already in the list is
        // not added twice.
        if (signingChain.contains(cert) == false) {
          signingChain.add(cert);
        }
      }
    }
    finally {
      if (chainStream != null) {
        chainStream.close();
      }
      chainStream = null;
    }
	}

  /**
   * Load the PKCS12 store as set by the application
   */
	private void loadSigningCert(String pkcs12SigningCertificatePath, String pkcs12SigningCertificatePassword)
  throws  KeyStoreException,FileNotFoundException,IOException,NoSuchAlgorithmException,
          CertificateException,UnrecoverableKeyException {

		// for now let's leverage the existing PKCS12 keystore implementation
    KeyStore keyStore = KeyStore.getInstance("pkcs12");

    // do the load of the given keyStore
    FileInputStream keyStoreFile = null;
    try {
      keyStoreFile = new FileInputStream(pkcs12SigningCertificatePath);
      keyStore.load(keyStoreFile, pkcs12SigningCertificatePassword.toCharArray());
    }
    finally {
      if (keyStoreFile != null) {
        keyStoreFile.close();
      }
      keyStoreFile = null;
    }
    
    // iterate thru keyStore to find the alias
    Enumeration<String> aliases = keyStore.aliases();
    String alias = null;
    while (aliases.hasMoreElements()) {
      String candidate = aliases.nextElement();
      // If there are several key entries, the last one enumerated wins. If there are none, alias
      // stays null.
      if (keyStore.isKeyEntry(candidate)) {
	      alias = candidate;
      }
    }

    // get the private key
    signingKey = (PrivateKey)keyStore.getKey(alias, pkcs12SigningCertificatePassword.toCharArray());
    
    // get the signing certificate
    signingCert = keyStore.getCertificate(alias);
    
    // The signing certificate itself is part of the chain embedded in the PKCS#7 blob.
    signingChain.add(signingCert);
	}

  /**
   * Generate the sha1 hash of a file
   */
	private static byte[] newDigestOfFile(File source) throws IOException, NoSuchAlgorithmException {

		final MessageDigest digest = MessageDigest.getInstance("SHA-1");
    FileInputStream fis = null;
		try {
      fis = new FileInputStream(source);
			byte buffer[] = new byte[PAGE_SIZE];
			for (int i = fis.read(buffer); i != -1; i = fis.read(buffer)) {
				digest.update(buffer, 0, i);
			}
    }
    finally {
      if (fis != null) {
        fis.close();
      }
      fis = null;
    }
    
		return digest.digest();
  }
	
  private int readIntLE(RandomAccessFile source)
  throws IOException {
    // Mach-O header fields are read little-endian, one unsigned byte at a time starting at the
    // current file pointer.
    return (source.readUnsignedByte()) +
           (source.readUnsignedByte() << 8) +
           (source.readUnsignedByte() << 16) +
           (source.readUnsignedByte() << 24);
  }
  
  private void writeIntLE(RandomAccessFile target, int value)
  throws IOException {
    // write(int) keeps only the low 8 bits, so each shift emits the next byte, least significant
    // first.
    target.write(value);
    target.write(value >> 8);
    target.write(value >> 16);
    target.write(value >> 24);
  }
  
  @Override
	public void setPrivateKey(PrivateKey key){
    signingKey = key;}

  @Override
	public void setSignerCertificate(Certificate cert) {
    signingCert = cert;}

  @Override
	public void setCertificateChain(Certificate[] certchain) {
    // The array is copied into a growable list, because loadCertificateChain adds to it later.
    signingChain = new ArrayList<Certificate>(Arrays.asList(certchain));}

  @Override
	public void setTimestampURL(String url) {
    throw new UnsupportedOperationException("setTimestampURL() not supported");}

  @Override
	public void setOutput(File output) {
    // TODO - fail here if output not null...
    // but we typically sign in place so leave this fatal
    throw new UnsupportedOperationException("setOutput() not supported");}

	protected void setHashInfoPlist(byte[] hashInfoPlist) {
    this.hashInfoPlist = hashInfoPlist;}

	protected void setHashCodeResources(byte[] hashCodeResources) {
    this.hashCodeResources = hashCodeResources;}

	protected void setApplicationIdentifier(String applicationIdentifier) {
    this.applicationIdentifier = applicationIdentifier;}

	protected void setApplicationIdentifierPrefix(String applicationIdentifierPrefix) {
    this.applicationIdentifierPrefix = applicationIdentifierPrefix;}

}
