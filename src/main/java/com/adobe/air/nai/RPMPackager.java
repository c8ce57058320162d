/*
 * Produces the final package by moving the converter's output file to the output path, replacing
 * any existing file. Assembly, both signing steps and finalizing do nothing here.
 */
package com.adobe.air.nai;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class RPMPackager extends NativePackager
{
	public RPMPackager()
	{
	}

	
	@Override
	protected void createFinalPackage() throws IOException
	{
		if (getOutput() == null) {
			throw new IllegalStateException("output not set");
		}
		// Files.move throws on failure rather than returning false, so a missing conversion output
		// halts packaging here.
		Files.move(m_conversionOutput.toPath(), getOutput().toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	protected void signFinalPackage() {
		// do nothing
	}
	
	@Override
	protected void signInternalFiles() {
		// do nothing
	}
	
	@Override
	protected String getPlatformConverterName() {
		return NativePackager.ENTRYPOINT_NAME;
	}


	@Override
	protected void assembleInternalFiles() throws IOException{
		//do nothing		
	}

	@Override
	protected String getFilename() throws IOException{
		// The name is the conversion output's file name, so the null descriptor below is not used
		// by the base class's getFilename.
		return m_conversionOutput.getName();
	}


	@Override
	protected File getDescriptorFileFromConversionOutput() {
		return null;
	}


	@Override
	protected void finalizePackage() throws IOException{
		//do nothing
	}

}
