package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Maps the key events of a local keyboard of one locale to the physical key numbers of KbdLayout.
 * Keys without a character (Esc, modifiers, cursor block, keypad, F keys) come from a table of AWT
 * key codes, told apart left/right and main/keypad by the key location. Character keys are found
 * by their character in the locale's tables of what each key shows unshifted and shifted; the
 * character is taken from the key code, else the extended key code (umlauts), else the key char.
 */
public class KeyTranslator {

	/** AWT key code, key number, key number at the right or on the keypad (0: the same). */
	private static final int[] KEYS = {
		KeyEvent.VK_ESCAPE, 1, 0, KeyEvent.VK_BACK_SPACE, 14, 0, KeyEvent.VK_TAB, 15, 0,
		KeyEvent.VK_ENTER, 28, 91, KeyEvent.VK_CONTROL, 29, 89, KeyEvent.VK_SHIFT, 42, 54,
		KeyEvent.VK_ALT, 56, 90, KeyEvent.VK_ALT_GRAPH, 90, 0, KeyEvent.VK_SPACE, 57, 0,
		KeyEvent.VK_CAPS_LOCK, 58, 0, KeyEvent.VK_NUM_LOCK, 69, 0, KeyEvent.VK_SCROLL_LOCK, 70, 0,
		KeyEvent.VK_F11, 87, 0, KeyEvent.VK_F12, 88, 0,
		KeyEvent.VK_INSERT, 93, 82, KeyEvent.VK_DELETE, 94, 83, KeyEvent.VK_HOME, 95, 71,
		KeyEvent.VK_END, 96, 79, KeyEvent.VK_PAGE_UP, 97, 73, KeyEvent.VK_PAGE_DOWN, 98, 81,
		KeyEvent.VK_UP, 99, 72, KeyEvent.VK_LEFT, 100, 75, KeyEvent.VK_DOWN, 101, 80,
		KeyEvent.VK_RIGHT, 102, 77, KeyEvent.VK_KP_UP, 72, 0, KeyEvent.VK_KP_LEFT, 75, 0,
		KeyEvent.VK_KP_DOWN, 80, 0, KeyEvent.VK_KP_RIGHT, 77, 0, KeyEvent.VK_CLEAR, 76, 0,
		KeyEvent.VK_BEGIN, 76, 0, KeyEvent.VK_WINDOWS, 103, 104, KeyEvent.VK_META, 103, 104,
		KeyEvent.VK_CONTEXT_MENU, 105, 0, KeyEvent.VK_PRINTSCREEN, 106, 0,
		KeyEvent.VK_PAUSE, 107, 0, KeyEvent.VK_CANCEL, 107, 0,
		KeyEvent.VK_NUMPAD7, 71, 0, KeyEvent.VK_NUMPAD8, 72, 0, KeyEvent.VK_NUMPAD9, 73, 0,
		KeyEvent.VK_NUMPAD4, 75, 0, KeyEvent.VK_NUMPAD5, 76, 0, KeyEvent.VK_NUMPAD6, 77, 0,
		KeyEvent.VK_NUMPAD1, 79, 0, KeyEvent.VK_NUMPAD2, 80, 0, KeyEvent.VK_NUMPAD3, 81, 0,
		KeyEvent.VK_NUMPAD0, 82, 0, KeyEvent.VK_DECIMAL, 83, 0, KeyEvent.VK_SEPARATOR, 83, 0,
		KeyEvent.VK_ADD, 78, 0, KeyEvent.VK_SUBTRACT, 74, 0, KeyEvent.VK_MULTIPLY, 55, 0,
		KeyEvent.VK_DIVIDE, 92, 0 };

	/** Character key codes outside ASCII, and the character each stands for. */
	private static final int[] CHARS = {
		KeyEvent.VK_QUOTE, '\'', KeyEvent.VK_BACK_QUOTE, '`', KeyEvent.VK_AT, '@',
		KeyEvent.VK_COLON, ':', KeyEvent.VK_CIRCUMFLEX, '^', KeyEvent.VK_DEAD_CIRCUMFLEX, '^',
		KeyEvent.VK_DEAD_ACUTE, '\u00b4', KeyEvent.VK_DEAD_GRAVE, '`', KeyEvent.VK_PLUS, '+',
		KeyEvent.VK_NUMBER_SIGN, '#', KeyEvent.VK_LESS, '<', KeyEvent.VK_GREATER, '>' };

