/*
 * Runs as an install4j action on both install and uninstall, and brings a project up to date with
 * the installed catalog version when that version needs it. It reads the "catalog_configuration",
 * "sys.installationDir" and "ice_install" context variables. It then loads the versioned catalog
 * configuration from the catalog's version folder and hands it, together with the install
 * properties, to ProjectUpdaterUtility. If an update is needed, it first makes sure the update
 * data source can be read, then delegates the update. A user cancel reaches install4j as
 * UserCanceledException.
 */
package com.dalmedex.installer;

import com.dalmedex.common.ProjectUpdaterUtility;
import com.dalmedex.common.databeans.CatalogConfigurationProperties;
import com.dalmedex.common.databeans.IceInstallProperties;
import com.dalmedex.common.exceptions.CatalogInstallPropertiesException;
import com.dalmedex.common.exceptions.UserException;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

import javax.swing.JOptionPane;

public class ProjectUpdater implements InstallAction, UninstallAction{

	/**
	 * A CatalogInstallPropertiesException is only printed and turns into a false result, which
	 * marks the action as failed, while UserCanceledException propagates unchanged.
	 */
	public boolean install(InstallerContext context) throws UserCanceledException {
		boolean result = false;
		try {
			result = updateProject(context);
		} catch (CatalogInstallPropertiesException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean uninstall(UninstallerContext context) throws UserCanceledException {
		boolean result = false;
		try {
			result = updateProject(context);
		} catch (CatalogInstallPropertiesException e) {
			e.printStackTrace();
		}
		return result;
	}

	private boolean updateProject(Context context) throws UserCanceledException, CatalogInstallPropertiesException {
		CatalogConfigurationProperties catalogConfiguration = (CatalogConfigurationProperties)context.getVariable("catalog_configuration");
		String installDirectory = (String)context.getVariable("sys.installationDir");
		// The path is built as installDir/catalogs/manufacturerCode/versionFolderName; for example
		// "C:\App", "ABC" and "v2" give "C:\App\catalogs\ABC\v2" on Windows.
		File catalogVersionFolder = new File(installDirectory + File.separator + "catalogs" + File.separator + catalogConfiguration.getManufacturerCode() + File.separator + catalogConfiguration.getVersionFolderName());
		CatalogConfigurationProperties versionedCatalogConfiguration = CatalogConfigurationProperties.getCatalogConfigurationProperties(catalogVersionFolder.getAbsolutePath());
		IceInstallProperties iceInstall = (IceInstallProperties)context.getVariable("ice_install");
		ProjectUpdaterUtility utility = new ProjectUpdaterUtility(iceInstall, versionedCatalogConfiguration);
		// When no update is required this counts as success, and the media prompt below never
		// appears.
		if(!utility.requiresUpdate()) {
			return true;
		}
		File updateDataSource = catalogConfiguration.getUpdateDataSource();
		// keep asking until the update source becomes readable or the user cancels
		while(!updateDataSource.canRead()) {
			// Any answer other than OK, including closing the dialog, aborts the action with a
			// user cancel.
			if(JOptionPane.showConfirmDialog(null, "Please insert CD 1 and click \ufffdOK\ufffd to continue.", "Installer Message", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE) != JOptionPane.OK_OPTION) {
				throw new UserCanceledException("Install canceled by user");
			}
		}
		try {
			return utility.updateProject(new Install4jAppContext(context));
		} catch (UserException e) {
			// A UserException caused by a cancel is unwrapped so install4j handles it as a user
			// cancel; any other cause is rethrown unchecked, so it is not reported as a plain
			// false.
			if(e.getCause() instanceof UserCanceledException) {
				throw (UserCanceledException)e.getCause();
			} else {
				throw new RuntimeException(e.getCause());
			}
		}
	}

	/**
	 * Rollback is not offered, and rollback below does nothing.
	 */
	public boolean isRollbackSupported() {
		return false;
	}

	public void rollback(InstallerContext context) {
		
	}

	public void init(Context context) {
	}

}
