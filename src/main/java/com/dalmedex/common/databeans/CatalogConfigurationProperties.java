/*
 * Loads the description of one catalog's install folder and applies its update archives to an
 * installed folder. getCatalogConfigurationProperties reads properties.xml as XML properties and
 * metadata.txt as plain properties, then picks the concrete type. A folder containing update.zip
 * gets this class with an optional update archive; any other folder gets
 * VersionedCatalogConfigurationProperties, with the folder itself as its update source. The
 * accessors read typed values from the two property sets. installUpdateData extracts the main and
 * conditional archives through ZipUtility, repeating an archive whenever extraction asks for a
 * retry.
 */
package com.dalmedex.common.databeans;

import com.dalmedex.common.AppContext;
import com.dalmedex.common.ZipUtility;
import com.dalmedex.common.exceptions.CatalogInstallPropertiesException;
import com.dalmedex.common.exceptions.UserException;
import com.dalmedex.common.util.file.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.dalmedex.installer.common.Version;

public class CatalogConfigurationProperties  {
	private File location; //location of the folder which keeps the particular catalog installation material
	private Properties properties;
	/**
	 * Archive for the main update; null for a catalog whose requiresUpdate property is not true.
	 */
	protected File updateDataSource;
	/**
	 * Never null once constructed, because a missing metadata set is replaced by an empty one.
	 */
	private Properties metadataInfo;
	
	/**
	 * Validation runs through the private setters: a null or non-directory location, or null
	 * properties, raises IllegalArgumentException. The update source is stored as given, even when
	 * null.
	 */
	public CatalogConfigurationProperties (File location, Properties properties, File updateDataSuorce, Properties metadataInf) {
		super();
		this.setLocation(location);
		this.setProperties(properties);
		this.setUpdateDataSource(updateDataSuorce);
		this.setMetadataInfo(metadataInf);
	}
	
