// Stand-in for the host's runtime: one Lua state that runs main.lua, loads `require "plugin.X"`
// through the class plugin.X.LuaLoader, has system.pathForFile with the Resource, Documents and
// Temporary directories, and runs the queued tasks on the Lua thread.
package com.ansca.corona;

import android.content.Context;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

public class CoronaRuntime {

	private static final Map<LuaState, CoronaRuntime> RUNTIMES = new WeakHashMap<LuaState, CoronaRuntime>();

	private final LuaState luaState = new LuaState();
	private final ArrayDeque<CoronaRuntimeTask> tasks = new ArrayDeque<CoronaRuntimeTask>();
	private final File mainLua;

	/** The folder of main.lua is system.ResourceDirectory. */
	public CoronaRuntime(Context context, File mainLua) {
		this.mainLua = mainLua.getAbsoluteFile();
		RUNTIMES.put(luaState, this);
		final File resourceDirectory = this.mainLua.getParentFile();

		luaState.newTable();
		luaState.pushJavaObject(resourceDirectory);
		luaState.setField(-2, "ResourceDirectory");
		luaState.pushJavaObject(context.getDir("documents", Context.MODE_PRIVATE));
		luaState.setField(-2, "DocumentsDirectory");
		luaState.pushJavaObject(context.getCacheDir());
		luaState.setField(-2, "TemporaryDirectory");
		// system.pathForFile(filename, baseDir): baseDir defaults to the ResourceDirectory
		luaState.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				Object baseDir = L.toJavaObjectRaw(2);
				File folder = baseDir instanceof File ? (File) baseDir : resourceDirectory;
				String filename = L.toString(1);
				L.pushString((filename == null ? folder : new File(folder, filename)).getPath());
				return 1;
			}
		});
		luaState.setField(-2, "pathForFile");
		luaState.setGlobal("system");

		// A searcher of require: "plugin.X" is loaded by the JavaFunction plugin.X.LuaLoader
		luaState.getGlobal("package");
		luaState.getField(-1, "searchers");
		luaState.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				String className = L.toString(1) + ".LuaLoader";
				try {
					L.pushJavaFunction((JavaFunction) Class.forName(className).getDeclaredConstructor().newInstance());
				} catch (ReflectiveOperationException e) {
					L.pushString("\n\tno class '" + className + "'");
				}
				return 1;
			}
		});
		luaState.rawSet(-2, luaState.length(-2) + 1);
		luaState.pop(2);
	}

	static CoronaRuntime of(LuaState L) {
		return RUNTIMES.get(L);
	}

	public LuaState getLuaState() {
		return luaState;
	}

	/** Runs main.lua. */
	public void start() throws IOException {
		InputStream in = new FileInputStream(mainLua);
		try {
			luaState.load(in, mainLua.getName());
		} finally {
			in.close();
		}
		luaState.call(0, 0);
	}

	void queue(CoronaRuntimeTask task) {
		tasks.add(task);
	}

	/** Runs the queued tasks, and those they queue, in order. Returns false when none was queued. */
	public boolean runPendingTasks() {
		boolean ran = !tasks.isEmpty();
		while (!tasks.isEmpty()) {
			tasks.poll().executeUsing(this);
		}
		return ran;
	}
}
