package com.nortetix.fmkit.types;

/**
 * A text value; null text shows as empty.
 */
public class FMText extends FMType {
	private final String text;

	public FMText(String text) {
		this.text = text;
	}

	public String toString() {
		return text == null ? "" : text;
	}
}
