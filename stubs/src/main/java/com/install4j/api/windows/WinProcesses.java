/*
 * Stand-in for install4j's API (a commercial installer builder that no registry serves): only
 * the members that the catalog actions call.
 */
package com.install4j.api.windows;

/**
 * This machine's running processes: a process's module name is its executable path, and its
 * window title is its command line.
 */
public class WinProcesses {
    private WinProcesses() {
    }

    public static class Info {
        private final long processId;
        private final String moduleName;

        Info(long processId, String moduleName) {
            this.processId = processId;
            this.moduleName = moduleName;
        }

        public long getProcessId() {
            return processId;
        }

        public String getModuleName() {
            return moduleName;
        }
    }

    public static Info[] getRunningProcesses() {
        return ProcessHandle.allProcesses()
                .map(process -> new Info(process.pid(), process.info().command().orElse("")))
                .toArray(Info[]::new);
    }

    public static String getWindowTitle(long processId) {
        return ProcessHandle.of(processId).flatMap(process -> process.info().commandLine()).orElse(null);
    }
}
