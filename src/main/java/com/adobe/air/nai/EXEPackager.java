/*
 * Builds a self-extracting executable installer. Assembly copies the bootstrapper as "Install
 * <app>.exe" and writes a .launch file naming it. createFinalPackage zips the installer, the
 * .launch file and the converted app folder, then writes sea.exe followed by that zip into
 * temp.exe, which finalizePackage copies to the output. When signing options are set, setup.msi
 * and <app>.exe inside the conversion output are signed before zipping, and temp.exe after, each
 * by running nais.exe with the options as positional arguments.
 */
package com.adobe.air.nai;

import com.adobe.air.ADTException;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;
import com.adobe.ucf.UCF;
import com.adobe.ucf.UCFOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

public class EXEPackager extends NativePackager{
	

	/**
	 * Set by createFinalPackage and read by signFinalPackage and finalizePackage, so those two
	 * must run after it.
	 */
	private File m_tempExecutable;
	
	/**
	 * Set by assembleInternalFiles and zipped by createFinalPackage, which therefore must follow
	 * assembly.
	 */
	private File m_installApp; 
	private File m_launch; 
	
	@Override
	public void setNativeSigningOptions(final UCF.SigningOptions options){
		// The caller's options object is stored and changed in place, not copied.
		m_nativeSigningOptions = options;
		// Two quote characters fill each missing option, so every option still takes its fixed
		// slot in the nais.exe argument list instead of shifting later arguments.
		String noParam = "\"\"";
		if (m_nativeSigningOptions.storeType == null) m_nativeSigningOptions.storeType = noParam;
		if (m_nativeSigningOptions.keyStoreFile == null) m_nativeSigningOptions.keyStoreFile = noParam;
		if (m_nativeSigningOptions.storePass == null) m_nativeSigningOptions.storePass = noParam;
		if (m_nativeSigningOptions.alias == null) m_nativeSigningOptions.alias = noParam;
		if (m_nativeSigningOptions.providerName == null) m_nativeSigningOptions.providerName = noParam;
		if (m_nativeSigningOptions.keyPass == null) m_nativeSigningOptions.keyPass = noParam;
		if (m_nativeSigningOptions.timestampURL == null) m_nativeSigningOptions.timestampURL = noParam;
	}
	
	@Override
		protected void assembleInternalFiles() throws IOException, SDKDamagedException{
		
		File bootstrapper = new File(getNAISDKLibDir(), "naib.exe");
		
		if (!bootstrapper.exists()) throw new SDKDamagedException(bootstrapper.getPath());

		// call the installer "Install MyApp"
		m_installApp = new File(getTempFile(), "Install " + m_appName + ".exe").getCanonicalFile();
		Utils.copyTo(bootstrapper, m_installApp);
	
		m_launch = new File(getTempFile(), ".launch");
		OutputStream launchOut = new FileOutputStream(m_launch); // it's in the zip root, must just be the name of the install
		// Only the installer's bare file name is written, as UTF-8 with no newline.
		launchOut.write(m_installApp.getName().getBytes("UTF-8"));
		launchOut.close();
	}

		
	@Override
		protected void signInternalFiles() throws IOException, SDKDamagedException, GeneralSecurityException{
		// first sign MSI
	
		File msi = new File(m_conversionOutput, "setup.msi");
		// These are signed inside the conversion output before createFinalPackage zips it, so the
		// archive holds the signed copies.
		signFile(msi);
		
		// then the app .exe
		File appEntry = new File(m_conversionOutput, m_appName + ".exe").getCanonicalFile();
		signFile(appEntry);
	}

	@Override
		protected void createFinalPackage() throws IOException, SDKDamagedException
	{
		File zip = new File(getTempFile(), "temp.zip");
		UCFOutputStream zipOut = new UCFOutputStream();
		zipOut.setOutput(zip);
		// The installer and .launch are zip root entries, and the app tree goes under a folder
		// named after the app.
		addToZip(zipOut, m_installApp, m_installApp.getName());
		addToZip(zipOut, m_launch, m_launch.getName());
		addToZip(zipOut, m_conversionOutput, m_appName);
		zipOut.close();
	
	
		// tack them together
		
		File sea = new File(getNAISDKLibDir(), "sea.exe");
		
		if (!sea.exists()) {
		    throw new SDKDamagedException(sea.getPath());
		}
	
		m_tempExecutable = new File(getTempFile(), "temp.exe");
		OutputStream installerOut = new FileOutputStream(m_tempExecutable);
		InputStream seaIn = new FileInputStream(sea);
		// The installer is the stub's bytes followed directly by the zip's bytes, written through
		// one stream.
		Utils.copyTo(seaIn, installerOut);
		seaIn.close();
		InputStream zipIn = new FileInputStream(zip);
		Utils.copyTo(zipIn, installerOut);
		zipIn.close();
		installerOut.close();
	}

