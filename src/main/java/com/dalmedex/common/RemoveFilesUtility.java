/*
 * Backs up and then deletes a semicolon-separated list of files and folders whose paths may use
 * %ice_install% and %catalog_install% placeholders. The constructor resolves the list once.
 * removeFiles walks it, copying each existing item into a backup folder that mirrors its location
 * before deleting it. It stops at the first failure and leaves the reason in getErrorMessage.
 */
package com.dalmedex.common;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

public class RemoveFilesUtility {
	private String iceInstallFolder;
	private String catalogInstallFolder;
	private Collection<File> files;
	private String errorMessage;
	
	public RemoveFilesUtility(String iceInstallFolder, String catalogInstallFolder, String toDelete) {
		this.iceInstallFolder = iceInstallFolder.trim().toLowerCase();
		this.catalogInstallFolder = catalogInstallFolder.trim().toLowerCase();
		files = getFilesToDelete((toDelete == null)?"":toDelete);
	}
	
	/**
	 * Each name is trimmed and lowercased, and its placeholders are replaced by the lowercased
	 * install folders, e.g. "%ice_install%\data" with folder "c:\ice" becomes "c:\ice\data".
	 */
	public Collection<File> getFilesToDelete(String toDelete) {
		Collection<File> result = new ArrayList<File>();
		if (toDelete != null) {
			String[] fileNames = toDelete.split(";");
			for(String fileName: fileNames) {
				fileName = decodeFileName(fileName);
				result.add(new File(fileName));
				
			}
			
			return result;
		}
		
		return result;
	}
	
	private String decodeFileName(String fileName) {
		String result = fileName.trim().toLowerCase();
		result = result.replace("%ice_install%", iceInstallFolder);
		result = result.replace("%catalog_install%", catalogInstallFolder);
		return result;
	}
	
	/**
	 * Inserts a backup folder right after whichever install root appears in the lowercased parent
	 * path: on Windows "c:\ice\data\x.txt" is backed up into "c:\ice\Catalog_Config_Backup\data".
	 */
	private File getBackupFolder(File file) {
		String parentFolder = file.getParent().trim().toLowerCase();
		String backupFolderName = parentFolder.replace(iceInstallFolder, iceInstallFolder+File.separator+"Catalog_Config_Backup");
		backupFolderName = backupFolderName.replace(catalogInstallFolder, catalogInstallFolder+File.separator+"catalog_backup");
		
		return new File(backupFolderName);
	}
	
	public boolean removeFiles(AppContext progress) {
		int completted = 0;
		// Each existing item adds 100/(count+1), so with 3 items progress reaches 75; items that
		// do not exist are skipped without progress.
		int increment = 100/(files.size()+1);
		for(File file: files) {
			if (file.exists()) {
				try {
					progress.setProgressMessage("Deleting "+file.getAbsolutePath());
					removeFile(file);
					completted += increment;
					progress.setProgress(completted);
				} catch (IOException e) {
					errorMessage = e.getMessage();
					e.printStackTrace();
					return false;
				}
			}
		}
		
		return true;
	}
	
	private void removeFile(File file) throws IOException {
		File backupFolder = getBackupFolder(file);
		
		if (file.isDirectory()) {
			FileUtils.copyDirectoryToDirectory(file, backupFolder);
			FileUtils.deleteDirectory(file);
		} else {
			FileUtils.copyFileToDirectory(file, backupFolder);
			if (!file.delete()) {
				throw new IOException("Failed to delete " + file.getAbsolutePath());
			}
		}
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
}
