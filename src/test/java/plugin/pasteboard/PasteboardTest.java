/*
 * Checks getType and setAllowedTypes from Lua, with the clipboard set from Java before each read.
 */
package plugin.pasteboard;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;

import plugin.LuaTestCase;

public class PasteboardTest extends LuaTestCase {

	@Before
	public void startApp() throws Exception {
		// the flags are static: each test starts as a new process would
		shared.canPasteString = true;
		shared.canPasteUrl = true;
		start();
		lua("pasteboard = require 'plugin.pasteboard'");
	}

	private String typeOf(String clipboardText) {
		((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", clipboardText));
		// tostring turns a nil result into the text nil.
		return run("out = tostring(pasteboard.getType())");
	}

	@Test
	public void requireGivesTheTableOfItsFunctions() {
		assertEquals("function function", run("out = type(pasteboard.getType) .. ' ' .. type(pasteboard.setAllowedTypes)"));
	}

	/** What getType gives for a url, then for a plain string, on the clipboard. */
	private String types() {
		return typeOf("https://example.com/a") + " " + typeOf("hello");
	}

	@Test
	public void getTypeTellsUrlsFromStrings() {
		// With nothing on the clipboard yet, the result is nil.
		assertEquals("nil", run("out = tostring(pasteboard.getType())"));
		assertEquals("url string", types());
		// An empty text also gives nil.
		assertEquals("nil", typeOf(""));
	}

	@Test
	public void setAllowedTypesLimitsWhatGetTypeSees() {
		// Type names match ignoring case, and each call replaces what is allowed, so a table
		// allows just the types it names.
		lua("pasteboard.setAllowedTypes({ 'URL' })");
		assertEquals("url nil", types());
		lua("pasteboard.setAllowedTypes({ 'string' })");
		assertEquals("nil string", types());
		// neither a table nor nil: nothing changes
		lua("pasteboard.setAllowedTypes('url')");
		assertEquals("nil string", types());
		lua("pasteboard.setAllowedTypes({ 'url', 'String' })");
		assertEquals("url string", types());
		lua("pasteboard.setAllowedTypes(nil)");
		// nil allows neither type, unlike a string argument, which is ignored.
		assertEquals("nil nil", types());
	}
}
