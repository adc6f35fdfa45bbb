/*
 * Plays the host's part for tests: it builds and initialises an EmailerPlugin, finds a function by
 * name in getFunctions(), and invokes it with itself as the PluginContext. Field expressions
 * resolve from the fields map, which tests fill before calling; an unknown name raises
 * FeedbackException.
 */
package com.nortetix.emailplugin;

import com.nortetix.fmkit.FeedbackException;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.StaticFunction;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;

import java.util.HashMap;
import java.util.Map;

/** Calls EmailerPlugin's functions through its registry, as the host does. */
class PluginHost implements PluginContext {
	final EmailerPlugin plugin = new EmailerPlugin();
	final Map<String, FMData> fields = new HashMap<String, FMData>();

	PluginHost() {
		plugin.init();
	}

	public FMData evaluate(String expression) throws FeedbackException {
		if (!fields.containsKey(expression)) throw new FeedbackException("Unknown field " + expression);
		return fields.get(expression);
	}

	StaticFunction function(String name) {
		for (StaticFunction each : plugin.getFunctions()) {
			if (each.getName().equals(name)) return each;
		}
		throw new AssertionError("No function " + name);
	}

	/** Calls with text arguments (null: an empty one) or FMData; returns the result's text. */
	String call(String name, Object... args) {
		FMData[] data = new FMData[args.length];
		for (int i = 0; i < args.length; i++) {
			// Any argument that is not FMData must be a String or null, otherwise the cast throws
			// ClassCastException.
			data[i] = args[i] instanceof FMData ? (FMData) args[i] : new FMData((String) args[i]);
		}
		FMType result = function(name).invoke(plugin, this, data);
		return result == null ? "" : result.toString();
	}
}
