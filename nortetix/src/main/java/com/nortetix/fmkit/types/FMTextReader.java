/*
 * A StringReader over a text argument that also keeps the text's length in characters, fixed when
 * it is built.
 */
package com.nortetix.fmkit.types;

import java.io.StringReader;

/**
 * Reads a text argument.
 */
public class FMTextReader extends StringReader {
	private final long length;

	public FMTextReader(String text) {
		super(text);
		this.length = text.length();
	}

	public long getLength() {
		return length;
	}
}
