/*
 * Stand-in for install4j's API (a commercial installer builder that no registry serves): only
 * the members that the catalog actions call.
 */
package com.install4j.api.windows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The Windows registry, kept as a folder tree: the folder that the system property
 * winregistry.dir names (default stubs/registry), a folder per root in it, a folder per key below
 * that, and in a key's folder a file per value that holds the value's text.
 */
public class WinRegistry {
    private WinRegistry() {
    }

    private static File keyFolder(RegistryRoot root, String keyName) {
        File folder = new File(System.getProperty("winregistry.dir", "stubs/registry"), root.name());
        for (String part : keyName.split("[\\\\/]")) {
            if (!part.isEmpty()) {
                folder = new File(folder, part);
            }
        }
        return folder;
    }

    public static boolean keyExists(RegistryRoot root, String keyName) {
        return keyFolder(root, keyName).isDirectory();
    }

    /** @return the names of the key's sub-keys, or null for a missing key */
    public static String[] getSubKeyNames(RegistryRoot root, String keyName) {
        return keyFolder(root, keyName).list((dir, name) -> new File(dir, name).isDirectory());
    }

    /** @return the value's text, or null when the key has no such value */
    public static Object getValue(RegistryRoot root, String keyName, String valueName) {
        File valueFile = new File(keyFolder(root, keyName), valueName);
        try {
            return valueFile.isFile() ? Files.readString(valueFile.toPath(), StandardCharsets.UTF_8).strip() : null;
        } catch (IOException e) {
            return null;
        }
    }
}
