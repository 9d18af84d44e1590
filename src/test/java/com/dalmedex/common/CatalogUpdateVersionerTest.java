/*
 * Tests the CatalogUpdateVersioner install action. It records the catalog ID, names and version
 * from the context's compiler variables into the descriptor named by the localDescriptorLocation
 * variable. The tests cover creating the descriptor, updating an entry by catalog ID, leaving an
 * unreadable file untouched, and keeping non-ASCII names, markup characters and CDATA intact.
 */
package com.dalmedex.common;

import static com.dalmedex.Media.*;
import static org.junit.Assert.*;

import com.install4j.standin.ActionRunner;
import com.install4j.standin.ConsoleProgress;
import com.install4j.standin.StandInContext;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CatalogUpdateVersionerTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Runs the action once in a fresh context. The full name is built from the short name, so BOLT
	 * gets "BOLT Catalog".
	 */
	private boolean install(File descriptor, String catalogID, String shortName, String version) throws Exception {
		StandInContext context = new StandInContext(new ConsoleProgress());
		context.setVariable("localDescriptorLocation", descriptor.getPath());
		context.setCompilerVariable("catalogID", catalogID);
		context.setCompilerVariable("sys.shortName", shortName);
		context.setCompilerVariable("sys.fullName", shortName + " Catalog");
		context.setCompilerVariable("sys.version", version);
		return com.dalmedex.Media.install(context, CatalogUpdateVersioner.class);
	}

	@Test
	public void writesTheDescriptorThenUpdatesOrAddsTheEntryOfTheCatalogID() throws Exception {
		// The updates folder is not created here, so the first run starts with no descriptor file
		// and no parent folder.
		File descriptor = new File(temp.getRoot(), "updates/descriptor.xml");

		assertTrue(install(descriptor, "101", "ACME", "2015.3.07"));
		assertTrue(install(descriptor, "102", "BOLT", "2014.01.01"));
		// The third run repeats catalog ID 101, so it should replace ACME's entry rather than add
		// a third one. The map size of 2 below checks that.
		assertTrue(install(descriptor, "101", "ACME", "2016.01.02rc"));

		CatalogUpdateUtility descriptorEntries = new CatalogUpdateUtility(descriptor.getPath());
		assertEquals("2016.01.02rc", descriptorEntries.getVersionFromShortName("ACME"));
		assertEquals("2014.01.01", descriptorEntries.getVersionFromShortName("BOLT"));
		assertEquals("BOLT Catalog", descriptorEntries.getFullNameFromShortName("BOLT"));
		assertEquals(2, descriptorEntries.getLocalListMap().size());
	}

	@Test
	public void leavesAnUnreadableDescriptorAsItIs() throws Exception {
		File descriptor = write(new File(temp.getRoot(), "descriptor.xml"), "<updateDescriptor><entry");

		// The action reports failure, and the broken text must stay exactly as it was written.
		assertFalse(install(descriptor, "101", "ACME", "2015.03.07"));
		assertEquals("<updateDescriptor><entry", read(descriptor));
	}

	@Test
	public void keepsTheNamesAndTheMarkupAsTheyAreWhateverThePlatformCharset() throws Exception {
		File descriptor = new File(temp.getRoot(), "descriptor.xml");
		// the first run writes a new descriptor, the second adds its entry; the escapes keep the settings ASCII
		for (String catalogID : new String[] { "101", "102" }) {
			File settings = settings(temp.newFile(), "localDescriptorLocation", descriptor.getPath(), "catalogID", catalogID,
					"sys.shortName", "S" + catalogID, "sys.fullName", "M\\u00fcller & \"S\\u00f6hne\" <AG>", "sys.version", "2015.03.07");
			// Each run is a separate JVM whose default charset is forced to windows-1252, so a
			// write that used the platform charset would not read back as the same umlauts. Error
			// output is merged so that a failing exit code shows everything the child printed.
			Process runner = javaProcess("-Dfile.encoding=windows-1252", ActionRunner.class.getName(), settings.getPath(),
					"install", CatalogUpdateVersioner.class.getName()).redirectErrorStream(true).start();
			String output = new String(runner.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(output, 0, runner.waitFor());
		}
		CatalogUpdateUtility entries = new CatalogUpdateUtility(descriptor.getPath());
		assertEquals("M\u00fcller & \"S\u00f6hne\" <AG>", entries.getFullNameFromShortName("S101"));
		assertEquals("M\u00fcller & \"S\u00f6hne\" <AG>", entries.getFullNameFromShortName("S102"));

		// A CDATA section before the entry must survive the rewrite unchanged; the raw text is
		// checked at the end.
		File withCData = write(new File(temp.getRoot(), "cdata.xml"), "<updateDescriptor><![CDATA[a < b]]>\n"
				+ "<entry catalogID=\"101\" shortName=\"ACME\" fullName=\"Acme\" version=\"2015.03.07\"/></updateDescriptor>");
		assertTrue(install(withCData, "101", "ACME", "2016.01.01"));
		assertEquals("2016.01.01", new CatalogUpdateUtility(withCData.getPath()).getVersionFromShortName("ACME"));
		assertTrue(read(withCData).contains("<![CDATA[a < b]]>"));
	}
}
