/*
 * Tests that a catalog manager config picks the configuration record for an ICE version and judges
 * whether a catalog version fits that record's range.
 */
package com.dalmedex.common.databeans;

import static com.dalmedex.Media.*;
import static org.junit.Assert.*;

import com.dalmedex.common.util.InstallerUtils;

import java.io.File;

import net.dalmedex.installer.common.Version;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CatalogManagerConfigTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void picksTheRecordAtOrBelowTheIceVersionAndHoldsTheCatalogToIt() throws Exception {
		CatalogManagerConfig config = InstallerUtils.getCatalogManagerConfig(managerConfig(temp.getRoot(), "2016.02.01",
				"1.57", "2015.01.01", "2015.12.31", "1.57.0.10", "2016.01.01", ""));

		assertEquals("2015.12.31", config.getConfigurationByIceVersion(new Version("1.57.0.9", 0)).getMaxCatalogVersion().toString());
		assertEquals("2015.01.01", config.getConfigurationByIceVersion(new Version("1.57.0.0", 0)).getMinCatalogVersion().toString());
		assertNull(config.getConfigurationByIceVersion(new Version("1.56.9", 0)));
		// The catalog version follows the config's currentVersion. 2016.2.1 equals 2016.02.01
		// because each part compares as a number.
		assertEquals(new Version("2016.2.1", 0), config.getCatalogVersionByIceVersion(new Version("1.57.0.10", 0)));

		IceInstallProperties ice = new IceInstallProperties(iceInstall(temp.newFolder("ice"), "1.57.0.9", ""), null);
		assertTrue(config.isCompatible(ice, catalog("2015.03.07rc")));
		assertFalse(config.isCompatible(ice, catalog("2016.01.01")));
		// A catalog whose properties have no catalogVersion is judged incompatible.
		assertFalse(config.isCompatible(ice, catalog(null)));
		ice = new IceInstallProperties(iceInstall(temp.newFolder("newer"), "1.57.0.10", ""), null);
		// Under the newer record the empty maximum lets 2017.01.01 pass, while 2015.03.07rc falls
		// below the 2016.01.01 minimum.
		assertTrue(config.isCompatible(ice, catalog("2017.01.01")));
		assertFalse(config.isCompatible(ice, catalog("2015.03.07rc")));
	}

	private CatalogConfigurationProperties catalog(String catalogVersion) throws Exception {
		File folder = temp.newFolder();
		if (catalogVersion == null) {
			catalogProperties(folder, "catalog_manufacturer", "ACME");
		} else {
			catalogProperties(folder, "catalog_manufacturer", "ACME", "catalogVersion", catalogVersion);
		}
		return CatalogConfigurationProperties.getCatalogConfigurationProperties(folder.getPath());
	}
}
