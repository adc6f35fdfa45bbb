package com.nortetix.fmkit;

/**
 * A four-character id, as the host uses for plug-in ids and container stream types.
 */
public class QuadChar {
	private final String id;

	public QuadChar(String id) {
		this.id = id;
	}

	public String toString() {
		return id;
	}
}
