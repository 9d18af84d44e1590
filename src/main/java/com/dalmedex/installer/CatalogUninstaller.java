package com.dalmedex.installer;

import com.dalmedex.common.databeans.CatalogConfigurationProperties;
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class CatalogUninstaller implements UninstallAction {
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"dd-MM-yyyy");
	private File catalogFolder;
	private File iceFolder;
	private String catalogName;
	private String catalogUserFriendlyName;
	private int fileNumber;
	private int totalFiles;

	@Override
	public boolean uninstall(UninstallerContext context)
			throws UserCanceledException {
		this.initalize(context);
		this.deleteCatalog(context, this.catalogName, this.catalogFolder, false);
		this.deleteCatalog(context, this.catalogName, this.iceFolder, false);
		context.getProgressInterface().setStatusMessage(
				"Uninstalling " + this.catalogUserFriendlyName);
		context.getProgressInterface().setPercentCompleted(0);
		this.deleteCatalog(context, this.catalogName, this.catalogFolder, true);
		this.deleteCatalog(context, this.catalogName, this.iceFolder, true);
		this.writeVersion();
		return true;
	}

	private void writeVersion() {
		File versionFile = new File(this.catalogFolder, "version.txt");
		Map<String, String> versions = this.getInstalledVersions(versionFile);

		// The versions are written to a new file first, so a failed write keeps the old one
		File newVersionFile = new File(this.catalogFolder, "version.txt_new");
		versions.remove(this.catalogName);
		try {
			BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(newVersionFile));
			for (String key : versions.keySet()) {
				String line = key + ":" + versions.get(key) + "\n";
				byte[] bytes = line.getBytes();
				out.write(bytes, 0, bytes.length);
			}
			out.close();
			versionFile.delete();
			newVersionFile.renameTo(versionFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Map<String, String> getInstalledVersions(File versionFile) {
		Map<String, String> versions = new HashMap<String, String>();
		if (versionFile.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(
						versionFile));
				try {
					String line = reader.readLine();
					while (line != null) {
						String[] parts = line.split(":");
						versions.put(parts[0], parts[1]);
						line = reader.readLine();
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} // file exists
		return versions;
	}

	/**
	 * Initializes the installer
	 * 
	 * @param context
	 */
	private void initalize(UninstallerContext context) {
		CatalogConfigurationProperties catalogConfiguration = (CatalogConfigurationProperties) context
				.getVariable("catalog_configuration");

		this.catalogName = catalogConfiguration.getManufacturerCode();
		this.catalogFolder = (File) context
				.getVariable("catalog_folder");
		this.iceFolder = (File) context
				.getVariable("ice_folder");
		this.catalogUserFriendlyName = catalogConfiguration.getCatalogName();
		if (this.catalogName == null) {
			throw new IllegalArgumentException("No catalog name specified.");
		}
		if (this.catalogFolder == null) {
			throw new IllegalArgumentException("Catalog folder not specified");
		}
		if (!this.catalogFolder.exists() || !this.catalogFolder.isDirectory()) {
			throw new IllegalArgumentException(
					"Catalog folder does not exist as directory "
							+ this.catalogFolder.getAbsolutePath());
		}
		if (this.iceFolder == null) {
			throw new IllegalArgumentException("Ice folder not specified");
		}
		if (!this.iceFolder.exists() || !this.iceFolder.isDirectory()) {
			throw new IllegalArgumentException(
					"Ice folder does not exist as directory "
							+ this.iceFolder.getAbsolutePath());
		}
	}

	/**
	 * Deletes the catalog with the given name, reporting progress on the
	 * install in context and only deleting if delete parameter is true
	 * 
	 * @param context
	 * @param name
	 * @param parentDirectory
	 * @param delete
	 * @throws UserCanceledException
	 */
	private void deleteCatalog(UninstallerContext context, String name,
			File parentDirectory, boolean delete) throws UserCanceledException {
		for (File folder : parentDirectory.listFiles()) {
			try {
				DATE_FORMAT.parse(folder.getName());
				// this is a date folder containing catalog files (sdb, xls,
				// idx)
				for (File file : folder.listFiles()) {
					if (file.getName().matches(
							"^" + name + "_.*\\.(sdb|xls|idx)$")) {
						if (delete) {
							this.deleteFile(context, file);
						} else {
							this.totalFiles++;
						}
					}
				}
				if (delete && folder.listFiles().length == 0) {
					folder.delete();
				}
			} catch (ParseException e) {
				// not a date folder, check if this is manufacturer folder
				if (folder.getName().equalsIgnoreCase(name)) {
					deleteFolder(context, folder, delete);
				}
			}
		}
	}

	/**
	 * Deletes the given file or folder. If the parameter is a folder, the
	 * folder and all of its contents will be deleted - recursively.
	 * 
	 * @param context
	 * @param current
	 * @param delete
	 * @throws UserCanceledException
	 */
	private void deleteFolder(UninstallerContext context, File current,
			boolean delete) throws UserCanceledException {
		if (current.isDirectory()) {
			for (File child : current.listFiles()) {
				this.deleteFolder(context, child, delete);
			}
		}
		if (delete) {
			this.deleteFile(context, current);
		} else {
			this.totalFiles++;
		}
	}

	/**
	 * Deletes a file handling any potential lock errors appropriately
	 * 
	 * @param context
	 * @param toDelete
	 * @throws UserCanceledException
	 */
	private void deleteFile(UninstallerContext context, File toDelete)
			throws UserCanceledException {
		this.fileNumber++;
		if (this.fileNumber % 6 == 0) {
			context.getProgressInterface().setDetailMessage(
					toDelete.getAbsolutePath());
			context.getProgressInterface()
					.setPercentCompleted(
							(int) (((float) this.fileNumber / this.totalFiles) * 100f));
		}
		while (toDelete.exists() && !toDelete.delete()) {
			int result = context.getProgressInterface().askRetry(toDelete);
			// 3 aborts the uninstall, 1 skips this file
			if (result == 3) {
				throw new UserCanceledException("User canceled operation");
			} else if (result == 1) {
				break;
			}
		}
	}

	@Override
	public void init(Context context) {
		this.fileNumber = 0;
		this.totalFiles = 0;
	}
}
