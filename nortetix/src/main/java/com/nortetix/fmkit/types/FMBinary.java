package com.nortetix.fmkit.types;

import com.nortetix.fmkit.QuadChar;
import com.nortetix.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * Container data: a named file's bytes. Without bytes it stands for text, with no stream types.
 */
public class FMBinary extends FMType implements FMBinaryInterface {
	private static final List<QuadChar> FILE_STREAM = Collections.singletonList(new QuadChar("FILE"));
	private final String fileName;
	private final byte[] data;

	FMBinary(String fileName, byte[] data) {
		this.fileName = fileName;
		this.data = data;
	}

	/** Reads the whole file; IOException when it is missing. */
	public static FMBinary fmBinaryForFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return new FMBinary(file.getName(), IOUtils.inputStreamAsBytes(in));
		} finally {
			in.close();
		}
	}

	public List<QuadChar> getStreamTypes() {
		return data == null ? Collections.<QuadChar>emptyList() : FILE_STREAM;
	}

	public InputStream getBestInputStream() {
		return data == null ? null : new ByteArrayInputStream(data);
	}

	public String getFileName() {
		return fileName;
	}

	public String toString() {
		return fileName == null ? "" : fileName;
	}
}
