package nn.pp.rckbd;

/**
 * A physical keyboard layout: its name and where its keys sit, for the soft keyboard. All layouts
 * share one key-number scheme, so a number names the same physical key everywhere:
 * <ul>
 * <li>1..88: PC scan codes of set 1 (1 Esc, 2..13 the digit row, 14 Backspace, 15 Tab, 16..27
 * Q..], 28 Enter, 29 left Ctrl, 30..41 A..`, 42 left Shift, 43 the key of \, 44..53 Z../,
 * 54 right Shift, 55 keypad *, 56 left Alt, 57 Space, 58 Caps Lock, 59..68 F1..F10, 69 Num Lock,
 * 70 Scroll Lock, 71..83 the keypad, 86 the ISO key beside left Shift, 87 F11, 88 F12);</li>
 * <li>89..107: the keys set 1 prefixes with E0: 89 right Ctrl, 90 right Alt, 91 keypad Enter,
 * 92 keypad /, 93 Insert, 94 Delete, 95 Home, 96 End, 97 Page Up, 98 Page Down, 99 Up, 100 Left,
 * 101 Down, 102 Right, 103 left Windows, 104 right Windows, 105 Menu, 106 Print Screen,
 * 107 Pause;</li>
 * <li>108..113: the Japanese keys 108 Hankaku/Zenkaku, 109 Katakana/Hiragana, 110 Henkan,
 * 111 Muhenkan, 112 Yen, 113 Ro, each sent as one typed stroke (KeyEventHandler).</li>
 * </ul>
 */
public class KbdLayout {

	/** The layout's name, as the device names it. */
	private String name;

	/**
	 * The key rows from top to bottom. A row is a list of tokens: a key number, optionally "/w"
	 * for its width in quarter keys (default 4) and "*2" for two rows high; "_w" is a gap of w
	 * quarter keys.
	 */
	String[] rows;

	/** Creates the layout from its name and key rows. */
	KbdLayout(String name, String[] rows) {
		this.name = name;
		this.rows = rows;
	}

	/** Returns the layout's name. */
	public String getName() {
		return name;
	}
}
