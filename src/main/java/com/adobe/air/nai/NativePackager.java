/*
 * Base for native installer packagers. Sources, descriptor and signing data are forwarded to an
 * inner packager set to native mode, and createPackage runs a fixed pipeline. If no package file
 * was supplied, the inner packager first writes one to a temp file beside the output. A converter
 * tool from the SDK's nai/bin folder then turns it into platform files under the temp folder,
 * followed by the subclass steps: assemble, sign internal files, build, sign the result, finalize.
 * setOutput must come before createPackage, and close deletes both the temp package and the temp
 * folder.
 */
package com.adobe.air.nai;

import com.adobe.air.ADTPackager;
import com.adobe.air.AIRPackager;
import com.adobe.air.Descriptor;
import com.adobe.air.InvalidInputException;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;
import com.adobe.air.validator.ApplicationDescriptorValidationException;
import com.adobe.ucf.UCF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

public abstract class NativePackager extends ADTPackager
{
	/**
	 * Exit codes of the converter process; the unknown-error code has no case of its own and falls
	 * to the default branch.
	 */
	private static final int NAIP_EXIT_CODE_SUCCESS = 0;
	private static final int NAIP_EXIT_CODE_ERROR_USAGE = 2;
	@SuppressWarnings("unused")
	private static final int NAIP_EXIT_CODE_ERROR_UNKNOWN = 5;
	private static final int NAIP_EXIT_CODE_ERROR_AIR_FILE = 6;
	private static final int NAIP_EXIT_CODE_ERROR_DESCRIPTOR = 7;

	protected static String ENTRYPOINT_NAME = "naip";

	/**
	 * Stays null unless native signing is requested; both signing steps in createPackage are
	 * skipped while it is null.
	 */
	protected UCF.SigningOptions m_nativeSigningOptions = null;

	/**
	 * constructor to initialize variables
	 */
	public NativePackager() {
		super();
		m_airPackager = new AIRPackager();
		m_airPackager.setNativeMode(true);
	}

	/**
	 * Set signing options for native code
	 * @param options UCF signing options
	 */
	public void setNativeSigningOptions(UCF.SigningOptions options){
		m_nativeSigningOptions = options;
	}
	
	/**
	 * @see com.adobe.air.ADTPackager#createPackage()
	 */
	@Override
	public void createPackage() throws GeneralSecurityException, IOException {
		
		if (m_airFile == null) {
			// createTempFile reserves a file beside the output, which the inner packager then
			// writes. The app name read here from its descriptor is replaced after conversion.
			m_airFileTemp = File.createTempFile("air", null, getOutput().getAbsoluteFile().getParentFile());
			m_airPackager.setOutput(m_airFileTemp);
			m_airPackager.createPackage();
			m_airFile = m_airFileTemp;
			m_appName = m_airPackager.getDescriptor().filename();
		}

		// The order is fixed: conversion sets m_conversionOutput and m_appName, which every later
		// step reads.
		invokePlatformConversion();
		assembleInternalFiles();
		if (m_nativeSigningOptions != null) {
			signInternalFiles();
		}
		createFinalPackage();
		if (m_nativeSigningOptions != null) {
			signFinalPackage();
		}
		finalizePackage();
	}
	
	//Get the name of the conversion plugin
	protected abstract String getPlatformConverterName();
	
	// Taking the output of the platform conversion (in m_conversionOutput) and get it ready
	// to be packaged into the final install image (e.g. set up an MSI project)
	protected abstract void assembleInternalFiles() throws IOException, SDKDamagedException;
	
	// sign any internal files that must be signed *before* packaging
	protected abstract void signInternalFiles() throws IOException, SDKDamagedException, GeneralSecurityException;
	
	// build the final install image
	protected abstract void createFinalPackage() throws IOException, SDKDamagedException;
	
	// native sign if we want it.
	protected abstract void signFinalPackage() throws IOException, SDKDamagedException, GeneralSecurityException;
	
	// whatever else we need to do
	protected abstract void finalizePackage() throws IOException;
	
	//Platform specific logic for finding the app descriptor
	protected abstract File getDescriptorFileFromConversionOutput();

	/**
	 * Read the application filename from the descriptor in the conversion output
	 */
	protected String getFilename() throws IOException{
		// An invalid descriptor in the conversion output becomes an IllegalStateException, since
		// the converter itself produced it.
		try {
			Descriptor descriptor = new Descriptor(getDescriptorFileFromConversionOutput());
			return descriptor.filename();
		} catch(ApplicationDescriptorValidationException e) {
			throw new IllegalStateException("Conversion produced an invalid descriptor");
		}
	}

