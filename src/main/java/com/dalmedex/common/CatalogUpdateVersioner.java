/*
 * Runs as an install4j install action that records the catalog being installed in a version
 * descriptor XML file. install assembles a CatalogUpdateableEntry from installer and compiler
 * variables. If the file is missing it writes a fresh one-entry descriptor; otherwise it parses
 * the existing file, finds the entry with the same catalog ID and overwrites its four attributes.
 * When no entry has that ID, the first entry element is deep-cloned and appended as a template
 * before its attributes are overwritten. Uninstall and rollback do nothing.
 */
package com.dalmedex.common;

import com.dalmedex.common.util.XMLWriterDOM;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CatalogUpdateVersioner implements InstallAction, UninstallAction {

    /**
     * Compiler variables for short name, full name and version are read under this prefix (for
     * example sys.shortName), while the catalog ID is read without it.
     */
    private final String SYSTEM_VARIABLE_PREFIX = "sys.";

    public CatalogUpdateVersioner() {
    }

    @Override
    public void init(Context context) {
    }

    public boolean install(InstallerContext context) throws UserCanceledException {
        // The descriptor path comes from a runtime installer variable; the other values are
        // compiler variables fixed when the installer was built.
        String versionDescriptorFileName = (String) context
                .getVariable(CatalogUpdateConstants.LOCAL_DESCRIPTOR_LOCATION);
        String catalogID = context.getCompilerVariable(CatalogUpdateConstants.CATALOG_ID);
        String shortName = context.getCompilerVariable(SYSTEM_VARIABLE_PREFIX
                + CatalogUpdateConstants.SHORT_NAME);
        String fullName = context.getCompilerVariable(SYSTEM_VARIABLE_PREFIX
                + CatalogUpdateConstants.FULL_NAME);
        CatalogVersion version = new CatalogVersion(context
                .getCompilerVariable(SYSTEM_VARIABLE_PREFIX + CatalogUpdateConstants.VERSION));
        CatalogUpdateableEntry entryToInstall = new CatalogUpdateableEntry(catalogID, shortName,
                fullName, version);

        File versionDescriptorFile = new File(versionDescriptorFileName);
        StringBuffer result = updateVersionDescriptor(entryToInstall, versionDescriptorFile);
        try {
            // A null buffer skips the write: the existing file failed to parse.
            if (result != null) {
                XMLWriterDOM.write(result, versionDescriptorFileName);
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The result is false when the descriptor was not written.
        return false;
    }

    private StringBuffer updateVersionDescriptor(CatalogUpdateableEntry entryToInstall,
            File versionDescriptorFile) {
        StringBuffer result;
        if (versionDescriptorFile.exists()) {
            result = updateExistingVersionDescriptor(entryToInstall, versionDescriptorFile);
        } else {
            result = createNewVersionDescriptor(entryToInstall);
            // mkdir creates just the last directory level, so the parent's own parent must already
            // exist; the file itself is written later in install.
            versionDescriptorFile.getParentFile().mkdir();
        }
        return result;
    }

    private StringBuffer createNewVersionDescriptor(CatalogUpdateableEntry entryToInstall) {
        StringBuffer result = new StringBuffer();
        String LINE_END = System.getProperty("line.separator");
        XMLWriterDOM.outputHeading(null, result);
        result.append("<updateDescriptor>" + LINE_END);
        // For example, an entry with version 2015.3.07ab yields version="2015.03.07ab", because
        // CatalogVersion.toString pads month and day to two digits.
        result.append("    <entry" + " " + CatalogUpdateConstants.FULL_NAME + "=\""
                + XMLWriterDOM.escape(entryToInstall.getFullName()) + "\" "
                + CatalogUpdateConstants.CATALOG_ID + "=\"" + entryToInstall.getCatalogID() + "\" "
                + CatalogUpdateConstants.SHORT_NAME + "=\""
                + XMLWriterDOM.escape(entryToInstall.getShortName()) + "\" "
                + CatalogUpdateConstants.VERSION + "=\""
                + XMLWriterDOM.escape(entryToInstall.getVersion().toString()) + "\"/>" + LINE_END);
        result.append("</updateDescriptor>");
        return result;
    }

    private StringBuffer updateExistingVersionDescriptor(CatalogUpdateableEntry entryToInstall,
            File versionDescriptorFile) {
        Document doc = getDocumentForVersionDescriptor(versionDescriptorFile);
        return updateEntryInDocument(entryToInstall, doc);
    }

    private StringBuffer updateEntryInDocument(CatalogUpdateableEntry entryToInstall, Document doc) {
        StringBuffer result = null;
        try {
            // A null document means parsing failed, and null is then returned: nothing is to be
            // written.
            if (doc != null) {
                Element rootElement = doc.getDocumentElement();
                NodeList list = rootElement.getChildNodes();
                // Entries are matched on catalog ID only; the stored entry's short name, full name
                // and version are not compared.
                CatalogUpdateableEntry desiredEntry = getDesiredEntry(entryToInstall.getCatalogID(),
                        list);

                // This is either the matched entry's own node or a freshly appended clone, so the
                // edit below lands inside doc.
                Node nodeToAdd = getNodeToUpdate(rootElement, desiredEntry);
                setValuesOnNode(entryToInstall.getCatalogID(), entryToInstall.getShortName(),
                        entryToInstall.getFullName(), entryToInstall.getVersion().toString(),
                        nodeToAdd);
                result = XMLWriterDOM.getDocument(doc);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private Document getDocumentForVersionDescriptor(File versionDescriptorFile) {
        Document doc = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setIgnoringElementContentWhitespace(true);
            // Keep external entities out of the parsed descriptor
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(new FileInputStream(versionDescriptorFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return doc;
    }

    /**
     * With no match, the first entry element is deep-cloned and appended to the root. The clone
     * keeps all of its template's attributes until setValuesOnNode overwrites the four known ones.
     */
    private Node getNodeToUpdate(Element rootElement, CatalogUpdateableEntry desiredEntry) {
        Node nodeToAdd = null;
        if (desiredEntry == null) {
            Node nodeToClone = getNodeToClone(rootElement);
            if (nodeToClone != null) {
                nodeToAdd = nodeToClone.cloneNode(true);
                rootElement.appendChild(nodeToAdd);
            }
        }
        if (nodeToAdd == null) {
            nodeToAdd = desiredEntry.getNode();
        }

        return nodeToAdd;
    }

    private Node getNodeToClone(Element rootElement) {
        // The walk passes over the whitespace text and whatever else comes before the first entry
        // element, and ends with null after the last child.
        Node firstChild = rootElement.getFirstChild();
        while (firstChild != null && !CatalogUpdateConstants.ENTRY.equals(firstChild.getNodeName())) {
            firstChild = firstChild.getNextSibling();
        }
        return firstChild;
    }

    private void setValuesOnNode(int catalogID, String shortName, String fullName, String version,
            Node nodeToUpdate) {
        NamedNodeMap map = nodeToUpdate.getAttributes();
        // All four attributes must already exist on the node; their values are replaced, never
        // added.
        map.getNamedItem(CatalogUpdateConstants.CATALOG_ID).setNodeValue(Integer.toString(catalogID));
        map.getNamedItem(CatalogUpdateConstants.SHORT_NAME).setNodeValue(shortName);
        map.getNamedItem(CatalogUpdateConstants.FULL_NAME).setNodeValue(fullName);
        map.getNamedItem(CatalogUpdateConstants.VERSION).setNodeValue(version);
    }

    private CatalogUpdateableEntry getDesiredEntry(int catalogID, NodeList list) {
        // Returns the first entry whose catalog ID matches, with its DOM node attached so updates
        // edit the document in place; returns null when none match.
        for (int i = 0; i < list.getLength(); i++) {
            Node nodeItem = list.item(i);
            if (CatalogUpdateConstants.ENTRY.equals(nodeItem.getNodeName())) {
                CatalogUpdateableEntry entry = createInstalledEntryFromNode(nodeItem);
                if (entry.getCatalogID() == catalogID) {
                    entry.setNode(nodeItem);
                    return entry;
                }

            }
        }
        return null;
    }

    private CatalogUpdateableEntry createInstalledEntryFromNode(Node nodeItem) {
        NamedNodeMap map = nodeItem.getAttributes();
        // Every entry element must carry all four attributes and a version string that
        // CatalogVersion can parse.
        CatalogUpdateableEntry entry = new CatalogUpdateableEntry(map.getNamedItem(
                CatalogUpdateConstants.CATALOG_ID).getNodeValue(), map.getNamedItem(
                CatalogUpdateConstants.FULL_NAME).getNodeValue(), map.getNamedItem(
                CatalogUpdateConstants.SHORT_NAME).getNodeValue(), new CatalogVersion(map
                .getNamedItem(CatalogUpdateConstants.VERSION).getNodeValue()));
        return entry;
    }

    public boolean uninstall(UninstallerContext context) throws UserCanceledException {
        // not using this for uninstall
        return false;
    }

    public boolean isRollbackSupported() {
        return false;
    }

    public void rollback(InstallerContext context) {
    }

}
