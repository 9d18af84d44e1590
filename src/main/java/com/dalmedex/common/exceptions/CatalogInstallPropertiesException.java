/*
 * Checked exception that carries a message and, optionally, the cause that led to it.
 */
package com.dalmedex.common.exceptions;

public class CatalogInstallPropertiesException extends Exception {
	private static final long serialVersionUID = -3123154719963043184L;

	public CatalogInstallPropertiesException(final String message) {
		super(message);
	}

	public CatalogInstallPropertiesException(final String message, final Throwable exception) {
		super(message, exception);
	}
}
