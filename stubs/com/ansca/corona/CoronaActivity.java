// Stand-in for the host's activity: starts the runtime on the main.lua named by its intent, and
// hands activity and permission results to the handlers registered for their request codes.
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ansca.corona.permissions.PermissionsSettings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CoronaActivity extends Activity {

	/** The intent extra holding the path of main.lua. */
	public static final String EXTRA_MAIN_LUA = "main.lua";

	public interface OnActivityResultHandler {
		void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data);
	}

	public interface OnRequestPermissionsResultHandler {
		void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults);
	}

	private CoronaRuntime runtime;
	private int nextRequestCode = 1;
	private final Map<Integer, OnActivityResultHandler> activityResultHandlers = new HashMap<Integer, OnActivityResultHandler>();
	private final Map<Integer, OnRequestPermissionsResultHandler> permissionHandlers = new HashMap<Integer, OnRequestPermissionsResultHandler>();
	private final Map<OnRequestPermissionsResultHandler, PermissionsSettings> permissionSettings = new HashMap<OnRequestPermissionsResultHandler, PermissionsSettings>();
	private final Set<String> answeredPermissions = new HashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.setCoronaActivity(this);
		runtime = new CoronaRuntime(this, new File(getIntent().getStringExtra(EXTRA_MAIN_LUA)));
		try {
			runtime.start();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public CoronaRuntime getRuntime() {
		return runtime;
	}

	public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
		return new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
	}

	/** Returns the request code to start the activity with. */
	public int registerActivityResultHandler(OnActivityResultHandler handler) {
		activityResultHandlers.put(nextRequestCode, handler);
		return nextRequestCode++;
	}

	public void unregisterActivityResultHandler(OnActivityResultHandler handler) {
		activityResultHandlers.values().remove(handler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		OnActivityResultHandler handler = activityResultHandlers.get(requestCode);
		if (handler != null) {
			handler.onHandleActivityResult(this, requestCode, resultCode, data);
		}
	}

	/** Returns the request code to ask for the settings' permissions with. */
	public int registerRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler, PermissionsSettings settings) {
		permissionHandlers.put(nextRequestCode, handler);
		permissionSettings.put(handler, settings);
		return nextRequestCode++;
	}

	/** Returns the settings the handler was registered with, or null. */
	public PermissionsSettings unregisterRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler) {
		permissionHandlers.values().remove(handler);
		return permissionSettings.remove(handler);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		answeredPermissions.addAll(Arrays.asList(permissions));
		OnRequestPermissionsResultHandler handler = permissionHandlers.get(requestCode);
		if (handler != null) {
			handler.onHandleRequestPermissionsResult(this, requestCode, permissions, grantResults);
		}
	}

	/** Whether the user has answered a prompt for this permission. */
	public boolean wasAskedFor(String permission) {
		return answeredPermissions.contains(permission);
	}
}
