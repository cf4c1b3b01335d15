// Stand-in for the host: permission states, the prompt, and the alert for a permission that the
// app does not request.
package com.ansca.corona.permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

import java.util.Arrays;

public class PermissionsServices {

	private final Context context;

	public PermissionsServices(Context context) {
		this.context = context;
	}

	/** MISSING when the app does not request the permission, else GRANTED or DENIED. */
	public PermissionState getPermissionStateFor(String permission) {
		String[] requested;
		try {
			requested = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		} catch (PackageManager.NameNotFoundException e) {
			requested = null;
		}
		if (requested == null || !Arrays.asList(requested).contains(permission)) {
			return PermissionState.MISSING;
		}
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? PermissionState.GRANTED : PermissionState.DENIED;
	}

	public void showPermissionMissingFromManifestAlert(String permission, String message) {
		new AlertDialog.Builder(CoronaEnvironment.getCoronaActivity())
				.setTitle(permission)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/** True once the user has answered a prompt for it and the activity shows no rationale. */
	public boolean shouldNeverAskAgain(String permission) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		return activity.wasAskedFor(permission) && !activity.shouldShowRequestPermissionRationale(permission);
	}

	/** Prompts the user; the answer reaches the handler. */
	public void requestPermissions(PermissionsSettings settings, CoronaActivity.OnRequestPermissionsResultHandler handler) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		activity.requestPermissions(settings.getPermissions(), activity.registerRequestPermissionsResultHandler(handler, settings));
	}
}
