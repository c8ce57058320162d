package com.adobe.ucf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * An internal class that implements SINGLE-file-oriented PKCS7-signing-related functionality.
 * A PKCS#7 is generated for the bytes of an input file and written, detached from that content,
 * to a separate output file.  It accomplishes this by being a simple wrapper around
 * pkcs7-signing code.
 *
 */

class DetachedPKCS7Signer implements ISigner
{
	// *
	// * Class Constants
	// *
	private static final String SHA1_WITH_RSA = "SHA1withRSA";
	private static final String SHA1 = "SHA1";
	

	// *
	// * Class Members
	// *
	// -- certificate management fields
    private PrivateKey m_privateKey;
    private X509Certificate m_signingCertificate;
    private List<X509Certificate> m_certificateChain;
    private byte[] m_bytesToSign;
    private File m_output;
    
    
	/**
	 * Constructor
	 */
	public DetachedPKCS7Signer()
	{
		final int TYPICAL_CHAIN_LENGTH = 3;
		m_certificateChain = new ArrayList<X509Certificate>(TYPICAL_CHAIN_LENGTH);
	}
    
    /* (non-Javadoc)
     * @see com.adobe.ucf.ISigner#setPrivateKey(java.security.PrivateKey)
     */
    public void setPrivateKey(PrivateKey privateKey)
    {
        if (!"RSA".equals(privateKey.getAlgorithm()))
        {
            throw new IllegalArgumentException("not an RSA key");
        }
        this.m_privateKey = privateKey;
    }
    
    /* (non-Javadoc)
     * @see com.adobe.ucf.ISigner#setCertificateChain(java.security.cert.Certificate[])
     */
    public void setCertificateChain(Certificate[] certificateChain) throws CertificateException
    {
        /** store the members of the certificate chain in a mostly type-safe Java Collection */
        this.m_certificateChain = new ArrayList<X509Certificate>();
        for (int i = 0; i < certificateChain.length; i++)
        {
            Certificate c = certificateChain[i];

            // error out if we have something else in our Signer's Certificate chain
            if (!(c instanceof X509Certificate))
            {
                throw new CertificateException("not an X509 certificate");
            }

            // verify cert is currently valid
            ((X509Certificate) c).checkValidity();
            this.m_certificateChain.add((X509Certificate) c);
        }
    }
    
    
    /* (non-Javadoc)
     * @see com.adobe.ucf.ISigner#setSignerCertificate(java.security.cert.Certificate)
     */
    public void setSignerCertificate(Certificate signingCertificate) throws CertificateException
    {
        // ensure that only x509 certificates will be used with this library
        if (!(signingCertificate instanceof X509Certificate))
        {
            throw new CertificateException("not an X509 certificate");
        }

        // verify cert is currently valid
        ((X509Certificate) signingCertificate).checkValidity();

        this.m_signingCertificate = (X509Certificate) signingCertificate;
    }
    
    /* (non-Javadoc)
     * @see com.adobe.ucf.ISigner#setTimestampURL(java.lang.String)
     */
    public void setTimestampURL(String url)
    {
        // noop
    }
    
    public void setOutput(File output) throws IOException
    {
        this.m_output = output;
    }

    
	public void setInput(File input) throws IOException
	{
        /** Get an InputStream so we can read the bytes */
        FileInputStream fis = new FileInputStream(input);
        m_bytesToSign = new byte[(int) input.length()];
        fis.read(m_bytesToSign, 0, (int) input.length());
        fis.close();
	}
    
    /* (non-Javadoc)
     * @see com.adobe.ucf.ISigner#sign()
     */
    public void sign() throws GeneralSecurityException, IOException
    {
        /** calculate the digest */
        MessageDigest digester = MessageDigest.getInstance(SHA1);
        digester.update(m_bytesToSign);
        byte[] digestBytes = digester.digest();

        /** populate authenticatedAttributes for the SignerInfo */
        Date signingDate = new Date();
        PKCS9Attribute[] pkcs9AttributeArray =
        {
                new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID),
                new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, digestBytes),
                new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, signingDate) };
        PKCS9Attributes authenticatedPkcs9Attributes = new PKCS9Attributes(pkcs9AttributeArray);

        // insert the attributes as the signature payload and sign it
        byte[] signatureBytes = null;
        try {
            Signature signature = Signature.getInstance(SHA1_WITH_RSA);
            signature.initSign(m_privateKey);
            signature.update(authenticatedPkcs9Attributes.getDerEncoding());

            // sign it
            // break out the bytes as an array because that's what the constructor expects
            signatureBytes = signature.sign();
        } catch (NoSuchAlgorithmException e) {
            /** it is highly unlikely that our JRE doesn't have this particular capability */
            assert(false);
        }

        /** Because we don't have an unauthenticated caller-property bag (yet) we'll instead use null and
         * let the library take care of it. */
        PKCS9Attributes unauthenticatedPkcs9Attributes = null;
        X500Name signingCertificateName = new X500Name(m_signingCertificate.getIssuerX500Principal().getName());

        BigInteger signingCertificateSerial = m_signingCertificate.getSerialNumber();

        // finally, we can create the Signer Info object instance...
        SignerInfo signerInfo =
                new SignerInfo(signingCertificateName, signingCertificateSerial,
                        new AlgorithmId(AlgorithmId.SHA_oid), authenticatedPkcs9Attributes,
                        new AlgorithmId(AlgorithmId.RSAEncryption_oid), signatureBytes,
                        unauthenticatedPkcs9Attributes);

        /** finally, generate the PKCS7 data blob */

        // this null just means we don't have any content to enclose
        ContentInfo noContent = new ContentInfo(ContentInfo.DATA_OID, null);
        // A util method expects the AIDs as an array
        AlgorithmId[] algorithmIds = new AlgorithmId[] { AlgorithmId.get(SHA1) };
        // and again as an array of SignerInfo - we only expect one at a time but whatever
        SignerInfo[] signerInfoArray = new SignerInfo[] { signerInfo };
        // finally, generate (and then pull down) the PKCS7 stream...
        PKCS7 pkcs7 =
                new PKCS7(algorithmIds, noContent, m_certificateChain
                        .toArray(new X509Certificate[0]), signerInfoArray);


        FileOutputStream fos = new FileOutputStream(m_output);
        try {
            pkcs7.encodeSignedData(fos);
        } finally {
            fos.close();
            fos = null; 
        }
    }
}