	@Override
	protected void signFinalPackage() throws IOException, SDKDamagedException, GeneralSecurityException{
		
		if (!m_tempExecutable.exists()) {
		    throw new IllegalStateException("File " + m_tempExecutable + " failed to generate");
		}
	
		signFile(m_tempExecutable);
	}

	@Override
	protected void finalizePackage() throws IOException{
		// A copy, not a move; temp.exe goes away when close deletes the temp folder.
		Utils.copyTo(m_tempExecutable, getOutput());
	}
		
	/**
	 * Sign a single file to be installed
	 * 
	 * @param fileToSign the file to sign
	 * @throws IOException
	 * @throws SDKDamagedException
	 * @throws GeneralSecurityException
	 */
	private void signFile(File fileToSign) throws IOException, SDKDamagedException, GeneralSecurityException {
	
		File signer = new File(getNAISDKBinDir(), "nais.exe");
		if (!signer.exists()) {
			throw new SDKDamagedException("lib/" + signer.getName());
		}
	
		if (!fileToSign.exists()) {
			throw new IOException("Missing " + fileToSign.getName());
		}
		
		try {
			 // Arguments go in a fixed order: seven signing options, then the absolute path of the
			 // file to sign.
			 Process signing = new ProcessBuilder(signer.getAbsolutePath(), m_nativeSigningOptions.storeType,
					 m_nativeSigningOptions.keyStoreFile, m_nativeSigningOptions.storePass,
					 m_nativeSigningOptions.alias, m_nativeSigningOptions.providerName,
					 m_nativeSigningOptions.keyPass, m_nativeSigningOptions.timestampURL,
					 fileToSign.getAbsolutePath()).start();
			 
			 Utils.consumeOutput(signing);
			 
			 signing.waitFor();
	
			 // Exit codes 7 to 10 become ADTExceptions carrying that code, 2 becomes an
			 // IllegalStateException, and any other non-zero code gives a generic failure with
			 // code 9.
			 switch (signing.exitValue()) {
			 case 0:
				 break;
			 case 2:
				 throw new IllegalStateException("NAIS wasn't invoked properly");
			 case 9:
				 throw new ADTException("Certificate in " + m_nativeSigningOptions.keyStoreFile +
						 " could not be used to sign " + fileToSign.getName(), 9);
			 case 8:
				 throw new ADTException("Certificate in " + m_nativeSigningOptions.keyStoreFile +
						 " is invalid", 8);
			 case 7:
				 throw new ADTException("Certificate in " + m_nativeSigningOptions.keyStoreFile +
						 " could not be accessed", 7);
			 case 10:
				 throw new ADTException("Could not apply timestamp to " + fileToSign.getName(), 10);
			 default:
				 throw new ADTException("Signing " + fileToSign.getName() + " failed", 9);
			 }
	
		} catch (InterruptedException e) {
			// An interrupted wait is reported as a signing failure for that file.
			throw new GeneralSecurityException("Failed to sign " + fileToSign.getName());
		}
	}
	
	@Override
	protected String getPlatformConverterName() { 
		// The Windows converter is the shared entry-point name with .exe added.
		return NativePackager.ENTRYPOINT_NAME + ".exe"; 
	}
	
	/**
	 * add a file or a directory (and its children) to a zip file, with the given path as their root
	 */
	private void addToZip(UCFOutputStream out, File source, String path) throws IOException {
		
		// Missing or unreadable entries are skipped without error.
		if (!source.exists() || !source.canRead()) return;
		
		if (source.isDirectory()) {
			// Child paths are joined with "/": with path MyApp and a child bin holding a.dll, the
			// entry becomes MyApp/bin/a.dll.
			File[] children = source.listFiles();
			for (File child : children) {
				addToZip(out, child, path + "/" + child.getName());
			}
		} else {
			out.addFile(source, path, false);
		}
	}

	@Override
	protected File getDescriptorFileFromConversionOutput() {
		// The descriptor sits at META-INF/AIR/application.xml directly under the conversion output
		// folder.
		return new File(m_conversionOutput, "META-INF/AIR/application.xml");
	}
}
