/*
 * Stand-in for install4j's API (a commercial installer builder that no registry serves): only
 * the members that the catalog actions call.
 */
package com.install4j.api.context;

import java.io.File;

/** What an action sees of the running installer: its variables and its progress display. */
public interface Context {
    Object getVariable(String name);

    void setVariable(String name, Object value);

    String getCompilerVariable(String name);

    ProgressInterface getProgressInterface();

    boolean isCancelling();

    File getInstallationDirectory();
}
