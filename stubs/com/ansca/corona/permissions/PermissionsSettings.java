// Stand-in for the host: the permissions of one request.
package com.ansca.corona.permissions;

public class PermissionsSettings {

	private final String[] permissions;
	private boolean serviced;

	public PermissionsSettings(String... permissions) {
		this.permissions = permissions;
	}

	public String[] getPermissions() {
		return permissions;
	}

	/** Marks the request as answered. */
	public void markAsServiced() {
		serviced = true;
	}
}
