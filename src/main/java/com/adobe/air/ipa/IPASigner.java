/*
 * Adapts the CodeSigner interface to signing an iOS Mach-O binary by handing credentials to a
 * MachoSigner and collecting the inputs it needs. Callers stream Info.plist and CodeResources
 * bytes into two SHA-1 digests through the update methods, and set the provisioning profile,
 * application identifier and Mach-O file. They then call signMacho, which finishes both digests
 * and passes them, with the identifiers, to MachoSigner.sign. The profile must be set exactly once
 * before signMacho, and all digest updates must come before it. getSignatureXML builds the
 * CodeResources text from a template and the package manifest.
 */
package com.adobe.air.ipa;

import com.adobe.air.InvalidInputException;
import com.adobe.ucf.CodeSigner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.Scanner;

public class IPASigner extends CodeSigner {
    public IPASigner() {
        m_fileInfoFormat = new MessageFormat(readStringFromResource("CodeResourcesInfo.template"));
        try {
            // Each MessageDigest keeps its own running state, so separate instances let the
            // shared, Info.plist and CodeResources hashes accumulate without mixing.
            m_sharedDigest = MessageDigest.getInstance("SHA-1");
            m_infoPlistDigest = MessageDigest.getInstance("SHA-1");
            m_codeResourcesDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            assert(false);
        }
        machoSigner = new MachoSigner();
    }

    @Override
    public void setCertificateChain(Certificate[] certchain)
    {
        // The certificate chain, private key and signer certificate are not kept here; MachoSigner
        // holds them for the actual signing.
        machoSigner.setCertificateChain(certchain);
    }

    @Override
    public void setPrivateKey(PrivateKey key)
    {
        machoSigner.setPrivateKey(key);
    }

    @Override
    public void setSignerCertificate(Certificate cert)
    {
        machoSigner.setSignerCertificate(cert);
    }

    @Override
    public void setTimestampURL(String url)
    {
    }

    @Override
    public String getSignatureXML() throws GeneralSecurityException, IOException
    {
        MessageFormat codeResourcesFormat = new MessageFormat(readStringFromResource("CodeResources.template"));
        // The package manifest is the only format argument, so it fills placeholder {0} of the
        // template.
        return codeResourcesFormat.format(new Object[] {m_packageManifest});
    }

    @Override
    public byte[] sign() throws InvalidKeyException, NoSuchAlgorithmException
    {
        return null;
    }

    /*
     * Sets path of mobile provisioning profile.
     * Makes sure only one mobile provisioning profile is specified
     */
    public void setMobileProvisioningProfile(File mobileProvisioningProfile) throws InvalidInputException
    {
    	// A non-null prefix means a profile was already parsed, so a second call throws instead of
    	// silently replacing it.
    	if (m_appIdentifierPrefix != null)
    	{
    		throw new InvalidInputException("Signing Error: mobile provisioning profile already specified.");
    	}
    	m_appIdentifierPrefix = getAppIdentifierPrefix(mobileProvisioningProfile);
    }

    public void setAppIdentifier(String appIdentifier)
    {
    	m_appIdentifier = appIdentifier;
    }
    
    public void setMachoFile(File machoFile)
    {
    	m_machoFile = machoFile;
    }
    
    /*
     * Signs the Mach-O binary
     */
    public byte[] signMacho() throws IOException, GeneralSecurityException
    {
    	// Make sure mobile provisioning profile has been specified
    	if (m_appIdentifierPrefix == null)
    	{
    		throw new InvalidInputException("Signing Error: mobile provisioning profile not specified.");
    	}
    	
    	// hash Info.plist and CodeResources, pass hashes to machoSigner
    	machoSigner.setHashInfoPlist(m_infoPlistDigest.digest());
    	machoSigner.setHashCodeResources(m_codeResourcesDigest.digest());
    	
    	// Set application identifier
    	machoSigner.setApplicationIdentifier(m_appIdentifier);
    	
    	// Set application identifier prefix
    	machoSigner.setApplicationIdentifierPrefix(m_appIdentifierPrefix);
    	
    	// Sign Mach-O binary
    	machoSigner.sign(m_machoFile);
    	
    	return null;
    }
    public void updateInfoPlistDigest(byte[] bytes, int nbytes)
    {
        // Only the first nbytes of the buffer are hashed, so one buffer can be reused for chunked
        // reads where the last chunk is partly filled.
        m_infoPlistDigest.update(bytes, 0, nbytes);
    }

    public void updateCodeResourcesDigest(byte[] bytes, int nbytes)
    {
        m_codeResourcesDigest.update(bytes, 0, nbytes);
    }
    
    /*
     * Finds the ApplicationIdentifierPrefix key and returns the value (string)
     */
    private String getAppIdentifierPrefix(File mobileProvisioningProfile) throws InvalidInputException
    {
    	try
    	{
    		// Open file and get Scanner
	    	BufferedReader scannerBuffer = new BufferedReader(new FileReader(mobileProvisioningProfile));
	    	// Scanner splits on whitespace, so the key and its value must appear as separate
	    	// whitespace-delimited tokens.
	    	Scanner s = new Scanner(scannerBuffer);

	    	// Find ApplicationIdentifierPrefix
	    	while (true)
	    	{
	    		if (!s.hasNext())
	    		{
	    			s.close();
	    			throw new InvalidInputException("Malformed provisioning profile: ApplicationIdentifierPrefix not found.");
	    		}
	    		String token = s.next();
	    		if (token.equals("<key>ApplicationIdentifierPrefix</key>"))
	    		{
	    			break;
	    		}
	    	} 
	    	
	    	// Check if value has correct formatting 
	    	String token = s.next();
	    	// The prefix value is expected as an array, and only its first element is read.
	    	if (!token.equals("<array>"))
	    	{
	    		s.close();
	    		throw new InvalidInputException("Malformed provisioning profile: unexpected token after ApplicationIdentifierPrefix.");
	    	}
	    	String value = s.next();

	    	// The token has the form <tag>value</tag>; splitting on '<' and '>' leaves the value at index 2
	    	String[] parsedValues = value.split("<|>");
	    	s.close();

	    	// For a token such as "<string>AB12</string>", the split gives "", "string", "AB12"
	    	// and "/string", so index 2 is "AB12".
	    	return parsedValues[2];
    	}
    	catch (IOException ie)
    	{
    		// FileReader reports a missing profile with FileNotFoundException, an IOException, so
    		// that case also ends up here.
    		throw new InvalidInputException("Unable to open mobile provisioning profile.");
    	}
    }

    private final MachoSigner machoSigner;
    private File m_machoFile;
    private String m_appIdentifierPrefix;
    private String m_appIdentifier;
    private MessageDigest m_infoPlistDigest;
    private MessageDigest m_codeResourcesDigest;
}
