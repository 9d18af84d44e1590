/*
 * One entry of the catalog update descriptor: a catalog's ID, names and version, and the DOM node
 * that it was read from or is to be written to.
 */
package com.dalmedex.common;

import org.w3c.dom.Node;

public class CatalogUpdateableEntry {

    private final int catalogID;
    private final String shortName;
    private final String fullName;
    private final CatalogVersion version;
    private Node node;

    public CatalogUpdateableEntry(String catalogID, String shortName, String fullName,
            CatalogVersion version) {
        this.catalogID = Integer.parseInt(catalogID.trim());
        this.shortName = shortName;
        this.fullName = fullName;
        this.version = version;
    }

    public int getCatalogID() {
        return catalogID;
    }

    public String getShortName() {
        return shortName;
    }

    public String getFullName() {
        return fullName;
    }

    public CatalogVersion getVersion() {
        return version;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }
}
