/*
 * Callback contract between long-running install steps and whatever front end shows their
 * progress; BackupICEUtility, for one, reports cumulative percentages through setProgress.
 */
package com.dalmedex.common;

import com.dalmedex.common.exceptions.UserException;

import java.io.File;

/**
 * Callbacks used by the actions to report progress and to ask the user how to go on
 * (e.g <code>setProgress</code> and <code>setProgressMessage</code>).
 */
public interface AppContext {
    /**
     * Receives a running total, not a step size; BackupICEUtility sends values from 0 up to at
     * most 100.
     */
    void setProgress(int percent);
    void setProgressMessage(String message);
    void handleCancel() throws UserException;

    /**
     * Asks whether to retry, continue or cancel for the given file.
     * @return one of YES, NO or CANCEL
     * @throws UserException 
     */
    Result shouldRetry(File file) throws UserException;

    /**
     * Asks whether to continue or cancel for the given file.
     * @return true for yes, false for cancel
     * @throws UserException 
     */
    boolean shouldContinue(File file) throws UserException;

    public enum Result { YES, NO, CANCEL }
}
