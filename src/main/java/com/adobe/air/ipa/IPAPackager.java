package com.adobe.air.ipa;

import com.adobe.air.ADTPackager;
import com.adobe.air.Descriptor;
import com.adobe.air.validator.ApplicationDescriptorValidationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;

public final class IPAPackager extends ADTPackager
{
	protected static final String EMBEDDED_PROVISIONING_PROFILE = "embedded.mobileprovision";

	/**
	 * Default constructor
	 */
	public IPAPackager()
	{
		// getIPAStream casts the stream to IPAOutputStream, so the stream set here must keep that
		// type.
		setStream(new IPAOutputStream());
	}

	/**
	 * Override the super to create the temp file as it needs the output file
	 * name
	 */
	@Override
	public void setOutput(File output) throws FileNotFoundException, IOException
	{
		super.setOutput(output);
		initTempFile("air");
	}

	/**
	 * Validate the descriptor
	 */
	@Override
	protected void validateDescriptor() throws ApplicationDescriptorValidationException
	{
		m_descriptor = new Descriptor(m_descriptorFile);
		// The descriptor is re-read from its file each time, and IPA validation also checks it
		// against the current sources.
		getDescriptor().validateForIPAPackaging(getSources());
	}

	/**
	 * Sets the optimization level on the advanced IPAOutputstream
	 * 
	 * @param optLevel
	 */
	public void setOptimizeLevel(String optLevel)
	{
		getIPAStream().setOptimizeLevel(optLevel);
	}

	/**
	 * Sets the compress SWF flag on the advanced IPAOutputstream
	 * 
	 * @param compressFlag
	 */
	public void setCompressSWF(boolean compressFlag)
	{
		getIPAStream().setCompressSWF(compressFlag);
	}

	/**
	 * Sets the verbose flag on the advanced IPAOutputstream
	 * 
	 * @param verboseFlag
	 */
	public void setVerbose(boolean verboseFlag)
	{
		getIPAStream().setVerbose(verboseFlag);
	}

	/**
	 * Sets the debugger flag on the advanced IPAOutputstream
	 * 
	 * @param debuggerFlag
	 */
	public void setDebugger(boolean debuggerFlag)
	{
		getIPAStream().setDebugger(debuggerFlag);
	}

	/**
	 * Sets the package configuration
	 * 
	 * @param configType
	 */
	public void setPackageConfiguration(String configType)
	{
		getIPAStream().setPackageConfiguration(configType);
	}

	/**
	 * Sets the embedded provisioning profile
	 */
	public void setMobileProvisioningProfile(File profile)
	{
		// The profile goes to the stream for signing and is also packaged as
		// embedded.mobileprovision; both uses take the same file.
		getIPAStream().setMobileProvisioningProfile(profile);

		// Embed the provisioning profile under the name used in the ipa
		addSourceWithPath(profile, EMBEDDED_PROVISIONING_PROFILE);
	}

	/**
	 * Create the IPA
	 */
	public void createIPA() throws GeneralSecurityException, IOException
	{
		super.createPackage();
	}

	/**
	 * Simple helper method
	 * 
	 * @return the stream cast to an IPAOutputStream
	 */
	private IPAOutputStream getIPAStream()
	{
		// Valid only because the constructor installs an IPAOutputStream.
		return (IPAOutputStream) getStream();
	}

}
