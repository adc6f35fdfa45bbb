package com.nortetix.fmkit.types;

import com.nortetix.fmkit.QuadChar;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The contents of a container. Text has no stream types.
 */
public interface FMBinaryInterface {
	List<QuadChar> getStreamTypes();

	InputStream getBestInputStream() throws IOException;

	String getFileName();
}
