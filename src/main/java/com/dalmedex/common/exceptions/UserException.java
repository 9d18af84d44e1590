/*
 * Checked exception that only wraps another throwable.
 */
package com.dalmedex.common.exceptions;

public class UserException extends Exception {

	private static final long serialVersionUID = 5528840936248858504L;

	public UserException(final Throwable cause) {
		super(cause);
	}
}
