package com.adobe.ucf;

import com.adobe.pki.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.MessageFormat;

/**
 * An abstract base class for classes that code-sign a single file (or any
 * arbitrary byte array).  These classes are used primarily by the UCF Packagers
 * to sign the package manifest.
 * 
 */

public abstract class CodeSigner
{
    /** Sets the private key to be used in the signing operation.
     * 
     * @param key A private key object
     */
    public abstract void setPrivateKey(PrivateKey key);
    
    /** Sets the certification path for the signing certificate.
     * 
     * @param certchain
     * @throws CertificateException
     */

    public abstract void setCertificateChain(Certificate[] certchain) throws CertificateException;
    
    /** Sets the signing certificate.
     * 
     * @param cert
     * @throws CertificateException
     */

    public abstract void setSignerCertificate(Certificate cert) throws CertificateException;

    /**
     * Sign the manifest.
     * @throws InvalidKeyException 
     * @throws NoSuchAlgorithmException 
     * 
     * @return  A byte array containing the signature octets
     */
    public abstract byte[] sign() throws InvalidKeyException, NoSuchAlgorithmException;

    /** Optionally sets the URL for a certificate timestamping service.  Only
     * some implementations use this value.
     * 
     * @param url
     */
    public abstract void setTimestampURL(String url);

    /**
     * Returns a (fully formed) xml stanza correctly providing signature information for the package.
     * This string is intended for inclusion in the package manifest.  UCF packagers call
     * the sign() method on their internal CodeSigner, then call this method to retrieve
     * the signature information so it can be dropped in to the package.
     * 
     * @return  This method returns a complete xml signature stanza as a String.
     * @throws GeneralSecurityException
     * @throws IOException 
     */
    public abstract String getSignatureXML() throws GeneralSecurityException, IOException;

	/**
     * Update the aggregated digest with another chunk of bytes.
     * @param b
     * @param off
     * @param len
	 */
    public void updateFileDigest(byte b[], int off, int len)
    {
    	m_sharedDigest.update(b, off, len);
    }
    
    /**
     * Called to finish off the aggregated digest.
     * @return the digest bytes
     */
    public byte[] finalizeFileDigest()
    {
        return m_sharedDigest.digest();
    }
    
    /**
     * Adds a file digest to the known digests that will be included in the manifest.
     * This is called by the packagers after each file is streamed through.
     * @param fileDigest
     * @param filename
     */
    public void addFileDigestToManifest(byte[] fileDigest, String filename)
    {
        Object[] args = new Object[] {
                filename.replaceAll("&", "&amp;"),
                Base64.encodeBytes(fileDigest)  
        };
        String currentFileRef = m_fileInfoFormat.format(args);

        /** append the file info entry into the manifest */
        m_packageManifest.append(currentFileRef);
    }
    
    /**
     * Internal utility method to load package artifacts out of resources.
     * <b>N.B.</b> relies on Java default encoding.
     * @param resource  The name of the resource to load
     * @return  A <code>String</code> containing the contents
     */
    protected String readStringFromResource(String resource)
    {
        String resourceString = new String();
        try {
            // Warning is using default encoding
            resourceString = UCF.stringFromInputStream( getClass().getResourceAsStream(resource));
        } catch (IOException e) {
            assert(false);
        }
        return resourceString;
    }
    
    
    protected StringBuffer m_packageManifest = new StringBuffer();
    protected MessageFormat m_fileInfoFormat;
    protected MessageDigest m_sharedDigest;    
}
