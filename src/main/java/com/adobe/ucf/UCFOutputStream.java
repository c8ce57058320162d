/*
 * setOutput must be called before any entry is added, since every add writes through raf. The
 * signing setters are needed before close whenever an entry was added to the signature. Each entry
 * is streamed once: the local header is written with zero CRC and placeholder sizes, the data
 * follows, then the header is rewritten and the FileRecord kept in files. close() then appends the
 * signature file if needed, runs beforeClose(), writes a central directory record for each kept
 * FileRecord and writes the end record. One HeaderBuffer and one CRC32 are reused for every header
 * and entry, so calls must not overlap. Subclasses change names, extra fields, signer and byte
 * processing through the protected hooks.
 */
package com.adobe.ucf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes a zip package to a file. Entries go out one after the other; the local header of each is
 * written first and rewritten once its sizes and CRC are known. Files added to the signature are
 * digested into the code signer's manifest, and the signature file is added when the stream closes.
 */
public class UCFOutputStream implements ISigner
{
    /** Unix modes, stored in the central directory's external attributes. */
    public static final long DEFAULT_FILE_PERMISSONS = 0100644;
    /**
     * Octal modes: the high digits give the type (0120000 symbolic link, 040000 directory, 0100000
     * regular file), the low three the rwx bits.
     */
    public static final long SYMLINK_FILE_PERMISSIONS = 0120755;
    public static final long FOLDER_FILE_PERMISSIONS = 040755;
    public static final long EXECUTABLE_FILE_PERMISSIONS = 0100755;

    /**
     * The zip method codes written into each header.
     */
    private static final int STORED = 0;
    private static final int DEFLATED = 8;
    private static final String SIGNATURES_PATH = "META-INF/signatures.xml";

    /**
     * What the central directory needs to know of one entry. The path is the package-relative
     * path; getZipPath turns it into the name in the zip.
     */
    public static class FileRecord
    {
        public String path;
        /**
         * Where the local header starts, needed to rewrite it and to point the central directory
         * at it.
         */
        public long lfhOffset;
        public long size;
        public long compressedSize;
        public long permissions = DEFAULT_FILE_PERMISSONS;
        public long crc32;
        /**
         * Whole seconds; the division drops the milliseconds.
         */
        public long lastModifiedUnixTime;
        int method = STORED;

        public FileRecord(Date lastModified)
        {
            // lastModified must not be null.
            lastModifiedUnixTime = lastModified.getTime() / 1000;
        }

        public FileRecord(FileRecord other)
        {
            path = other.path;
            lfhOffset = other.lfhOffset;
            size = other.size;
            compressedSize = other.compressedSize;
            permissions = other.permissions;
            crc32 = other.crc32;
            lastModifiedUnixTime = other.lastModifiedUnixTime;
            method = other.method;
        }
    }

    /**
     * A little-endian buffer for building headers: writeLong writes 4 bytes, writeShort 2.
     */
    protected static class HeaderBuffer extends ByteArrayOutputStream
    {
        public void writeLong(long value)
        {
            // Low half first, so 0x04034b50 goes out as bytes 50 4b 03 04; only the low 32 bits of
            // value are kept.
            writeShort((int) value);
            writeShort((int) (value >> 16));
        }

        public void writeShort(int value)
        {
            // write(int) keeps the low 8 bits, so the shift supplies the second byte.
            write(value);
            write(value >> 8);
        }

        public void writeByte(int value)
        {
            write(value);
        }

        public void writeString(String value)
        {
            // UTF-8, matching the flag set in writeCommonHeaderBlock.
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            write(bytes, 0, bytes.length);
        }

        public byte[] getBytes()
        {
            return toByteArray();
        }
    }

    protected RandomAccessFile raf;
    protected HeaderBuffer os = new HeaderBuffer();
    /**
     * Reset at the start of each entry.
     */
    protected CRC32 crc = new CRC32();
    protected List<FileRecord> files = new ArrayList<FileRecord>();
    protected CodeSigner codeSigner;
    /**
     * Decides in close() whether a signature file is added.
     */
    private boolean m_signedFiles = false;

    public UCFOutputStream()
    {
        // getCodeSigner is overridable and runs here, before any subclass's own field
        // initializers.
        codeSigner = getCodeSigner();
    }

    /**
     * Returns the class that signs the package.
     */
    protected CodeSigner getCodeSigner()
    {
        return new XMLSignatureCodeSigner();
    }

    public void setOutput(File output) throws IOException
    {
        raf = new RandomAccessFile(output, "rw");
        // Truncates an existing file so no old bytes remain past the new end.
        raf.setLength(0);
    }

    public void setPrivateKey(PrivateKey key)
    {
        codeSigner.setPrivateKey(key);
    }

