package com.nortetix.fmkit;

/**
 * A failure whose message is meant for the user; the host shows it through EmailLastError.
 */
public class FeedbackException extends Exception {
	public FeedbackException(String message) {
		super(message);
	}

	public FeedbackException(String message, Throwable cause) {
		super(message, cause);
	}
}
