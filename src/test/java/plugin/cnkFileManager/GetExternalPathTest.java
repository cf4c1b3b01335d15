/*
 * Checks the text of getExternalPath's event for folder choice, folder creation, storage state and
 * each permission branch. resolved gives the success text with its fields in record's sorted
 * order. The field mkDir appears only when the call itself created the folder.
 */
package plugin.cnkFileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import plugin.LuaTestCase;

public class GetExternalPathTest extends LuaTestCase {

	private String getExternalPath(String options) {
		return run("require('plugin.cnkFileManager').getExternalPath{ listener = record, " + options + " }");
	}

	private static String resolved(Object path) {
		return "done=ok errorCode=0 name=getExternalPathEvent okToRead=ok okToWrite=ok path=" + path;
	}

	@Test
	public void requireGivesTheTableOfItsFunctions() throws Exception {
		start();
		// Requiring the module needs no permission, and its table holds three functions.
		assertEquals("function function function", run("local fm = require 'plugin.cnkFileManager'\n"
				+ "out = type(fm.getExternalPath) .. ' ' .. type(fm.copyFileToExternalStorage) .. ' ' .. type(fm.shareFile)"));
	}

	@Test
	public void resolvesAPublicFolderAfterThePermissionIsAllowed() throws Exception {
		start(WRITE_EXTERNAL_STORAGE);
		// The prompt is allowed by default, and isPublic with DIRECTORY_PICTURES resolves to the
		// shared Pictures folder.
		assertEquals(resolved(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)),
				getExternalPath("mainFolder = 'DIRECTORY_PICTURES', isPublic = true"));
	}

	@Test
	public void folderRules() throws Exception {
		start(WRITE_EXTERNAL_STORAGE);
		shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Without isPublic, the name matches ignoring case and maps to the app's own folder for
		// that constant; an empty name gives the root.
		assertEquals(resolved(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)), getExternalPath("mainFolder = 'directory_pictures'"));
		assertEquals(resolved(activity.getExternalFilesDir(null)), getExternalPath("mainFolder = ''"));
		// no removable storage: the primary one
		assertEquals(resolved(activity.getExternalFilesDir("DCIM")), getExternalPath("mainFolder = 'DIRECTORY_DCIM', isRemovable = true"));

		// A name that matches no DIRECTORY_ constant is used as the folder's own name.
		String saves = activity.getExternalFilesDir("Saves") + "/slot1";
		// The first call creates slot1 and reports mkDir=created; the second call finds the folder
		// already there and leaves mkDir out.
		assertEquals("done=ok errorCode=0 mkDir=created name=getExternalPathEvent okToRead=ok okToWrite=ok path=" + saves,
				getExternalPath("mainFolder = 'Saves', subFolder = 'slot1'"));
		assertEquals(resolved(saves), getExternalPath("mainFolder = 'Saves', subFolder = 'slot1'"));
		// With mkDir = false the call still reports the path but creates nothing.
		assertEquals(resolved(activity.getExternalFilesDir("Other") + "/a"), getExternalPath("mainFolder = 'Other', subFolder = 'a', mkDir = false"));
		assertFalse(new File(activity.getExternalFilesDir("Other"), "a").exists());

		String noFolder = "error=Bad Arguments Provided! Not possible to get the correct path. errorCode=6 name=getExternalPathEvent";
		// With isPublic, an unknown or empty name has no folder and gives errorCode 6.
		assertEquals(noFolder, getExternalPath("mainFolder = 'Unknown', isPublic = true"));
		assertEquals(noFolder, getExternalPath("mainFolder = '', isPublic = true"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Removed storage fails the read check and gives errorCode 3.
		assertEquals("error=External Storage Can't be Readed! errorCode=3 name=getExternalPathEvent", getExternalPath("mainFolder = ''"));
	}

	@Test
	public void permissionBranches() throws Exception {
		start();
		// The permission is not declared in build.settings, which gives errorCode 1 and no prompt.
		assertEquals("error=Not WRITE_EXTERNAL_STORAGE included at build.setting errorCode=1 name=getExternalPathEvent",
				getExternalPath("mainFolder = ''"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		start(WRITE_EXTERNAL_STORAGE);
		// bad data: its error, and no prompt
		lua("require('plugin.cnkFileManager').getExternalPath{ listener = record, mainFolder = {} }");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// The error reaches out only once run drains the runtime's tasks, not during the call
		// itself.
		assertEquals("error=Error in provided data errorCode=2 name=getExternalPathEvent", run(""));

		System.setProperty("permission", "deny");
		// The launcher denies the prompt and lets the app ask again.
		assertEquals("error=User refused errorCode=2 name=getExternalPathEvent", getExternalPath("mainFolder = ''"));
		// denied, and the app may not ask again: refused without a prompt
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
		lua("require('plugin.cnkFileManager').getExternalPath{ listener = record }");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// The call is refused just as the prompted one was, with errorCode 2.
		assertEquals("error=User refused errorCode=2 name=getExternalPathEvent", run(""));

		// granted: no prompt
		shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		lua("require('plugin.cnkFileManager').getExternalPath{ listener = record, mainFolder = '' }");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(resolved(activity.getExternalFilesDir(null)), run(""));
	}
}
