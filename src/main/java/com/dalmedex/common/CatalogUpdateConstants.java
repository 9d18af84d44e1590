/*
 * Names of the entry element and its attributes in the catalog update descriptor XML, plus the
 * installer variable that holds the descriptor's path.
 */
package com.dalmedex.common;

public interface CatalogUpdateConstants {

    public static final String CATALOG_ID = "catalogID";

    public static final String SHORT_NAME = "shortName";

    public static final String FULL_NAME = "fullName";

    public static final String VERSION = "version";

    public static final String ENTRY = "entry";

    public static final String LOCAL_DESCRIPTOR_LOCATION = "localDescriptorLocation";

}
