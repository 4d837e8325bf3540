/*
 * Text lookup for everything the console shows or logs. The keys are the English texts; an
 * optional resource bundle nn.pp.rc.messages may translate them. Without a bundle, or for a key it
 * lacks, the key itself is the text. MessageFormat patterns pass through unchanged.
 */
package nn.pp.remoteconsole;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Static access to the user interface texts.
 */
public class Messages
{
	private static ResourceBundle bundle;
	private static boolean loaded = false;

	private Messages() {}

	/**
	 * Returns the text for the key, the key itself when no translation exists.
	 */
	public static String get(String key)
	{
		ResourceBundle b = bundle();
		if (b != null) {
			try {
				return b.getString(key);
			} catch (MissingResourceException e) {
				// untranslated key: the key is the text
			}
		}
		return key;
	}

	/**
	 * Same as get; used by the dialogs and the window title.
	 */
	public static String translate(String key)
	{
		return get(key);
	}

	/**
	 * Same as get; used where the text also serves as a name (the cursor registry).
	 */
	public static String lookup(String key)
	{
		return get(key);
	}

	/** Loads the bundle for the default locale once; null when there is none. */
	private static synchronized ResourceBundle bundle()
	{
		if (!loaded) {
			loaded = true;
			try {
				bundle = ResourceBundle.getBundle("nn.pp.rc.messages");
			} catch (MissingResourceException e) {
				bundle = null;
			}
		}
		return bundle;
	}
}
