package com.nortetix.fmkit;

/**
 * The plug-in's version as reported to the host.
 */
public class VersionInfo {
	private final byte majorVersion;
	private final String version;
	private final String date;

	public VersionInfo(byte majorVersion, String version, String date) {
		this.majorVersion = majorVersion;
		this.version = version;
		this.date = date;
	}

	/** The version text, which EmailVersion returns. */
	public String getVersion() {
		return version;
	}

	public String toString() {
		return version + " (" + majorVersion + ", " + date + ")";
	}
}
