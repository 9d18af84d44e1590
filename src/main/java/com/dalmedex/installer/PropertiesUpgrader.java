package com.dalmedex.installer;

import com.dalmedex.common.CatalogUpdateUtility;
import com.dalmedex.common.databeans.CatalogConfigurationProperties;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class PropertiesUpgrader implements InstallAction{

	private String installDirectory;
	private CatalogConfigurationProperties catalogConfiguration;
	private List<String> notConvertedCatalogs;
	private List<String> convertedCatalogs;
	
	public boolean install(InstallerContext context) throws UserCanceledException {
		init(context);
		try {
			upgradeProperties();
		} catch (IOException e) {
			e.printStackTrace();
			context.getProgressInterface().showFailure("Failed to convert catalog " + e.getMessage());
			throw new UserCanceledException("Failed to complete catalogs conversion");
		}
		return true;
	}

	public void init(Context context) {
		installDirectory = (String)context.getVariable("sys.installationDir");
		catalogConfiguration = (CatalogConfigurationProperties)context.getVariable("catalog_configuration");
		notConvertedCatalogs = (List<String>)context.getVariable("not_converted_catalogs");
		convertedCatalogs = (List<String>)context.getVariable("converted_catalogs");
	}

	/**
	 * Upgrade given property file to OneICE compatible format using other data from property file copy from catalog's contents
	 * @throws IOException
	 */
	private void upgradeProperties() throws IOException {
		boolean catalogConverted = false;
		String manufacturerCode = catalogConfiguration.getManufacturerCode();
		File oldPropertyFile = new File(installDirectory + File.separator
					+"catalogs" + File.separator 
					+ manufacturerCode + File.separator 
					+ "properties.xml");
		if(oldPropertyFile.canRead()) {
			Properties oldProperties = loadProperties(oldPropertyFile);
			String minConvertibleVersion = catalogConfiguration.getStringProperty("minOneIceConvertibleVersion");
			//if converting manufacturer's catalog needs to have catalog version installed that is >= given version string
			if((minConvertibleVersion == null 
					|| minConvertibleVersion.trim().isEmpty()
					|| verifyCatalogVersionForManufacturer(manufacturerCode, minConvertibleVersion.trim()))
					&& verifyCatalogConfigurationData(oldProperties))
			{
				//list of properties that we will overwrite/add from new file
				overwriteProperty(oldProperties, "property_file");
				overwriteProperty(oldProperties, "updatableInstalls");
				updatePropertyIfEmpty(oldProperties, "requiredDatabases");
				updatePropertyIfEmpty(oldProperties, "productPalettePaths");
				updatePropertyIfEmpty(oldProperties, "productPaletteSkeletons");
				mergeProperties(oldProperties, "requiredProperty_");
				mergeProperties(oldProperties, "requiredListProperty_");
				//list of properties that do not require merge or they could be directly overwited or added without preprocessing
				oldProperties.setProperty("oneICEcompatible", "true");
				saveProperties(oldPropertyFile, oldProperties);
				catalogConverted = true;
			}
		} 
		if(catalogConverted) {
			convertedCatalogs.add(catalogConfiguration.getCatalogName());
		} else {
			notConvertedCatalogs.add(catalogConfiguration.getCatalogName());
		}
	}

	private Properties loadProperties(File propertyFile) throws IOException {
		Properties result = new Properties();
		InputStream is = null;
		try {
			is = new FileInputStream(propertyFile);
			result.loadFromXML(is);
		} finally {
			if(is != null) {
				is.close();
			}
		}
		return result;
	}

	/**
	 * Will override/add property using property from property file in catalog
	 * @param oldProperties
	 * @param propertyName
	 */
	private void overwriteProperty(Properties oldProperties, String propertyName) {
		String propertyValue = catalogConfiguration.getStringProperty(propertyName);
		if(propertyValue != null) {
			oldProperties.setProperty(propertyName, propertyValue);
		}
	}
	
	/**
	 * Will update property only if it is null or's empty.
	 * @param oldProperties
	 * @param propertyName
	 */
	private void updatePropertyIfEmpty(Properties oldProperties, String propertyName) {
		String propertyValue = oldProperties.getProperty(propertyName);
		if(propertyValue == null || propertyValue.trim().isEmpty()) {
			propertyValue = catalogConfiguration.getStringProperty(propertyName);
			if(propertyValue != null) {
				oldProperties.setProperty(propertyName, propertyValue);
			}
		}
	}
	
	/**
	 * Will take properties that begins with propertyNamePrefix and will merge the elements that are 
	 * present in either property file
	 * @param oldProperties
	 * @param propertyNamePrefix
	 */
	private void mergeProperties(Properties oldProperties, String propertyNamePrefix) {
		Set<String> mergedProperties = new TreeSet<String>();
		int index = 1;
		String propertyValue = oldProperties.getProperty(propertyNamePrefix + index);
		while(propertyValue != null) {
			mergedProperties.add(propertyValue);
			++index;
			propertyValue = oldProperties.getProperty(propertyNamePrefix + index);
		}
		
		index = 1;
		propertyValue = catalogConfiguration.getStringProperty(propertyNamePrefix + index);
		while(propertyValue != null) {
			mergedProperties.add(propertyValue);
			++index;
			propertyValue = catalogConfiguration.getStringProperty(propertyNamePrefix + index);
		}
		
		index = 1;
		for(String mergedProperty: mergedProperties) {
			oldProperties.remove(propertyNamePrefix + index);
			oldProperties.setProperty(propertyNamePrefix + index, mergedProperty);
			++index;
		}
	}

	/**
	 * Will save properties to given property file
	 * @param propertyFile
	 * @param properties
	 * @throws IOException
	 */
	private void saveProperties(File propertyFile, Properties properties) throws IOException {
		OutputStream os = null;
		try {
			os = new FileOutputStream(propertyFile);
			properties.storeToXML(os, "Installer Properties");
		} finally {
			if(os != null) {
				os.close();
			}
		}
	}

	/**
	 * Verifies if update archives and sql files specified in given properties exist
	 * @param properties
	 * @return
	 */
	private boolean verifyCatalogConfigurationData(Properties properties) {
		String manufacturerCode = catalogConfiguration.getManufacturerCode();
		File manufacturerFolder = new File(installDirectory + File.separator
					+"catalogs" + File.separator 
					+ manufacturerCode);
		String requiresUpdateString = properties.getProperty("requiresUpdate");
		if(requiresUpdateString != null && requiresUpdateString.trim().equalsIgnoreCase("true")) {
			File updateZipFile = new File(manufacturerFolder, "update.zip");
			if(!updateZipFile.exists()) {
				return false;
			}
		}
		
		//verify if all specified sql files exists
		String sqlFileList = properties.getProperty("sqlFiles");
		if(sqlFileList != null && !sqlFileList.trim().isEmpty()) {
			String[] sqlFiles  = sqlFileList.split(",");
			for(String sqlFileName: sqlFiles) {
				File sqlFile = new File(manufacturerFolder, sqlFileName.trim());
				if(!sqlFile.exists()) {
					return false;
				}
			}
		}
		String requiresCADUpdateString = properties.getProperty("requiresCADLayerUpdate");
		if(requiresCADUpdateString != null && requiresCADUpdateString.trim().equalsIgnoreCase("true")) {
			File cadLayersZipFile = new File(manufacturerFolder, "cad_layer_update.zip");
			if(!cadLayersZipFile.exists()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * verifies if installed catalog for manufacturer is >= given version 
	 * if no previous catalog exists for OneICE then
	 * if we upgrading versioned catalog we verify if previous version is >= given version
	 * @param manufacturerCode
	 * @param minVersion
	 * @return
	 */
	private boolean verifyCatalogVersionForManufacturer(String manufacturerCode, String minVersion) {
		boolean result = true;
		if(minVersion != null && !minVersion.trim().isEmpty()) {
			CatalogUpdateUtility cuu = CatalogUpdateUtility.getInstance("");
			String installedCatalogVersion = cuu.getVersionFromShortName(manufacturerCode);
			if(installedCatalogVersion != null) {
				result = minVersion.compareTo(installedCatalogVersion) <= 0;
			} else {
				result = verifyCatalogVersion(manufacturerCode, minVersion);
			}
		}
		return result;
	}
	
	/**
	 * verifies if installed catalog for manufacturer is >= given version
	 * @param manufacturerCode
	 * @param minVersion
	 * @return
	 */
	@Deprecated
	private boolean verifyCatalogVersion(String manufacturerCode, String minVersion) {
		boolean result = true;
		if(minVersion != null && !minVersion.trim().isEmpty()) {
			String installedCatalogVersion = getInstalledCatalogVersion(manufacturerCode);
			if(installedCatalogVersion != null) {
				result = minVersion.compareTo(installedCatalogVersion) <= 0;
			} else {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * This functions tries to find installed catalog version from version.txt file looking for manufacturer specified
	 * @param manufacturerCode
	 * @return
	 */
	private String getInstalledCatalogVersion(String manufacturerCode) {
		String result = null;
		File versionFile = new File(installDirectory + File.separator
				+"catalogs" + File.separator
				+"version.txt");
		if(versionFile.canRead()) {
			FileReader fr = null;
			BufferedReader in = null;
			try {
				fr = new FileReader(versionFile);
				in = new BufferedReader(fr);
				String line = in.readLine();
				while(line != null) {
					if(line.startsWith(manufacturerCode + ":")) {
						result = line.replace(manufacturerCode + ":", "");
						break;
					}
					line = in.readLine();
				}
			} catch (IOException e) {
				//ignored
			} finally {
				if(in != null) {
					try {
						in.close();
					} catch (IOException e) {}
				}
				if(fr != null) {
					try {
						fr.close();
					} catch (IOException e) {}
				}
			}
		}
		return result;
	}

	public boolean isRollbackSupported() {
		return false;
	}

	public void rollback(InstallerContext context) {
	}
}
