/*
 * Stand-in for the installer that install4j builds: the context that it hands to each action.
 */
package com.install4j.standin;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UninstallerContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Installer and compiler variables kept in maps, with a progress interface. */
public class StandInContext implements InstallerContext, UninstallerContext {
    private final Map<String, Object> variables = new HashMap<>();
    private final Map<String, String> compilerVariables = new HashMap<>();
    private final ProgressInterface progress;

    public StandInContext(ProgressInterface progress) {
        this.progress = progress;
    }

    @Override
    public Object getVariable(String name) {
        return variables.get(name);
    }

    @Override
    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    @Override
    public String getCompilerVariable(String name) {
        return compilerVariables.get(name);
    }

    public void setCompilerVariable(String name, String value) {
        compilerVariables.put(name, value);
    }

    @Override
    public ProgressInterface getProgressInterface() {
        return progress;
    }

    @Override
    public boolean isCancelling() {
        // This stub always returns false, unlike install4j, where it turns true once the user
        // cancels.
        return false;
    }

    /** The sys.installationDir folder. */
    @Override
    public File getInstallationDirectory() {
        return new File((String) variables.get("sys.installationDir"));
    }
}
