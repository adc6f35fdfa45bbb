package com.nortetix.fmkit.types;

import java.io.InputStream;

/**
 * A stream with the name and length of the data it reads.
 */
public class InputStreamInfo {
	private final InputStream stream;
	private final String name;
	private final long length;

	public InputStreamInfo(InputStream stream, String name, long length) {
		this.stream = stream;
		this.name = name;
		this.length = length;
	}

	public InputStream getStream() {
		return stream;
	}

	public String getName() {
		return name;
	}

	public long getLength() {
		return length;
	}
}
