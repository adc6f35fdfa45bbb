/*
 * Tests for the plug-in kit: how a plug-in function's arguments are converted, the PluginUtils
 * helpers for key/value lists, line breaks, paths, host date strings and field merging, turning
 * Java objects into host values, and the IOUtils and ZipCreator file helpers. EchoPlugin and
 * echo() form a small harness so each argument's conversion shows up in one result string. Only
 * the file test writes to disk, and it writes only inside the temporary folder.
 */
package com.nortetix.fmkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ZipCreator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginKitTest {
	/**
	 * TemporaryFolder makes a new directory before each test and deletes it after, so names such
	 * as a.txt never clash between tests.
	 */
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/** A plug-in whose one function shows how its arguments arrived. */
	public static class EchoPlugin extends RegisterablePlugin {
		/**
		 * Joins its four converted arguments with "|" so a test can read each one back; the
		 * String[] parameter takes every argument after the third.
		 */
		public FMType Echo(String text, boolean flag, FMData data, String[] rest) {
			return new FMText(text + "|" + flag + "|" + data + "|" + Arrays.toString(rest));
		}

		public VersionInfo getVersion() {
			return new VersionInfo((byte) 1, "1.0", "1/1/2026");
		}

		public QuadChar getShortId() {
			return new QuadChar("ECHO");
		}

		public String getName() {
			return "Echo";
		}

		public short getProductCode() {
			return 1;
		}

		public String getHelpText() {
			return "";
		}

		public void init() {
		}
	}

	/**
	 * Wraps each string in FMData and calls the first function the plug-in lists, which the
	 * assertions expect to be Echo, with a null context.
	 */
	private static String echo(String... args) {
		EchoPlugin plugin = new EchoPlugin();
		FMData[] data = new FMData[args.length];
		for (int i = 0; i < args.length; i++) data[i] = new FMData(args[i]);
		return plugin.getFunctions().get(0).invoke(plugin, null, data).toString();
	}

	@Test
	public void argumentsAreConverted() {
		assertEquals("null|false|null|[]", echo());
		// "0" converts to false, and an empty data argument prints as an empty string rather than
		// null.
		assertEquals("null|false||[]", echo("", "0", ""));
		// The arguments after the third fill the array, and the empty one between "c" and "d=e" is
		// dropped from it.
		assertEquals("a|true|b|[c, d=e]", echo("a", "true", "b", "c", "", "d=e"));
		// The test expects "2.5" to count as true and "yes" as false.
		assertEquals("a|true|b|[]", echo("a", "2.5", "b"));
		assertEquals("a|false|b|[]", echo("a", "yes", "b"));
	}

	@Test
	public void keyValuesLineBreaksAndPaths() {
		// Each entry splits at its first "=", so "subject=a=b" gives "a=b"; a bare key such as
		// "ssl" maps to "true", and null gives an empty Properties.
		Properties properties = PluginUtils.convertKeyValuesToMap(new String[] {"max=5", "subject=a=b", "ssl"});
		assertEquals("5", properties.getProperty("max"));
		assertEquals("a=b", properties.getProperty("subject"));
		assertEquals("true", properties.getProperty("ssl"));
		assertEquals(0, PluginUtils.convertKeyValuesToMap(null).size());
		// Both CRLF and LF become a lone CR.
		assertEquals("a\rb\rc", PluginUtils.convertLineBreaksToFileMaker("a\r\nb\nc"));
		assertNull(PluginUtils.convertLineBreaksToFileMaker(null));
		File file = new File("/tmp/x y.txt");
		assertEquals("file:/tmp/x y.txt", PluginUtils.fmPathForFile(file));
		// The file:, filemac: and filewin: prefixes and a bare path all give back the same File.
		for (String path : new String[] {"file:/tmp/x y.txt", "filemac:/tmp/x y.txt", "filewin:/tmp/x y.txt", "/tmp/x y.txt"}) {
			assertEquals(file, PluginUtils.fileForFMPath(path));
		}
	}

	@Test
	public void hostDates() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Dates read as month/day/year with an optional H:mm or H:mm:ss time, and surrounding
		// spaces are trimmed. An ISO date, month 13 and trailing words each raise ParseException.
		assertEquals("2026-01-05 00:00:00", format.format(PluginUtils.dateforFmString("1/5/2026")));
		assertEquals("2026-12-31 09:05:00", format.format(PluginUtils.dateforFmString("12/31/2026 9:05")));
		assertEquals("2026-12-31 23:59:58", format.format(PluginUtils.dateforFmString(" 12/31/2026 23:59:58 ")));
		for (String bad : new String[] {"2026-01-05", "13/1/2026", "1/5/2026 noon"}) {
			try {
				PluginUtils.dateforFmString(bad);
				fail(bad);
			} catch (ParseException expected) {
			}
		}
	}

	@Test
	public void strictMergeThrowsWhereLooseMergeKeepsTheField() throws Exception {
		// The context resolves only T::A; any other expression throws.
		PluginContext context = expression -> {
			if (expression.equals("T::A")) return new FMData("1");
			throw new FeedbackException("No field " + expression);
		};
		// With strict false, <<T::A>> becomes 1, while the unresolved <<T::B>> and the unclosed
		// <<open stay as written.
		assertEquals("x1y<<T::B>>z<<open", PluginUtils.mergeString(context, "x<<T::A>>y<<T::B>>z<<open", null, false));
		try {
			// With strict true, the context's exception is passed on with its message unchanged.
			PluginUtils.mergeString(context, "<<T::B>>", null, true);
			fail();
		} catch (FeedbackException e) {
			assertEquals("No field T::B", e.getMessage());
		}
	}

	@Test
	public void javaObjectsBecomeHostValues() throws Exception {
		assertNull(FMType.bestTypeForJavaObject(null));
		// An array is joined with CR, and a one-element list gives that element.
		assertEquals("a\rb", FMType.bestTypeForJavaObject(new String[] {"a", "b"}).toString());
		assertEquals("a", FMType.bestTypeForJavaObject(Arrays.asList("a")).toString());
	}

	@Test
	public void uniqueFileNamesAndZipLimit() throws IOException {
		File free = new File(tmp.getRoot(), "b.txt");
		assertEquals(free, IOUtils.ensureUniqueFilename(free));
		File taken = tmp.newFile("a.txt");
		tmp.newFile("a-1.txt");
		// With a.txt and a-1.txt both taken, the next free name is a-2.txt.
		assertEquals(new File(tmp.getRoot(), "a-2.txt"), IOUtils.ensureUniqueFilename(taken));

		File folder = tmp.newFolder("big");
		byte[] noise = new byte[4096];
		// The fixed seed makes the bytes repeatable. Random data barely compresses, so 4096 bytes
		// cannot fit the 100-byte limit and createZip must throw.
		new Random(1).nextBytes(noise);
		Files.write(new File(folder, "data").toPath(), noise);
		ZipCreator creator = new ZipCreator();
		creator.setMaximumZipSize(100);
		try {
			creator.createZip(folder, new File(tmp.getRoot(), "big.zip"));
			fail();
		} catch (IOException expected) {
		}
	}
}
