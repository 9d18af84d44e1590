/*
 * Stand-in for install4j's API (a commercial installer builder that no registry serves): only
 * the members that the catalog actions call.
 */
package com.install4j.api;

public class Util {
    private Util() {
    }

    /** True on 64-bit Windows only. */
    public static boolean is64BitWindows() {
        return System.getProperty("os.name").startsWith("Windows")
                && System.getenv("ProgramFiles(x86)") != null;
    }
}
