/*
 * A number handed back to the host, whose text is String.valueOf of it, so null shows as "null".
 */
package com.nortetix.fmkit.types;

/**
 * A number value.
 */
public class FMNumber extends FMType {
	private final Number number;

	public FMNumber(Number number) {
		this.number = number;
	}

	public String toString() {
		return String.valueOf(number);
	}
}
