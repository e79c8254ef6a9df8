/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package com.lanvelor.ad.support;

public class UnsupportedVersionException extends RuntimeException {
	private static final long serialVersionUID = 2477549586294767775L;
	
	public UnsupportedVersionException(String message) {
		super(message);
	}

}
