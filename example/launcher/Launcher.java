// Stand-in for the device and its user, under Robolectric: sets up the device, starts the
// CoronaActivity and its runtime on a main.lua, then runs queued tasks, answers the permission
// prompt and the started activity until nothing is pending.
//
// System properties: main (path of main.lua, default example/main.lua; build.settings is read from
// its folder), clipboard (the clipboard's text), permission=deny (the user denies the prompt, else
// allows it), share=cancel (the started activity is cancelled, else it answers "sent").
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Runs as a JUnit test so Robolectric supplies the Android framework and its shadows; LuaTestCase
 * also calls start and runUntilIdle directly.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	/**
	 * Runs the run test through JUnitCore, prints each failure's stack trace to stderr and exits
	 * with 0 only when every test passed.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// start returns once main.lua has run in onCreate, and runUntilIdle then plays out
		// everything the script queued.
		runUntilIdle(start(new File(System.getProperty("main", "example/main.lua"))));
	}

	/** Sets up the device, then starts the activity, which runs main.lua. */
	public static CoronaActivity start(File mainLua) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Marks the primary external storage mounted, then marks the root above its public
		// Pictures folder mounted too, so that a check on that path also sees it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File externalRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile();
		ShadowEnvironment.setExternalStorageState(externalRoot, Environment.MEDIA_MOUNTED);

		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		// The absolute path comes first because a bare relative name such as main.lua has no
		// parent, and getParentFile would return null.
		File buildSettings = new File(mainLua.getAbsoluteFile().getParentFile(), "build.settings");
		// Replaces the app's requested permissions with the list that build.settings declares.
		packageManager.getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = usesPermissions(buildSettings);
		// Installs three apps that take a share of any type; ShareFileTest expects its own chooser
		// to list only the first two.
		installShareApp(packageManager, "com.example.mail", "Mail");
		installShareApp(packageManager, "com.example.notes", "Notes");
		installShareApp(packageManager, "com.facebook.katana", "Social");

		String clipboard = System.getProperty("clipboard");
		if (clipboard != null) {
			((ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", clipboard));
		}
		Intent intent = new Intent(app, CoronaActivity.class).putExtra(CoronaActivity.EXTRA_MAIN_LUA, mainLua.getPath());
		// setup drives the activity through create, start and resume, and onCreate starts the
		// runtime on the path from the extra, so the script's top level has run before this
		// returns.
		return Robolectric.buildActivity(CoronaActivity.class, intent).setup().get();
	}

	/** settings.android.usesPermissions of build.settings, or none. */
	private static String[] usesPermissions(File buildSettings) {
		if (!buildSettings.exists()) {
			return new String[0];
		}
		Globals globals = JsePlatform.standardGlobals();
		// Runs build.settings as Lua with the standard library and reads the list it assigns, so
		// the file must define settings.android as a table.
		globals.loadfile(buildSettings.getPath()).call();
		LuaValue list = globals.get("settings").get("android").get("usesPermissions");
		String[] permissions = new String[list.length()];
		// Lua sequences start at 1, so item i + 1 fills slot i: { "A", "B" } gives [A, B].
		for (int i = 0; i < permissions.length; i++) {
			permissions[i] = list.get(i + 1).tojstring();
		}
		return permissions;
	}

	private static void installShareApp(ShadowPackageManager packageManager, String packageName, String label) throws Exception {
		// Each app has one activity, named after its package plus .Share (for example
		// com.example.notes.Share), and its label is what a chooser shows.
		ComponentName component = new ComponentName(packageName, packageName + ".Share");
		packageManager.addActivityIfNotPresent(component).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addAction(Intent.ACTION_SEND_MULTIPLE);
		filter.addDataType("*/*");
		packageManager.addIntentFilterForActivity(component, filter);
	}

	/** Runs tasks and answers the user's prompts until nothing is pending. */
	public static void runUntilIdle(CoronaActivity activity) {
		ShadowActivity device = shadowOf(activity);
		boolean busy = true;
		while (busy) {
			// Each pass runs what is posted to the main looper and then the runtime's pending
			// tasks. The loop ends on a pass where runPendingTasks returns false and no activity
			// was started for result.
			shadowOf(Looper.getMainLooper()).idle();
			busy = activity.getRuntime().runPendingTasks();
			// getNext removes the entry, so each started activity is answered once; busy stays
			// true because answering can queue more runtime work.
			ShadowActivity.IntentForResult started = device.getNextStartedActivityForResult();
			if (started == null) {
				continue;
			}
			busy = true;
			Intent request = started.intent;
			// Under Robolectric, a requestPermissions call shows up as a started activity with
			// this action, carrying the names asked for.
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) {
				String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
				boolean allow = !"deny".equals(System.getProperty("permission"));
				System.out.println("[device] permission prompt " + Arrays.toString(permissions) + ": " + (allow ? "Allow" : "Deny"));
				int[] results = new int[permissions.length];
				// Every permission in one prompt gets the same answer, the one chosen by the
				// permission property.
				Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
				for (String permission : permissions) {
					if (allow) {
						// Granting happens before the result is delivered, so a permission check
						// in the result handler already sees the permission as granted.
						shadowOf(activity.getApplication()).grantPermissions(permission);
					} else {
						// as Android does after a denial: the app may explain and ask again
						shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
					}
				}
				Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
				// receiveResult finds the request code recorded for this intent and, for a
				// permission request, hands the names and results to the activity's
				// onRequestPermissionsResult.
				device.receiveResult(request, Activity.RESULT_OK, answer);
			} else {
				boolean cancel = "cancel".equals(System.getProperty("share"));
				System.out.println("[device] started " + describe(request, "  ") + "\n[device] answered: " + (cancel ? "Cancel" : "sent"));
				// Any other started activity, such as a share or a chooser, is answered by its
				// request code with no data, and CoronaActivity passes it to the handler
				// registered for that code.
				device.callOnActivityResult(started.requestCode, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
			}
		}
	}

	/** The intent and its extras, nested intents included. */
	private static String describe(Intent intent, String indent) {
		// Starts from the intent's own toString and adds one line per extra; the TreeSet sorts the
		// keys, so the printed order is stable.
		StringBuilder text = new StringBuilder(intent.toString());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : new TreeSet<String>(extras.keySet())) {
				Object value = extras.get(key);
				text.append('\n').append(indent).append(key).append(" = ");
				if (value instanceof Intent) {
					// A nested intent, such as a chooser's EXTRA_INTENT, is described in turn, two
					// spaces deeper.
					text.append(describe((Intent) value, indent + "  "));
				} else if (value instanceof Object[]) {
					// Arrays, such as a chooser's initial intents, print one item per line, and an
					// intent item is described four spaces deeper than its key.
					for (Object item : (Object[]) value) {
						text.append('\n').append(indent).append("  ").append(item instanceof Intent ? describe((Intent) item, indent + "    ") : item);
					}
				} else {
					text.append(value);
				}
			}
		}
		return text.toString();
	}
}
