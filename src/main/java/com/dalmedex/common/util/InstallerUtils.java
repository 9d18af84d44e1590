/*
 * Static helpers for the installer. One lists running processes by executable name. One scans
 * fixed parent folders for install subfolders and keeps those that every given catalog accepts.
 * One wraps the failures of loading a catalog manager config into a single checked exception. The
 * private constructor prevents instances.
 */
package com.dalmedex.common.util;

import com.dalmedex.common.databeans.CatalogConfigurationProperties;
import com.dalmedex.common.databeans.CatalogManagerConfig;
import com.dalmedex.common.databeans.IceInstallProperties;
import com.dalmedex.common.exceptions.CatalogManagerConfigException;
import com.install4j.api.Util;
import com.install4j.api.windows.WinEnvVars;
import com.install4j.api.windows.WinProcesses;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class InstallerUtils {

	/**
	 * Compared against the lowercased end of each module name, so the match ignores case.
	 */
	private static final String[] ICE_EXECUTABLE_NAMES = new String[] {
			"icebox.exe", "icecad.exe" };

	private InstallerUtils() {
		// NO CODE HERE
	}

	/**
	 * Each match yields "window title [module name]". A process adds at most one entry, because no
	 * name ends with both executables. The list is empty when nothing matches.
	 */
	public static List<String> getIceProcesses() {
		final WinProcesses.Info[] processesInfo = WinProcesses.getRunningProcesses();
		final List<String> iceProcesses = new ArrayList<String>();
		for (final WinProcesses.Info processInfo : processesInfo) {
			for (final String ice_exe : ICE_EXECUTABLE_NAMES) {
				if (processInfo.getModuleName().toLowerCase().endsWith(ice_exe)) {
					final String mainWindowTitle = WinProcesses.getWindowTitle(processInfo
							.getProcessId()) + " [" + processInfo.getModuleName() + "]";
					iceProcesses.add(mainWindowTitle);
				}
			}
		}
		return iceProcesses;
	}

	/**
	 * Candidate roots are %ProgramFiles%/Ice, C:/IceDemo and C:/Program Files/Ice, plus
	 * %ProgramFiles(x86)%/Ice on 64-bit Windows. When roots overlap, the folder-based equality
	 * keeps one entry per install.
	 */
	public static Set<IceInstallProperties> getIceInstalls(
			final List<CatalogConfigurationProperties> catalogs,
			final Map<String, CatalogManagerConfig> catalogManagerConfigs) {
		// get all possible ice install locations
		final String programFiles = WinEnvVars.getenv("ProgramFiles");
		// String.valueOf turns an unset variable into the path "null/Ice" instead of throwing.
		final StringBuilder iceInstallsPath = new StringBuilder(String.valueOf(programFiles))
				.append("/Ice");
		final Set<IceInstallProperties> iceInstalls = getIceInstallsForPath(iceInstallsPath
				.toString());
		// The builder is reused, so it is cleared before each new root.
		iceInstallsPath.setLength(0);
		iceInstallsPath.append("C:/IceDemo");
		iceInstalls.addAll(getIceInstallsForPath(iceInstallsPath.toString()));
		iceInstallsPath.setLength(0);
		iceInstallsPath.append("C:/Program Files/Ice");
		iceInstalls.addAll(getIceInstallsForPath(iceInstallsPath.toString()));

		if (Util.is64BitWindows()) {
			final String programFilesX86 = WinEnvVars.getenv("ProgramFiles(x86)");
			iceInstallsPath.setLength(0);
			iceInstallsPath.append(programFilesX86).append("/Ice");
			iceInstalls.addAll(getIceInstallsForPath(iceInstallsPath.toString()));
		}

		// The result is sorted by folder path. With an empty catalog list, every install found is
		// kept.
		final Set<IceInstallProperties> result = new TreeSet<IceInstallProperties>();
		for (final IceInstallProperties iceInstall : iceInstalls) {
			if (validateICEInstall(iceInstall, catalogs, catalogManagerConfigs)) {
				result.add(iceInstall);
			}
		}

		return result;
	}

	/**
	 * Every direct child is tried, plain files included; children without a readable
	 * load.properties come back null and are dropped. A missing root gives an empty set.
	 */
	private static Set<IceInstallProperties> getIceInstallsForPath(final String path) {
		final Set<IceInstallProperties> result = new TreeSet<IceInstallProperties>();
		final File iceInstalls = new File(path);
		if ((iceInstalls.exists()) && (iceInstalls.isDirectory())) {
			File file;
			final File[] files = iceInstalls.listFiles();
			for (int i = 0; i < files.length; i++) {
				file = files[i];
				final IceInstallProperties iceProperties = IceInstallProperties
						.getIceInstallProperties(file.getAbsolutePath());
				if (iceProperties != null) {
					result.add(iceProperties);
				}
			}
		}
		return result;
	}

	/**
	 * Stops at the first catalog that rejects the install. An empty list returns true. A catalog
	 * with no map entry gets a null config and faces only the flavour check.
	 */
	public static boolean validateICEInstall(final IceInstallProperties iceInstall,
			final List<CatalogConfigurationProperties> catalogs,
			final Map<String, CatalogManagerConfig> catalogManagerConfigs) {
		boolean result = true;
		for (final CatalogConfigurationProperties catalog : catalogs) {
			final CatalogManagerConfig catalogManagerConfig = catalogManagerConfigs
					.get(catalog.getManufacturerCode());
			if (!isCompatible(iceInstall, catalog, catalogManagerConfig)) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * The flavour match always applies. The manager check is added only when a config exists, and
	 * && skips it once the flavour check has failed.
	 */
	private static boolean isCompatible(final IceInstallProperties iceInstall,
			final CatalogConfigurationProperties catalog,
			final CatalogManagerConfig catalogManagerConfig) {
		boolean result = catalog.isMatchingFlavour(iceInstall);
		if (catalogManagerConfig != null) {
			result = result
					&& catalogManagerConfig.isCompatible(iceInstall, catalog);
		}
		return result;
	}

	/**
	 * All three loader failures become one exception that names the file and keeps the original
	 * cause.
	 */
	public static CatalogManagerConfig getCatalogManagerConfig(final File configFile)
			throws CatalogManagerConfigException {
		CatalogManagerConfig result = null;
		try {
			result = CatalogManagerConfig.loadFromXML(configFile);
		} catch (final IOException e) {
			throw new CatalogManagerConfigException(
					"Exception ocurred while loading catalog manager configuration: " + configFile.getAbsolutePath() + ". Error messge: " + e.getMessage(),
					e);
		} catch (final ParserConfigurationException e) {
			throw new CatalogManagerConfigException(
					"Exception ocurred while loading catalog manager configuration: " + configFile.getAbsolutePath() + ". Error messge: " + e.getMessage(),
					e);
		} catch (final SAXException e) {
			throw new CatalogManagerConfigException(
					"Exception ocurred while loading catalog manager configuration: " + configFile.getAbsolutePath() + ". Error messge: " + e.getMessage(),
					e);
		}
		return result;
	}
}
