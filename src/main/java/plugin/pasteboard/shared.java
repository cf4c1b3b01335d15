package plugin.pasteboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.ansca.corona.CoronaEnvironment;

/**
 * The clipboard as getType sees it, and the types that setAllowedTypes lets through. Both types
 * are allowed until setAllowedTypes is first called.
 */
public class shared {

	/**
	 * Static, so a change lasts for the whole process; PasteboardTest resets both flags before
	 * each test.
	 */
	public static boolean canPasteString = true;
	public static boolean canPasteUrl = true;

	/**
	 * The text of the clipboard's current item, or null when there is none or its type is not
	 * allowed. A text that getType calls a url needs canPasteUrl, any other canPasteString.
	 */
	public static String getCurrentPasteboardItem() {
		ClipboardManager clipboard = (ClipboardManager) CoronaEnvironment.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		// No clip, an empty clip, or a first item without text all give null.
		if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
			return null;
		}
		String text = clip.getItemAt(0).getText().toString();
		// Only the first item is looked at.
		return (getType.canStringResolveToURL(text) ? canPasteUrl : canPasteString) ? text : null;
	}
}
