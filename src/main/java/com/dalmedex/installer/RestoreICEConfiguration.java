/*
 * On both install and uninstall, restores the ICE configuration from the backup named
 * "Catalog_Config_Backup" through RestoreICEUtility, and returns its success flag.
 */
package com.dalmedex.installer;

import com.dalmedex.common.RestoreICEUtility;
import com.dalmedex.common.databeans.IceInstallProperties;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

public class RestoreICEConfiguration implements InstallAction, UninstallAction{

	public boolean install(InstallerContext context) throws UserCanceledException {
		return restoreICEConfiguration(context);
	}

	public boolean uninstall(UninstallerContext context) throws UserCanceledException {
		return restoreICEConfiguration(context);
	}

	private boolean restoreICEConfiguration(Context context) {
		boolean success = false;
		IceInstallProperties iceInstall = (IceInstallProperties)context.getVariable("ice_install");
		// Without the "ice_install" variable nothing is restored and the action reports failure.
		if(iceInstall != null) {
			RestoreICEUtility utility = new RestoreICEUtility(iceInstall);
			success = utility.restore("Catalog_Config_Backup");
		}
		return success;
	}
	
	public boolean isRollbackSupported() {
		return false;
	}

	public void rollback(InstallerContext context) {
		
	}

	public void init(Context context) {
	}

}
