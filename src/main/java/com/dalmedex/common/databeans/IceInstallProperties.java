/*
 * Represents one install folder found on disk and the files it is recognised by.
 * getIceInstallProperties accepts a folder only when Property_Files/load.properties is readable
 * and names, through its Load.mainState key, a readable main property file. getIceVersion later
 * reads Install.bat in the same folder and caches the first version it finds there. Equality,
 * hashing and ordering all use the install folder alone, so sets keep one entry per folder.
 */
package com.dalmedex.common.databeans;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dalmedex.installer.common.Version;

import org.apache.commons.io.FileUtils;

public class IceInstallProperties implements Comparable<IceInstallProperties> {
	
	private static final String ICE_VERSION_SOURCE_FILE = "Install.bat";
	private static final Pattern ICE_VERSION_PATTERN = Pattern
	.compile("LINKVER\\s*=.+?-(\\d+\\.\\d+\\.\\d+\\.\\d+)"); //. special character must be escaped

	private File installFolder;
	private File propertyFile;
	/**
	 * Cached result of getIceVersion; null means not read yet or the last read failed.
	 */
	private Version iceVersion;

	public IceInstallProperties(final File installFolder,
			final File propertyFile) {
		this.setInstallFolder(installFolder);
		this.setPropertyFile(propertyFile);
	}

	public void setInstallFolder(final File installFolder) {
		if (installFolder == null) {
			throw new IllegalArgumentException(
					"The installFolder parameter must not be null");
		}
		this.installFolder = installFolder;
		// Clearing the cache makes the next getIceVersion call read Install.bat from the new
		// folder.
		this.iceVersion = null;
	}

	public File getInstallFolder() {
		return installFolder;
	}

	public void setPropertyFile(final File propertyFile) {
		this.propertyFile = propertyFile;
	}

	public File getPropertyFile() {
		return propertyFile;
	}

	/**
	 * Load.mainState has its dots turned into slashes and ".properties" appended, relative to the
	 * folder: "state.main" gives "<folder>/state/main.properties". A missing key gives just
	 * ".properties". Null is returned, after a message on stderr, when load.properties is
	 * unreadable, loading it fails, or the resolved file is unreadable.
	 */
	public static IceInstallProperties getIceInstallProperties(
			final String installFolderName) {
		IceInstallProperties result = null;
		File propertyFile = null;

		final File iceInstallFolderFile = new File(installFolderName);
		final String loadPropertiesFileRelativePath = "Property_Files"
				+ File.separator + "load.properties";
		final File loadPropertiesFile = new File(iceInstallFolderFile,
				loadPropertiesFileRelativePath);
		if (loadPropertiesFile.canRead()) {
			try {
				final Properties properties = new Properties();
				final FileReader reader = new FileReader(loadPropertiesFile);
				try {
					properties.load(reader);
				} finally {
					// Closing in finally releases the reader even when load throws.
					reader.close();
				}
				final String propertyFileName = properties
						.getProperty("Load.mainState", "").replaceAll("\\.",
								"/") + ".properties";
				propertyFile = new File(iceInstallFolderFile, propertyFileName);
			} catch (IOException e) {
				System.err.println("Could not read load.properties");
				e.printStackTrace();
			}
			// propertyFile is still null after an IOException, so this one check covers both a
			// failed read and a missing file.
			if (propertyFile != null && propertyFile.canRead()) {
				result = new IceInstallProperties(iceInstallFolderFile,
						propertyFile);
			} else {
				System.err.println("Failed to locate property file: "
						+ propertyFile);
			}
		} else {
			System.err.println("Failed to read "
					+ loadPropertiesFile.getAbsolutePath());
		}

		return result;
	}

	/**
	 * A failed read or a missing match leaves the cache null, so every later call tries again.
	 */
	public Version getIceVersion() {
		if (iceVersion == null) {
			final File iceInstallBatFile = new File(getInstallFolder(), ICE_VERSION_SOURCE_FILE);

			try {
				final String iceInstallBatContent = FileUtils.readFileToString(iceInstallBatFile);

				final Matcher matcher = ICE_VERSION_PATTERN.matcher(iceInstallBatContent);
				// Only the first match in the file is used.
				final boolean matchFound = matcher.find();
				if (matchFound) {
					iceVersion = new Version(matcher.group(1), 0);
				} else {
					System.err.println("Failed to detect ICE version. ICE install location: " + getInstallFolder().getAbsolutePath());
				}
			} catch (final IOException ex) {
				System.err.println("Failed to detect ICE version. ICE install location: " + getInstallFolder().getAbsolutePath() + ". Error: " + ex.getMessage());
			}
		}

		return iceVersion;
	}

	@Override
	public String toString() {
		return installFolder.getAbsolutePath();
	}

	/**
	 * Uses the same path comparison as equals, so the TreeSets in InstallerUtils treat two objects
	 * for one folder as a single entry.
	 */
	@Override
	public int compareTo(final IceInstallProperties other) {
		return this.installFolder.compareTo(other.installFolder);
	}

	@Override
	public boolean equals(final Object obj) {
		boolean result = false;
		if (obj instanceof IceInstallProperties) {
			IceInstallProperties other = (IceInstallProperties) obj;
			result = this.installFolder.equals(other.installFolder);
		}
		return result;
	}

	@Override
	public int hashCode() {
		return this.installFolder.hashCode();
	}
	
	/**
	 * Resolves one fixed folder and prints its detected version.
	 */
	public static void main(final String[] args) {
		final IceInstallProperties iceInstall = getIceInstallProperties("C:/Program Files (x86)/Ice/V1.57.0-ICE");
		final Version iceVersion = iceInstall.getIceVersion();
		System.out.println(iceVersion);
	}
}
