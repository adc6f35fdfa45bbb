/*
 * Stand-in for FileMaker, the host that loads the plug-in; FileMaker itself cannot run here.
 * It does the host's part and no more: it loads EmailerPlugin, lists its functions and runs calls
 * read from a file or standard input, one a line, printing each result.
 */
package com.nortetix.stubs;

import com.nortetix.emailplugin.EmailerPlugin;
import com.nortetix.fmkit.FeedbackException;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.StaticFunction;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lines: {@code Function(arg ; arg ; ...)}, {@code Table::Field = text}, {@code Table::Field <- path}
 * (a container holding that file), blank lines and # comments. "Quoted" arguments take ¶ for a line
 * break and \" for a quote; an unquoted Table::Field is that field's value; other text is taken as
 * it stands.
 */
public class FileMakerStandIn implements PluginContext {
	private static final Pattern CALL = Pattern.compile("(\\w+)\\s*(?:\\((.*)\\))?");
	private static final Pattern SET_FIELD = Pattern.compile("(\\S+::\\S+)\\s*(=|<-)\\s*(.*)");

	private final EmailerPlugin plugin = new EmailerPlugin();
	private final Map<String, FMData> fields = new HashMap<String, FMData>();

	public static void main(String[] args) throws IOException {
		// The plug-in tests java.awt.headless before it shows a window.
		System.setProperty("java.awt.headless", String.valueOf(GraphicsEnvironment.isHeadless()));
		BufferedReader in = new BufferedReader(new InputStreamReader(args.length > 0 ? new FileInputStream(args[0]) : System.in, "UTF-8"));
		try {
			new FileMakerStandIn().run(in);
		} finally {
			in.close();
		}
	}

	public FMData evaluate(String expression) throws FeedbackException {
		FMData value = fields.get(expression.trim());
		if (value == null) {
			throw new FeedbackException("No field " + expression);
		}
		return value;
	}

	void run(BufferedReader in) throws IOException {
		plugin.init();
		System.out.println(plugin.getName() + " " + plugin.getVersion().getVersion());
		for (StaticFunction each : plugin.getFunctions()) {
			System.out.println("  " + each.getName() + "(" + each.getPrototype() + ")" + (each.isGuiFunction() ? " [GUI]" : ""));
		}
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) continue;
			try {
				System.out.println(line + " -> " + runLine(line));
			} catch (Exception e) {
				System.out.println(line + " ? " + e.getMessage());
			}
		}
	}

	private String runLine(String line) throws Exception {
		Matcher matcher = SET_FIELD.matcher(line);
		if (matcher.matches()) {
			String value = matcher.group(3);
			fields.put(matcher.group(1), matcher.group(2).equals("=") ? new FMData(value)
					: new FMData(FMBinary.fmBinaryForFile(new File(value))));
			return value;
		}
		matcher = CALL.matcher(line);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("not a call");
		}
		StaticFunction function = null;
		for (StaticFunction each : plugin.getFunctions()) {
			if (each.getName().equals(matcher.group(1))) function = each;
		}
		if (function == null) {
			throw new IllegalArgumentException("no function " + matcher.group(1));
		}
		FMType result = function.invoke(plugin, this, arguments(matcher.group(2)));
		return result == null ? "" : result.toString().replaceAll("\r\n|\r|\n", "¶");
	}

	private FMData[] arguments(String text) throws FeedbackException {
		List<FMData> result = new ArrayList<FMData>();
		if (text == null || text.trim().length() == 0) return new FMData[0];
		StringBuilder current = new StringBuilder();
		boolean inQuotes = false;
		boolean quoted = false;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ';';
			if (inQuotes) {
				if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					current.append('"');
					i++;
				} else if (c == '"') {
					inQuotes = false;
				} else {
					current.append(c == '¶' ? '\r' : c);
				}
			} else if (c == '"') {
				current.setLength(0);
				inQuotes = quoted = true;
			} else if (c == ';') {
				String arg = quoted ? current.toString() : current.toString().trim();
				result.add(!quoted && arg.contains("::") ? evaluate(arg) : new FMData(arg));
				current.setLength(0);
				quoted = false;
			} else if (!quoted) {
				current.append(c);
			}
		}
		return result.toArray(new FMData[result.size()]);
	}
}
