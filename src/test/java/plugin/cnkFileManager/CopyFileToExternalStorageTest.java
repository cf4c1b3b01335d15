/*
 * Checks copyFileToExternalStorage through the event its listener receives, which record flattens
 * into sorted key=value text. Each case writes a source file into the Documents directory from Lua
 * and starts the app with or without WRITE_EXTERNAL_STORAGE in build.settings. The launcher then
 * answers any permission prompt as the permission property says.
 */
package plugin.cnkFileManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import plugin.LuaTestCase;

public class CopyFileToExternalStorageTest extends LuaTestCase {

	private String copy(String options) {
		// The options are spliced into a Lua table literal after listener = record, so they must
		// be valid Lua fields.
		return run("require('plugin.cnkFileManager').copyFileToExternalStorage{ listener = record, " + options + " }");
	}

	private void writeDocument(String name, String content) {
		// content sits inside a single-quoted Lua string, so it must not contain a quote or a
		// backslash; the file is written in binary mode.
		lua("local file = io.open(system.pathForFile('" + name + "', system.DocumentsDirectory), 'wb')\n"
				+ "file:write('" + content + "')\nfile:close()");
	}

	@Test
	public void copiesAFileThatTheAppWrote() throws Exception {
		// The permission is declared but not granted, so the copy waits on a prompt, which the
		// launcher allows because the permission property is unset.
		start(WRITE_EXTERNAL_STORAGE);
		writeDocument("photo.png", "PNG bytes");
		String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/trip";
		// size=9 is the length of "PNG bytes"; isPublic with DIRECTORY_PICTURES puts the copy in
		// the public Pictures folder, under the subFolder trip.
		assertEquals("destFileName=copy.png destPath=" + folder + " done=ok errorCode=0 name=copyFileToExternalStorageEvent size=9",
				copy("file = { { filename = 'photo.png', baseDir = system.DocumentsDirectory } }, mainFolder = 'DIRECTORY_PICTURES', "
						+ "isPublic = true, subFolder = 'trip', newFileName = 'copy.png'"));
		assertArrayEquals("PNG bytes".getBytes(), Files.readAllBytes(new File(folder, "copy.png").toPath()));
	}

	@Test
	public void errorPaths() throws Exception {
		start(WRITE_EXTERNAL_STORAGE);
		// The permission is granted up front, so no call below prompts.
		shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		writeDocument("notes.txt", "");
		String photo = "file = { { filename = 'notes.txt', baseDir = system.DocumentsDirectory } }";

		// the name is kept, and an empty file copies
		assertEquals("destFileName=notes.txt destPath=" + activity.getExternalFilesDir(null) + " done=ok errorCode=0 name=copyFileToExternalStorageEvent size=0",
				copy(photo));
		// A missing file option and an empty file list both give errorCode 2.
		assertEquals("error=Error in provided data (No file provided) errorCode=2 name=copyFileToExternalStorageEvent", copy("mainFolder = ''"));
		assertEquals("error=Error in provided data (No file provided) errorCode=2 name=copyFileToExternalStorageEvent", copy("file = {}"));
		assertEquals("error=Error while coping the file! errorCode=4 name=copyFileToExternalStorageEvent",
				copy("file = { { filename = 'absent.png', baseDir = system.DocumentsDirectory } }"));
		assertEquals("error=Bad Arguments Provided! Not possible to get the correct path. errorCode=6 name=copyFileToExternalStorageEvent",
				copy(photo + ", mainFolder = 'Unknown', isPublic = true"));
		// This is set last because the read-only state stays for the rest of the case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertEquals("error=External Storage Can't be Written! errorCode=3 name=copyFileToExternalStorageEvent", copy(photo));
	}

	@Test
	public void permissionBranches() throws Exception {
		start();
		assertEquals("error=Not WRITE_EXTERNAL_STORAGE included at build.setting errorCode=1 name=copyFileToExternalStorageEvent",
				copy("file = { { filename = 'main.lua' } }"));

		// A new start gives a fresh activity; with permission=deny the launcher answers Deny and
		// marks that the app may ask again.
		start(WRITE_EXTERNAL_STORAGE);
		System.setProperty("permission", "deny");
		assertEquals("error=User refused errorCode=2 name=copyFileToExternalStorageEvent", copy("file = { { filename = 'main.lua' } }"));
		// and the user chose never to be asked again
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
		assertEquals("error=User refused errorCode=2 name=copyFileToExternalStorageEvent", copy("file = { { filename = 'main.lua' } }"));
		// The first refusal's prompt was already answered and removed, so an empty queue here
		// means the second refusal came without a prompt.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		System.clearProperty("permission");
		start(WRITE_EXTERNAL_STORAGE);
		// a second call while the first waits on the prompt: Android refuses its request at once
		writeDocument("photo.png", "PNG");
		// Both calls run before any pending task, so the first call is still waiting on its prompt
		// when the second one asks.
		lua("local copy = require('plugin.cnkFileManager').copyFileToExternalStorage\n"
				+ "local photo = { { filename = 'photo.png', baseDir = system.DocumentsDirectory } }\n"
				+ "copy{ listener = function(event) first = event.destFileName end, file = photo, newFileName = 'one.png' }\n"
				+ "copy{ listener = record, file = photo, newFileName = 'two.png' }");
		// Draining answers the first prompt with Allow: out holds the second call's refusal, while
		// the first call goes on to copy as one.png.
		assertEquals("error=User refused errorCode=2 name=copyFileToExternalStorageEvent", run(""));
		assertEquals("one.png", run("out = first"));
	}
}
