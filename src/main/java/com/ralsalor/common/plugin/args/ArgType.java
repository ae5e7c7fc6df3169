package com.ralsalor.common.plugin.args;

/**
 * Argument types of the older dispatchers; each stands for the ArgumentType of the same name.
 */
public enum ArgType {
	/**
	 * Names must match ArgumentType constants, since BaseDispatcher maps them by name.
	 */
	ARRAY, OBJECT, STRING
}
