/*
 * Stand-in for install4j's API (a commercial installer builder that no registry serves): only
 * the members that the catalog actions call.
 */
package com.install4j.api.actions;

import com.install4j.api.context.Context;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

/** An action that the uninstaller runs: init first, then uninstall; false counts as a failure. */
public interface UninstallAction {
    void init(Context context);

    boolean uninstall(UninstallerContext context) throws UserCanceledException;
}
