/*
 * Stand-in for install4j's API (a commercial installer builder that no registry serves): only
 * the members that the catalog actions call.
 */
package com.install4j.api.context;

import java.io.File;

/** The installer's progress display, and its questions to the user. */
public interface ProgressInterface {
    void setStatusMessage(String message);

    void setDetailMessage(String message);

    void setPercentCompleted(int percent);

    void setIndeterminateProgress(boolean indeterminate);

    void showFailure(String message);

    /** @return 3 to cancel, 1 to skip the file, any other value to retry */
    int askRetry(File file) throws UserCanceledException;

    /** @return true to go on, false to cancel */
    boolean askContinue(File file) throws UserCanceledException;
}
