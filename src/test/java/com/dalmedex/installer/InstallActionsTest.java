/*
 * Runs each install action against a media folder, an ICE install and a catalog install folder,
 * all rebuilt under a temporary folder before every test. The context helper writes a settings
 * file that names those folders along with a fixed full name and empty catalog lists, and appends
 * any extra pairs. Tests then check the files, properties and database rows the actions leave
 * behind. Dialog tests answer option panes from a background thread. The CAD tests point the
 * winregistry.dir property at a folder tree, and tearDown clears that property.
 */
package com.dalmedex.installer;

import static com.dalmedex.Media.*;
import static org.junit.Assert.*;

import com.install4j.standin.ActionRunner;
import com.install4j.standin.ConsoleProgress;
import com.install4j.standin.StandInContext;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallActionsTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File media;
	private File ice;
	private File install;

	@Before
	public void setUp() throws Exception {
		media = temp.newFolder("media");
		ice = iceInstall(temp.newFolder("iceinstall"), "1.57.0.3", "data.extDatabaseName=base\n");
		install = temp.newFolder("catalogsinstall");
	}

	/**
	 * Extra pairs are appended after the common ones, and each call writes a new settings file.
	 */
	private StandInContext context(String... keyValues) throws Exception {
		String[] common = { "catalog_configuration", media.getPath(), "ice_install", ice.getPath(),
				"sys.installationDir", install.getPath(), "sys.fullName", "Acme Catalog 2015",
				"converted_catalogs", "", "not_converted_catalogs", "" };
		String[] all = Arrays.copyOf(common, common.length + keyValues.length);
		System.arraycopy(keyValues, 0, all, common.length, keyValues.length);
		return com.dalmedex.Media.context(temp.newFile(), all);
	}

	@Test
	public void catalogInstallerUnpacksTheZipsAndRecordsTheCatalog() throws Exception {
		catalogProperties(media, "catalog_manufacturer", "ACME", "catalogVersion", "2015.03.07rc",
				"install_property_file", "acme.properties");
		// metadata.txt gives the zip base name and count, which match acme_0.zip and acme_1.zip
		// below.
		write(new File(media, "metadata.txt"), "installerBase=acme\nzipTotal=2\n");
		zip(new File(media, "acme_0.zip"), "catalogs/ACME/a.sdb", "a");
		zip(new File(media, "acme_1.zip"), "ice/b.txt", "b");
		// The line for another catalog must survive. The set comparison ignores line order.
		write(new File(install, "catalogs/version.txt"), "OTHER:2014.01.01\n");
		File registration = new File(temp.getRoot(), "registration");

		// The registration path ends with a separator. The file written there is named by
		// install_property_file.
		assertTrue(install(context("ice_registration", registration.getPath() + File.separator), CatalogInstaller.class));

		assertEquals("a", read(new File(install, "catalogs/ACME/a.sdb")));
		assertEquals("b", read(new File(install, "ice/b.txt")));
		assertEquals(new HashSet<>(Arrays.asList("ACME:2015.03.07rc", "OTHER:2014.01.01")),
				new HashSet<>(Arrays.asList(read(new File(install, "catalogs/version.txt")).split("\n"))));
		// Each resource location points at one top-level folder unpacked from the zips.
		assertEquals("catalog.ResourceLocation=" + install.getPath() + "/catalogs\nice.ResourceLocation="
				+ install.getPath() + "/ice\n", read(new File(registration, "acme.properties")));
	}

	@Test
	public void copyAddOnDataFillsTheVersionFolderAndKeepsANewerManagerConfig() throws Exception {
		// These flags should bring properties.xml, the SQL script and the CAD zip into the version
		// folder, while update.zip unpacks into the manufacturer folder.
		catalogProperties(media, "catalog_manufacturer", "ACME", "catalogVersion", "2015.10.01",
				"requiresUpdate", "true", "sqlFiles", "acme.sql", "requiresCADLayerUpdate", "true");
		write(new File(media, "acme.sql"), "acmedb\n");
		zip(new File(media, "update.zip"), "World/w.txt", "w");
		zip(new File(media, "cad_layer_update.zip"), "acme.ctb", "c");
		managerConfig(media, "2015.10.01");
		File manufacturer = new File(install, "catalogs/ACME");
		managerConfig(manufacturer, "2015.9.01");

		assertTrue(install(context(), CopyAddOnData.class));

		// The version folder name is the catalog version with dots replaced by underscores, so
		// 2015.10.01 gives 2015_10_01.
		File versionFolder = new File(manufacturer, "2015_10_01");
		assertTrue(new File(versionFolder, "properties.xml").isFile());
		assertTrue(new File(versionFolder, "acme.sql").isFile());
		assertTrue(new File(versionFolder, "cad_layer_update.zip").isFile());
		assertEquals("w", read(new File(manufacturer, "World/w.txt")));
		// 2015.10.01 is newer than 2015.9.01, though not as text
		assertTrue(read(new File(manufacturer, "catalog_manager_config.xml")).contains("2015.10.01"));

		// A media config at 2015.9.15 is older than the installed 2015.10.01, so it must not
		// replace it.
		managerConfig(media, "2015.9.15");
		assertTrue(install(context(), CopyAddOnData.class));
		assertTrue(read(new File(manufacturer, "catalog_manager_config.xml")).contains("2015.10.01"));
	}

	@Test
	public void projectUpdaterAppliesTheVersionFolderButNotItsScripts() throws Exception {
		catalogProperties(media, "catalog_manufacturer", "ACME", "catalogVersion", "2015.03.07rc", "requiresUpdate", "true");
		File versionFolder = new File(install, "catalogs/ACME/2015_03_07");
		catalogProperties(versionFolder, "catalog_manufacturer", "ACME", "requiresUpdate", "true",
				"sqlFiles", "acme.sql", "conditionalUpdateVersion", "1.57.0.3");
		write(new File(versionFolder, "acme.sql"), "acmedb\n");
		write(new File(versionFolder, "World/acme.dat"), "data");
		zip(new File(versionFolder, "conditionalupdate.zip"), "manual/cond.txt", "cond");

		assertTrue(install(context(), ProjectUpdater.class));

		assertEquals("data", read(new File(ice, "World/acme.dat")));
		assertEquals("cond", read(new File(ice, "manual/cond.txt")));
		// The version folder's SQL script and properties.xml stay out of the ICE install; only its
		// data and the conditional zip reach it.
		assertFalse(new File(ice, "acme.sql").exists());
		assertFalse(new File(ice, "properties.xml").exists());
	}

	@Test
	public void propertiesUpgraderConvertsAnOlderCatalog() throws Exception {
		// The installed version 2015.02.01 is at or above minOneIceConvertibleVersion 2015.01.01,
		// so the catalog is expected to be converted.
		catalogProperties(media, "catalog_manufacturer", "ACME", "catalog_name", "Acme Catalog",
				"minOneIceConvertibleVersion", "2015.01.01", "property_file", "acme.properties",
				"updatableInstalls", ".*ICE", "requiredDatabases", "acmedb", "requiredProperty_1", "b=2");
		// The installed requiredProperty_1 is kept. The media's b=2 is expected to move to the
		// next index, requiredProperty_2, and the empty requiredDatabases to take the media value.
		File old = catalogProperties(new File(install, "catalogs/ACME"), "requiredProperty_1", "a=1",
				"requiredDatabases", "");
		write(new File(install, "catalogs/version.txt"), "ACME:2015.02.01\n");
		// no descriptor: the installed version is read from version.txt
		StandInContext context = context("localDescriptorLocation", new File(temp.getRoot(), "none.xml").getPath());

		assertTrue(install(context, PropertiesUpgrader.class));

		Properties upgraded = new Properties();
		upgraded.loadFromXML(new java.io.FileInputStream(old));
		assertEquals("true", upgraded.getProperty("oneICEcompatible"));
		assertEquals("acme.properties", upgraded.getProperty("property_file"));
		assertEquals("acmedb", upgraded.getProperty("requiredDatabases"));
		assertEquals("a=1", upgraded.getProperty("requiredProperty_1"));
		assertEquals("b=2", upgraded.getProperty("requiredProperty_2"));
		// converted_catalogs starts empty in the common settings and should end up holding only
		// this catalog's name.
		assertEquals(Arrays.asList("Acme Catalog"), context.getVariable("converted_catalogs"));
	}

	@Test
	public void executeSQLRunsTheScriptsAndPassesOverAMissingTable() throws Exception {
		// The Derby database lives in the ICE install's catalogs folder under the name on the
		// script's first line, acmedb.
		String database = new File(ice, "catalogs/acmedb").getAbsolutePath();
		DriverManager.getConnection("jdbc:derby:" + database + ";create=true").close();
		catalogProperties(media, "catalog_manufacturer", "ACME", "sqlFiles", "acme.sql");
		// The first line names the database, and each later line is one statement. Dropping the
		// absent OLD_PARTS table is expected to be passed over.
		write(new File(media, "acme.sql"), "acmedb\nDROP TABLE OLD_PARTS\nCREATE TABLE PARTS (ID INT)\n"
				+ "INSERT INTO PARTS VALUES (7)\n");

		assertTrue(install(context(), ExecuteSQL.class));

		try (Connection connection = DriverManager.getConnection("jdbc:derby:" + database);
				ResultSet rows = connection.createStatement().executeQuery("SELECT ID FROM PARTS")) {
			assertTrue(rows.next());
			assertEquals(7, rows.getInt(1));
		}
		write(new File(media, "acme.sql"), "acmedb\nINSERT INTO NO_SUCH_TABLE VALUES (1)\n");
		// An insert into a missing table fails the action, unlike the failed DROP above.
		assertFalse(install(context(), ExecuteSQL.class));
	}

	@Test(timeout = 60000)
	public void executeSQLWaitsForADatabaseThatAnotherProgramHoldsUntilTheUserRetries() throws Exception {
		String database = new File(ice, "catalogs/acmedb").getAbsolutePath();
		// A second JVM runs Derby's ij tool and connects to the database, holding it open while
		// the action runs.
		Process other = javaProcess("org.apache.derby.tools.ij").redirectErrorStream(true).start();
		other.getOutputStream().write(("connect 'jdbc:derby:" + database + ";create=true';\n").getBytes());
		other.getOutputStream().flush();
		String prompts = "";
		// Reads one character at a time until a second ij> prompt appears, which means the connect
		// statement has finished.
		while (!prompts.matches("(?s).*ij> .*ij> .*")) {
			prompts += (char) other.getInputStream().read();
		}
		catalogProperties(media, "catalog_manufacturer", "ACME", "sqlFiles", "acme.sql");
		write(new File(media, "acme.sql"), "acmedb\nCREATE TABLE PARTS (ID INT)\n");
		// the user closes the other program, then retries
		answerDialog(JOptionPane.YES_OPTION, () -> {
			other.getOutputStream().close();
			other.waitFor();
		});

		assertTrue(install(context(), ExecuteSQL.class));
	}

	@Test
	public void propertyFileConfigurerEditsTheIcePropertyFile() throws Exception {
		write(new File(ice, "Property_Files/main.properties"), "# comment=kept\ndata.extDatabaseName=base\n"
				+ "catalog.DatabaseName=OLD:1, KEEP:2, ACME:2014.01.01\nacme.enabled=false\nlist.x=a,b\n");
		catalogProperties(media, "catalog_manufacturer", "ACME", "requiredDatabases", "acmedb",
				"requiredCatalogs", "ACME:2015.03.07, OLD:3", "expiredCatalogs", "OLD",
				"productPalettePaths", "acme.ite", "productPaletteSkeletons", "generic.skl;acme.skl",
				"requiredProperty_1", "acme.enabled=true", "requiredProperty_2", "acme.mode=fast",
				"requiredListProperty_1", "list.x=b,c");

		assertTrue(install(context(), PropertyFileConfigurer.class));

		assertEquals(Arrays.asList("# comment=kept", "data.extDatabaseName=base, acmedb",
				"catalog.DatabaseName=ACME:2015.03.07, KEEP:2", "acme.enabled=true", "list.x=a,b,c",
				"productPalette.itePaths=acme.ite", "productPalette.skeletonFiles=acme.skl;generic.skl",
				"acme.mode=fast"), Arrays.asList(read(new File(ice, "Property_Files/main.properties")).split("\n")));
	}

	@Test
	public void propertyFileConfigurerFailsWithoutTheIceInstall() throws Exception {
		catalogProperties(media, "catalog_manufacturer", "ACME");
		// Only catalog_configuration is set, so the context has no ice_install.
		StandInContext context = com.dalmedex.Media.context(temp.newFile(), "catalog_configuration", media.getPath());

		assertFalse(install(context, PropertyFileConfigurer.class));
	}

	@Test(timeout = 60000)
	public void theUserCancelsTheInstallWhileTheMediaIsMissing() throws Exception {
		// Neither acme_0.zip nor cad_layer_update.zip is created, and update.zip is deleted once
		// the context exists, so each action finds its media missing.
		catalogProperties(media, "catalog_manufacturer", "ACME", "catalogVersion", "2015.03.07", "requiresUpdate", "true",
				"requiresCADLayerUpdate", "true");
		write(new File(media, "metadata.txt"), "installerBase=acme\nzipTotal=1\n");
		File update = zip(new File(media, "update.zip"), "a.txt", "a");
		catalogProperties(new File(install, "catalogs/ACME/2015_03_07"), "catalog_manufacturer", "ACME", "requiresUpdate", "true");
		StandInContext context = context("ice_registration", temp.newFolder("registration").getPath() + File.separator);
		update.delete();

		for (Class<?> action : Arrays.asList(CatalogInstaller.class, ProjectUpdater.class, ProjectCADLayerUpdater.class)) {
			// A new answering thread starts for each action, because each thread answers one
			// dialog and then ends.
			answerDialog(JOptionPane.CANCEL_OPTION, () -> {});
			assertFalse(install(context, action));
		}
	}

	@Test
	public void removeFilesMovesTheEntriesIntoTheBackupFolders() throws Exception {
		write(new File(ice, "old.txt"), "old");
		write(new File(install, "catalogs/olddir/x.sdb"), "x");
		catalogProperties(media, "catalog_manufacturer", "ACME", "removeFiles",
				"%ice_install%/OLD.txt; %catalog_install%/catalogs/olddir");

		assertTrue(install(context(), RemoveFiles.class));

		assertFalse(new File(ice, "old.txt").exists());
		// ICE install entries go to its Catalog_Config_Backup folder and catalog install entries
		// go to catalog_backup, each keeping its relative path.
		assertEquals("old", read(new File(ice, "Catalog_Config_Backup/old.txt")));
		assertFalse(new File(install, "catalogs/olddir").exists());
		assertEquals("x", read(new File(install, "catalog_backup/catalogs/olddir/x.sdb")));
	}

	@Test
	public void removeFilesKeepsAFileThatCannotBeBackedUpAndSaysWhy() throws Exception {
		write(new File(ice, "world/old.txt"), "old");
		// A plain file named Catalog_Config_Backup takes the place of the backup folder, so the
		// move cannot happen.
		write(new File(ice, "Catalog_Config_Backup"), "not a folder");
		catalogProperties(media, "catalog_manufacturer", "ACME", "removeFiles", "%ice_install%/world/old.txt");
		StandInContext context = context();

		assertFalse(install(context, RemoveFiles.class));

		assertTrue(new File(ice, "world/old.txt").exists());
		// The failure leaves the source in place and records a reason in file_removal_error.
		assertNotNull(context.getVariable("file_removal_error"));
	}

	@Test
	public void restorePointAndBackupCopyTheIceConfiguration() throws Exception {
		catalogProperties(media, "catalog_manufacturer", "ACME");
		write(new File(ice, "World/w.txt"), "w");
		StandInContext context = context();

		// There are two restore points around a property change. Config_Backup keeps the first
		// copy, so the second run does not overwrite it.
		assertTrue(install(context, CreateRestorePoint.class));
		write(new File(ice, "Property_Files/main.properties"), "changed=true\n");
		assertTrue(install(context, CreateRestorePoint.class));
		assertTrue(install(context, BackupICEConfiguration.class));

		// BackupICEConfiguration's copy in Catalog_Config_Backup holds the changed file, the World
		// data and a catalogs folder.
		assertEquals("data.extDatabaseName=base\n", read(new File(ice, "Config_Backup/Property_Files/main.properties")));
		assertEquals("changed=true\n", read(new File(ice, "Catalog_Config_Backup/Property_Files/main.properties")));
		assertEquals("w", read(new File(ice, "Catalog_Config_Backup/World/w.txt")));
		assertTrue(new File(ice, "Catalog_Config_Backup/catalogs").isDirectory());
	}

	/** The catalog's CAD layer zip, and an AutoCAD program in the stand-in registry; gives its folder. */
	private File autoCAD() throws Exception {
		catalogProperties(media, "catalog_manufacturer", "ACME", "requiresCADLayerUpdate", "true");
		zip(new File(media, "cad_layer_update.zip"), "acme.ctb", "ctb");
		File registry = temp.newFolder("registry");
		File acad = temp.newFolder("acad");
		// The first program key's LocalRootFolder value names the unpack target. The second key is
		// created with no values.
		write(new File(registry, "HKEY_CURRENT_USER/Software/Autodesk/AutoCAD/R24.0/ACAD-4101:409/LocalRootFolder"),
				acad.getPath());
		new File(registry, "HKEY_CURRENT_USER/Software/Autodesk/AutoCAD/R24.0/ACADM-4101:407").mkdirs();
		// The registry folder is passed through a system property that tearDown clears, so later
		// tests start without it.
		System.setProperty("winregistry.dir", registry.getPath());
		return acad;
	}

	@After
	public void tearDown() {
		System.clearProperty("winregistry.dir");
	}

	@Test
	public void projectCADLayerUpdaterUnpacksIntoEachAutoCADProgram() throws Exception {
		File acad = autoCAD();

		assertTrue(install(context(), ProjectCADLayerUpdater.class));

		// The zip entry lands in the program's Plotters/Plot Styles folder.
		assertEquals("ctb", read(new File(acad, "Plotters/Plot Styles/acme.ctb")));
	}

	@Test
	public void projectCADLayerUpdaterInstallsTheZipAgainWhenTheUserRetries() throws Exception {
		File acad = autoCAD();
		// A folder named acme.ctb with a file inside blocks writing the zip entry at that path.
		write(new File(acad, "Plotters/Plot Styles/acme.ctb/in the way.txt"), "x");
		File settings = settings(temp.newFile(), "catalog_configuration", media.getPath());
		// cancels the delete; then, once the write has failed, clears the way and retries
		StandInContext context = ActionRunner.createContext(settings, new ConsoleProgress() {
			private int asked;

			@Override
			public int askRetry(File file) {
				// asked counts the calls, so only the first call answers 3. Every later call
				// deletes the file it is asked about before answering 0.
				if (asked++ == 0) {
					return 3;
				}
				FileUtils.deleteQuietly(file);
				return 0;
			}
		});

		assertTrue(install(context, ProjectCADLayerUpdater.class));

		assertEquals("ctb", read(new File(acad, "Plotters/Plot Styles/acme.ctb")));
	}
}
