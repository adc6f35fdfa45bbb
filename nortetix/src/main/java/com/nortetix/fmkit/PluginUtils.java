package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMBinaryInterface;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMTimestamp;
import com.nortetix.fmkit.types.InputStreamInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Conversions between the host's values and Java's.
 */
public class PluginUtils {
	private static final Logger log = Logger.getLogger(PluginUtils.class.getName());
	private static final String[] PATH_PREFIXES = {"filemac:", "filewin:", "file:"};
	private static final String[] DATE_FORMATS = {
		FMTimestamp.DATE_FORMAT + " " + FMTimestamp.TIME_FORMAT, FMTimestamp.DATE_FORMAT + " H:mm", FMTimestamp.DATE_FORMAT};

	private PluginUtils() {
	}

	/**
	 * Loads fmkit.properties, where one is on the class path, into the system properties, which
	 * the mail session is built from.
	 */
	public static void loadFmkitProperties() {
		InputStream in = PluginUtils.class.getResourceAsStream("/fmkit.properties");
		if (in == null) return;
		try {
			try {
				System.getProperties().load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			log.log(Level.WARNING, "Could not read fmkit.properties", e);
		}
	}

	/** "key=value" entries, split at the first '='; a bare key counts as key=true. */
	public static Properties convertKeyValuesToMap(String[] keyValues) {
		Properties result = new Properties();
		if (keyValues == null) return result;
		for (String each : keyValues) {
			int n = each.indexOf('=');
			if (n == -1) {
				result.setProperty(each.trim(), "true");
			} else {
				result.setProperty(each.substring(0, n).trim(), each.substring(n + 1));
			}
		}
		return result;
	}

	/** CRLF and LF become CR, the host's line break. */
	public static String convertLineBreaksToFileMaker(String text) {
		return text == null ? null : text.replace("\r\n", "\r").replace('\n', '\r');
	}

	public static String fmPathForFile(File file) {
		return "file:" + file.getAbsolutePath();
	}

	/** Takes a host path (file:, filemac:, filewin:) or a plain path. */
	public static File fileForFMPath(String path) {
		for (String prefix : PATH_PREFIXES) {
			if (path.startsWith(prefix)) {
				return new File(path.substring(prefix.length()));
			}
		}
		return new File(path);
	}

	/** Refuses a file that exists but cannot be read; a missing file is left to the caller. */
	public static void checkRead(String pathOrUrl) throws FeedbackException {
		File file = fileForFMPath(pathOrUrl);
		if (file.exists() && !file.canRead()) {
			throw new FeedbackException("Cannot read file " + pathOrUrl);
		}
	}

	/**
	 * A container gives its own stream; text is a path, opened as a file, so a missing file or a
	 * directory throws FileNotFoundException.
	 */
	public static InputStreamInfo getInputStreamInfo(FMData data, PluginContext context) throws IOException {
		FMBinaryInterface binary = data.getFMBinary();
		if (!binary.getStreamTypes().isEmpty()) {
			InputStream stream = binary.getBestInputStream();
			return new InputStreamInfo(stream, binary.getFileName(), stream.available());
		}
		File file = fileForFMPath(data.getStringData());
		return new InputStreamInfo(new FileInputStream(file), file.getName(), file.length());
	}

	/**
	 * Replaces each &lt;&lt;expression&gt;&gt; with its value in the context, through format
	 * where one is given. A failed evaluation keeps the merge field, or throws when strict.
	 */
	public static String mergeString(PluginContext context, String text, Format format, boolean strict)
			throws FeedbackException {
		if (context == null || text == null) return text;
		StringBuffer result = new StringBuffer(text.length());
		int start = 0;
		int open;
		while ((open = text.indexOf("<<", start)) != -1) {
			int close = text.indexOf(">>", open + 2);
			if (close == -1) break;
			result.append(text, start, open);
			try {
				FMData value = context.evaluate(text.substring(open + 2, close));
				if (format != null) {
					format.format(value, result, new FieldPosition(0));
				} else if (value != null && value.getStringData() != null) {
					result.append(value.getStringData());
				}
			} catch (FeedbackException e) {
				if (strict) throw e;
				log.log(Level.FINE, "Keeping merge field " + text.substring(open, close + 2), e);
				result.append(text, open, close + 2);
			}
			start = close + 2;
		}
		return result.append(text.substring(start)).toString();
	}

	/** The host's date text, M/d/yyyy, optionally followed by H:mm or H:mm:ss. */
	public static Date dateforFmString(String text) throws ParseException {
		String trimmed = text.trim();
		for (String pattern : DATE_FORMATS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(trimmed, position);
			if (date != null && position.getIndex() == trimmed.length()) {
				return date;
			}
		}
		throw new ParseException("Unparseable date: " + text, 0);
	}
}
