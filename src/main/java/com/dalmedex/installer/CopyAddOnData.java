package com.dalmedex.installer;

import com.dalmedex.common.ZipUtility;
import com.dalmedex.common.databeans.CatalogConfigurationProperties;
import com.dalmedex.common.databeans.CatalogManagerConfig;
import com.dalmedex.common.exceptions.CatalogManagerConfigException;
import com.dalmedex.common.exceptions.UserException;
import com.dalmedex.common.util.InstallerUtils;
import com.dalmedex.common.util.file.FileUtilities;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class CopyAddOnData implements InstallAction {

	private String installDirectory;
	private String catalogInstallerLocation;

	private String manufacturerCode;
	private boolean requiresUpdate;
	private List<String> sqlFiles;
	private boolean requiresCADLayerUpdate;
	private String conditionalUpdateVersion;
	private String catalogVersionFolderName;

	@Override
	public boolean install(InstallerContext context)
			throws UserCanceledException {
		this.init(context);

		try {
			this.copyAddOnData(context);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			context.getProgressInterface().showFailure(
					"Failed to copy add-on data " + e.getMessage());
			throw new UserCanceledException("Failed to complete catalog install");
		} catch (CatalogManagerConfigException e) {
			e.printStackTrace();
			context.getProgressInterface().showFailure(
					"Failed to copy add-on data " + e.getMessage());
			throw new UserCanceledException("Failed to complete catalog install");
		}
	}

	@Override
	public void init(Context context) {
		// do nothing
	}

	/**
	 * Initialize the installer with the state from the install context
	 * 
	 * @param context
	 */
	public void init(InstallerContext context) {
		this.installDirectory = (String) context
				.getVariable("sys.installationDir");

		CatalogConfigurationProperties catalogConfiguration = (CatalogConfigurationProperties) context
				.getVariable("catalog_configuration");
		this.catalogInstallerLocation = catalogConfiguration.getLocation()
				.getAbsolutePath();
		this.catalogVersionFolderName = catalogConfiguration
				.getVersionFolderName();
		this.manufacturerCode = catalogConfiguration.getManufacturerCode();
		this.requiresUpdate = catalogConfiguration
				.getBooleanProperty("requiresUpdate");
		this.sqlFiles = catalogConfiguration.getListProperty("sqlFiles");
		this.requiresCADLayerUpdate = catalogConfiguration
				.getBooleanProperty("requiresCADLayerUpdate");
		this.conditionalUpdateVersion = catalogConfiguration
				.getStringProperty("conditionalUpdateVersion");
	}

	/**
	 * Copy all add-on data to the new location based on the install zip.
	 * 
	 * @throws IOException
	 * @throws UserCanceledException
	 * @throws CatalogManagerConfigException
	 */
	private void copyAddOnData(InstallerContext context) throws IOException,
			UserCanceledException, CatalogManagerConfigException {
		File manufacturerFolder = new File(this.installDirectory
				+ File.separator + "catalogs" + File.separator
				+ this.manufacturerCode);

		if (!manufacturerFolder.exists()) {
			FileUtils.forceMkdir(manufacturerFolder);
		}
		File catalogVersionFolder = new File(manufacturerFolder,
				this.catalogVersionFolderName);
		if (!catalogVersionFolder.exists()) {
			FileUtils.forceMkdir(catalogVersionFolder);
		}
		// copy over the properties.xml file properties.xml goes in the catalog
		// version folder
		this.copyFile("properties.xml", catalogVersionFolder);
		// copy over the catalog_manager_config.xml catalog_manager_config.xml
		// goes in the manufacturer folder
		if (this.catalogManagerConfigFileUpdateRequired(manufacturerFolder)) {
			this.copyFile("catalog_manager_config.xml", manufacturerFolder);
		}

		// extract update.zip to main manufacturer folder (update.zip)
		if (this.requiresUpdate) {
			this.extractZip("update.zip", manufacturerFolder, context);
		}

		// then, copy sql files to catalog version folder
		for (String sqlFileName : this.sqlFiles) {
			this.copyFile(sqlFileName, catalogVersionFolder);
		}
		// then, copy cad_layer_update.zip to catalog version folder if
		// required(cad_layer_update.zip)
		if (this.requiresCADLayerUpdate) {
			this.copyFile("cad_layer_update.zip", catalogVersionFolder);
		}

		// then, copy conditionalupdate.zip to catalog version folder if
		// required(conditionalupdate.zip)
		if (this.conditionalUpdateVersion != null
				&& !this.conditionalUpdateVersion.trim().isEmpty()) {
			this.copyFile("conditionalupdate.zip", catalogVersionFolder);
		}

	}

	/**
	 * Copy the file from the catalog add-on zip to the correct folder in the
	 * final destination
	 * 
	 * @param fileName
	 * @param destinationFolder
	 * @throws IOException
	 */
	private void copyFile(String fileName, File destinationFolder)
			throws IOException {
		File sourceFile = new File(this.catalogInstallerLocation, fileName);
		if (sourceFile.exists()) {
			File destinationFile = new File(destinationFolder, fileName);
			FileUtilities.copy(sourceFile, destinationFile);
		}
	}

	/**
	 * Extract a zip file to the given manufacturer's folder
	 * 
	 * @param fileName
	 * @param destinationFolder
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws UserCanceledException
	 */
	private void extractZip(String fileName, File destinationFolder,
			Context context) throws FileNotFoundException, IOException,
			UserCanceledException {
		File zipFile = new File(this.catalogInstallerLocation, fileName);
		boolean success = false;
		while (!success) {
			try {
				ZipUtility
						.installZip(destinationFolder, zipFile,
								new Install4jAppContext(context));
				success = true;
			} catch (ZipUtility.RetryZipException e) {
				System.err.println("Retrying zip "
						+ zipFile.getAbsolutePath());
			} catch (UserException e) {
				if (e.getCause() instanceof UserCanceledException) {
					throw (UserCanceledException) e.getCause();
				}
				throw new RuntimeException(e.getCause());
			}
		}
	}

	/**
	 * Returns true if the catalog_manager_config.xml needs to be updated - that
	 * is, if the current manufacturer's version is higher than the one of the
	 * installed application
	 * 
	 * @return
	 * @throws CatalogManagerConfigException
	 */
	private boolean catalogManagerConfigFileUpdateRequired(
			File destinationFolder) throws CatalogManagerConfigException {

		boolean result = true;

		// first, get the catalog_manager_config.xml file for the current
		// installation
		File currentCatalogManagerConfigFile = new File(destinationFolder,
				"catalog_manager_config.xml");

		CatalogManagerConfig currentCatalogManagerConfig = null;
		try {
			currentCatalogManagerConfig = InstallerUtils
					.getCatalogManagerConfig(currentCatalogManagerConfigFile);
		} catch (CatalogManagerConfigException e1) {
			// if it can't be read just ignore it
		}

		if (currentCatalogManagerConfig != null) {
			File newCatalogManagerConfigFile = new File(
					this.catalogInstallerLocation, "catalog_manager_config.xml");

			CatalogManagerConfig newCatalogManagerConfig = InstallerUtils
					.getCatalogManagerConfig(newCatalogManagerConfigFile);

			result = newCatalogManagerConfig.getCurrentCatalogVersion()
					.compareTo(currentCatalogManagerConfig
							.getCurrentCatalogVersion()) > 0;
		}
		return result;
	}

	@Override
	public void rollback(InstallerContext context) {
		// do nothing
	}

	@Override
	public boolean isRollbackSupported() {
		return false;
	}
}
