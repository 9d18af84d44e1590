/*
 * Stand-in for the installer that install4j builds: its progress screen, on the console.
 */
package com.install4j.standin;

import com.install4j.api.context.ProgressInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/** Prints the progress lines, and asks its questions on the console; end of input cancels. */
public class ConsoleProgress implements ProgressInterface {
    private static final BufferedReader INPUT = new BufferedReader(new InputStreamReader(System.in));

    @Override
    public void setStatusMessage(String message) {
        System.out.println("status: " + message);
    }

    @Override
    public void setDetailMessage(String message) {
        System.out.println("detail: " + message);
    }

    @Override
    public void setPercentCompleted(int percent) {
        System.out.println("percent: " + percent);
    }

    /**
     * This stub ignores the call, while install4j's progress screen switches its bar to an
     * indeterminate display.
     */
    @Override
    public void setIndeterminateProgress(boolean indeterminate) {
    }

    @Override
    public void showFailure(String message) {
        System.out.println("failure: " + message);
    }

    @Override
    public int askRetry(File file) {
        String answer = ask("Cannot change " + file + ". Retry (0), skip (1) or cancel (3)?");
        if (answer == null) {
            return 3;
        }
        try {
            return Integer.parseInt(answer.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public boolean askContinue(File file) {
        String answer = ask("Failed on " + file + ". Continue (y/n)?");
        return answer != null && answer.trim().toLowerCase().startsWith("y");
    }

    private static String ask(String question) {
        System.out.println(question);
        try {
            return INPUT.readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
