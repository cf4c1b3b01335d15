// Stand-in for the host: the state of a permission for this app.
package com.ansca.corona.permissions;

public enum PermissionState {
	/** The app does not request it (build.settings leaves it out). */
	MISSING,
	DENIED,
	GRANTED
}
