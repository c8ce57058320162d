/*
 * Builds the package's XML signature, META-INF/signatures.xml, and returns the raw signature
 * value. sign fills the manifest template from m_packageManifest, parses it into a DOM and finds
 * its ds:Manifest element. It then builds one Reference to that element, a SignedInfo, a KeyInfo
 * holding the certificate chain and an Object wrapping the manifest. It signs under the template's
 * root element and serializes the whole document into m_signatureXML. setPrivateKey and
 * setCertificateChain must be called before sign, and getSignatureXML has a value only after a
 * successful sign.
 */
package com.adobe.ucf;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Signs a package with a W3C XML signature. The signed files' SHA-256 digests make up a Manifest,
 * which the signature references; the signer's certificate chain goes into its KeyInfo. The
 * result is the content of META-INF/signatures.xml.
 */
public class XMLSignatureCodeSigner extends CodeSigner
{
    private static final String MANIFEST_ID = "PackageContents";

    private PrivateKey m_privateKey;
    private Certificate[] m_certificateChain;
    private String m_signatureXML;

    public XMLSignatureCodeSigner()
    {
        // The file-info format and the shared SHA-256 digest are fields set up for the superclass,
        // so both must exist before any file is added to the manifest.
        m_fileInfoFormat = new MessageFormat(readStringFromResource("SignatureFileInfo.template"));
        try
        {
            m_sharedDigest = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            // every Java platform provides SHA-256
            assert(false);
        }
    }

    public void setPrivateKey(PrivateKey key)
    {
        m_privateKey = key;
    }

    public void setCertificateChain(Certificate[] certchain)
    {
        m_certificateChain = certchain;
    }

    public void setSignerCertificate(Certificate cert)
    {
        // the signer's certificate heads the chain, which goes into the signature as a whole
    }

    public void setTimestampURL(String url)
    {
        // this signer does not timestamp
    }

    /**
     * Every failure inside, including template parsing, a missing manifest, a non-RSA key or
     * serialization, comes out as an InvalidKeyException that carries the original cause.
     */
    public byte[] sign() throws InvalidKeyException, NoSuchAlgorithmException
    {
        try
        {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required, because otherwise getElementsByTagNameNS below
            // would find no ds:Manifest element.
            documentBuilderFactory.setNamespaceAware(true);
            // MessageFormat treats single quotes in the template as quoting characters, so any
            // literal apostrophe there has to be doubled.
            String manifestXML = MessageFormat.format(readStringFromResource("SignatureManifest.template"), m_packageManifest);
            Document document = documentBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(manifestXML)));
            Element root = document.getDocumentElement();
            // If the template holds no ds:Manifest, manifest is null and building the DOMStructure
            // below throws, which surfaces as an InvalidKeyException.
            Element manifest = (Element) root.getElementsByTagNameNS(XMLSignature.XMLNS, "Manifest").item(0);

            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            // The Reference points at the manifest through a same-document fragment, so it
            // resolves only if the manifest's Id attribute equals MANIFEST_ID. Its SHA-256 digest
            // is taken over the inclusive canonical form.
            Reference manifestReference = factory.newReference("#" + MANIFEST_ID,
                factory.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(factory.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null)),
                null, null);
            // RSA_SHA256 requires the private key to be an RSA key, and any other key type fails
            // at signature.sign.
            SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Collections.singletonList(manifestReference));
            KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
            // The whole chain goes into a single X509Data element, in the order the caller passed
            // it.
            KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
                keyInfoFactory.newX509Data(Arrays.asList(m_certificateChain))));
            // The Object wraps the existing Manifest node, so when the signature is marshalled the
            // manifest ends up inside the ds:Signature element.
            XMLObject manifestObject = factory.newXMLObject(Collections.singletonList(new DOMStructure(manifest)), null, null, null);
            XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo,
                Collections.singletonList(manifestObject), null, null);

            // Using the root element as the parent context appends the ds:Signature element as the
            // root's last child.
            DOMSignContext signContext = new DOMSignContext(m_privateKey, root);
            // A plain DOM does not know that Id is an ID attribute, and without this registration
            // the "#PackageContents" reference cannot be dereferenced.
            signContext.setIdAttributeNS(manifest, null, "Id");
            signature.sign(signContext);

            StringWriter xml = new StringWriter();
            // An identity transformer writes out the whole document, with the signature and the
            // manifest it now contains.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
            m_signatureXML = xml.toString();
            return signature.getSignatureValue().getValue();
        }
        catch (Exception e)
        {
            throw new InvalidKeyException("Unable to sign the package: " + e.getMessage(), e);
        }
    }

    public String getSignatureXML()
    {
        // This is null until sign has succeeded at least once.
        return m_signatureXML;
    }
}
