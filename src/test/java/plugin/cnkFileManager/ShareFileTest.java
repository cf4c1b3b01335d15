/*
 * Checks the intents that shareFile starts and the event its listener gets once the launcher
 * answers. Before each case the app writes a.png, b.pdf and c.zzq to Documents and sets the
 * globals a, b and c to their file tables. share peeks at the started intent, and run("") then
 * answers it as the share property says.
 */
package plugin.cnkFileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import plugin.LuaTestCase;

public class ShareFileTest extends LuaTestCase {

	@Before
	public void startApp() throws Exception {
		start();
		// name:sub(1, 1) takes the first letter, so the table for a.png becomes the global a.
		lua("for _, name in ipairs({ 'a.png', 'b.pdf', 'c.zzq' }) do\n"
				+ "  local file = io.open(system.pathForFile(name, system.DocumentsDirectory), 'wb') file:write(name) file:close()\n"
				+ "  _G[name:sub(1, 1)] = { filename = name, baseDir = system.DocumentsDirectory }\n"
				+ "end");
	}

	/** Calls shareFile and returns the intent that it starts. */
	private Intent share(String options) {
		lua("require('plugin.cnkFileManager').shareFile{ listener = record, " + options + " }");
		// peek leaves the intent queued for runUntilIdle to answer, so each share must be followed
		// by run before the next one, or peek would return the earlier intent.
		return shadowOf(activity).peekNextStartedActivityForResult().intent;
	}

	private Uri uriOf(String name) {
		// The expected content URI uses the package plus .files as its authority, followed by the
		// absolute path in the app's documents folder.
		String path = activity.getDir("documents", 0) + "/" + name;
		return Uri.parse("content://" + activity.getPackageName() + ".files" + path);
	}

	@Test
	public void sharesOneFileAndReportsSent() {
		Intent intent = share("message = 'Hi', url = { 'a', 'b' }, file = { a }");
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("image/png", intent.getType());
		assertEquals(uriOf("a.png"), intent.getParcelableExtra(Intent.EXTRA_STREAM));
		// The text is the message, a space, then the urls joined by a comma and a space: "Hi a,
		// b".
		assertEquals("Hi a, b", intent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("action=sent name=shareFileEvent", run(""));
	}

	@Test
	public void intentRules() {
		Intent two = share("message = 'Hi', url = 'u', file = { a, b }");
		assertEquals(Intent.ACTION_SEND_MULTIPLE, two.getAction());
		// Two files give SEND_MULTIPLE, and the type comes out as b.pdf's type.
		assertEquals("application/pdf", two.getType());
		assertEquals(Arrays.asList(uriOf("a.png"), uriOf("b.pdf")), two.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertEquals("Hi u", two.getStringExtra(Intent.EXTRA_TEXT));
		run("");

		// forceMimeType replaces the type found from the file's extension.
		assertEquals("text/x-test", share("file = { a }, forceMimeType = 'text/x-test'").getType());
		run("");
		// An unknown extension falls back to application/octet-stream unless defaultMimeType names
		// another type.
		assertEquals("application/octet-stream", share("file = { c }").getType());
		run("");
		assertEquals("image/x-default", share("file = { c }, defaultMimeType = 'image/x-default'").getType());
		run("");

		Intent text = share("message = 'Only text'");
		assertEquals(Intent.ACTION_SEND, text.getAction());
		assertEquals("text/plain", text.getType());
		// With no urls, the message still ends in a space.
		assertEquals("Only text ", text.getStringExtra(Intent.EXTRA_TEXT));
		System.setProperty("share", "cancel");
		// The cancel answer gives action=cancelled, and @After clears the property.
		assertEquals("action=cancelled name=shareFileEvent", run(""));
	}

	@Test
	public void badDataAndCallsThatOverlap() {
		lua("require('plugin.cnkFileManager').shareFile{ listener = record, header = {} }");
		// A header that is not a string is an error, and nothing is started.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("error=Error in provided data errorCode=2 name=shareFileEvent", run(""));

		lua("local shareFile = require('plugin.cnkFileManager').shareFile\n"
				+ "shareFile{ listener = function(event) first = event.action end, file = { a } }\n"
				+ "shareFile{ listener = record, message = 'two' }");
		// Both shares are answered: out holds the second one's event, and the first one's listener
		// saw sent.
		assertEquals("action=sent name=shareFileEvent", run(""));
		assertEquals("sent", run("out = first"));
	}

	@Test
	public void ownChooserListsTheAppsThatTakeTheIntentSortedWithoutExcludedOnes() {
		// defaultChooser = false makes the call build its own chooser, titled by header.
		Intent chooser = share("file = { a }, defaultChooser = false, header = 'Share with'");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		List<String> targets = new ArrayList<String>();
		// The targets are split between the initial intents and EXTRA_INTENT; together they must
		// be exactly the two expected packages, in order, without the third installed app.
		for (Parcelable initial : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
			targets.add(((Intent) initial).getComponent().getPackageName());
		}
		Intent last = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		targets.add(last.getComponent().getPackageName());
		assertEquals(Arrays.asList("com.example.mail", "com.example.notes"), targets);
		assertEquals("image/png", last.getType());
		assertEquals(uriOf("a.png"), last.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("action=sent name=shareFileEvent", run(""));
	}
}
