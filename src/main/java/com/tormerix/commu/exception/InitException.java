package com.tormerix.commu.exception;

/**
 * A start-up setting could not be read.
 */
public class InitException extends Exception {
	public InitException(String message) {
		super(message);
	}

	public InitException(String message, Throwable cause) {
		super(message, cause);
	}
}
