/*
 * Stand-in for the installer that install4j builds around the catalog actions: it sets the
 * installer variables, then runs each named action as install4j would.
 *
 * java -cp "target/classes:target/lib/*" com.install4j.standin.ActionRunner <settings.properties> install|uninstall <action class>...
 */
package com.install4j.standin;

import com.dalmedex.common.CatalogUpdateUtility;
import com.dalmedex.common.databeans.CatalogConfigurationProperties;
import com.dalmedex.common.databeans.IceInstallProperties;
import com.dalmedex.common.util.InstallerUtils;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Unlike install4j, which rolls back the actions run so far when an install fails or is canceled,
 * this runner only stops at the first failure and calls no rollback.
 */
public class ActionRunner {
    private static final List<String> FILE_VARIABLES = Arrays.asList("catalog_folder", "ice_folder", "version_file");
    private static final List<String> LIST_VARIABLES = Arrays.asList("converted_catalogs", "not_converted_catalogs");

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || !Arrays.asList("install", "uninstall").contains(args[1])) {
            System.err.println("usage: ActionRunner <settings.properties> install|uninstall <action class>...");
            System.exit(2);
        }
        StandInContext context = createContext(new File(args[0]));
        System.out.println("ICE programs to close first: " + InstallerUtils.getIceProcesses());
        boolean success = true;
        for (int i = 2; i < args.length && success; i++) {
            success = runAction(args[i], "install".equals(args[1]), context);
        }
        for (String name : Arrays.asList("converted_catalogs", "not_converted_catalogs", "file_removal_error")) {
            if (context.getVariable(name) != null) {
                System.out.println(name + ": " + context.getVariable(name));
            }
        }
        System.exit(success ? 0 : 1);
    }

    /** Sets each key of the settings file as an installer and a compiler variable. */
    public static StandInContext createContext(File settingsFile) throws Exception {
        return createContext(settingsFile, new ConsoleProgress());
    }

    /** As above, with the given progress interface in place of the console's. */
    public static StandInContext createContext(File settingsFile, ProgressInterface progress) throws Exception {
        Properties settings = new Properties();
        try (Reader in = new FileReader(settingsFile)) {
            settings.load(in);
        }
        StandInContext context = new StandInContext(progress);
        for (String name : settings.stringPropertyNames()) {
            String value = settings.getProperty(name);
            // Compiler variables are fixed when install4j builds the installer, but here they come
            // from the same settings file as the runtime variables.
            context.setCompilerVariable(name, value);
            if ("catalog_configuration".equals(name)) {
                context.setVariable(name, CatalogConfigurationProperties.getCatalogConfigurationProperties(value));
            } else if ("ice_install".equals(name)) {
                context.setVariable(name, IceInstallProperties.getIceInstallProperties(value));
            } else if (FILE_VARIABLES.contains(name)) {
                context.setVariable(name, new File(value));
            } else if (LIST_VARIABLES.contains(name)) {
                context.setVariable(name, new ArrayList<String>());
            } else {
                context.setVariable(name, value);
            }
        }
        String descriptor = settings.getProperty("localDescriptorLocation");
        if (descriptor != null) {
            CatalogUpdateUtility.getInstance(descriptor);
        }
        return context;
    }

    /** Runs one action: init, then install or uninstall; false or a cancel is a failure. */
    public static boolean runAction(String className, boolean install, StandInContext context) throws Exception {
        Object action = Class.forName(className).getDeclaredConstructor().newInstance();
        boolean result;
        try {
            if (install) {
                ((InstallAction) action).init(context);
                result = ((InstallAction) action).install(context);
            } else {
                ((UninstallAction) action).init(context);
                result = ((UninstallAction) action).uninstall(context);
            }
        } catch (UserCanceledException e) {
            System.out.println(className + ": false (canceled: " + e.getMessage() + ")");
            return false;
        }
        System.out.println(className + ": " + result);
        return result;
    }
}
