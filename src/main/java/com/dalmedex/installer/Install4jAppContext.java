package com.dalmedex.installer;

import com.dalmedex.common.AppContext;
import com.dalmedex.common.exceptions.UserException;
import com.install4j.api.context.Context;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

/**
 * Adapts an install4j context to the shared AppContext interface, so common utilities can report
 * progress, check for cancellation and ask the user about problem files through the installer's
 * progress interface. install4j cancellation exceptions are wrapped in UserException, so callers
 * deal with a single exception type.
 */
public class Install4jAppContext implements AppContext {
	private Context context;
	
	public Install4jAppContext(Context context) {
		this.context = context;
	}
	
	public void setProgress(int percent) {
		context.getProgressInterface().setPercentCompleted(percent);
	}
	
	public void setProgressMessage(String message) {
		context.getProgressInterface().setDetailMessage(message);
	}
	
	public void handleCancel() throws UserException {
		if(context.isCancelling()) {
			throw new UserException(new UserCanceledException("Install canceled by user"));
		}
	}
	
	public AppContext.Result shouldRetry(File file) throws UserException {
		Result choice = Result.YES;
		try {
			int result = context.getProgressInterface().askRetry(file);
			// Maps the dialog answer: 1 becomes NO, 3 becomes CANCEL, and any other value, such as
			// 0, keeps the YES default.
			switch(result) {
				case(1) : {
					choice = Result.NO;
					break;
				}
				
				case(3) : {
					choice = Result.CANCEL;
					break;
				}
			}
		} catch (UserCanceledException e) {
			throw new UserException(e);
		}
		
		return choice;
	}
	
	public boolean shouldContinue(File file) throws UserException {
		boolean choice = true;
		try {
			choice = context.getProgressInterface().askContinue(file);
		} catch (UserCanceledException e) {
			throw new UserException(e);
		}
		
		return choice;
	}

}
