// Stand-in for the host: queues tasks to run later on the Lua thread of the runtime that owns a
// Lua state.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {

	private final CoronaRuntime runtime;

	public CoronaRuntimeTaskDispatcher(LuaState L) {
		runtime = CoronaRuntime.of(L);
	}

	public void send(CoronaRuntimeTask task) {
		// Tasks wait until runPendingTasks is called, while the host hands them to its Lua thread
		// itself.
		runtime.queue(task);
	}
}
