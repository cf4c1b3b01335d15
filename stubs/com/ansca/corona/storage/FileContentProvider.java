// Stand-in for the host: the content: Uris under which the app shares its files.
package com.ansca.corona.storage;

import android.content.Context;
import android.net.Uri;

public class FileContentProvider {

	/** content://<package>.files/<path of the file> */
	public static Uri createContentUriForFile(Context context, String filePath) {
		return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".files").path(filePath).build();
	}
}
