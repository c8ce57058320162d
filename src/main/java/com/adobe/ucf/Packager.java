package com.adobe.ucf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * An abstract base class for the UCF packager implementations
 * 
 */

public abstract class Packager implements ISigner
{
    /** Sets the output file.  
     * 
     * @param output the output file
     */
    
    public void setOutput(File output) throws FileNotFoundException, IOException
    {
        if (m_output != null)
        {
            throw new IllegalStateException("output already set");
        }
        if (output.exists() && !output.canWrite())
        {
            throw new IOException("cannot overwrite an existing, read-only file");
        }
        m_output = output;
    }
    
    /* (non-Javadoc)
     * @see com.adobe.ucf.ISigner#setPrivateKey(java.security.PrivateKey)
     */
    public void setPrivateKey(PrivateKey key)
    {
        m_stream.setPrivateKey(key);
    }
    
    /* (non-Javadoc)
     * @see com.adobe.ucf.ISigner#setCertificateChain(java.security.cert.Certificate[])
     */
    public void setCertificateChain(Certificate[] certchain) throws CertificateException
    {
        m_stream.setCertificateChain(certchain);
    }
    
    /* (non-Javadoc)
     * @see com.adobe.ucf.ISigner#setSignerCertificate(java.security.cert.Certificate)
     */
    public void setSignerCertificate(Certificate cert) throws CertificateException
    {
        m_stream.setSignerCertificate(cert);
    }
    
    /* (non-Javadoc)
     * @see com.adobe.ucf.ISigner#setTimestampURL(java.lang.String)
     */
    public void setTimestampURL(String url)
    {
        m_stream.setTimestampURL(url);
    }
    
    /** Add filesystem path to be packaged; the package path is relative to some archive root
     * 
     * @param source  filesystem path to the file to be packaged
     * @param root    filesystem path to the root directory of the package. "source" must
     *                be nested somewhere beneath "root".
     */
    public void addSourceWithRoot(File source, File root)
    {
        addSourceWithPath(source, getRelativePath(source, root));
    }

  
    /** returns the relative path of source vis-a-vis the root path
     * 
     * @param source  filesystem path to a file
     * @param root    filesystem path to a directory
     * 
     * @return   relative path (usable in a URI) from the root path to the target path.
     */
    protected String getRelativePath(File source, File root)
    {
        return root.toURI().relativize(source.toURI()).getPath();
    }

    /** Converts a relative path into a normalized form so that duplicate
     * paths can be detected.
     * 
     * @param path
     * @return the normalized relative path
     */
    private String canonicalizeRelativePath(String path)
    {
        File temp = null;
        try
        {
            temp = File.createTempFile("temp", null);
            return getRelativePath(new File(temp, path).getCanonicalFile(), temp.getCanonicalFile());
        }
        catch (IOException e)
        {
            // shouldn't happen
            throw new IllegalStateException("couldn't cannonicalize path");
        }
        finally
        {
            if (temp != null && temp.exists())
            {
                temp.delete();
            }
        }
    }
    
    
    /** Adds a filesystem path to be packaged
     * 
     * @param source    
     * @param path    relative/url path for packaged <code>source</code>.
     */
    public void addSourceWithPath(File source, String path)
    {
        path = canonicalizeRelativePath(path);

        // sanity checks
        if (!source.isFile())
        {
            throw new IllegalArgumentException("File does not exist: " + source.getPath());
        }
        if (source.getName().matches("^\\s.*"))
        {
            throw new IllegalArgumentException("Filename contains leading whitespace");
        }
        if (path.startsWith("/"))
        {
            throw new IllegalArgumentException("absolute path");
        }
        if (path.toUpperCase().startsWith("META-INF/"))
        {
            throw new IllegalArgumentException("Paths beginning with META-INF/ are reserved");
        }
        if (m_sources.containsKey(path))
        {
            File other = m_sources.get(path);
            throw new IllegalArgumentException("Files \"" + other.getPath() + "\" and \""
                    + source.getPath() + "\" have conflicting package paths");
        }

        m_sources.put(path, source);
    }

    /**
     * Closes the stream and deletes any temporary files (a <code>close()</code> operation)
     */
    public void close()
    {
        try
        {
            if (m_stream != null)
            {
                m_stream.close();
            }
            m_tempFile.delete();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Internal helper method
     * @param prefix
     * @throws IOException
     */
    protected void initTempFile(String prefix) throws IOException
    {
        m_tempFile = File.createTempFile(prefix, null, m_output.getAbsoluteFile().getParentFile());
        getStream().setOutput(m_tempFile);
    }

    /**
     * Internal helper method
     * @param prefix
     * @throws IOException
     */
    protected void initTempFolder(String prefix) throws IOException
    {
        m_tempFile = File.createTempFile(prefix, null, m_output.getAbsoluteFile().getParentFile());
        m_tempFile.delete();
        m_tempFile.mkdir();
    }

    /** Renames the temporary file as the final output file.
     * @throws IOException
     */
    protected void renameOutput() throws IOException
    {
        if (m_output.exists())
        {
            boolean deleteSucceeded = m_output.delete();
            if(!deleteSucceeded)
            {
                throw new IOException("Unable to create output file: " + m_output.getPath());
            }
        }
        boolean renameSucceeded = m_tempFile.renameTo(m_output); 
        if(!renameSucceeded)
        {
            throw new IOException("Unable to create output file: " + m_output.getPath());
        }    
    }
    
    /* 
     * Getters and setters
     */ 
    
    // filepath map for all the files that will be in the package
    protected void setSources(SortedMap<String, File> sources)
    {
        m_sources = sources;
    }

    protected SortedMap<String, File> getSources()
    {
        return m_sources;
    }

    protected UCFOutputStream getStream()
    {
        return m_stream;
    }

    protected void setStream(UCFOutputStream stream)
    {
        m_stream = stream;
    }

    protected File getOutput()
    {
        return m_output;
    }

    protected File getTempFile()
    {
        return m_tempFile;
    }

    private SortedMap<String, File> m_sources = new TreeMap<String, File>(String.CASE_INSENSITIVE_ORDER);
    private File m_output;
    private File m_tempFile;
    private UCFOutputStream m_stream;    
}
