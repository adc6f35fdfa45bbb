package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a stream to its end on its own thread.
 */
public class StreamReaderThread extends Thread {
	private static final Logger log = Logger.getLogger(StreamReaderThread.class.getName());
	private final InputStream in;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	public StreamReaderThread(InputStream in) {
		this.in = in;
	}

	public void run() {
		try {
			IOUtils.writeInputToOutput(in, output, 1024);
		} catch (IOException e) {
			log.log(Level.FINE, "Stopped reading stream", e);
		}
	}

	/** Waits for the stream's end and returns all its bytes. */
	public byte[] getOutput() throws InterruptedException {
		join();
		return output.toByteArray();
	}
}
