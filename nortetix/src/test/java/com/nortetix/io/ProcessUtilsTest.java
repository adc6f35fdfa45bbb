/*
 * Tests ProcessUtils.doShellCommand: success returns the command's standard output as bytes, and a
 * nonzero exit raises ProcessExecutionException, which carries the status, the error text, the
 * partial output and a message made of the status and error text.
 */
package com.nortetix.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ProcessUtilsTest {
	@Test
	public void outputOfACommand() throws Exception {
		assertEquals("hello\n", new String(ProcessUtils.doShellCommand(new String[] {"echo", "hello"}, null, null), "UTF-8"));
	}

	@Test
	public void failingCommandGivesItsStatusAndErrorText() throws Exception {
		try {
			ProcessUtils.doShellCommand(new String[] {"sh", "-c", "echo partial; echo broken >&2; exit 3"}, null, null);
			fail();
		} catch (ProcessExecutionException e) {
			assertEquals(3, e.getExitStatus());
			assertEquals("broken\n", e.getErrorText());
			assertEquals("partial\n", new String(e.getOutput(), "UTF-8"));
			assertEquals("Process exited with status 3: broken\n", e.getMessage());
		}
	}
}
