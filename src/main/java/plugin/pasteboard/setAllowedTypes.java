package plugin.pasteboard;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Reads an array of type names from the top of the stack.
 */
public class setAllowedTypes implements NamedJavaFunction {

	@Override
	public String getName() {
		return "setAllowedTypes";
	}

	@Override
	public int invoke(LuaState L) {


		try {

			int numOfUrls = 0;
			// A table resets both flags, then enables the listed types case-insensitively. For
			// example, {"URL"} allows only urls.
			if (L.isTable(-1)) {
				shared.canPasteString = false;
				shared.canPasteUrl = false;
				numOfUrls = L.length(-1);
			}

			if (numOfUrls > 0) {

				for (int i = 1; i <= numOfUrls; i++) {
					L.rawGet(-1, i);
					String theUrl = L.toString(-1);

					if ( theUrl.equalsIgnoreCase("string") ) {
						shared.canPasteString = true;
					}

					if ( theUrl.equalsIgnoreCase("url") ) {
						shared.canPasteUrl = true;
					}

					L.pop(1);
				}

			}

			// Nil disables both types. Any other value leaves the flags unchanged.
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
