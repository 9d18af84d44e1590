/*
 * On both install and uninstall, deletes the files listed in the catalog's "removeFiles" property
 * through RemoveFilesUtility, which is given the ICE install folder and the catalog install
 * folder. On failure, the utility's error message is stored in the "file_removal_error" context
 * variable so later steps can show it.
 */
package com.dalmedex.installer;

import com.dalmedex.common.RemoveFilesUtility;
import com.dalmedex.common.databeans.CatalogConfigurationProperties;
import com.dalmedex.common.databeans.IceInstallProperties;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

public class RemoveFiles implements InstallAction, UninstallAction{

	public boolean install(InstallerContext context) throws UserCanceledException {
		return removeFiles(context);
	}

	public boolean uninstall(UninstallerContext context) throws UserCanceledException {
		return removeFiles(context);
	}

	/**
	 * Both context variables are dereferenced without a null check, so they must be set before
	 * this action runs.
	 */
	private boolean removeFiles(Context context) {
		CatalogConfigurationProperties catalogConfig = (CatalogConfigurationProperties)context.getVariable("catalog_configuration");
		IceInstallProperties installConfig = (IceInstallProperties)context.getVariable("ice_install");
		// The catalog folder comes from install4j's own installation directory, while the ICE
		// folder comes from the "ice_install" properties.
		String catalogInstallFolder = context.getInstallationDirectory().getAbsolutePath();
		String iceInstallFolder = installConfig.getInstallFolder().getAbsolutePath();
		String filesToDelete = catalogConfig.getStringProperty("removeFiles");
		RemoveFilesUtility utility = new RemoveFilesUtility(iceInstallFolder, catalogInstallFolder, filesToDelete);
		boolean result = utility.removeFiles(new Install4jAppContext(context));
		// The error variable is set only on failure, so a value left from an earlier run is not
		// cleared on success.
		if(!result) {
			context.setVariable("file_removal_error", utility.getErrorMessage());
		}
		return result;
	}
	
	public boolean isRollbackSupported() {
		return false;
	}

	public void rollback(InstallerContext context) {
		
	}

	public void init(Context context) {
	}

}
