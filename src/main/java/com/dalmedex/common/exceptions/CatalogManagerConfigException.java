/*
 * Checked exception holding a message and, when given, the underlying cause.
 */
package com.dalmedex.common.exceptions;

public class CatalogManagerConfigException extends Exception {
	private static final long serialVersionUID = -3123154719963043184L;

	public CatalogManagerConfigException(final String message) {
		super(message);
	}

	public CatalogManagerConfigException(final String message, final Throwable exception) {
		super(message, exception);
	}
}
