/*
 * Declares the setters through which a private key, certificates, a timestamp server and the
 * output file reach an implementation; UCFOutputStream hands the first four to its code signer and
 * opens the file in setOutput.
 */
package com.adobe.ucf;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * The signing inputs shared by packagers, package streams and file signers.
 */
public interface ISigner
{
    public void setPrivateKey(PrivateKey key);

    public void setCertificateChain(Certificate[] certchain) throws CertificateException;

    public void setSignerCertificate(Certificate cert) throws CertificateException;

    public void setTimestampURL(String url);

    public void setOutput(File output) throws IOException;
}
