// Stand-in for the host: file helpers; here only the MIME type of a file.
package com.ansca.corona.storage;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;

public class FileServices {

	public FileServices(Context context) {
	}

	/** The MIME type of the file's extension, or null when it has none or it is unknown. */
	public String getMimeTypeFrom(Uri uri) {
		String name = uri.getLastPathSegment();
		int dot = name == null ? -1 : name.lastIndexOf('.');
		return dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
	}
}
