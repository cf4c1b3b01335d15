package plugin.pasteboard;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Called by the host on require with the module name as argument 1. Registers the library's
 * functions as one table and returns it.
 */
public class LuaLoader implements JavaFunction {

	@Override
	public int invoke(LuaState L) {
		String libName = L.toString(1);
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new getType(),
				new setAllowedTypes(),
		};
		// register leaves the table on the stack; 1 returns it to require.
		L.register(libName, luaFunctions);
		return 1;
	}
}
