package com.nortetix.fmkit.types;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A timestamp value, shown in the host's format M/d/yyyy H:mm:ss.
 */
public class FMTimestamp extends FMType {
	public static final String DATE_FORMAT = "M/d/yyyy";
	public static final String TIME_FORMAT = "H:mm:ss";
	private final Date date;

	public FMTimestamp(Date date) {
		this.date = date;
	}

	public String toString() {
		return new SimpleDateFormat(DATE_FORMAT + " " + TIME_FORMAT).format(date);
	}
}
