/*
 * Tells Lua what the current pasteboard text is: nil when it is empty, "url" when java.net.URL can
 * parse it, otherwise "string".
 */
package plugin.pasteboard;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.net.MalformedURLException;
import java.net.URL;

public class getType implements NamedJavaFunction {

	@Override
	public String getName() {
		return "getType";
	}

	static boolean canStringResolveToURL(String str) {

		if (str == null) {
			return false;
		}

		boolean returnValue = false;

		try {
			// Parsing needs a known scheme, so text with none, such as a bare host name, counts as
			// a plain string.
			new URL(str);
			returnValue = true;
		} catch (MalformedURLException e) {
		}
		return returnValue;
	}

	@Override
	public int invoke(LuaState L) {

		String clipStr = shared.getCurrentPasteboardItem();
		if (clipStr == null || clipStr.equalsIgnoreCase("")) {
			L.pushNil();
		} else {
			if ( canStringResolveToURL( clipStr ) ) {
				L.pushString("url");
			} else {
				L.pushString("string");
			}
		}


		return 1;
	}

}
