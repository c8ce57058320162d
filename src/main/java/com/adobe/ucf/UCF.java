package com.adobe.ucf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shared pieces of the UCF packaging library.
 */
public class UCF
{
    /**
     * The signing options given on a command line, each null when not given.
     */
    public static class SigningOptions
    {
        public String storeType;
        public String keyStoreFile;
        public String storePass;
        public String alias;
        public String providerName;
        public String keyPass;
        public String timestampURL;
    }

    /**
     * Reads a stream to its end as text in the default encoding.
     */
    public static String stringFromInputStream(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer))
        {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString();
    }
}
