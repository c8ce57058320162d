/*
 * Produces the final package by moving the converter's output file to the output path, replacing
 * any file already there. Assembly, both signing steps and finalizing do nothing here.
 */
package com.adobe.air.nai;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DEBPackager extends NativePackager
{
	public DEBPackager()
	{
	}
	@Override
	protected void createFinalPackage() throws IOException
	{
		if (getOutput() == null) {
			throw new IllegalStateException("output not set");
		}
		// Files.move fails with an exception rather than returning false, so a missing conversion
		// output stops packaging at this step.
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
	protected void assembleInternalFiles() throws IOException{
		//do nothing
	}

	@Override
	protected String getFilename() throws IOException{
		// The package name comes from the conversion output's file name, so the null descriptor
		// below is never handed to a Descriptor by the base class.
		return m_conversionOutput.getName();
	}

	@Override
	protected String getPlatformConverterName() {
		return NativePackager.ENTRYPOINT_NAME;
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
