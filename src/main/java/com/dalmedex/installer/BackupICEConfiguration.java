/*
 * Runs one backup step on both install and uninstall. Each entry point passes its install4j
 * context to a shared helper. The helper reads the "ice_install" variable and, when it is set,
 * hands it to BackupICEUtility under the backup name "Catalog_Config_Backup". The backup's result
 * becomes the action's result. Rollback is not offered, and init does nothing.
 */
package com.dalmedex.installer;

import com.dalmedex.common.BackupICEUtility;
import com.dalmedex.common.databeans.IceInstallProperties;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

public class BackupICEConfiguration implements InstallAction, UninstallAction{

    public boolean install(InstallerContext context) throws UserCanceledException {
        return backupICEConfiguration(context);
    }
    
    public boolean uninstall(UninstallerContext context) throws UserCanceledException {
        return backupICEConfiguration(context);
    }
    
    private boolean backupICEConfiguration(Context context) {
        boolean success = false;
        
        // When the installer never set "ice_install", no backup is tried and the action reports
        // false.
        IceInstallProperties ic = (IceInstallProperties) context.getVariable("ice_install");
        if(ic != null) {
            BackupICEUtility utility = new BackupICEUtility(ic);
            // The install4j context is wrapped in Install4jAppContext, so the utility works
            // against that wrapper, not the raw context.
            success = utility.backup(new Install4jAppContext(context), "Catalog_Config_Backup");
        }
        
        return success;
    }
    
    

    /**
     * (non-Javadoc)
     * @see com.install4j.api.actions.InstallAction#isRollbackSupported()
     */
    @Override
    public boolean isRollbackSupported() {
        return false;
    }

    /**
     * (non-Javadoc)
     * @see com.install4j.api.actions.InstallAction#rollback(com.install4j.api.context.InstallerContext)
     */
    @Override
    public void rollback(InstallerContext context) {
        //Rollback is not supported.
    }

    /**
     * (non-Javadoc)
     * @see com.install4j.api.actions.InstallAction#init(com.install4j.api.context.Context)
     */
    @Override
    public void init(Context context) {
    }
}