    public void setCertificateChain(Certificate[] certchain) throws CertificateException
    {
        codeSigner.setCertificateChain(certchain);
    }

    public void setSignerCertificate(Certificate cert) throws CertificateException
    {
        codeSigner.setSignerCertificate(cert);
    }

    public void setTimestampURL(String url)
    {
        codeSigner.setTimestampURL(url);
    }

    public void addFile(File file, String path, boolean addToSignature) throws IOException
    {
        addFile(file, path, addToSignature, determineFilePermissions(file));
    }

    public void addFile(File file, String path, boolean addToSignature, long permissions) throws IOException
    {
        FileRecord record = new FileRecord(new Date(file.lastModified()));
        record.path = path;
        record.size = file.length();
        record.permissions = permissions;
        // Closed in the finally block even when writing fails.
        InputStream in = new FileInputStream(file);
        try
        {
            addFile(record, in, addToSignature, false);
        }
        finally
        {
            in.close();
        }
    }

    public void addFileFromStream(String path, InputStream in, long permissions, boolean addToSignature) throws IOException
    {
        // The entry's time is the moment it is added.
        FileRecord record = new FileRecord(new Date());
        record.path = path;
        record.permissions = permissions;
        addFile(record, in, addToSignature, false);
    }

    public void addData(byte[] data, String path, Date lastModified, boolean addToSignature, boolean forceNoCompression) throws IOException
    {
        FileRecord record = new FileRecord(lastModified);
        record.path = path;
        record.size = data.length;
        addFile(record, new ByteArrayInputStream(data), addToSignature, forceNoCompression);
    }

    /**
     * Writes one entry from the stream. Folders (paths ending in '/') and forced entries are
     * stored, others deflated.
     */
    protected void addFile(FileRecord record, InputStream in, boolean addToSignature, boolean forceNoCompression) throws IOException
    {
        boolean store = forceNoCompression || record.path.endsWith("/");
        record.method = store ? STORED : DEFLATED;
        // The provisional header has the same length as the final one, since only CRC and sizes
        // change; the rewrite below depends on this, so header and extra field lengths must not
        // vary with those values.
        record.lfhOffset = raf.getFilePointer();
        raf.write(getLocalFileHeader(record));
        long dataStart = raf.getFilePointer();

        crc.reset();
        // nowrap gives raw deflate data with no zlib wrapper, which is what zip entries hold.
        Deflater deflater = store ? null : new Deflater(Deflater.BEST_COMPRESSION, true);
        byte[] buffer = new byte[8192];
        byte[] deflated = new byte[8192];
        long size = 0;
        for (int n = in.read(buffer); n != -1; n = in.read(buffer))
        {
            // Subclasses see the uncompressed bytes before they are digested and written.
            processBytes(record.path, buffer, n);
            if (addToSignature)
            {
                codeSigner.updateFileDigest(buffer, 0, n);
            }
            crc.update(buffer, 0, n);
            size += n;
            if (store)
            {
                raf.write(buffer, 0, n);
            }
            else
            {
                deflater.setInput(buffer, 0, n);
                // Drains the deflater until it has taken all of this buffer, because the next read
                // overwrites buffer.
                while (!deflater.needsInput())
                {
                    raf.write(deflated, 0, deflater.deflate(deflated));
                }
            }
        }
        if (!store)
        {
            // finish() flushes the rest, and end() frees the deflater's native memory.
            deflater.finish();
            while (!deflater.finished())
            {
                raf.write(deflated, 0, deflater.deflate(deflated));
            }
            deflater.end();
        }

        long end = raf.getFilePointer();
        record.size = size;
        // Everything written after the header is the entry's data, stored or deflated.
        record.compressedSize = end - dataStart;
        record.crc32 = crc.getValue();
        // Rewrites the header in place, then returns to the end so the next entry follows this
        // one.
        raf.seek(record.lfhOffset);
        raf.write(getLocalFileHeader(record));
        raf.seek(end);
        files.add(record);

        if (addToSignature)
        {
            // The digest covers every byte read and is listed under the package path, not the zip
            // name.
            codeSigner.addFileDigestToManifest(codeSigner.finalizeFileDigest(), record.path);
            m_signedFiles = true;
        }
    }

    protected byte[] getLocalFileHeader(FileRecord record) throws IOException
    {
        os.reset();
        os.writeLong(0x04034b50);
        writeCommonHeaderBlock(record);
        os.writeShort(getLFExtraFieldLength());
        // The same getZipPath result must be used here as for the name length written in the
        // common block.
        os.writeString(getZipPath(record.path));
        writeLFExtraField(record);
        return os.getBytes();
    }

