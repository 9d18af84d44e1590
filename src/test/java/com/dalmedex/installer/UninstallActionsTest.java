/*
 * Runs three uninstall actions on folder trees built in a temporary folder, and checks what each
 * one leaves behind. Media's context helper turns name-value pairs into the installer variables,
 * and its uninstall helper runs the named action class with them.
 */
package com.dalmedex.installer;

import static com.dalmedex.Media.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UninstallActionsTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void catalogUninstallerDeletesOnlyTheCatalogsFiles() throws Exception {
		File media = temp.newFolder("media");
		// Sets the catalog to remove: its manufacturer prefix ACME picks the files, and its name
		// appears in the status line.
		catalogProperties(media, "catalog_manufacturer", "ACME", "catalog_name", "Acme Catalog");
		File catalogs = temp.newFolder("catalogs");
		File ice = temp.newFolder("ice");
		write(new File(catalogs, "01-02-2015/ACME_parts.sdb"), "");
		write(new File(catalogs, "01-02-2015/ACME_parts.idx"), "");
		write(new File(catalogs, "03-04-2015/ACME_parts.xls"), "");
		write(new File(catalogs, "03-04-2015/BOLT_parts.sdb"), "");
		write(new File(catalogs, "ACME/World/w.dat"), "");
		write(new File(catalogs, "BOLT/b.dat"), "");
		write(new File(ice, "01-02-2015/ACME_ice.sdb"), "");
		// Each version.txt line is manufacturer:version, and only the ACME line should go.
		write(new File(catalogs, "version.txt"), "ACME:2015.03.07\nBOLT:2014.01.01\n");
		String output = printed(() -> assertTrue(uninstall(context(temp.newFile(), "catalog_configuration",
				media.getPath(), "catalog_folder", catalogs.getPath(), "ice_folder", ice.getPath()), CatalogUninstaller.class)));

		// The dated folder holds only ACME files, so the folder goes with them; 03-04-2015 stays
		// because a BOLT file is still in it.
		assertFalse(new File(catalogs, "01-02-2015").exists());
		assertFalse(new File(catalogs, "03-04-2015/ACME_parts.xls").exists());
		assertTrue(new File(catalogs, "03-04-2015/BOLT_parts.sdb").exists());
		// A folder named after the manufacturer is deleted whole, while BOLT's is kept.
		assertFalse(new File(catalogs, "ACME").exists());
		assertTrue(new File(catalogs, "BOLT/b.dat").exists());
		// Dated folders under the ice folder are cleared by the same prefix rule.
		assertFalse(new File(ice, "01-02-2015").exists());
		assertEquals("BOLT:2014.01.01\n", read(new File(catalogs, "version.txt")));
		assertTrue(output.contains("status: Uninstalling Acme Catalog"));
		assertTrue(output.contains("percent: 85"));
	}

	@Test
	public void catalogCleanupDeletesTheFoldersAndTheVersionFile() throws Exception {
		File catalogs = temp.newFolder("catalogs");
		File ice = temp.newFolder("ice");
		write(new File(catalogs, "ACME/a/b.sdb"), "");
		write(new File(ice, "x.txt"), "");
		File versionFile = write(new File(temp.getRoot(), "version.txt"), "ACME:2015.03.07\n");

		// Unlike the catalog uninstaller, this action does not filter by manufacturer: both
		// folders and the version file go, whatever they hold.
		assertTrue(uninstall(context(temp.newFile(), "catalog_folder", catalogs.getPath(), "ice_folder", ice.getPath(),
				"version_file", versionFile.getPath()), CatalogCleanup.class));

		assertFalse(catalogs.exists());
		assertFalse(ice.exists());
		assertFalse(versionFile.exists());
	}

	@Test
	public void restoreICEConfigurationCopiesTheBackupBack() throws Exception {
		File ice = iceInstall(temp.newFolder("ice"), "1.57.0.3", "kept=1\n");
		write(new File(ice, "Catalog_Config_Backup/Property_Files/main.properties"), "restored=1\n");
		write(new File(ice, "Catalog_Config_Backup/World/w.txt"), "w");

		assertTrue(uninstall(context(temp.newFile(), "ice_install", ice.getPath()), RestoreICEConfiguration.class));

		// The files under Catalog_Config_Backup are copied back over the install, so
		// main.properties holds the backup's text and World is restored beside it.
		assertEquals("restored=1\n", read(new File(ice, "Property_Files/main.properties")));
		assertEquals("w", read(new File(ice, "World/w.txt")));
	}
}
