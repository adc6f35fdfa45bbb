package com.nortetix.io;

/**
 * A process that ended with a nonzero exit status, with what it wrote.
 */
public class ProcessExecutionException extends Exception {
	private final byte[] output;
	private final String errorText;
	private final int exitStatus;

	public ProcessExecutionException(byte[] output, String errorText, int exitStatus) {
		super("Process exited with status " + exitStatus + ": " + errorText);
		this.output = output;
		this.errorText = errorText;
		this.exitStatus = exitStatus;
	}

	public byte[] getOutput() {
		return output;
	}

	public String getErrorText() {
		return errorText;
	}

	public int getExitStatus() {
		return exitStatus;
	}
}
