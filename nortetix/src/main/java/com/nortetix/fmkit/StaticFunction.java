package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMTextReader;
import com.nortetix.fmkit.types.FMType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One function of a plug-in, as the host sees it: a name, a prototype, and the call that converts
 * the host's arguments to the Java method's parameters.
 */
public class StaticFunction {
	private static final Logger log = Logger.getLogger(StaticFunction.class.getName());
	/** What the host gets when a function fails. */
	public static final FMType ERROR_RESULT = new FMText("ERROR");

	private final Method method;
	private final String prototype;
	private boolean guiFunction;

	StaticFunction(Method method, String prototype) {
		this.method = method;
		this.prototype = prototype;
	}

	public String getName() {
		return method.getName();
	}

	/** The parameter list; optional ones are inside braces. */
	public String getPrototype() {
		return prototype;
	}

	public boolean isGuiFunction() {
		return guiFunction;
	}

	public void setGuiFunction(boolean guiFunction) {
		this.guiFunction = guiFunction;
	}

	/**
	 * Calls the function as the host does. Missing arguments arrive as null or false, and a last
	 * String[] parameter takes all remaining arguments. A failure is logged and recorded as the
	 * plug-in's last error, and gives ERROR_RESULT.
	 */
	public FMType invoke(RegisterablePlugin plugin, PluginContext context, FMData[] args) {
		plugin.startCall(context);
		Class[] types = method.getParameterTypes();
		Object[] params = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			FMData arg = i < args.length ? args[i] : null;
			String text = arg == null || arg.isEmpty() ? null : arg.getStringData();
			if (types[i] == String.class) {
				params[i] = text;
			} else if (types[i] == boolean.class) {
				params[i] = Boolean.valueOf(isTrue(text));
			} else if (types[i] == FMTextReader.class) {
				params[i] = arg == null ? null : new FMTextReader(text == null ? "" : text);
			} else if (types[i] == FMData.class) {
				params[i] = arg;
			} else if (types[i] == String[].class) {
				List<String> rest = new ArrayList<String>();
				for (int j = i; j < args.length; j++) {
					if (args[j] != null && !args[j].isEmpty()) rest.add(args[j].getStringData());
				}
				params[i] = rest.toArray(new String[rest.size()]);
			} else {
				throw new IllegalStateException("Unsupported parameter type " + types[i] + " in " + method);
			}
		}
		try {
			return (FMType) method.invoke(plugin, params);
		} catch (Throwable e) {
			if (e instanceof InvocationTargetException) {
				e = e.getCause();
			}
			log.log(Level.WARNING, "Error in " + getName(), e);
			plugin.setLastError(e);
			return ERROR_RESULT;
		}
	}

	/** "1", "true" or a non-zero number is true; empty or missing is false. */
	private static boolean isTrue(String text) {
		if (text == null) return false;
		text = text.trim();
		if (text.equalsIgnoreCase("true")) return true;
		try {
			return Double.parseDouble(text) != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
