/*
 * A catalog configuration whose main update step copies the top-level entries of the catalog
 * location into the install folder. A fixed set of names plus the entries of the sqlFiles list are
 * skipped, with names compared case-insensitively.
 */
package com.dalmedex.common.databeans;

import com.dalmedex.common.AppContext;
import com.dalmedex.common.exceptions.UserException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class VersionedCatalogConfigurationProperties extends
		CatalogConfigurationProperties {

	public VersionedCatalogConfigurationProperties(final File location,
			final Properties properties, final File updateDataSuorce,
			final Properties metadataInfo) {
		super(location, properties, updateDataSuorce, metadataInfo);
	}

	/**
	 * Folders are copied whole, with all their contents, under the install folder, and files are
	 * copied next to them. An IOException from either copy ends the loop and propagates. True is
	 * returned once every entry is copied.
	 */
	@Override
	protected boolean installMainUpdateData(final IceInstallProperties iceInstall,
			final AppContext context) throws UserException, IOException {
		final File[] sourceFolderContent = getLocation().listFiles(
				new VersionedProjectFolderFilter(getExcludedFiles()));
		for (final File folderItemFile : sourceFolderContent) {
			context.setProgressMessage(folderItemFile.getAbsolutePath());
			if (folderItemFile.isDirectory()) {
				FileUtils.copyDirectoryToDirectory(folderItemFile,
						iceInstall.getInstallFolder());
			} else {
				FileUtils.copyFileToDirectory(folderItemFile,
						iceInstall.getInstallFolder());
			}
		}
		return true;
	}

	/**
	 * Names are lowercased here and in accept, so "Properties.XML" is skipped too. The filter sees
	 * only top-level names, so a properties.xml inside a copied subfolder is still copied.
	 */
	private List<String> getExcludedFiles() {
		final List<String> result = new ArrayList<String>();

		// define files that should not be install from library xml folder.
		result.add("properties.xml".toLowerCase());
		result.add("cad_layer_update.zip".toLowerCase());
		result.add("conditionalupdate.zip".toLowerCase());
		final List<String> sqlFiles = getListProperty("sqlFiles");
		for (final String sqlFile : sqlFiles) {
			result.add(sqlFile.toLowerCase());
		}
		return result;
	}

	private static final class VersionedProjectFolderFilter implements
			FilenameFilter {

		private List<String> excludedFiles;

		public VersionedProjectFolderFilter(final List<String> excludedFiles) {
			this.excludedFiles = excludedFiles;
		}

		@Override
		public boolean accept(final File dir, final String name) {
			if (excludedFiles.contains(name.toLowerCase())) {
				return false;
			} else {
				return true;
			}
		}
	}
}
