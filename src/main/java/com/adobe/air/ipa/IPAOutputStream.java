package com.adobe.air.ipa;

import com.adobe.air.ADTOutputStream;
import com.adobe.air.Descriptor;
import com.adobe.air.InvalidInputException;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;
import com.adobe.ucf.CodeSigner;
import com.adobe.ucf.UCFOutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;

/**
 * This class is responsible for creating an IPA
 */
public class IPAOutputStream extends ADTOutputStream
{
	/**
	 * Inner class for dealing with zipping folders.
	 */
	private class EmptyInputStream extends InputStream
	{
		/**
		 * Returns end of stream on the first read, so each folder entry gets zero bytes of
		 * content.
		 */
		@Override
		public int read() throws IOException
		{
			return -1;
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// OutputStream data
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * The filenames of some other files required to be in the IPA that we use
	 * in IPA-specific overrides of addFile()
	 */
	protected static final String CODE_RESOURCES_LINK = "CodeResources";
	protected static final String MAIN_WINDOW_NIB = "MainWindow.nib";
	protected static final String RESOURCE_RULES_PLIST = "ResourceRules.plist";
	protected static final String INFO_PLIST = "Info.plist";
	/**
	 * This is also the text stored in the CodeResources entry, so the signatures path and that
	 * entry's content change together.
	 */
	protected static final String SIGNATURES_PATH = "_CodeSignature/CodeResources";

	/**
	 * File path to the AOT files within the SDK
	 */
	protected static final String AOT_SDK_FOLDER_NAME = "lib/aot";

	protected static final String APP_CONTENT_PATH = "appContent/";

	/**
	 * The various modes for packaging this as an IPA
	 */
	private String m_configType = "ipa-app-store";

	/**
	 * Provided by the SDK user. We need this for profile name and embedding.
	 */
	private File m_mobileProvisionProfile = null;

	/**
	 * Fields that will be set by the IPAPackager as needed by the packaging
	 * configuration
	 */
	private boolean m_compressSWF = false;

	/**
	 * Verbose mode
	 */
	private boolean m_verbose = false;

	/**
	 * Whether or not debugger has to be enabled
	 */
	private boolean m_debugger = false;

	/**
	 * AOT optimization level.
	 */
	private String m_optimizeLevel = null;

	/**
	 * Folders already added to the package
	 */
	private Set<String> m_addedFolders = new HashSet<String>();

	/**
	 * Temporary executable created from AOTCompiler
	 */
	private File m_executable = null;

	/**
	 * Returns the class that is used to sign and verify application packages.
	 * @return a CodeSigner or subclass
	 */
	@Override
	protected CodeSigner getCodeSigner()
	{
		// processBytes and finalizeSig cast the signer to IPASigner, so whatever is returned here
		// must stay an IPASigner.
		return new IPASigner();
	}

	/**
	 * Plus IPA-specific files
	 */
	@Override
	public void addDescriptor(Descriptor descriptor, boolean sign) throws IOException
	{
		// The IPA files added below read m_descriptor, so the base descriptor handling runs first.
		super.addDescriptor(descriptor, sign);
		addInfoPlist();
		addResourceRulesPlist();
		addCodeResources();
		addMainWindowNib();
	}

	/**
	 * This is not part of the IPA package.
	 */
	@Override
	public void addHashFile(String path) throws IOException
	{
		// Do nothing.
	}

	/**
	 * The mimetype file isn't a part of the IPA.
	 */
	@Override
	public void addMimeTypeFile(String mimeType, boolean addToSignature) throws IOException
	{
	}

	/**
	 * Override of the ADTOutputStream (UCFOutputStream) addDescriptorFromZipEntry(). This needs IPA-specific validation
	 */
	@Override
	public void addDescriptorFromZipEntry(ZipEntry entry, InputStream is) throws IOException
	{
		addDescriptor(new Descriptor(is), true);
		// Runs after the descriptor and the IPA files have been added, so m_descriptor is
		// populated when it is validated.
		m_descriptor.validateForIPAPackaging();
	}

	/**
	 * Override of the ADTOutputStream (UCFOutputStream) addIconFromZipEntry(). This needs IPA-specific validation
	 * Need special handling for iTunesArtwork and the bundle icons.
	 */
	@Override
	public void addIconFromZipEntry(ZipEntry entry, InputStream is, long permissions) throws IOException
	{
		m_descriptor.validateIcon(is, entry.getName(), false);
		// Validation consumes the stream, so it must support reset back to its start before the
		// bytes are read again.
		is.reset();

		// the special icons are added before the file itself
		addSpecialIcon(is, entry.getName());
		// Rewind again so the file entry itself gets the full icon bytes.
		is.reset();

		// this will add the file from the stream
		addFileFromZipEntry(entry, is, permissions);
	}

	/**
	 * Override of the ADTOutputStream (UCFOutputStream) addInitialContentFromZipEntry(). This needs IPA-specific compiling
	 */
	@Override
	public void addInitialContentFromZipEntry(ZipEntry entry, InputStream is, long permissions) throws IOException
	{
		// Preverify the initial content
		m_descriptor.validateInitialContent(is, false);
		// Validation read the stream, so it is rewound before compiling.
		is.reset();
		addInitialContent(is);
	}

	/**
	 * Overridden to compile the initial content and to add the special icons to the package.
	 */
	@Override
	public void addFile(File inputFile, String filePath, boolean addToSignature) throws IOException
	{
		InputStream is = new FileInputStream(inputFile);

		try
		{
			// The initial content is AOT-compiled into the executable instead of being stored under
			// its own path.
			if (filePath.equals(m_descriptor.initialContent()))
			{
				addInitialContent(is);
			}
			else
			{
				// Assuming we aren't talking about an icon, this
				// will do nothing. If we _are_ talking about an icon
				// this will ensure that we generate the appropriate files
				// (such as iTunesArtwork and the app bundle icons).
				addSpecialIcon(is, filePath);

				super.addFile(inputFile, filePath, addToSignature);
			}
		}
		finally
		{
			is.close();
		}
	}

	/**
	 * Special Icon handling to ensure we get the correct icons. Icons of certain sizes are also added under the names the bundle expects.
	 */
	private void addSpecialIcon(InputStream is, String filePath) throws IOException
	{
		// We need to handle the specially flagged icons by adding an iTunesArtwork icon and icons that are necessary for the bundle.
		final boolean ACTUALLY_ADD_FILE = true;
		// iTunesArtwork is added for every configuration except ipa-app-store. The name check
		// stops the same entry being added twice when the icon is already at that path.
		if (!m_configType.equals("ipa-app-store") && filePath.equals(m_descriptor.getIcon(512)) && !filePath.equals("iTunesArtwork"))
		{
			// if the icon is 512 and not in package root name iTunesArtwork
			// we add on an additional icon for the iTunesArt
			addFileFromStream("iTunesArtwork", is, DEFAULT_FILE_PERMISSONS, ACTUALLY_ADD_FILE);
		}

		if (filePath.equals(m_descriptor.getIcon(57)) && !filePath.equals("Icon.png"))
		{
			// if the icon is defined in the descriptor as 57x57 but not named Icon.png
			// bundle as Icon.png
			addFileFromStream("Icon.png", is, DEFAULT_FILE_PERMISSONS, ACTUALLY_ADD_FILE);
		}

		if (filePath.equals(m_descriptor.getIcon(29)) && !filePath.equals("Icon-Small.png"))
		{
			// if the icon is 29x29 and not named Icon-Small.png
			// bundle as Icon-Small.png
			addFileFromStream("Icon-Small.png", is, DEFAULT_FILE_PERMISSONS, ACTUALLY_ADD_FILE);
		}

	}

	private void addInitialContent(InputStream is) throws IOException
	{

		try
		{
			// If no optimize level was set via the command line, we will
			// set a default for ad-hoc and app-store builds. Since the user
			// may explicitly set the optimize level to 0, we check against
			// null instead of 0.
			if (m_optimizeLevel == null && (m_configType.equals("ipa-ad-hoc") || m_configType.equals("ipa-app-store")))
			{
				// Only ad-hoc and app-store get this default; ipa-test and ipa-debug keep null
				// unless a level was set.
				m_optimizeLevel = "3";
			}

			// Get AOT objects and compile
			AOTCompiler compiler =
				new AOTCompiler("arm", is, getAOTSDKDir().getAbsolutePath(), outputDir.getAbsolutePath(), m_optimizeLevel, m_verbose, m_compressSWF,
					m_debugger);

			// Add Listener
			if (m_listener != null)
			{
				compiler.setListener(m_listener);
			}

			// Create the Mac Binary
			compiler.GenerateMacBinary(m_configType.equals("ipa-debug"));
			// finalizeSig signs, adds and deletes this file, so the initial content must be
			// compiled before finalizeSig runs.
			m_executable = compiler.getExecutable();
		}
		catch (InvalidInputException e)
		{
			// Rethrown unchanged so callers keep the specific error type instead of the generic
			// IOException below.
			throw e;
		}
		catch (SDKDamagedException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Only the message survives the wrapping; the original exception is not attached as
			// the cause.
			throw new IOException("Error:" + e.getMessage());
		}
	}

	private File getAOTSDKDir() throws IOException
	{
		// Resolves lib/aot against the parent of the SDK lib dir; for a lib dir of /sdk/lib this
		// gives /sdk/lib/aot.
		return new File(Utils.getSDKLibDir().getParentFile(), AOT_SDK_FOLDER_NAME);
	}

	/**
	 * Create and add the Info.plist to the package
	 */
	public void addInfoPlist() throws IOException
	{
		InfoPlist info = new InfoPlist();
		info.setName(m_descriptor.name());
		info.setExecutable(m_descriptor.filename());
		info.setIdentifier(m_descriptor.id());
		info.setFullscreen(m_descriptor.fullscreen());
		info.setInitialWindowTitle(m_descriptor.initialWindowTitle());
		info.setVersion(m_descriptor.version());
		info.setVisible(m_descriptor.visible());
		info.setInfoAdditions(m_descriptor.infoAdditions());
		info.setAspectRatio(m_descriptor.aspectRatio());
		info.setAutoOrients(m_descriptor.autoOrients());
		info.setRenderMode(m_descriptor.renderMode());

		// Stored as UTF-8 bytes; processBytes routes this path's bytes into the IPASigner
		// Info.plist digest.
		addData(info.getXML().getBytes("UTF-8"), INFO_PLIST, new Date(), false, true);
	}

	/**
	 * Add the dummy MainWindow.nib to the package
	 */
	public void addMainWindowNib() throws IOException, SDKDamagedException
	{
		// The nib comes from <AOT dir>/lib; if it is absent, packaging stops with
		// SDKDamagedException.
		File nibFile = new File(new File(getAOTSDKDir(), "lib"), MAIN_WINDOW_NIB);
		if (!nibFile.exists())
		{
			throw new SDKDamagedException(MAIN_WINDOW_NIB);
		}

		addFile(nibFile, MAIN_WINDOW_NIB, true, DEFAULT_FILE_PERMISSONS);
	}

	/**
	 * Add the ResourceRules.plist to the package
	 */
	public void addResourceRulesPlist() throws IOException
	{
		addFileFromResource(RESOURCE_RULES_PLIST, false);
	}

	private void addFileFromResource(String fileName, boolean addToSignature) throws IOException
	{
		// getResourceAsStream looks the name up relative to this class's package and yields null
		// if it is not there.
		addFileFromStream(fileName, this.getClass().getResourceAsStream(fileName), DEFAULT_FILE_PERMISSONS, addToSignature);
	}

	/**
	 * Add the CodeResources to the package
	 */
	public void addCodeResources() throws IOException
	{
		// The content is the signatures path text, written with symlink permissions and kept out
		// of the signature.
		InputStream linkInputStream = new ByteArrayInputStream(SIGNATURES_PATH.getBytes());
		addFileFromStream(CODE_RESOURCES_LINK, linkInputStream, SYMLINK_FILE_PERMISSIONS, false);
	}

	@Override
	protected String getSignaturesPath()
	{
		return SIGNATURES_PATH;
	}

	/**
	 * Overridden to add an entry for each parent folder of the record that
	 * hasn't been added yet, before the record itself.
	 */
	@Override
	protected void addFile(UCFOutputStream.FileRecord currentRecord, InputStream is, boolean addToSignature, boolean forceNoCompression) throws IOException
	{
		// The last component is the file itself, so the loop only adds parents; "a/b/c.png" adds
		// "a/" and "a/b/" once each. split drops trailing empty strings, so "a/b/" only adds "a/".
		String[] pathComponents = currentRecord.path.split("/");
		String path = "";

		// build up the parent folders of the record
		for (int i = 0; i < pathComponents.length - 1; ++i)
		{
			// add all folders to the package, if we haven't already done so
			path += pathComponents[i] + "/";

			if (!m_addedFolders.contains(path))
			{
				// Copies the current record, then marks the copy as an empty, unsigned folder
				// entry.
				UCFOutputStream.FileRecord parentFolder = new UCFOutputStream.FileRecord(currentRecord);
				parentFolder.path = path;
				parentFolder.size = 0;
				parentFolder.permissions = FOLDER_FILE_PERMISSIONS;
				super.addFile(parentFolder, new EmptyInputStream(), false, false);
				m_addedFolders.add(path);
			}
		}

		super.addFile(currentRecord, is, addToSignature, forceNoCompression);
	}

	/**
	 * Overriden for IPA specific path. All IPA content must be inside the application name
	 * suffixed by .app folder
	 */
	@Override
	protected String getZipPath(String relPath)
	{
		// For filename "MyApp" and relPath "Icon.png" this gives "Payload/MyApp.app/Icon.png".
		return "Payload/" + m_descriptor.filename() + ".app/" + relPath;
	}

	/**
	 * Only Info.plist and the signatures file feed the IPASigner digests; bytes of every other
	 * path are ignored here.
	 */
	@Override
	protected void processBytes(String filePath, byte[] buffer, int bytesRead)
	{
		// override the digest only if the file path is info.plist
		if (filePath.equals(INFO_PLIST))
		{
			((IPASigner) codeSigner).updateInfoPlistDigest(buffer, bytesRead);
		}
		// the file path is code resources
		else if (filePath.equals(SIGNATURES_PATH))
		{
			((IPASigner) codeSigner).updateCodeResourcesDigest(buffer, bytesRead);
		}
	}

	// The following apply only to the IPA target.

	@Override
	protected short versionMadeBy(UCFOutputStream.FileRecord r)
	{
		// High byte 3 indicates FS_UNIX, low byte is the zip spec version.
		return 0x0317;
	}

	@Override
	protected short getLFExtraFieldLength()
	{
		return 21;
	}

	@Override
	protected void writeLFExtraField(UCFOutputStream.FileRecord r) throws IOException
	{
		os.writeShort(0x5455); // the extended timestamp field ID,
		// which zip seems to love.
		os.writeShort(9); // remaining size of this field
		os.writeByte(3); // flag: the remaining three time fields are
		// present
		os.writeLong(r.lastModifiedUnixTime);
		os.writeLong(r.lastModifiedUnixTime);
		os.writeShort(0x7875); // the unix exf, which is useful, and which zip
		// seems to love
		os.writeShort(4); // remaining size of this field
		os.writeShort(203); // we'll claim all Unix/Linux/OS-X-compatible
		// permissions
		os.writeShort(0); // uid and gid length
	}

	@Override
	protected short getCDExtraFieldLength()
	{
		return 13;
	}

	@Override
	protected void writeCDExtraField(UCFOutputStream.FileRecord r) throws IOException
	{
		os.writeShort(0x5455); // extended timestamp field ID
		os.writeShort(5); // size of field
		os.writeByte(3); // indicates mtime present
		os.writeLong(r.lastModifiedUnixTime);
		os.writeShort(0x7875); // the unix exf, which is useful, and which zip
		// seems to love
		os.writeShort(0); // no uid and gid
	}

	@Override
	public void finalizeSig() throws IOException, GeneralSecurityException,
			InvalidInputException
	{
		// The profile is checked before any signer state is set, so a missing profile fails
		// without touching the signer.
		if (m_mobileProvisionProfile == null)
		{
			throw new InvalidInputException("Mobile provisioning profile not specified.");
		}

		((IPASigner) this.codeSigner).setAppIdentifier(m_descriptor.id());
		((IPASigner) this.codeSigner).setMobileProvisioningProfile(this.m_mobileProvisionProfile);
		((IPASigner) this.codeSigner).setMachoFile(this.m_executable);
		// The signer gets the app id, profile and executable before the base signature is
		// finalized.
		super.finalizeSig();
		
		// sign the macho file and add it to the ZIP.
		((IPASigner) this.codeSigner).signMacho();
		// The Mach-O is signed after the base signature and added outside the signature with
		// executable permissions. The temporary file is then deleted, so this must run only once
		// per package.
		addFile(m_executable, m_descriptor.filename(), false, EXECUTABLE_FILE_PERMISSIONS);
		m_executable.delete();
	}

	/**
	 * Sets the optimization level
	 * 
	 * @param optLevel
	 */
	public void setOptimizeLevel(String optLevel)
	{
		m_optimizeLevel = optLevel;
	}

	/**
	 * All files get the default file permissions
	 */
	@Override
	protected long determineFilePermissions(File file) 
	{
		return DEFAULT_FILE_PERMISSONS;
	}

	/**
	 * Sets the verbose flag
	 * @param verboseFlag
	 */
	public void setVerbose(boolean verboseFlag)
	{
		m_verbose = verboseFlag;
	}

	/**
	 * Set the compress SWF flag
	 * 
	 * @param compressSWFFlag
	 */
	public void setCompressSWF(boolean compressSWFFlag)
	{
		m_compressSWF = compressSWFFlag;
	}

	/**
	 * Set the debugger flag, the default value is false
	 */
	public void setDebugger(boolean debuggerFlag)
	{
		m_debugger = debuggerFlag;
	}

	/**
	 * Used to set provisioning profile information
	 * 
	 * @param mobileProvisionProfile
	 */
	public void setMobileProvisioningProfile(File mobileProvisionProfile)
	{
		m_mobileProvisionProfile = mobileProvisionProfile;
	}

	/**
	 * Sets the Configuration type
	 */
	public void setPackageConfiguration(String configType)
	{
		// The assert only runs when assertions are enabled; otherwise any string is stored.
		assert (configType.equals("ipa-test") || configType.equals("ipa-debug") || configType.equals("ipa-app-store") || configType.equals("ipa-ad-hoc"));

		if (configType.equals("ipa-debug"))
		{
			// Setting ipa-debug forces the debugger on, but a later setDebugger(false) turns it
			// off again, so call order matters.
			m_debugger = true;
		}

		m_configType = configType;
	}
}