	public void invokePlatformConversion() throws IOException{
		File converter = new File(getNAISDKBinDir(), getPlatformConverterName());

		if (!converter.exists()) {
			throw new SDKDamagedException(converter.getPath());
		}
		
		// Capacity 6 covers the longest command: converter, -runtime, runtime dir, -convert,
		// package path, output path.
		List<String> command = new ArrayList<String>(6);
		command.add(converter.getAbsolutePath());

		if (m_runtimeDir != null) {
			command.add("-runtime");
			command.add(m_runtimeDir.getAbsolutePath());
		} else {
			// With no runtime dir, only the runtimes folder beside the SDK lib dir is checked and
			// no argument is added.
			File runtimes = new File(Utils.getSDKLibDir().getParent(), "runtimes");
			if (!runtimes.exists()) {
				throw new SDKDamagedException("runtimes/");
			}
		}
		
		// The converter writes to "temp" inside the temp folder; subclasses read and may move this
		// path.
		m_conversionOutput = new File(getTempFile(), "temp");
		command.add("-convert");
		command.add(m_airFile.getPath());
		command.add(m_conversionOutput.getPath());
		try {
			// redirectErrorStream merges stderr into stdout, so the error stream is empty and only
			// stdOutEater's captured text appears in messages.
			Process conversion = new ProcessBuilder(command).redirectErrorStream(true).start();
			Utils.OutputEater stdOutEater = new Utils.OutputEater(conversion.getInputStream(), false, true);
			stdOutEater.run();
			Utils.OutputEater stdErrEater = new Utils.OutputEater(conversion.getErrorStream(), false, false);
			stdErrEater.run();
			conversion.waitFor();
			
			switch (conversion.exitValue()) {
			case NAIP_EXIT_CODE_SUCCESS:
				break;
			case NAIP_EXIT_CODE_ERROR_USAGE:
			// Codes 2 and 6 both report an invalid AIR file.
			case NAIP_EXIT_CODE_ERROR_AIR_FILE:
				// usage error or the AIR file could not be read
				if (m_airFile == null) conversionFail();
				throw new InvalidInputException("Invalid AIR file ");
			case NAIP_EXIT_CODE_ERROR_DESCRIPTOR:
				throw new InvalidInputException("Descriptor is invalid for native install. " +
						"The namespace must be at least 2.0 and the app must support the profile extendedDesktop");
			default:
				// m_airFileTemp is set only when createPackage built the package itself, so a
				// failure is blamed on the conversion; otherwise the supplied file is named as the
				// problem.
				if (m_airFileTemp != null) {
					conversionFail("Process exited with error " + conversion.exitValue()
							+ ". Output was \"" + stdOutEater.output() + "\"");
				} else {
					throw new InvalidInputException("AIR file at " + m_airFile + " could not be converted.\n The error was \"" + stdOutEater.output() + "\"");
				}
			}
			
		} catch (InterruptedException e) {
			conversionFail("Conversion was interrupted");
		}

		// Get the filename now that we should have one
		m_appName = getFilename();
	}

	protected File getNAISDKBinDir() throws IOException {
		// Resolves to <SDK lib dir>/nai/bin; the lib variant below gives <SDK lib dir>/nai/lib.
		return new File(new File(Utils.getSDKLibDir(), "nai"), "bin");
	}

	protected File getNAISDKLibDir() throws IOException {
		return new File(new File(Utils.getSDKLibDir(), "nai"), "lib");
	}	
	
	protected void conversionFail(String reason) throws IOException {
		// Always throws, so no code after a call to it runs; an empty reason leaves the message
		// ending "failed. ".
		throw new IOException("Platform conversion failed. " + reason);
	}

	protected void conversionFail() throws IOException {
		conversionFail("");
	}	

	
	@Override
	public void close() {
		// The temp package and the whole temp folder, including the conversion output, are deleted
		// here.
		m_airPackager.close();
		if (m_airFileTemp != null) {
			m_airFileTemp.delete();
		}
		if (getTempFile() != null) {
			Utils.deleteAll(getTempFile());
		}
	}
	

	
	private AIRPackager m_airPackager;
	/**
	 * Non-null only when createPackage built the package itself; close and the conversion error
	 * branch check it.
	 */
	private File m_airFileTemp = null;
	protected File m_conversionOutput = null;
	protected String m_appName;

	@Override
	public void setOutput(File output) throws FileNotFoundException, IOException {
		super.setOutput(output);
		
		// The temp folder is set up here, so getTempFile is only usable after setOutput.
		initTempFolder("adt");
	}
	
	@Override
	public void addSourceWithRoot(File source, File root) {
		// All package inputs go straight to the inner packager, which builds the package used for
		// conversion.
		m_airPackager.addSourceWithRoot(source, root);
	}

	@Override
	public void addSourceWithPath(File source, String path) {
		m_airPackager.addSourceWithPath(source, path);
	}

	@Override
	public void setAIRIFile(File intermediate) {
		m_airPackager.setAIRIFile(intermediate);
	}

	@Override
	public void setDescriptor(File descriptorFile) {
		m_airPackager.setDescriptor(descriptorFile);
	}
	
	@Override
	protected void setDebug(boolean debug) {
		m_airPackager.setDebug(debug);
	}

	@Override
	public void setPrivateKey(PrivateKey key) {
		m_airPackager.setPrivateKey(key);
	}

	@Override
	public void setCertificateChain(Certificate[] certchain)
	throws CertificateException {
		m_airPackager.setCertificateChain(certchain);
	}

	@Override
	public void setSignerCertificate(Certificate cert) throws CertificateException {
		m_airPackager.setSignerCertificate(cert);
	}
	
	@Override
	public void setTimestampURL(String url) {
		m_airPackager.setTimestampURL(url);
	}
}
