/*
 * Stand-in for install4j's API (a commercial installer builder that no registry serves): only
 * the members that the catalog actions call.
 */
package com.install4j.api.actions;

import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

/** An action that the installer runs: init first, then install; false counts as a failure. */
public interface InstallAction {
    void init(Context context);

    boolean install(InstallerContext context) throws UserCanceledException;

    boolean isRollbackSupported();

    void rollback(InstallerContext context);
}
