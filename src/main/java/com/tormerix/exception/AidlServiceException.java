package com.tormerix.exception;

/**
 * Thrown by ServiceManager when a service cannot be handed out.
 */
public class AidlServiceException extends Exception {
	public AidlServiceException(String message) {
		super(message);
	}
}
