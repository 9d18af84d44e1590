/*
 * Copies parts of an ICE install folder into a named backup subfolder of that same install folder,
 * and checks whether such a backup exists. Every path is resolved against iceInstall's install
 * folder, so one folder name addresses the same backup in all three methods. Both copy methods
 * first delete any existing backup of that name, so a failed copy leaves no earlier backup behind.
 */
package com.dalmedex.common;

import com.dalmedex.common.databeans.IceInstallProperties;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class BackupICEUtility {

    private IceInstallProperties iceInstall;

    public BackupICEUtility(IceInstallProperties iceInstall) {
        this.iceInstall = iceInstall;
    }

    public boolean hasBackup(String backupFolderName) {
        File backupFolder = new File(iceInstall.getInstallFolder(), backupFolderName);
        // Only tests existence, so a folder left half-filled by a failed backup still counts.
        return backupFolder.exists();
    }

    public boolean backupPropertyFiles(String backupFolderName) {
        boolean success = false;
        File backupDestinationFolder = new File(iceInstall.getInstallFolder(), backupFolderName);
        FileUtils.deleteQuietly(backupDestinationFolder);

        try {
            File propertyFileFolder = new File(backupDestinationFolder,
                    InstallerConstants.ICE_PROPERTY_FILES_FOLDER_NAME);
            File propertyFile = new File(propertyFileFolder, iceInstall.getPropertyFile()
                    .getName());
            // The copy lands in <backup>/Property_Files/<property file name>; any IOException
            // prints its trace and yields false.
            FileUtils.copyFile(iceInstall.getPropertyFile(), propertyFile);
            success = true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return success;
    }

    public boolean backup(final AppContext progress, String backupFolderName) {
        boolean success = false;
        int completted = 0;
        // FOLDERS_TO_BACK_UP has four entries, so the step is 100 / 5 = 20: progress is 20 after
        // the old backup is deleted, then 20 more per copied folder, reaching 100 only if all four
        // exist.
        int increment = 100 / (InstallerConstants.FOLDERS_TO_BACK_UP.length + 1);
        progress.setProgress(completted);
        File backupDestinationFolder = new File(iceInstall.getInstallFolder(), backupFolderName);
        FileUtils.deleteQuietly(backupDestinationFolder);
        completted += increment;
        progress.setProgress(completted);
        try {
            for (String folderName : InstallerConstants.FOLDERS_TO_BACK_UP) {
                File folder = new File(iceInstall.getInstallFolder(), folderName);
                if (folder.exists()) {
                    FileUtils.copyDirectoryToDirectory(folder, backupDestinationFolder);
                    completted += increment;
                    progress.setProgress(completted);
                }
            }
            success = true;

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return success;
    }

}
