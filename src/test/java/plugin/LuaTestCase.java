package plugin;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import launcher.Launcher;

/**
 * Runs Lua in an app started by the example's launcher, on its device. main.lua defines
 * record(event), a listener that puts the event's fields, sorted, into the global out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LuaTestCase {

	protected static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected CoronaActivity activity;

	/**
	 * The launcher reads these on every prompt and answer, so a deny or cancel left set would
	 * carry into the next test.
	 */
	@After
	public void clearLauncherProperties() {
		System.clearProperty("permission");
		System.clearProperty("share");
	}

	/** Starts the app; its build.settings declares the given permissions. */
	protected void start(String... usesPermissions) throws Exception {
		// main.lua goes in a fresh folder, with build.settings beside it where the launcher looks.
		File main = new File(folder.getRoot(), "main.lua");
		Files.writeString(main.toPath(), "function record(event)\n"
				+ "  local fields = {}\n"
				+ "  for key, value in pairs(event) do fields[#fields + 1] = key .. '=' .. tostring(value) end\n"
				+ "  table.sort(fields)\n"
				+ "  out = table.concat(fields, ' ')\n"
				+ "end\n");
		StringBuilder permissions = new StringBuilder();
		for (String permission : usesPermissions) {
			// Each permission is quoted and followed by a comma: for example "a", "b", }. Lua
			// allows the trailing comma, and no permissions give an empty table.
			permissions.append('"').append(permission).append("\", ");
		}
		Files.writeString(new File(folder.getRoot(), "build.settings").toPath(),
				"settings = { android = { usesPermissions = { " + permissions + "} } }");
		// A second start in one test starts a new activity, and later calls use that one.
		activity = Launcher.start(main);
	}

	/** Runs a chunk, and nothing that it sets off. */
	protected void lua(String chunk) {
		LuaState L = activity.getRuntime().getLuaState();
		L.load(new ByteArrayInputStream(chunk.getBytes(StandardCharsets.UTF_8)), "test");
		L.call(0, 0);
	}

	/** Runs a chunk and all that it sets off, then returns the global out (and clears it). */
	protected String run(String chunk) {
		lua(chunk);
		// Listeners only fire while the launcher runs tasks and answers prompts.
		Launcher.runUntilIdle(activity);
		LuaState L = activity.getRuntime().getLuaState();
		L.getGlobal("out");
		String out = L.toString(-1);
		L.pop(1);
		// Cleared, so a later run that sets nothing gives null instead of this result.
		L.pushNil();
		L.setGlobal("out");
		return out;
	}
}
