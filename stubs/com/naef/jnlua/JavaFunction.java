// Stand-in for the host's JNLua: a Java function callable from Lua.
package com.naef.jnlua;

public interface JavaFunction {
	/** Reads its arguments from the stack (1 to n) and returns how many results it pushed. */
	int invoke(LuaState L);
}
