/*
 * Checks the plugin's function registry through PluginHost: named functions carry the expected
 * prototypes and GUI flags, calls turn text into results, and a failed call stores its message for
 * EmailLastError.
 */
package com.nortetix.emailplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PluginRegistryTest {
	private final PluginHost host = new PluginHost();

	@Test
	public void registryFindsFunctionsWithPrototypesAndGuiFlags() {
		assertEquals("from ; to ; subject", host.function("EmailCreate").getPrototype());
		assertEquals("{ flag1 ; flag2 ; ... }", host.function("EmailReadMessages").getPrototype());
		assertEquals("", host.function("EmailLicenseInfo").getPrototype());
		assertTrue(host.function("EmailReadMessages").isGuiFunction());
		assertTrue(host.function("EmailSend").isGuiFunction());
		assertFalse(host.function("EmailCreate").isGuiFunction());
	}

	@Test
	public void callsConvertTextAndRecordErrors() {
		assertEquals("1", host.call("IsValidEmail", "ann@example.com"));
		assertEquals("0", host.call("IsValidEmail", "ann@example"));
		// Empty input gives an empty result rather than 0.
		assertEquals("", host.call("IsValidEmail", ""));
		assertEquals("", host.call("EmailLastError"));

		assertEquals("ERROR", host.call("EmailSend"));
		assertEquals("You must call EmailCreate before calling this function", host.call("EmailLastError"));
		// Reading the last error clears it, so a second read gives empty.
		assertEquals("", host.call("EmailLastError"));
	}
}
