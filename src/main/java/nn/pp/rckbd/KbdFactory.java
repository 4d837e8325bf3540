package nn.pp.rckbd;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Hands out the keyboard layouts (pc104, pc105, jp106), the key translators and soft keyboard
 * mappings (en_US, de_DE, ja_JP) and the soft keyboards of this package.
 */
public class KbdFactory {

	/** The one factory. */
	private static KbdFactory instance;

	/** Rows shared by the layouts (format in KbdLayout.rows). */
	private static final String F_ROW = "1 _4 59 60 61 62 _2 63 64 65 66 _2 67 68 87 88 _2 106 70 107",
		TAB_ROW = "15/6 16 17 18 19 20 21 22 23 24 25 26 27",
		NAV = " _2 94 96 98 _2 71 72 73 78*2",
		ISO_TAB_ROW = TAB_ROW + " _1 28/5*2" + NAV,
		ISO_CAPS_ROW = "58/7 30 31 32 33 34 35 36 37 38 39 40 43 _21 75 76 77",
		SHIFT_KEYS = "44 45 46 47 48 49 50 51 52 53",
		ARROWS = " _6 99 _6 79 80 81 91*2",
		BOTTOM = " _2 100 101 102 _2 82/8 83",
		PC_BOTTOM = "29/5 103/5 56/5 57/25 90/5 104/5 105/5 89/5" + BOTTOM;

	/** The layouts, pc104 first. */
	private static final KbdLayout[] LAYOUTS = {
		new KbdLayout("pc104", new String[] { F_ROW,
			"41 2 3 4 5 6 7 8 9 10 11 12 13 14/8 _2 93 95 97 _2 69 92 55 74",
			TAB_ROW + " 43/6" + NAV,
			"58/7 30 31 32 33 34 35 36 37 38 39 40 28/9 _16 75 76 77",
			"42/9 " + SHIFT_KEYS + " 54/11" + ARROWS, PC_BOTTOM }),
		new KbdLayout("pc105", new String[] { F_ROW,
			"41 2 3 4 5 6 7 8 9 10 11 12 13 14/8 _2 93 95 97 _2 69 92 55 74",
			ISO_TAB_ROW, ISO_CAPS_ROW, "42/5 86 " + SHIFT_KEYS + " 54/11" + ARROWS, PC_BOTTOM }),
		new KbdLayout("jp106", new String[] { F_ROW,
			"108 2 3 4 5 6 7 8 9 10 11 12 13 112 14 _2 93 95 97 _2 69 92 55 74",
			ISO_TAB_ROW, ISO_CAPS_ROW, "42/9 " + SHIFT_KEYS + " 113 54/7" + ARROWS,
			"29/5 103/4 56/4 111/5 57/14 110/5 109/5 90/4 104/4 105/4 89/6" + BOTTOM }) };

	/** The locales with a translator and a mapping; the first is the fallback. */
	private static final Locale[] LOCALES = { Locale.US, Locale.GERMANY, Locale.JAPAN };

	/** Per locale: key number of a run, what its keys show unshifted, and shifted. */
	private static final String[][] CHARS = {
		{ "2", "1234567890-=", "!@#$%^&*()_+", "16", "qwertyuiop[]", "QWERTYUIOP{}",
			"30", "asdfghjkl;'`", "ASDFGHJKL:\"~", "43", "\\zxcvbnm,./", "|ZXCVBNM<>?" },
		{ "2", "1234567890\u00df\u00b4", "!\"\u00a7$%&/()=?`", "16", "qwertzuiop\u00fc+",
			"QWERTZUIOP\u00dc*", "30", "asdfghjkl\u00f6\u00e4^", "ASDFGHJKL\u00d6\u00c4\u00b0",
			"43", "#yxcvbnm,.-", "'YXCVBNM;:_", "86", "<", ">" },
		{ "2", "1234567890-^", "!\"#$%&'()\0=~", "16", "qwertyuiop@[", "QWERTYUIOP`{",
			"30", "asdfghjkl;:", "ASDFGHJKL+*", "43", "]zxcvbnm,./", "}ZXCVBNM<>?",
			"112", "\u00a5\\", "|_" } };

	/** The translators made so far, by locale. */
	private Hashtable translators = new Hashtable();

	/** Returns the one factory. */
	public static synchronized KbdFactory getInstance() {
		if (instance == null) {
			instance = new KbdFactory();
		}
		return instance;
	}

	/**
	 * Returns the translator for a local keyboard of the locale: its own, else one of its
	 * language, else the one of the layout's home (ja_JP for jp106, else en_US).
	 */
	public synchronized KeyTranslator getKeyTranslator(String layout, Locale locale) {
		int index = indexOf(locale);
		if (index < 0) {
			index = getKbdLayout(layout).getName().startsWith("jp") ? 2 : 0;
		}
		KeyTranslator translator = (KeyTranslator) translators.get(LOCALES[index]);
		if (translator == null) {
			translator = index == 2 ? new KeyTranslator_ja(LOCALES[index], CHARS[index])
					: new KeyTranslator(LOCALES[index], CHARS[index]);
			translators.put(LOCALES[index], translator);
		}
		return translator;
	}

	/** Returns the named layout; an unknown name gives pc104. */
	public KbdLayout getKbdLayout(String name) {
		for (int i = 0; i < LAYOUTS.length; i++) {
			if (LAYOUTS[i].getName().equalsIgnoreCase(name)) {
				return LAYOUTS[i];
			}
		}
		return LAYOUTS[0];
	}

	/** Returns the soft keyboard mappings, as Locales. */
	public Object[] getKbdMappingNames() {
		return LOCALES.clone();
	}

	/** Returns the locales of the local keyboard translators. */
	public Object[] getKbdTranslatorNames() {
		return LOCALES.clone();
	}

	/**
	 * Returns a soft keyboard for the handler's layout, labelled by the mapping of the locale (or
	 * its language), or null when there is no such mapping. ownFrame gives it a frame of its own,
	 * else a dialog of the parent's frame.
	 */
	public SoftKbd getSoftKbd(KeyEventHandler handler, Locale mapping, String title, boolean ownFrame) {
		if (indexOf(mapping) < 0) {
			return null;
		}
		return new SoftKbd(handler, mapping, title, ownFrame);
	}

	/** Returns the index in LOCALES of the locale, else of its language, else -1. */
	private static int indexOf(Locale locale) {
		if (locale == null) {
			return -1;
		}
		for (int i = 0; i < LOCALES.length; i++) {
			if (LOCALES[i].equals(locale)) {
				return i;
			}
		}
		for (int i = 0; i < LOCALES.length; i++) {
			if (LOCALES[i].getLanguage().equals(locale.getLanguage())) {
				return i;
			}
		}
		return -1;
	}
}
