package com.nortetix.license.client;

/**
 * Thrown when a licence key is refused.
 */
public class InvalidLicenseException extends Exception {
	public InvalidLicenseException(String message) {
		super(message);
	}
}
