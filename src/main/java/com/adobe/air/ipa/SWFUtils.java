package com.adobe.air.ipa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Splits a SWF into the ABC blocks of its DoABC tags and the rest of the SWF. Reads an
 * uncompressed (FWS) or a zlib-compressed (CWS) SWF; the rest is written back uncompressed, or
 * compressed when asked.
 */
public class SWFUtils
{
    private static final int TAG_END = 0;
    /** DoABC: u32 flags, a NUL-terminated name, then the ABC block. */
    private static final int TAG_DO_ABC = 82;
    /** The older DoABC form: the whole body is the ABC block. */
    private static final int TAG_DO_ABC_NO_NAME = 72;

    private final boolean m_compress;
    private final int m_version;
    private final List<byte[]> m_abcs = new ArrayList<byte[]>();
    /** Everything after the 8-byte file header except the DoABC tags: frame size, rate, count, tags. */
    private final ByteArrayOutputStream m_rest = new ByteArrayOutputStream();

    /**
     * Reads the whole SWF from the stream. Throws IOException when the bytes are not a SWF or end
     * inside a tag.
     */
    public SWFUtils(InputStream swf, boolean compress) throws IOException
    {
        m_compress = compress;
        byte[] header = swf.readNBytes(8);
        if (header.length < 8 || (header[0] != 'F' && header[0] != 'C') || header[1] != 'W' || header[2] != 'S')
        {
            throw new IOException("Not a SWF file");
        }
        m_version = header[3] & 0xff;
        byte[] data = (header[0] == 'C' ? new InflaterInputStream(swf) : swf).readAllBytes();

        // The frame size is a RECT: 5 bits giving the field width n, then 4 fields of n bits,
        // padded to a whole byte. The frame rate and count (2 bytes each) follow.
        if (data.length < 1)
        {
            throw new IOException("Truncated SWF header");
        }
        int rectBits = 5 + 4 * ((data[0] & 0xff) >>> 3);
        int pos = (rectBits + 7) / 8 + 4;
        if (pos > data.length)
        {
            throw new IOException("Truncated SWF header");
        }
        m_rest.write(data, 0, pos);

        while (pos < data.length)
        {
            int tagStart = pos;
            if (pos + 2 > data.length)
            {
                throw new IOException("Truncated SWF tag");
            }
            int codeAndLength = u16(data, pos);
            pos += 2;
            int code = codeAndLength >>> 6;
            long length = codeAndLength & 0x3f;
            if (length == 0x3f)
            {
                // long form: the length follows as a u32
                if (pos + 4 > data.length)
                {
                    throw new IOException("Truncated SWF tag");
                }
                length = (u16(data, pos) | ((long) u16(data, pos + 2) << 16));
                pos += 4;
            }
            if (pos + length > data.length)
            {
                throw new IOException("Truncated SWF tag");
            }
            int end = pos + (int) length;

            if (code == TAG_DO_ABC)
            {
                int name = pos + 4;
                while (name < end && data[name] != 0)
                {
                    name++;
                }
                if (name >= end)
                {
                    throw new IOException("Malformed DoABC tag");
                }
                m_abcs.add(Arrays.copyOfRange(data, name + 1, end));
            }
            else if (code == TAG_DO_ABC_NO_NAME)
            {
                m_abcs.add(Arrays.copyOfRange(data, pos, end));
            }
            else
            {
                m_rest.write(data, tagStart, end - tagStart);
            }
            pos = end;

            if (code == TAG_END)
            {
                break;
            }
        }
    }

    /**
     * The ABC blocks of the DoABC tags, in SWF order.
     */
    public List<byte[]> getABCs()
    {
        return m_abcs;
    }

    /**
     * Writes the SWF without its DoABC tags, with its header's length set to match. It is
     * written compressed (CWS) when this was made with compress true.
     */
    public void exportToFile(File file) throws IOException
    {
        OutputStream out = new FileOutputStream(file);
        try
        {
            // the length in the header is the uncompressed length of the whole file
            int length = 8 + m_rest.size();
            out.write(new byte[] { (byte) (m_compress ? 'C' : 'F'), 'W', 'S', (byte) m_version,
                (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24) });
            if (m_compress)
            {
                DeflaterOutputStream deflater = new DeflaterOutputStream(out);
                m_rest.writeTo(deflater);
                deflater.finish();
            }
            else
            {
                m_rest.writeTo(out);
            }
        }
        finally
        {
            out.close();
        }
    }

    private static int u16(byte[] data, int pos)
    {
        return (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8);
    }
}
