// Stand-in for the host: the running CoronaActivity and the application's context.
package com.ansca.corona;

import android.content.Context;

public class CoronaEnvironment {

	private static CoronaActivity coronaActivity;

	/** The activity whose onCreate ran last. */
	public static CoronaActivity getCoronaActivity() {
		return coronaActivity;
	}

	public static Context getApplicationContext() {
		return coronaActivity.getApplicationContext();
	}

	static void setCoronaActivity(CoronaActivity activity) {
		coronaActivity = activity;
	}
}
