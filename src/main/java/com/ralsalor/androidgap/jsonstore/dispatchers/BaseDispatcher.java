package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import com.ralsalor.common.plugin.args.ArgType;
import com.ralsalor.common.plugin.args.Arguments;
import com.ralsalor.common.plugin.base.ArgumentType;
import com.ralsalor.common.plugin.base.DispatchRequest;
import com.ralsalor.jsonstore.log.JsonStoreLogger;
import com.ralsalor.jsonstore.log.JsonStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * One plugin action: its name, its positional arguments (declared in order with addArgument) and
 * the work it does on them.
 */
public abstract class BaseDispatcher {

	private static class Argument {
		String name;
		boolean required;
		boolean nullable;
		ArgumentType[] types;
	}

	private final String name;
	private final Context context;
	private final List<Argument> arguments = new ArrayList<Argument>();
	protected JsonStoreLogger logger = JsonStoreUtils.getMainLogger();

	protected BaseDispatcher(String name, Context context) {
		this.name = name;
		this.context = context;
	}

	public String getName() {
		return name;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Without a nullable flag, an argument accepts null.
	 */
	protected void addArgument(String name, boolean required, ArgType... types) {
		addArgument(name, required, true, types);
	}

	protected void addArgument(String name, boolean required, boolean nullable, ArgType... types) {
		ArgumentType[] argumentTypes = new ArgumentType[types.length];
		for (int i = 0; i < types.length; i++) {
			// Each ArgType maps to the ArgumentType of the same name. valueOf throws when that
			// name is missing there.
			argumentTypes[i] = ArgumentType.valueOf(types[i].name());
		}
		addArgument(name, required, nullable, argumentTypes);
	}

	protected void addArgument(String name, boolean required, ArgumentType... types) {
		addArgument(name, required, true, types);
	}

	protected void addArgument(String name, boolean required, boolean nullable, ArgumentType... types) {
		Argument argument = new Argument();
		argument.name = name;
		argument.required = required;
		argument.nullable = nullable;
		argument.types = types;
		arguments.add(argument);
	}

	/**
	 * Names the positional arguments; throws IllegalArgumentException naming the first argument
	 * that is missing while required, null while not nullable, or of none of its types.
	 */
	public DispatchRequest parse(JSONArray args) {
		Map<String, Object> values = new HashMap<String, Object>();
		for (int i = 0; i < arguments.size(); i++) {
			Argument argument = arguments.get(i);
			// isNull is true both past the end of args and for JSON null, so both read as null
			// here.
			Object value = args.isNull(i) ? null : args.opt(i);
			// Null counts as typed, so a null value is checked only against the nullable flag.
			boolean typed = value == null;
			for (ArgumentType type : argument.types) {
				typed |= type.accepts(value);
			}
			// An absent optional argument still fails when it is not nullable. Example: args ["x"]
			// against two declared arguments, the second optional and nullable, passes with the
			// second set to null. Extra trailing args are ignored.
			if ((i >= args.length() && argument.required) || (value == null && !argument.nullable) || !typed) {
				throw new IllegalArgumentException(name + ": " + argument.name);
			}
			// Absent arguments are stored under their name as null.
			values.put(argument.name, value);
		}
		return new DispatchRequest(values);
	}

	/**
	 * Subclasses override dispatch or execute. A dispatcher that overrides neither throws
	 * UnsupportedOperationException.
	 */
	public PluginResult dispatch(DispatchRequest request) throws Throwable {
		return execute(request);
	}

	public PluginResult execute(Arguments args) throws Throwable {
		throw new UnsupportedOperationException(name);
	}
}
