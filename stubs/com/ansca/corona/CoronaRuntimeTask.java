// Stand-in for the host: work sent to the Lua thread through a CoronaRuntimeTaskDispatcher.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
