package com.adobe.air.ipa;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The Info.plist of an iOS application bundle, made from the application descriptor. Values left
 * null are left out of the property list.
 */
public class InfoPlist
{
    private String m_name;
    private String m_initialWindowTitle;
    private String m_executable;
    private String m_identifier;
    private String m_version;
    private Boolean m_fullscreen;
    private Boolean m_visible;
    private String m_aspectRatio;
    private Boolean m_autoOrients;
    private String m_renderMode;
    private String m_infoAdditions;

    /** The bundle name (CFBundleName). */
    public void setName(String name)
    {
        m_name = name;
    }

    /** The name shown for the application (CFBundleDisplayName). */
    public void setInitialWindowTitle(String title)
    {
        m_initialWindowTitle = title;
    }

    /** The executable's file name inside the bundle (CFBundleExecutable). */
    public void setExecutable(String executable)
    {
        m_executable = executable;
    }

    public void setIdentifier(String identifier)
    {
        m_identifier = identifier;
    }

    public void setVersion(String version)
    {
        m_version = version;
    }

    /** True hides the status bar (UIStatusBarHidden). */
    public void setFullscreen(Boolean fullscreen)
    {
        m_fullscreen = fullscreen;
    }

    public void setVisible(Boolean visible)
    {
        m_visible = visible;
    }

    /** "portrait" or "landscape": the initial orientation (UIInterfaceOrientation). */
    public void setAspectRatio(String aspectRatio)
    {
        m_aspectRatio = aspectRatio;
    }

    public void setAutoOrients(Boolean autoOrients)
    {
        m_autoOrients = autoOrients;
    }

    public void setRenderMode(String renderMode)
    {
        m_renderMode = renderMode;
    }

    /**
     * The descriptor's InfoAdditions: a fragment of key and value elements, merged into the top
     * dictionary. A key that the descriptor's own values already set keeps the descriptor's value.
     */
    public void setInfoAdditions(String infoAdditions)
    {
        m_infoAdditions = infoAdditions;
    }

    /**
     * The property list as XML text. Throws IOException when the InfoAdditions are not a well
     * formed fragment of key and value elements.
     */
    public String getXML() throws IOException
    {
        // key -> the value element's XML, in the order written
        Map<String, String> entries = new LinkedHashMap<String, String>();
        putString(entries, "CFBundleName", m_name);
        putString(entries, "CFBundleDisplayName", m_initialWindowTitle);
        putString(entries, "CFBundleExecutable", m_executable);
        putString(entries, "CFBundleIdentifier", m_identifier);
        putString(entries, "CFBundleVersion", m_version);
        putString(entries, "CFBundlePackageType", "APPL");
        putString(entries, "CFBundleInfoDictionaryVersion", "6.0");
        putString(entries, "NSMainNibFile", "MainWindow");
        putBoolean(entries, "LSRequiresIPhoneOS", Boolean.TRUE);
        if (m_aspectRatio != null)
        {
            putString(entries, "UIInterfaceOrientation", m_aspectRatio.equals("landscape")
                ? "UIInterfaceOrientationLandscapeRight" : "UIInterfaceOrientationPortrait");
        }
        putBoolean(entries, "UIStatusBarHidden", m_fullscreen);
        // no standard keys for these: they are for the runtime, under the descriptor's names
        putBoolean(entries, "autoOrients", m_autoOrients);
        putBoolean(entries, "visible", m_visible);
        putString(entries, "renderMode", m_renderMode);
        if (m_infoAdditions != null)
        {
            mergeAdditions(entries, m_infoAdditions);
        }

        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        xml.append("<plist version=\"1.0\">\n<dict>\n");
        for (Map.Entry<String, String> entry : entries.entrySet())
        {
            xml.append("\t<key>").append(escape(entry.getKey())).append("</key>\n");
            xml.append('\t').append(entry.getValue()).append('\n');
        }
        xml.append("</dict>\n</plist>\n");
        return xml.toString();
    }

    private static void putString(Map<String, String> entries, String key, String value)
    {
        if (value != null)
        {
            entries.put(key, "<string>" + escape(value) + "</string>");
        }
    }

    private static void putBoolean(Map<String, String> entries, String key, Boolean value)
    {
        if (value != null)
        {
            entries.put(key, value.booleanValue() ? "<true/>" : "<false/>");
        }
    }

    /**
     * Adds each key of the fragment that the entries do not hold yet, with its value element as
     * written.
     */
    private static void mergeAdditions(Map<String, String> entries, String additions) throws IOException
    {
        try
        {
            Element dict = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<dict>" + additions + "</dict>"))).getDocumentElement();
            Transformer serializer = TransformerFactory.newInstance().newTransformer();
            serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            String key = null;
            for (Node node = dict.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (node.getNodeType() != Node.ELEMENT_NODE)
                {
                    continue;
                }
                if (key == null)
                {
                    if (!node.getNodeName().equals("key"))
                    {
                        throw new IOException("expected <key>, found <" + node.getNodeName() + ">");
                    }
                    key = node.getTextContent().trim();
                }
                else
                {
                    StringWriter value = new StringWriter();
                    serializer.transform(new DOMSource(node), new StreamResult(value));
                    if (!entries.containsKey(key))
                    {
                        entries.put(key, value.toString());
                    }
                    key = null;
                }
            }
            if (key != null)
            {
                throw new IOException("no value for <key>" + key + "</key>");
            }
        }
        catch (Exception e)
        {
            throw new IOException("Invalid InfoAdditions: " + e.getMessage());
        }
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
