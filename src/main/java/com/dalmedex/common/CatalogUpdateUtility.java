/*
 * Reads a local catalog update descriptor, an XML file whose root holds entry elements, and
 * answers lookups against those entries by attribute. Construction parses the file once into
 * localList (the root's children) and localListMap (shortName to numeric catalogID), and lookups
 * then scan localList rather than the file. Writing back goes through
 * setValueOnNodeForEntryAndWriteToLocal, which edits a DOM node and rewrites the whole document to
 * the same path. getMD5 is independent of this state.
 */
package com.dalmedex.common;

import com.dalmedex.common.util.XMLWriterDOM;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CatalogUpdateUtility {

    private NodeList localList;
    private HashMap<String, Integer> localListMap = new HashMap<String, Integer>();

    private Element localRootElement;

    private String localDescriptor = "";

    /**
     * Shared by getInstance; the public constructor still allows separate instances.
     */
    private static CatalogUpdateUtility instance;

    public CatalogUpdateUtility(String localDescriptor) {
        this.localDescriptor = localDescriptor;
        loadDescriptorIntoLists();
    }

    /**
     * The first call fixes the descriptor path, and later calls return that instance whatever path
     * they pass.
     */
    public static CatalogUpdateUtility getInstance(String localDescriptor) {
        if (instance == null)
            instance = new CatalogUpdateUtility(localDescriptor);
        return instance;
    }

    public void loadDescriptorIntoLists() {
        File localDescriptorFile = new File(localDescriptor);
        // When the file is absent or cannot be parsed, localList stays null and localListMap stays
        // empty, so the lookup methods find no entry.
        if (localDescriptorFile.exists()) {
            try {
                loadDescriptorIntoLocalList(localDescriptorFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private void loadDescriptorIntoLocalList(File localDescriptorFile) throws IOException,
            FileNotFoundException {
        localRootElement = getRootElementFromXML(new FileInputStream(localDescriptorFile));
        if (localRootElement != null) {
            localList = localRootElement.getChildNodes();
            initializeLocalListMap();
        }
    }

    private void initializeLocalListMap() {
        localListMap = new HashMap<String, Integer>();
        for (int i = 0; i < localList.getLength(); i++) {
            Node nodeItem = localList.item(i);
            if (CatalogUpdateConstants.ENTRY.equals(nodeItem.getNodeName())) {
                NamedNodeMap map = nodeItem.getAttributes();
                // Every entry needs catalogID and shortName attributes and a numeric catalogID; a
                // repeated shortName keeps the later entry's ID.
                String catalogID = map.getNamedItem(CatalogUpdateConstants.CATALOG_ID).getNodeValue();
                String shortName = map.getNamedItem(CatalogUpdateConstants.SHORT_NAME).getNodeValue();
                localListMap.put(shortName, Integer.parseInt(catalogID));
            }
        }
    }

    public String getValueForAttributeToFindWithMatchingAttributeValue(String attributeToMatch,
            String attributeValue, String attributeToFind) {
        String attributeToFindValue = null;
        // The scan never stops early, so when several entries match, the last one's value wins.
        // Null means no entry matched or the match lacks attributeToFind. Every entry must carry
        // attributeToMatch.
        for (int i = 0; localList != null && i < localList.getLength(); i++) {
            Node nodeItem = localList.item(i);
            if (CatalogUpdateConstants.ENTRY.equals(nodeItem.getNodeName())) {
                NamedNodeMap map = nodeItem.getAttributes();
                String attributeToMatchString = map.getNamedItem(attributeToMatch).getNodeValue();
                if (attributeToMatchString.equals(attributeValue)) {
                    Node attributeToFindNode = map.getNamedItem(attributeToFind);
                    if (attributeToFindNode != null)
                        attributeToFindValue = attributeToFindNode.getNodeValue();
                }
            }
        }
        return attributeToFindValue;
    }

    public String getVersionFromShortName(String shortName) {
        return getValueForAttributeToFindWithMatchingAttributeValue(CatalogUpdateConstants.SHORT_NAME,
                shortName, CatalogUpdateConstants.VERSION);
    }

    public String getFullNameFromShortName(String shortName) {
        return getValueForAttributeToFindWithMatchingAttributeValue(CatalogUpdateConstants.SHORT_NAME,
                shortName, CatalogUpdateConstants.FULL_NAME);
    }

    public void setValueOnNodeForEntryAndWriteToLocal(CatalogUpdateableEntry entry, String value,
            String nodeName) {
        Node entryNode = entry.getNode();
        Document doc = entryNode.getOwnerDocument();
        // setNamedItem replaces an existing attribute of that name or adds a new one.
        Attr attribute = doc.createAttribute(nodeName);
        attribute.setNodeValue(value);
        entryNode.getAttributes().setNamedItem(attribute);
        try {
            // The whole document that owns the entry's node is written over localDescriptor.
            // localListMap is not rebuilt, so it can go stale after a catalogID or shortName
            // change.
            XMLWriterDOM.write(XMLWriterDOM.getDocument(doc), localDescriptor);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Element getRootElementFromXML(InputStream descriptorInputStream) throws IOException {
        Element rootElement = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Whitespace-only text nodes still appear among the children, because this flag only
            // takes effect when the parser knows the content model from a DTD; this is why callers
            // filter children by node name.
            factory.setIgnoringElementContentWhitespace(true);
            // Keep external entities out of the parsed descriptor
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(descriptorInputStream);
            rootElement = doc.getDocumentElement();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        // Null when parsing or parser setup failed; the stack trace is printed and not rethrown.
        return rootElement;
    }

    /**
     * Calculate the MD5 hash for a file referenced by fileName
     * 
     * @param fileName
     * @return the hex string of the MD5 hash
     */
    public static String getMD5(String fileName) {
        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(fileName);

            try {
                byte[] dataBytes = new byte[1024];

                int nread = 0;
                while ((nread = fis.read(dataBytes)) != -1) {
                    md.update(dataBytes, 0, nread);
                }
            } finally {
                fis.close();
            }

            byte[] mdbytes = md.digest();

            // convert the byte to hex format
            for (int i = 0; i < mdbytes.length; i++) {
                // Adding 0x100 forces three hex digits, so dropping the first keeps a leading
                // zero. Byte 0x0a gives 0x10a, then "10a", then "0a"; byte -1 gives 255 + 256 =
                // 0x1ff, then "ff". Sixteen digest bytes give 32 characters.
                sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On an IOException the digest is never appended, so the result is an empty string.
        return sb.toString();
    }

    public HashMap<String, Integer> getLocalListMap() {
        return localListMap;
    }

}