    /**
     * The fields the local and central headers share, from "version needed" to "name length".
     */
    protected void writeCommonHeaderBlock(FileRecord record) throws IOException
    {
        Calendar time = Calendar.getInstance();
        // Uses the default time zone. DOS time keeps seconds halved: 14:30:45 gives
        // (14<<11)|(30<<5)|22 = 29654.
        time.setTimeInMillis(record.lastModifiedUnixTime * 1000);
        os.writeShort(20); // version needed to extract
        // General purpose bit 11 tells readers the names are UTF-8.
        os.writeShort(0x0800); // names are UTF-8
        os.writeShort(record.method);
        os.writeShort((time.get(Calendar.HOUR_OF_DAY) << 11) | (time.get(Calendar.MINUTE) << 5) | (time.get(Calendar.SECOND) >> 1));
        os.writeShort(((time.get(Calendar.YEAR) - 1980) << 9) | ((time.get(Calendar.MONTH) + 1) << 5) | time.get(Calendar.DAY_OF_MONTH));
        os.writeLong(record.crc32);
        os.writeLong(record.compressedSize);
        os.writeLong(record.size);
        os.writeShort(getZipPath(record.path).getBytes(StandardCharsets.UTF_8).length);
    }

    /**
     * Each length hook must equal the byte count its matching write hook produces.
     */
    protected short getLFExtraFieldLength()
    {
        return 0;
    }

    protected void writeLFExtraField(FileRecord record) throws IOException
    {
    }

    protected short getCDExtraFieldLength()
    {
        return 0;
    }

    protected void writeCDExtraField(FileRecord record) throws IOException
    {
    }

    /** Unix host (3), zip specification 2.0. */
    protected short versionMadeBy(FileRecord record)
    {
        return 0x0314;
    }

    /** Turns a package-relative path into the entry's name in the zip. */
    protected String getZipPath(String relPath)
    {
        return relPath;
    }

    /** Sees the plain bytes of every file added. */
    protected void processBytes(String relPath, byte[] bytes, int numBytes)
    {
    }

    /** Runs after the signature and before the central directory. */
    protected void beforeClose() throws IOException
    {
    }

    protected String getSignaturesPath()
    {
        return SIGNATURES_PATH;
    }

    protected long determineFilePermissions(File file)
    {
        // Only the executable flag is examined; everything else gets mode 644.
        return file.canExecute() ? EXECUTABLE_FILE_PERMISSIONS : DEFAULT_FILE_PERMISSONS;
    }

    /**
     * Signs the manifest of the signed files and adds the signature file.
     */
    public void finalizeSig() throws IOException, GeneralSecurityException
    {
        // The signature file itself is added with addToSignature false, so it is not listed in its
        // own manifest.
        codeSigner.sign();
        addData(codeSigner.getSignatureXML().getBytes("UTF-8"), getSignaturesPath(), new Date(), false, false);
    }

    /**
     * Adds the signature when any file was signed, then writes the central directory. Closing a
     * closed stream does nothing.
     */
    public void close() throws IOException
    {
        // raf is null before setOutput and after a previous close.
        if (raf == null)
        {
            return;
        }
        try
        {
            if (m_signedFiles)
            {
                finalizeSig();
            }
            // Entries added here still join files and so get a central directory record.
            beforeClose();

            // Each addFile leaves the pointer at the end, so the file length is where the last
            // entry ends.
            long centralDirectoryStart = raf.length();
            raf.seek(centralDirectoryStart);
            for (FileRecord record : files)
            {
                os.reset();
                os.writeLong(0x02014b50);
                os.writeShort(versionMadeBy(record));
                writeCommonHeaderBlock(record);
                os.writeShort(getCDExtraFieldLength());
                os.writeShort(0); // comment length
                os.writeShort(0); // disk number
                os.writeShort(0); // internal attributes
                // The Unix mode goes in the high 16 bits; 0x10 is the MS-DOS directory bit. A
                // regular file gives 0100644 << 16.
                os.writeLong((record.permissions << 16) | (record.path.endsWith("/") ? 0x10 : 0));
                os.writeLong(record.lfhOffset);
                os.writeString(getZipPath(record.path));
                writeCDExtraField(record);
                raf.write(os.getBytes());
            }
            long centralDirectorySize = raf.getFilePointer() - centralDirectoryStart;

            os.reset();
            // End record: both disk numbers 0, the entry count for this disk and in total,
            // directory size and offset, and no comment.
            os.writeLong(0x06054b50);
            os.writeShort(0);
            os.writeShort(0);
            os.writeShort(files.size());
            os.writeShort(files.size());
            os.writeLong(centralDirectorySize);
            os.writeLong(centralDirectoryStart);
            os.writeShort(0);
            raf.write(os.getBytes());
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Could not sign the package: " + e.getMessage(), e);
        }
        finally
        {
            // Closes and clears raf even when writing or signing fails, so a second close returns
            // at once.
            raf.close();
            raf = null;
        }
    }
}
