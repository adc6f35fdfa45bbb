package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.InvalidLicenseException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Base of a plug-in that the host loads. Every public method returning FMType is a function; its
 * prototype is the text of the matching "...Prototype()" method.
 */
public abstract class RegisterablePlugin {
	private List<StaticFunction> functions;
	private PluginContext context;
	/** The error recorded by the call that is running. */
	private Throwable error;
	/** The error recorded by the call before it, which EmailLastError reports. */
	private Throwable previousError;

	public abstract VersionInfo getVersion();

	public abstract QuadChar getShortId();

	public abstract String getName();

	public abstract short getProductCode();

	public abstract String getHelpText();

	public abstract void init();

	/** The functions to register with the host, sorted by name. */
	public synchronized List<StaticFunction> getFunctions() {
		if (functions == null) {
			Method[] methods = getClass().getMethods();
			Arrays.sort(methods, new Comparator<Method>() {
				public int compare(Method a, Method b) {
					return a.getName().compareTo(b.getName());
				}
			});
			functions = new ArrayList<StaticFunction>();
			for (Method method : methods) {
				if (!FMType.class.isAssignableFrom(method.getReturnType())) continue;
				String prototype = "";
				try {
					prototype = (String) getClass().getMethod(method.getName() + "Prototype").invoke(this);
				} catch (NoSuchMethodException e) {
					// no prototype: the function takes no arguments
				} catch (Exception e) {
					throw new IllegalStateException("Could not read the prototype of " + method.getName(), e);
				}
				StaticFunction function = new StaticFunction(method, prototype);
				if (customizeFunction(function)) {
					functions.add(function);
				}
			}
		}
		return functions;
	}

	/** Lets a plug-in adjust or leave out a function; true registers it. */
	public boolean customizeFunction(StaticFunction eachFunction) {
		return true;
	}

	/** Called by StaticFunction as each call starts. */
	void startCall(PluginContext context) {
		this.context = context;
		previousError = error;
		error = null;
	}

	/** The context the host handed in for the current call. */
	protected PluginContext getContext() {
		return context;
	}

	protected FMType successValue() {
		return new FMNumber(1);
	}

	public void setLastError(Throwable error) {
		this.error = error;
	}

	/** The error text of the call just before this one, empty when that call succeeded. */
	protected FMType defaultLastError() {
		if (previousError == null) return new FMText("");
		String message = previousError.getMessage();
		return new FMText(message == null ? previousError.toString() : message);
	}

	protected FMType defaultVersion() {
		return new FMText(getVersion().getVersion());
	}

	/**
	 * The licence check. No key can be validated here, as there is no licence server to ask, so
	 * every key is refused.
	 */
	protected FMType defaultRegister(String licenseKey, String registeredTo) throws InvalidLicenseException {
		throw new InvalidLicenseException("Invalid license key for " + getName());
	}

	protected FMType defaultLicenseInfo() {
		return new FMText(getName() + " is not registered");
	}
}
