/*
 * Stream, reader and file helpers: copying streams and readers into memory, reading a URL as UTF-8
 * text, finding an unused file name, and closing without throwing. inputStreamAsBytes and
 * getUrlContents build on writeInputToOutput and readerAsString. Those copy until read returns -1
 * and close nothing themselves, so closing stays with the caller, as getUrlContents does in its
 * finally.
 */
package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IOUtils {
	private static final Logger log = Logger.getLogger(IOUtils.class.getName());

	private IOUtils() {
	}

	/** Appends everything the reader gives to the buffer. */
	public static void readerAsString(Reader reader, StringBuffer buffer) throws IOException {
		char[] chars = new char[4096];
		int n;
		while ((n = reader.read(chars)) != -1) {
			buffer.append(chars, 0, n);
		}
	}

	/** The contents of the URL as UTF-8 text. */
	public static String getUrlContents(String url) throws IOException {
		Reader reader = new InputStreamReader(new URL(url).openStream(), "UTF-8");
		try {
			StringBuffer buffer = new StringBuffer();
			readerAsString(reader, buffer);
			return buffer.toString();
		} finally {
			reader.close();
		}
	}

	public static byte[] inputStreamAsBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeInputToOutput(in, out, 4096);
		return out.toByteArray();
	}

	public static void writeInputToOutput(InputStream in, OutputStream out, int bufferSize) throws IOException {
		byte[] buffer = new byte[bufferSize];
		int n;
		// Only the n bytes each read returned are written, so a short last read adds no leftover
		// bytes from the buffer.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/** The file itself when no file has its name, else name-1.ext, name-2.ext, ... */
	public static File ensureUniqueFilename(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// A dot at position 0 is not taken as an extension, so ".profile" becomes ".profile-1",
		// while "report.pdf" becomes "report-1.pdf", then "report-2.pdf" while those exist.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File result = file;
		for (int i = 1; result.exists(); i++) {
			// Each candidate is built from the original base name and the parent directory, so the
			// suffixes do not pile up, and the file stays in the same directory.
			result = new File(file.getParentFile(), base + "-" + i + extension);
		}
		return result;
	}

	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch (IOException e) {
			log.log(Level.WARNING, "Could not close " + closeable, e);
		}
	}
}
