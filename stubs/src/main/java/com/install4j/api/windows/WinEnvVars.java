/*
 * Stand-in for install4j's API (a commercial installer builder that no registry serves): only
 * the members that the catalog actions call.
 */
package com.install4j.api.windows;

public class WinEnvVars {
    private WinEnvVars() {
    }

    public static String getenv(String name) {
        return System.getenv(name);
    }
}
