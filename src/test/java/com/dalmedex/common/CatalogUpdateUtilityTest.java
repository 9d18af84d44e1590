/*
 * Tests that CatalogUpdateUtility looks up descriptor entries by short name, writes a changed
 * attribute back to the descriptor file, and digests files. The first test builds a two-entry
 * descriptor and reads names and versions from it. It then rewrites one entry's version through a
 * DOM node taken from the same file, and rereads the file with a fresh utility.
 */
package com.dalmedex.common;

import static com.dalmedex.Media.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CatalogUpdateUtilityTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void looksUpAndRewritesTheDescriptorEntries() throws Exception {
		File descriptor = write(temp.newFile(), "<updateDescriptor>\n"
				+ "  <entry catalogID=\"101\" shortName=\"ACME\" fullName=\"Acme\" version=\"2015.03.07\"/>\n"
				+ "  <entry catalogID=\"102\" shortName=\"BOLT\" fullName=\"Bolt\" version=\"2014.01.01\"/>\n"
				+ "</updateDescriptor>");
		CatalogUpdateUtility utility = new CatalogUpdateUtility(descriptor.getPath());
		assertEquals("Bolt", utility.getFullNameFromShortName("BOLT"));
		assertNull(utility.getVersionFromShortName("NONE"));
		// A truncated descriptor gives null lookups rather than failing when the utility is built.
		assertNull(new CatalogUpdateUtility(write(temp.newFile(), "<updateDescriptor><entry").getPath()).getVersionFromShortName("BOLT"));

		NodeList entries = utility.getRootElementFromXML(new FileInputStream(descriptor)).getElementsByTagName("entry");
		Node bolt = entries.item(1);
		CatalogUpdateableEntry entry = new CatalogUpdateableEntry("102", "BOLT", "Bolt", new CatalogVersion("2014.01.01"));
		entry.setNode(bolt);
		// The node comes from a separate parse of the descriptor. The fresh utility below checks
		// that the new version reached the file and that the ACME entry kept its own version.
		utility.setValueOnNodeForEntryAndWriteToLocal(entry, "2015.02.02", "version");

		CatalogUpdateUtility rewritten = new CatalogUpdateUtility(descriptor.getPath());
		assertEquals("2015.02.02", rewritten.getVersionFromShortName("BOLT"));
		assertEquals("2015.03.07", rewritten.getVersionFromShortName("ACME"));
		assertEquals(Integer.valueOf(102), rewritten.getLocalListMap().get("BOLT"));
	}

	@Test
	public void getMD5GivesTheHexDigestOrNothingForAMissingFile() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", CatalogUpdateUtility.getMD5(write(temp.newFile(), "abc").getPath()));
		// A missing file gives an empty string, not an exception.
		assertEquals("", CatalogUpdateUtility.getMD5(new File(temp.getRoot(), "none").getPath()));
	}
}
