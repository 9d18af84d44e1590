/*
 * Lists the install folders that fit every catalog of one bundle and prints them.
 * getCatalogLocations reads numbered catalog folders from the bundle's bundle_properties.xml. main
 * loads each folder's configuration and optional catalog_manager_config.xml, then passes both to
 * InstallerUtils.getIceInstalls.
 */
package com.dalmedex.common.util;

import com.dalmedex.common.databeans.CatalogConfigurationProperties;
import com.dalmedex.common.databeans.CatalogManagerConfig;
import com.dalmedex.common.databeans.IceInstallProperties;
import com.dalmedex.common.exceptions.CatalogInstallPropertiesException;
import com.dalmedex.common.exceptions.CatalogManagerConfigException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Provides a list of Install Folder that are most likely to be compatible for a
 * given catalog install.
 **/
public class IICEInstallsFilter {

	/**
	 * @return List of Files that should be handled as individual catalog
	 *         locations.
	 */
	private static List<File> getCatalogLocations(
			final String bundleLocationFolderName) {
		// load bundle properties
		final List<File> catalogLocations = new ArrayList<>();
		final Properties bundleProperties = new Properties();
		// Catalog folder names from the file are resolved relative to the bundle folder.
		final File bundlePropertiesFile = new File(bundleLocationFolderName,
				"bundle_properties.xml");
		InputStream propertyInputStream = null;

		try {
			propertyInputStream = new FileInputStream(bundlePropertiesFile);
			bundleProperties.loadFromXML(propertyInputStream);
			// Keys are read as catalog_location_1, _2 and so on, stopping at the first missing
			// number; with keys 1, 2 and 4, only 1 and 2 are used.
			for (int i = 1; true; i++) {
				final String catalogFolderName = bundleProperties.getProperty(
						"catalog_location_" + i);
				if (catalogFolderName != null) {
					final File catalogLocation = new File(
							bundleLocationFolderName, catalogFolderName);
					catalogLocations.add(catalogLocation);
				} else {
					break;
				}
			}
		} catch (final IOException e) {
			// A missing or malformed file is reported, and whatever was collected up to that point
			// is returned, possibly an empty list.
			e.printStackTrace();
		} finally {
			// The stream is null when opening failed, so only a stream that was opened is closed.
			if (propertyInputStream != null) {
				try {
					propertyInputStream.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		return catalogLocations;
	}

	public static void main(final String[] args)
			throws CatalogInstallPropertiesException,
			CatalogManagerConfigException {
		final List<File> catalogLocations = getCatalogLocations("\\\\fileserver.example\\dept\\Catalog Installs\\Vendor\\Vendor Bundle 1.57.3.21 (R1_1)");
		final List<CatalogConfigurationProperties> catalogConfigurations = new ArrayList<>();
		final Map<String, CatalogManagerConfig> catalogManagerConfigs = new HashMap<String, CatalogManagerConfig>();
		for (final File catalogLocation : catalogLocations) {
			catalogConfigurations
					.add(CatalogConfigurationProperties
							.getCatalogConfigurationProperties(catalogLocation
									.getAbsolutePath()));
			final File catalogManagerConfigFile = new File(catalogLocation,
					"catalog_manager_config.xml");
			final CatalogManagerConfig catalogManagerConfig = InstallerUtils
					.getCatalogManagerConfig(catalogManagerConfigFile);
			// Catalogs without a manager config stay out of the map. The map is keyed by short
			// catalog name, while validateICEInstall looks entries up by each catalog's
			// manufacturer code.
			if (catalogManagerConfig != null) {
				catalogManagerConfigs.put(catalogManagerConfig
						.getShortCatalogName(), catalogManagerConfig);
			}
		}
		final Set<IceInstallProperties> possibleICEInstalls = InstallerUtils
				.getIceInstalls(catalogConfigurations, catalogManagerConfigs);
		System.out.println(possibleICEInstalls);
	}
}