	private static Properties loadProperties(File propertiesFile, boolean isXMLFile) throws IOException {
		Properties result = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(propertiesFile);
			if (isXMLFile) {
				result.loadFromXML(in);
			} else {
				result.load(in);
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return result;
	}
	
	/**
	 * With checkResources false, a missing or unreadable properties.xml yields an empty set
	 * instead of an error, so every property lookup then returns null, false or an empty list. A
	 * file that exists but fails to load is an error in both modes.
	 */
	private static Properties getCatalogInstallerProperties (File locationFolderFile, boolean checkResources) throws CatalogInstallPropertiesException {
		File propertiesFile = new File(locationFolderFile, "properties.xml");
		Properties result = null;
		if (propertiesFile.canRead()) {
			try {
				result = loadProperties(propertiesFile, true);
			} catch (IOException ioe) {
				throw new CatalogInstallPropertiesException("Exception ocurred while loading catalog install properties: " + propertiesFile.getAbsolutePath() + ". " +
					"Error messge: " + ioe.getMessage());
			}
		} else {
			if (checkResources) {
				throw new CatalogInstallPropertiesException("Cannot load catalog install properties. " + propertiesFile.getAbsolutePath() + " doesn't exist");
			}
			result = new Properties();
		}
		return result;
	}
	
	/**
	 * metadata.txt is optional in both modes; its absence gives an empty set.
	 */
	private static Properties getCatalogInstallerMetadata (File locationFolderFile) throws CatalogInstallPropertiesException {
		File metaDataFile = new File(locationFolderFile, "metadata.txt");
		Properties result = null;
		if (metaDataFile.canRead()) {
			try {
				result = loadProperties(metaDataFile, false);
			} catch (IOException ioe) {
				throw new CatalogInstallPropertiesException("Exception ocurred while loading catalog install metadata: " + metaDataFile.getAbsolutePath() + ". " +
					"Error messge: " + ioe.getMessage());
			}
		} else {
			result = new Properties();
		}
		return result;
	}
	
	/**
	 * update.zip is returned only when requiresUpdate is 'true' in any letter case, with
	 * surrounding spaces allowed (for example ' TRUE '); otherwise the result is null. With
	 * checkResources false, the File may name an archive that does not exist.
	 */
	protected static File getUpdateDataSuorce(File locationFolderFile, Properties catalogInstallProperties, boolean checkResources) throws CatalogInstallPropertiesException {
		File result = null;
		String requiresUpdate = catalogInstallProperties.getProperty("requiresUpdate");
		if (requiresUpdate != null && requiresUpdate.trim().equalsIgnoreCase("true")) {
			result = new File(locationFolderFile, "update.zip");
			if (!result.exists() && checkResources){
				throw new CatalogInstallPropertiesException("Required catalog installer resource: " + result.getAbsolutePath() + " doesn't exist");
			}
		}
		return result;
	}
	
	public static CatalogConfigurationProperties getCatalogConfigurationProperties (String locationFolderName) throws CatalogInstallPropertiesException {
		return getCatalogConfigurationProperties(locationFolderName, true);
	}
	
	/**
	 * Properties are loaded before the type decision. As a result, a missing properties.xml fails
	 * for every folder kind when checkResources is true, and a path that exists but is not a
	 * directory is rejected by the constructor rather than here.
	 */
	public static CatalogConfigurationProperties getCatalogConfigurationProperties (String locationFolderName, boolean checkResources) throws CatalogInstallPropertiesException {
		CatalogConfigurationProperties result = null;
		
		File locationFolderFile = new File (locationFolderName);
		if (locationFolderFile.exists()) {
			Properties properties = getCatalogInstallerProperties(locationFolderFile, checkResources);
			Properties metaData = getCatalogInstallerMetadata(locationFolderFile);
			if (!isUnversionedCatalog(locationFolderFile)) {
				// The folder itself is passed as the update data source.
				result = new VersionedCatalogConfigurationProperties(locationFolderFile, properties, locationFolderFile, metaData);
			} else {
				File updateDataSource = getUpdateDataSuorce(locationFolderFile, properties, checkResources);
				result = new CatalogConfigurationProperties(locationFolderFile, properties, updateDataSource, metaData);
			}
		} else {
			throw new CatalogInstallPropertiesException("Cannot load catalog install properties. Install location folder doesn't exist");
		}
			
		return result;
	}
	
	private static boolean isUnversionedCatalog(File locationFolderFile) {
		boolean result = false;
		
		String [] fileNames = locationFolderFile.list();
		for (String fileName : fileNames) {
			// The listing match ignores case, so 'Update.ZIP' also selects the unversioned branch.
			if ("update.zip".equalsIgnoreCase(fileName)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public String getManufacturerCode() {
		return getStringProperty("catalog_manufacturer");
	}
	
	private void setLocation(File location) {
		if (location == null) {
			throw new IllegalArgumentException("The 'location' parameter must not be null or empty.");
		} else if (!location.isDirectory()) {
			throw new IllegalArgumentException("The 'location' parameter must point to existing directory.");
		}
		this.location = location;
	}

	public File getLocation() {
		return location;
	}
	
	private void setUpdateDataSource(File updateDataSuorce) {
		this.updateDataSource = updateDataSuorce;
	}

	public File getUpdateDataSource() {
		return updateDataSource;
	}
	
	private void setProperties(Properties properties) {
		if (properties == null) {
			throw new IllegalArgumentException("The 'properties' parameter must not be null or empty.");
		}
		this.properties = properties;
	}

	private void setMetadataInfo(Properties metadataInfo) {
		if (metadataInfo != null) {
			this.metadataInfo = metadataInfo;
		} else {
			this.metadataInfo = new Properties();
		}
	}

	public String getStringProperty(String propertyName) {
		return properties.getProperty(propertyName);
	}
	
	public boolean getBooleanProperty(String propertyName) {
		boolean result = false;
		String stringValue = properties.getProperty(propertyName);
		if (stringValue != null && stringValue.trim().equalsIgnoreCase("true")) {
			result = true;
		}
		return result;
	}

	/**
	 * Splits on commas, trims each piece and drops empty ones; for example 'a, b,,c ' gives [a, b,
	 * c]. A missing property gives an empty list, never null.
	 */
	public List<String> getListProperty (String propertyName) {
		return getListProperty(propertyName, ",");
	}
	
	/**
	 * separator goes to String.split, so it is a regular expression, and characters such as '.' or
	 * '|' need escaping.
	 */
	public List<String> getListProperty (String propertyName, String separator) {
		List<String> result = new ArrayList<String>();
		String stringValue = properties.getProperty(propertyName);
		if (stringValue != null) {
			String[] values = stringValue.split(separator);
			for (String listItem : values) {
				listItem = listItem.trim();
				if (!listItem.isEmpty()) {
					result.add(listItem);
				}
			}
			return result;
		} else {
			return result;
		}
	}
	
	public String getStringMetaData(String key) {
		return metadataInfo.getProperty(key);
	}
	
	/**
	 * Returns null when the key is missing; a present but non-numeric value throws
	 * NumberFormatException. Surrounding spaces are trimmed first.
	 */
	public Long getLongMetaData(String key) {
		Long result = null;
		String stringValue = metadataInfo.getProperty(key);
		if (stringValue != null) {
			result = Long.parseLong(stringValue.trim());
		}
		return result;
	}
	
	public Integer getIntegerMetaData(String key) {
		Integer result = null;
		String stringValue = metadataInfo.getProperty(key);
		if (stringValue != null) {
			result = Integer.parseInt(stringValue.trim());
		}
		return result;
	}
	
	@Override
	public String toString() {
		String result = "Catalog: " + getManufacturerCode() + ", " + "location: " + location;
		return result;
	}
	
	/**
	 * Falls back to the manufacturer code when catalog_name is absent, so the result can still be
	 * null.
	 */
	public String getCatalogName() {
		String catalogName = getStringProperty("catalog_name");
		if (catalogName == null) {
			catalogName = getManufacturerCode();
		}
		
		return catalogName;
	}
	//The optional 'updatableInstalls' property is a regular expression matched against the installation folder name.
	public boolean isMatchingFlavour (IceInstallProperties iceInstall) {
		// With no template, every install matches. String.matches needs the whole folder name to
		// fit: 'ice.*' accepts 'ice_prod', but 'prod' does not.
		boolean result = true;
		String flavourTemplate = getStringProperty("updatableInstalls");
		if (flavourTemplate != null) {
			result = iceInstall.getInstallFolder().getName().matches(flavourTemplate);
		}
		return result;
	}

	public Version getCatalogVersion() {
		return new Version(getCatalogVersionString(), 0);
	}
	
	public String getCatalogVersionString() {
		return getStringProperty("catalogVersion");
	}
	
	/**
	 * Strips every run of letters and turns dots into underscores; for example '3.1.0rc' becomes
	 * '3.1.0' and then '3_1_0'. Returns null when catalogVersion is absent.
	 */
	public String getVersionFolderName () {
		String result = getCatalogVersionString();
		if (result != null) {
			result = result.replaceAll("[a-zA-Z]+", ""); //remove rc and other text
			result = result.replaceAll("\\.", "_"); //replace . with _
		}
		return result;
	}
	
	public boolean requiresUpdate() {
		return getBooleanProperty("requiresUpdate");
	}
	
	/**
	 * The conditional archive is considered only once the main step succeeded or was not needed.
	 * An IOException from either step is printed and turned into false, while a UserException
	 * passes through to the caller.
	 */
	public boolean installUpdateData(IceInstallProperties iceInstall, AppContext context) throws UserException {
		boolean success = true;
		try {
			if (requiresUpdate()) {
				success = installMainUpdateData(iceInstall, context);
			}
			if (success) {
				installConditionalUpdateData(iceInstall, context);
			}
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	protected boolean installMainUpdateData(IceInstallProperties iceInstall, AppContext context) throws UserException, IOException{
		return installZipData(context, this.updateDataSource, iceInstall);
	}
	
	/**
	 * Install.bat in the target install folder decides: conditionalupdate.zip from this catalog
	 * folder is extracted only when FileUtilities.fileContainsText reports the
	 * conditionalUpdateVersion text in it. With no such property, nothing is read and true is
	 * returned.
	 */
	private boolean installConditionalUpdateData(IceInstallProperties iceInstall, AppContext context) throws IOException, UserException {
		boolean success = true;
		boolean needsConditionalUpdate = false;
		String conditionalUpdateVersion = getStringProperty("conditionalUpdateVersion");
		if (conditionalUpdateVersion != null) {
			File iceInstallBat = new File(iceInstall.getInstallFolder(), "Install.bat");
			needsConditionalUpdate = FileUtilities.fileContainsText(iceInstallBat.getAbsolutePath(), conditionalUpdateVersion);
		}
		if (needsConditionalUpdate) {
			File zipFile = new File(this.getLocation(), "conditionalupdate.zip");
			success = installZipData(context, zipFile, iceInstall);
		}
		return success;
	}
	
	/**
	 * Each RetryZipException is logged to stdout and restarts the archive from its first entry;
	 * the loop runs for as long as installZip keeps raising it. Any other failure propagates, so a
	 * normal return is always true.
	 */
	private boolean installZipData(AppContext context, File zipFile, IceInstallProperties iceInstall) throws FileNotFoundException, IOException, UserException {
		boolean success = false;
		while (!success) {
			try {
				ZipUtility.installZip(iceInstall.getInstallFolder(), zipFile, context);
				success = true;
			} catch (ZipUtility.RetryZipException e) {
				System.out.println("Retrying zip " + zipFile.getAbsolutePath());
			}
		}
		return success;
	}
	
}
