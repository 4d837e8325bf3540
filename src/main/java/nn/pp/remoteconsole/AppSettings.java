/*
 * The start's parameters, name=value pairs laid over their defaults, read as text, switch, number,
 * list, locale or date; and whether the console's connection is up, which the console panel sets.
 */
package nn.pp.remoteconsole;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Holds the program's start parameters and its connected state.
 */
public class AppSettings {

	/** The form of a date parameter. */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private Hashtable values = new Hashtable();
	private boolean connected = false;

	/**
	 * Takes the defaults, then the arguments over them, each "name=value". An argument whose name
	 * has no default is reported and left out.
	 */
	public AppSettings(String[] defaults, String[] args) {
		for (int i = 0; i < defaults.length; i++)
			put(defaults[i], false);
		for (int i = 0; i < args.length; i++)
			put(args[i], true);
	}

	private void put(String pair, boolean known) {
		int eq = pair.indexOf('=');
		String name = eq < 0 ? pair : pair.substring(0, eq);
		if (known && !values.containsKey(name)) {
			System.err.println("Unknown parameter: " + pair);
			return;
		}
		values.put(name, eq < 0 ? "" : pair.substring(eq + 1));
	}

	/** The parameter's text, "" when empty. */
	public String get(String name) {
		return (String) values.get(name);
	}

	/** The text, or null when it is empty. */
	public String getText(String name) {
		String v = get(name);
		return v.length() == 0 ? null : v;
	}

	/** True for "true", "yes", "on" or "1", in any case. */
	public boolean getFlag(String name) {
		return get(name).matches("(?i)true|yes|on|1");
	}

	/** The decimal number. */
	public int getInt(String name) {
		return Integer.parseInt(get(name).trim());
	}

	/** The comma- or semicolon-separated items, none when empty. */
	public String[] getList(String name) {
		String v = get(name).trim();
		return v.length() == 0 ? new String[0] : v.split("\\s*[,;]\\s*");
	}

	/** The locale of "ll" or "ll_CC". */
	public Locale getLocale(String name) {
		String v = get(name);
		return v.length() > 3 ? new Locale(v.substring(0, 2), v.substring(3)) : new Locale(v);
	}

	/** The date in DATE_FORMAT, or null when empty. */
	public Date getDate(String name) throws ParseException {
		return getText(name) == null ? null : new SimpleDateFormat(DATE_FORMAT).parse(get(name));
	}

	/** Notes whether the console's connection is up. */
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
}
