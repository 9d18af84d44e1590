/*
 * Restores an installation by copying each folder named in InstallerConstants.FOLDERS_TO_BACK_UP
 * from a backup folder inside the install folder back into the install folder.
 */
package com.dalmedex.common;

import com.dalmedex.common.databeans.IceInstallProperties;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class RestoreICEUtility {
	private IceInstallProperties iceInstall;
	
	public RestoreICEUtility(IceInstallProperties iceInstall) {
		this.iceInstall = iceInstall;
	}
	
	public boolean restore(String backupFolderName) {
		boolean success = false;
		
		File backupFolder = new File(iceInstall.getInstallFolder(), backupFolderName);
		try {
			for(String folderName: InstallerConstants.FOLDERS_TO_BACK_UP) {
				File folder = new File(backupFolder, folderName);
				// Folders absent from the backup are skipped; an IOException makes restore return
				// false, with earlier folders already copied.
				if (folder.exists()) FileUtils.copyDirectoryToDirectory(folder, iceInstall.getInstallFolder());
			}
			
			success = true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		return success;
	}

}
