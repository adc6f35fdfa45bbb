package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMData;

/**
 * The host's calculation context for the current function call.
 */
public interface PluginContext {
	/**
	 * Evaluates a field name such as "Table::Field", or an expression, in the host.
	 * @throws FeedbackException when the host cannot evaluate it
	 */
	FMData evaluate(String expression) throws FeedbackException;
}
