package plugin.cnkFileManager;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.function.Supplier;

/**
 * Called by the host on require with the module name as argument 1. Registers the library's
 * functions as one table and returns it.
 */
public class LuaLoader implements JavaFunction {

  @Override
  public int invoke(LuaState L) {
    String libName = L.toString(1);
    NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
            newObjectEachCall(getExternalPath::new),
            newObjectEachCall(copyFileToExternalStorage::new),
            newObjectEachCall(shareFile::new),
    };
    L.register(libName, luaFunctions);
    // register leaves the library table on the stack; returning 1 hands it to require.
    return 1;
  }

  /**
   * A call keeps its options and listener in its function object's fields until its event is sent,
   * so each call gets an object of its own.
   */
  private static NamedJavaFunction newObjectEachCall(final Supplier<NamedJavaFunction> create) {
    // One object is made now only to read the name.
    final String name = create.get().getName();
    return new NamedJavaFunction() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public int invoke(LuaState L) {
        // A new object for every call, so calls that overlap keep separate options and listeners.
        return create.get().invoke(L);
      }
    };
  }
}
