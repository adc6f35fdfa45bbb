/*
 * Runs an external command with an optional environment and working directory, and returns all the
 * bytes it wrote to standard output if it exits with status zero. Any other exit status throws a
 * ProcessExecutionException carrying that output, the standard error text and the status.
 */
package com.nortetix.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public class ProcessUtils {
	private static final Logger log = Logger.getLogger(ProcessUtils.class.getName());

	public static byte[] doShellCommand(String[] commandArray, @Nullable String[] env, @Nullable File workingDir) throws ProcessExecutionException, InterruptedException, IOException {
		if (log.isLoggable(Level.FINE)) {
			log.log(Level.FINE, "Executing shell command with params: " + Arrays.asList(commandArray));
		}
		Process process = Runtime.getRuntime().exec(commandArray, env, workingDir);

		InputStream errorStream = process.getErrorStream();
		InputStream inputStream = process.getInputStream();
		try {
			// The command gets no input: its standard input ends at once.
			process.getOutputStream().close();
			// Standard error is drained on its own thread while standard output is read here, so
			// the child cannot stall writing to a full error pipe while this thread waits on the
			// other stream.
			StreamReaderThread errorReader = new StreamReaderThread(errorStream);
			errorReader.start();
			byte[] data = IOUtils.inputStreamAsBytes(inputStream);
			int exitStatus = process.waitFor();
			boolean success = exitStatus == 0;
			if (!success) {
				throw new ProcessExecutionException(data, new String(errorReader.getOutput(), "UTF-8"), exitStatus);
			}
			return data;
		} finally {
			// Runs on success and on failure, so both streams are closed and the process destroyed
			// even when the exception above is thrown.
			errorStream.close();
			inputStream.close();
			process.destroy();
		}
	}
}
