/*
 * Removes three paths named by the uninstaller variables "catalog_folder", "ice_folder" and
 * "version_file", in that order. Directories are emptied depth-first before they are deleted. A
 * failed delete asks the user whether to retry, skip or cancel.
 */
package com.dalmedex.installer;

import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

public class CatalogCleanup implements UninstallAction {

    @Override
    public boolean uninstall(UninstallerContext context) throws UserCanceledException {
        File catalogFolder = (File) context.getVariable("catalog_folder");
        File iceFolder = (File) context.getVariable("ice_folder");
        File versionFile = (File) context.getVariable("version_file");

        deleteFile(context, catalogFolder);
        deleteFile(context, iceFolder);
        deleteFile(context, versionFile);
                
        // Skipped files still count as success; only a cancel stops the uninstall, through the
        // thrown exception.
        return true;
    }
    
    
    private void deleteFile(UninstallerContext context, File toDelete) throws UserCanceledException {
        // A directory's children go first, since a non-empty directory cannot be deleted.
        if (toDelete.isDirectory()) {
            for (File child : toDelete.listFiles())
                deleteFile(context, child);
        } 
        
        // Any askRetry result other than 1 or 3 loops and tries the delete again.
        while (toDelete.exists() && !toDelete.delete()) {
            
            int result = context.getProgressInterface().askRetry(toDelete);
            // 3 cancels the operation, 1 skips this file
            if (result == 3) {
                throw new UserCanceledException("User canceled operation");
            } else if (result == 1) {
                break;
            }
        }
    }
    
    /**
     * (non-Javadoc)
     * @see com.install4j.api.actions.InstallAction#init(com.install4j.api.context.Context)
     */
    @Override
    public void init(Context context) {
    }
}
