package com.adobe.air;

import com.adobe.ucf.UCFOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.zip.ZipEntry;

/**
 * AIROutputStream captures most behavior of ADTOutputStream and hashes files.
 */
public class AIROutputStream extends ADTOutputStream {

	private boolean m_nativeMode = false;

	/**
	 * Constructs an AIROutputStream.
	 */
	public AIROutputStream() {
		try {
			// Every byte passed to processBytes goes into this digest, and its length (32 bytes
			// for SHA-256) sets the size of the hash placeholder.
			hashDigest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("SHA-256 digest algorithm not available");
		}
	}

	/**
	 * Create placeholder entry for a hash file.
	 */
	public void addHashFile(String path) throws IOException {
		// The unsigned hash value made up of 0's. Needs to be written first, with exact
		// alignment as the real digest. After everything is written, this is seeked back to
		// and the hash is replaced.
		int size = hashDigest.getDigestLength();
		hashFileRecord = new UCFOutputStream.FileRecord(new Date());
		hashFileRecord.path = path;
		// The header offset is kept so beforeClose can seek back here and rewrite this entry once
		// the digest is known.
		hashFileRecord.lfhOffset = raf.getFilePointer();
		hashFileRecord.size = size;
		hashFileRecord.compressedSize = size;
		hashFileRecord.permissions = DEFAULT_FILE_PERMISSONS;

		byte[] lfh = getLocalFileHeader(hashFileRecord);
		raf.write(lfh);
		raf.write(new byte[size]);

		files.add(hashFileRecord);
	}

	/** 
	 * Add the application descriptor.
	 * Sets the m_descriptor member.
	 */
	public void addDescriptor(Descriptor descriptor, boolean sign) throws IOException {
		super.addDescriptor(descriptor, sign);
		addData(descriptor.getBytes(), "META-INF/AIR/application.xml", new Date(), sign, /*isJPEG*/false);
	}

	/**
	 * Add an empty debug file.
	 */
	public void addDebugFile(String path, boolean addToSignature) throws IOException {
		final int SIZE = 0;
		byte[] data = new byte[SIZE];
		UCFOutputStream.FileRecord record = new UCFOutputStream.FileRecord(new Date());
		record.path = path;
		record.size = data.length;
		InputStream fis = new ByteArrayInputStream(data);
		addFile(record, fis, addToSignature, /*isJPEG*/false);
	}

	/**
	 * Adds the descriptor from a zip entry and validates it's legality for AIR.
	 */
	public void addDescriptorFromZipEntry(ZipEntry entry, InputStream data) throws IOException {
		addDescriptor(new Descriptor(data), true); // sign
		if (m_nativeMode) {
			m_descriptor.validateForNativePackaging();
		} else {
			m_descriptor.validateForAIRPackaging();
		}
	}

	/**
	 * Adds an icon and validates it.
	 */
	public void addIconFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException {
		m_descriptor.validateIcon(data, entry.getName(), false);
		// validateIcon consumes the stream, so it is rewound before copying. The caller's stream
		// must support reset from its start.
		data.reset();
		addFileFromZipEntry(entry, data, permissions);
	}

	/**
	 * Adds initial content and validates it.
	 */
	public void addInitialContentFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException {
		m_descriptor.validateInitialContent(data, true);
		data.reset();
		addFileFromZipEntry(entry, data, permissions);
	}

	protected void beforeClose() throws IOException {
		if (hashFileRecord != null) {
			// The placeholder header was written before the digest existed, so its CRC is computed
			// now over the final digest bytes.
			byte[] digest = hashDigest.digest();
			crc.reset();
			crc.update(digest);
			hashFileRecord.crc32 = crc.getValue();
			raf.seek(hashFileRecord.lfhOffset);

			// Must write LFH so the CRC value may be set 
			os.reset();
			os.writeLong(0x04034b50);
			writeCommonHeaderBlock(hashFileRecord);
			os.writeShort(getLFExtraFieldLength());
			os.writeString(hashFileRecord.path);
			writeLFExtraField(hashFileRecord);

			byte[] lfh = os.getBytes();
			raf.write(lfh);
			raf.write(digest);
		}
	}

	/**
	 * Updates the hash with the given bytes.
	 */
	protected void processBytes(String path, byte[] bytes, int numBytes) {
		// Only the first numBytes of the buffer are hashed. The path is not part of the hash.
		hashDigest.update(bytes, 0, numBytes);
	}

	public void setNativeMode(boolean mode) {
		m_nativeMode = mode;
	}

	private UCFOutputStream.FileRecord hashFileRecord; // Placeholder entry rewritten with the digest on close
	private MessageDigest hashDigest;

}
