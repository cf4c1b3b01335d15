/*
 * Sets the shared canPasteString and canPasteUrl flags from a Lua list of type names taken from
 * the top of the stack.
 */
package plugin.pasteboard;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class setAllowedTypes implements NamedJavaFunction {

	@Override
	public String getName() {
		return "setAllowedTypes";
	}

	@Override
	public int invoke(LuaState L) {


		try {

			int numOfTypes = 0;
			// A table clears both flags first, so only names in the list, matched
			// case-insensitively, turn them back on; "string" and "url" are the only names that
			// count.
			if (L.isTable(-1)) {
				shared.canPasteString = false;
				shared.canPasteUrl = false;
				numOfTypes = L.length(-1);
			}

			if (numOfTypes > 0) {

				for (int i = 1; i <= numOfTypes; i++) {
					L.rawGet(-1, i);
					String typeName = L.toString(-1);

					if ( typeName.equalsIgnoreCase("string") ) {
						shared.canPasteString = true;
					}

					if ( typeName.equalsIgnoreCase("url") ) {
						shared.canPasteUrl = true;
					}

					L.pop(1);
				}

			}

			// A nil argument also clears both flags, while any other non-table value leaves them
			// unchanged.
			if (L.isNil(-1)) {
				shared.canPasteString = false;
				shared.canPasteUrl = false;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return 0;
	}

	
}
