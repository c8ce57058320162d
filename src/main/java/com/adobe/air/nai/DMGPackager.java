/*
 * Builds a disk-image installer from the converted app. Assembly moves the conversion output into
 * the temp folder under the app name. It then makes an "Install <app>" bundle by copying the
 * bootstrapper bundle's Contents, renaming its executable and bundle name, and moving the
 * converted app into its Resources. createFinalPackage runs hdiutil twice: first it makes a hybrid
 * HFS image of the temp folder, then it converts that image to a compressed one that replaces the
 * output.
 */
package com.adobe.air.nai;

import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;

public class DMGPackager extends NativePackager{
	
	// PRE: we have m_conversionOutput from our superclass

	// we'll have to move the thing that the conversion put in there
	// and add the installer into that directory
	public DMGPackager()
	{
	}

	@Override
	protected void assembleInternalFiles() throws IOException, SDKDamagedException {
		
		// The field is reassigned so later steps use the moved location; renameTo's result is not
		// checked, and a failed move is caught only by the exists check at the end of this method.
		File conversionOutputMoved = new File(getTempFile(), m_appName);
		m_conversionOutput.renameTo(conversionOutputMoved);
		m_conversionOutput = conversionOutputMoved;
	
		// make install app
		File bootstrapper = new File(getNAISDKLibDir(), "naib.app");
		if (!bootstrapper.exists()) {
		    throw new SDKDamagedException(bootstrapper.getPath());
		}
		
		File bootstrapperContents = new File(bootstrapper, "Contents");
		
		if (!bootstrapperContents.exists()) {
		    throw new SDKDamagedException("lib/" + bootstrapper.getName() + "/Contents");
		}
		
		// call the installer "Install MyApp"
		String installAppName = "Install " + m_appName;
		File installApp = new File(getTempFile(), installAppName + ".app");
		installApp.mkdir();
	
		// Because the source path has no trailing slash, rsync -a copies the Contents directory
		// itself, giving installApp/Contents/... with permissions kept.
		Process copy = new ProcessBuilder("rsync", "-a", 
										  bootstrapperContents.getPath(), 
										  installApp.getPath()).start();
		Utils.consumeOutput(copy);
		try {
		    copy.waitFor();
		} catch (InterruptedException e) {
		    // An interrupted wait is reported as an IOException, matching the method's declared
		    // failures.
		    throw new IOException("Copy Interrupted");
		}
		
		if (copy.exitValue() != 0) {
		    throw new IOException("Copy failed");
		}
	
		File naib = new File(installApp, "Contents/MacOS/naib");
		File executable = new File(installApp, "Contents/MacOS/" + installAppName);
		// The executable is renamed to match the bundle name that the Info.plist rewrite below
		// puts in place of naib.
		naib.renameTo(executable);
	
		// now fix Info.plist (replace naib with installAppName)
		File infoPlistOriginal = new File(bootstrapper, "Contents/Info.plist");
		File infoPlistNew = new File(installApp, "Contents/Info.plist").getCanonicalFile();
	
		// read the original
		FileInputStream infoPlistIn = new FileInputStream(infoPlistOriginal);
		// The plist is read from the bootstrapper, not from the copy. replaceFirst changes only
		// the first naib, and quoteReplacement keeps any $ or \ in the app name literal. For app
		// MyApp, the first naib becomes Install MyApp.
		String infoPlistText = new String(Utils.readIn(infoPlistIn), "UTF-8");
		infoPlistIn.close();
	
		// replace the bundle name
		infoPlistText = infoPlistText.replaceFirst("naib", Matcher.quoteReplacement(installAppName));
	
		// write the new
		FileOutputStream infoPlistOut = new FileOutputStream(infoPlistNew);
		// Writing through a new FileOutputStream overwrites the Info.plist that rsync copied into
		// the bundle.
		infoPlistOut.write(infoPlistText.getBytes("UTF-8"));
		infoPlistOut.close();
	
		// resources
		String appPath = "Contents/Resources/" + m_appName;
		File app = new File(installApp, appPath).getCanonicalFile();
		
		// The converted app ends up at Install <app>.app/Contents/Resources/<app>; the exists
		// check below is what reports a failed rename.
		m_conversionOutput.renameTo(app);
	
		if (!app.exists()) {
		    throw new IOException("Copy failed");
		}
	}

	@Override
	protected void signInternalFiles() {
		// do nothing
	}

	@Override
	protected void createFinalPackage() throws IOException {
		File tempDMG1 = null;
		File tempDMG2 = null;
	
		try {
		    // createTempFile reserves a unique name beside the output, and the file is deleted so
		    // that only its path serves as the base for a .dmg name.
		    File tempFile = File.createTempFile("dmg", null, getOutput().getAbsoluteFile().getParentFile());
		    tempFile.delete();
	
		    tempDMG1 = new File(tempFile.getAbsolutePath() + ".dmg");
	
		    // make the diskimage
		    
		    Process makeDMG = new ProcessBuilder("/usr/bin/hdiutil", "makehybrid", "-hfs",
			    "-hfs-volume-name", "Install " + m_appName, 
				"-hfs-openfolder", getTempFile().getAbsolutePath(),
				getTempFile().getAbsolutePath(),
				"-o", tempDMG1.getAbsolutePath()).start();
			// The volume is named "Install <app>", and its contents are the whole temp folder,
			// which holds the install bundle built by assembleInternalFiles.
			Utils.consumeOutput(makeDMG);
			makeDMG.waitFor();
			if (makeDMG.exitValue() != 0) {
				throw new IOException("DMG Creation failed");
			}
			
			tempFile = File.createTempFile("dmg", null, getOutput().getAbsoluteFile().getParentFile());
			tempFile.delete();
			
			tempDMG2 = new File(tempFile.getAbsolutePath() + ".dmg");
			
			// compress it
			Process compressDMG = new ProcessBuilder("/usr/bin/hdiutil", "convert", tempDMG1.getAbsolutePath(),
					"-format", "UDBZ", "-o", tempDMG2.getAbsolutePath()).start();
			// The convert step writes a second image in UDBZ, a bzip2-compressed read-only format,
			// leaving the first image for the finally block to remove.
			Utils.consumeOutput(compressDMG);
			compressDMG.waitFor();
			if (compressDMG.exitValue() != 0) {
				throw new IOException("DMG Creation failed");
			}
			
			// File.renameTo may not replace an existing target, so any existing output, even a
			// directory, is removed first.
			if (getOutput().exists()) {
			    Utils.deleteAll(getOutput());
			}
		    tempDMG2.renameTo(getOutput());
	
		} catch (InterruptedException e) {
		    throw new IOException("DMG Packaging interrupted");
		} finally {
		    // Both temporary images are deleted on every path; after a successful rename tempDMG2
		    // no longer exists, so its delete does nothing.
		    if (tempDMG1 != null) {
			tempDMG1.delete();
		    }
		    if (tempDMG2 != null) {
			tempDMG2.delete();
		    }
		}
	}

	@Override
	protected void signFinalPackage() {
		// do nothing
	}

	@Override
	protected void finalizePackage() throws IOException {
		// do nothing
	}

	@Override
	protected String getPlatformConverterName() {
		return NativePackager.ENTRYPOINT_NAME;
	}

	@Override
	protected File getDescriptorFileFromConversionOutput() {
		// The descriptor sits inside the converted app's Resources; this is read while
		// m_conversionOutput still points at the unmoved output.
		return new File(m_conversionOutput, "Contents/Resources/META-INF/AIR/application.xml");
	}
}
