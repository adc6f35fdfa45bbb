package com.nortetix.fmkit.types;

/**
 * A value the host hands in: text, or a container.
 */
public class FMData {
	private static final FMBinary NO_CONTAINER = new FMBinary(null, null);
	private final String text;
	private final FMBinary binary;

	public FMData(String text) {
		this.text = text;
		this.binary = null;
	}

	public FMData(FMBinary binary) {
		this.text = null;
		this.binary = binary;
	}

	/** The text, or a container's file name. */
	public String getStringData() {
		return binary != null ? binary.getFileName() : text;
	}

	public boolean isEmpty() {
		String s = getStringData();
		return s == null || s.length() == 0;
	}

	/** The container; for text, one with no stream types. */
	public FMBinaryInterface getFMBinary() {
		return binary != null ? binary : NO_CONTAINER;
	}

	public String toString() {
		return String.valueOf(getStringData());
	}
}
