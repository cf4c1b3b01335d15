// Stand-in for the host's CoronaLua: listener references in the Lua registry, and events sent to a
// function listener or to a table listener's method named after the event.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaLua {

	public static final int REFNIL = -1;

	/** A function, or a table with a function under eventName. */
	public static boolean isListener(LuaState L, int index, String eventName) {
		if (L.isFunction(index)) {
			return true;
		}
		if (!L.isTable(index)) {
			return false;
		}
		L.getField(index, eventName);
		boolean hasMethod = L.isFunction(-1);
		L.pop(1);
		return hasMethod;
	}

	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}

	/** Pushes a table whose name field is eventName. */
	public static void newEvent(LuaState L, String eventName) {
		L.newTable();
		L.pushString(eventName);
		L.setField(-2, "name");
	}

	/**
	 * Pops the event on top and calls the listener with it: listener(event), or
	 * listener[event.name](listener, event). Any other listener, REFNIL included, gets nothing.
	 * Every caller asks for no results.
	 */
	public static int dispatchEvent(LuaState L, int listenerRef, int nresults) {
		L.rawGet(LuaState.REGISTRYINDEX, listenerRef);
		try {
			if (L.isFunction(-1)) {
				L.pushValue(-1);
				L.pushValue(-3);
				L.call(1, 0);
			} else if (L.isTable(-1)) {
				L.getField(-2, "name");
				String name = L.toString(-1);
				L.pop(1);
				L.getField(-1, name);
				L.pushValue(-2);
				L.pushValue(-4);
				L.call(2, 0);
			}
		} finally {
			L.pop(2);
		}
		return 0;
	}
}