	/** The locale of the local keyboard. */
	private Locale locale;

	/** AWT key code (Integer) to {key number, right or keypad key number}. */
	private Hashtable keys = new Hashtable();

	/** The character each key number shows unshifted, and shifted; 0 for none. */
	private char[] lower = new char[128], upper = new char[128];

	/**
	 * Creates the translator. chars holds groups of three: the first key number of a run of keys,
	 * what those keys show unshifted, and what they show shifted.
	 */
	KeyTranslator(Locale locale, String[] chars) {
		this.locale = locale;
		addKeys(KEYS);
		for (int i = 0; i < 10; i++) {
			addKeys(new int[] { KeyEvent.VK_F1 + i, 59 + i, 0 });
		}
		for (int i = 0; i < chars.length; i += 3) {
			int first = Integer.parseInt(chars[i]);
			chars[i + 1].getChars(0, chars[i + 1].length(), lower, first);
			chars[i + 2].getChars(0, chars[i + 2].length(), upper, first);
		}
	}

	/** Adds a table of key code, key number, right or keypad key number. */
	void addKeys(int[] table) {
		for (int i = 0; i < table.length; i += 3) {
			keys.put(new Integer(table[i]), new int[] { table[i + 1], table[i + 2] });
		}
	}

	/**
	 * Returns the key number of a pressed or released key, or null when the key has none or the
	 * event is KEY_TYPED.
	 */
	public Short translateKeyEvent(KeyEvent e) {
		if (e.getID() == KeyEvent.KEY_TYPED) {
			return null;
		}
		int code = e.getKeyCode();
		int[] entry = (int[]) keys.get(new Integer(code));
		if (entry != null) {
			int location = e.getKeyLocation();
			boolean second = location == KeyEvent.KEY_LOCATION_RIGHT
					|| location == KeyEvent.KEY_LOCATION_NUMPAD;
			return new Short((short) (second && entry[1] != 0 ? entry[1] : entry[0]));
		}
		int key = find(charOf(code));
		int extended = e.getExtendedKeyCode();
		if (key == 0 && extended >= 0x01000000) {
			key = find(Character.toLowerCase((char) (extended - 0x01000000)));
		}
		char c = e.getKeyChar();
		if (key == 0 && c != KeyEvent.CHAR_UNDEFINED && c >= ' ') {
			key = find(Character.toLowerCase(c));
			if (key == 0) {
				key = find(c);
			}
		}
		return key == 0 ? null : new Short((short) key);
	}

	/** Returns the locale of the local keyboard. */
	public Locale getLocale() {
		return locale;
	}

	/** Returns the soft keyboard label of a key number, or null for a key without a character. */
	String getLabel(int key) {
		char l = lower[key], u = upper[key];
		if (l == 0) {
			return null;
		}
		if (u == 0 || u == Character.toUpperCase(l)) {
			return String.valueOf(Character.toUpperCase(l));
		}
		return u + " " + l;
	}

	/** Returns the character a key code stands for, or 0. */
	private static char charOf(int code) {
		if (code > ' ' && code < 0x7f) {
			return Character.toLowerCase((char) code);
		}
		for (int i = 0; i < CHARS.length; i += 2) {
			if (CHARS[i] == code) {
				return (char) CHARS[i + 1];
			}
		}
		return 0;
	}

	/** Returns the key number showing c unshifted, else shifted, or 0. */
	private int find(char c) {
		for (int key = 1; c != 0 && key < lower.length; key++) {
			if (lower[key] == c) {
				return key;
			}
		}
		for (int key = 1; c != 0 && key < upper.length; key++) {
			if (upper[key] == c) {
				return key;
			}
		}
		return 0;
	}
}
