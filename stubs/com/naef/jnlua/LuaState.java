// Stand-in for the host's JNLua LuaState: JNLua's stack semantics on top of LuaJ, with only the
// members that the plugins and the other stand-ins call.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Positive indices count from the bottom of the current frame (1 is the first argument of a Java
 * function), negative ones from the top (-1). REGISTRYINDEX addresses the registry table.
 */
public class LuaState {

	public static final int REGISTRYINDEX = -10000;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private int nextRef = 1;
	private ArrayList<LuaValue> stack = new ArrayList<LuaValue>();

	// --- stack access

	private LuaValue at(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int i = index > 0 ? index - 1 : stack.size() + index;
		return i >= 0 && i < stack.size() ? stack.get(i) : null;
	}

	private LuaValue value(int index) {
		LuaValue v = at(index);
		return v == null ? LuaValue.NIL : v;
	}

	private LuaValue popValue() {
		return stack.remove(stack.size() - 1);
	}

	/** Returns null for an index outside the stack. */
	public LuaType type(int index) {
		LuaValue v = at(index);
		return v == null ? null : LuaType.values()[v.type()];
	}

	public boolean isNil(int index) {
		return type(index) == LuaType.NIL;
	}

	public boolean isTable(int index) {
		return type(index) == LuaType.TABLE;
	}

	public boolean isFunction(int index) {
		return type(index) == LuaType.FUNCTION;
	}

	public void checkType(int index, LuaType type) {
		if (type(index) != type) {
			throw new LuaError("bad argument #" + index + " (" + type.name().toLowerCase() + " expected, got " + value(index).typename() + ")");
		}
	}

	/** nil or none gives the default; a string or a number its text; any other type throws. */
	public String checkString(int index, String defaultValue) {
		LuaValue v = value(index);
		if (v.isnil()) {
			return defaultValue;
		}
		if (!v.isstring()) {
			checkType(index, LuaType.STRING);
		}
		return v.tojstring();
	}

	/** nil or none gives the default; a boolean its value; any other type throws. */
	public boolean checkBoolean(int index, boolean defaultValue) {
		LuaValue v = value(index);
		if (v.isnil()) {
			return defaultValue;
		}
		checkType(index, LuaType.BOOLEAN);
		return v.toboolean();
	}

	/** A string or a number as text, else null. */
	public String toString(int index) {
		LuaValue v = value(index);
		return v.isstring() ? v.tojstring() : null;
	}

	public Object toJavaObjectRaw(int index) {
		LuaValue v = value(index);
		return v.isuserdata() ? v.touserdata() : null;
	}

	public int length(int index) {
		return value(index).rawlen();
	}

	// --- pushing and popping

	public void pushNil() {
		stack.add(LuaValue.NIL);
	}

	public void pushString(String s) {
		stack.add(LuaValue.valueOf(s));
	}

	public void pushValue(int index) {
		stack.add(value(index));
	}

	public void pushJavaObject(Object object) {
		// Every object becomes plain userdata here, unlike JNLua's pushJavaObject, which first
		// converts strings, numbers and booleans to Lua values.
		stack.add(LuaValue.userdataOf(object));
	}

	public void pushJavaFunction(JavaFunction function) {
		stack.add(wrap(function));
	}

	public void newTable() {
		stack.add(new LuaTable());
	}

	public void pop(int count) {
		for (int i = 0; i < count; i++) {
			popValue();
		}
	}

	// --- tables

	public void getGlobal(String name) {
		stack.add(globals.get(name));
	}

	public void setGlobal(String name) {
		globals.set(name, popValue());
	}

	/** Pushes t[key] of the table at index. */
	public void getField(int index, String key) {
		stack.add(value(index).get(key));
	}

	/** t[key] = the value on top, which is popped. */
	public void setField(int index, String key) {
		value(index).set(key, popValue());
	}

	public void rawGet(int index, int key) {
		stack.add(value(index).rawget(key));
	}

	public void rawSet(int index, int key) {
		value(index).rawset(key, popValue());
	}

	/** Pops the top value into the table at index and returns its key; nil gives -1. */
	public int ref(int index) {
		LuaValue table = value(index);
		LuaValue v = popValue();
		if (v.isnil()) {
			return -1;
		}
		// Keys only grow, and a freed one is never handed out again, unlike luaL_ref, which reuses
		// freed references.
		table.rawset(nextRef, v);
		return nextRef++;
	}

	public void unref(int index, int reference) {
		value(index).rawset(reference, LuaValue.NIL);
	}

	/**
	 * Registers the functions as one table under package.loaded[moduleName] and leaves the table
	 * on the stack.
	 */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction function : functions) {
			module.set(function.getName(), wrap(function));
		}
		globals.get("package").get("loaded").set(moduleName, module);
		stack.add(module);
	}

	// --- running code

	/** Pushes the chunk read from the stream as a function. */
	public void load(InputStream inputStream, String chunkname) {
		// Mode "t" rejects precompiled chunks, unlike JNLua's load, which also takes binary ones.
		stack.add(globals.load(inputStream, chunkname, "t", globals));
	}

	/** Calls the function below the nargs arguments on top, and pushes nresults results. */
	public void call(int nargs, int nresults) {
		LuaValue[] args = new LuaValue[nargs];
		for (int i = nargs - 1; i >= 0; i--) {
			args[i] = popValue();
		}
		Varargs results = popValue().invoke(LuaValue.varargsOf(args));
		for (int i = 1; i <= nresults; i++) {
			stack.add(results.arg(i));
		}
	}

	/** Each call of a Java function gets a frame of its own holding its arguments. */
	private LuaValue wrap(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				ArrayList<LuaValue> caller = stack;
				stack = new ArrayList<LuaValue>();
				try {
					for (int i = 1; i <= args.narg(); i++) {
						stack.add(args.arg(i));
					}
					int n = function.invoke(LuaState.this);
					return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[n]));
				} finally {
					stack = caller;
				}
			}
		};
	}
}
