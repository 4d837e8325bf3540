package nn.pp.rckbd;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * On-screen keyboard: a window of key buttons placed as the layout's keys, labelled by the
 * mapping. A click on a key sends it through the KeyEventHandler, press then release (a Japanese
 * key from 108 up as one typed stroke). A click on a modifier holds it until the next key has been
 * sent or the modifier is clicked again.
 */
public class SoftKbd implements ActionListener {

	/** Pixels per quarter key, pixels per row, margin. */
	private static final int UNIT = 10, ROW = 32, MARGIN = 4;

	/** Labels of the keys without a character: key number, space, label; "|" between keys. */
	private static final String NAMES = "1 Esc|14 Bksp|15 Tab|28 Enter|29 Ctrl|42 Shift|54 Shift|"
		+ "55 *|56 Alt|58 Caps|69 Num|70 Scroll|71 7|72 8|73 9|74 -|75 4|76 5|77 6|78 +|79 1|80 2|"
		+ "81 3|82 0|83 .|87 F11|88 F12|89 Ctrl|90 AltGr|91 Enter|92 /|93 Ins|94 Del|95 Home|"
		+ "96 End|97 PgUp|98 PgDn|99 Up|100 Left|101 Down|102 Right|103 Win|104 Win|105 Menu|"
		+ "106 Print|107 Pause|108 H/Z|109 Kana|110 Henkan|111 Muhen|112 Yen|113 Ro";

	/** The modifier key numbers. */
	private static final int[] MODIFIERS = { 29, 42, 54, 56, 89, 90, 103, 104 };

	/** The label of each key number without a character. */
	private static Hashtable names = new Hashtable();

	static {
		StringTokenizer st = new StringTokenizer(NAMES, "|");
		while (st.hasMoreTokens()) {
			String entry = st.nextToken();
			int space = entry.indexOf(' ');
			names.put(Integer.valueOf(entry.substring(0, space)), entry.substring(space + 1));
		}
		for (int i = 0; i < 10; i++) {
			names.put(Integer.valueOf(59 + i), "F" + (i + 1));
		}
	}

	/** The handler the keys go through. */
	private KeyEventHandler handler;

	/** The layout shown. */
	private KbdLayout layout;

	/** The translator whose characters label the keys. */
	private KeyTranslator mapping;

	/** The window title. */
	private String title;

	/** Whether the window is a frame of its own, else a dialog of the parent's frame. */
	private boolean ownFrame;

	/** The window, once made. */
	private Window window;

	/** The panel holding the key buttons. */
	private Panel keys = new Panel(null);

	/** The held modifiers: key number (Integer) to its button. */
	private Hashtable held = new Hashtable();

	/** Creates the soft keyboard for the handler's layout, labelled by a mapping. */
	SoftKbd(KeyEventHandler handler, Locale mapping, String title, boolean ownFrame) {
		this.handler = handler;
		this.title = title;
		this.ownFrame = ownFrame;
		this.layout = handler.getActualLayout();
		this.mapping = KbdFactory.getInstance().getKeyTranslator(layout.getName(), mapping);
		keys.setFont(new Font("Dialog", Font.PLAIN, 10));
		buildKeys();
	}

	/** Returns the soft keyboard's window, made on first use for the parent's frame. */
	public Window getAsWindow(Component parent) {
		if (window == null) {
			if (ownFrame) {
				window = new Frame(title);
			} else {
				Component c = parent;
				while (c != null && !(c instanceof Frame)) {
					c = c.getParent();
				}
				window = new Dialog(c != null ? (Frame) c : new Frame(), title, false);
			}
			window.add(keys);
			window.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					releaseModifiers();
					window.setVisible(false);
				}
			});
			window.pack();
		}
		return window;
	}

	/** Shows the named layout (unknown names give pc104) and makes it the handler's layout. */
	public void setLayout(String name) {
		releaseModifiers();
		layout = KbdFactory.getInstance().getKbdLayout(name);
		handler.init(layout);
		buildKeys();
		if (window != null) {
			window.pack();
		}
	}

	/** Labels the keys by the mapping of a locale. */
	public void setMapping(Locale locale) {
		mapping = KbdFactory.getInstance().getKeyTranslator(layout.getName(), locale);
		Component[] buttons = keys.getComponents();
		for (int i = 0; i < buttons.length; i++) {
			Button b = (Button) buttons[i];
			Integer key = Integer.valueOf(b.getActionCommand());
			String label = mapping.getLabel(key.intValue());
			if (label == null) {
				label = (String) names.get(key);
			}
			b.setLabel(label == null ? "" : label);
		}
	}

	/** Sends the clicked key; a modifier is held or let go. */
	public void actionPerformed(ActionEvent e) {
		Button b = (Button) e.getSource();
		Integer key = Integer.valueOf(b.getActionCommand());
		Short number = new Short(key.shortValue());
		if (held.remove(key) != null) {
			handler.handleHardKbdEvent(number, KeyEvent.KEY_RELEASED);
			b.setBackground(null);
		} else if (isModifier(key.intValue())) {
			handler.handleHardKbdEvent(number, KeyEvent.KEY_PRESSED);
			held.put(key, b);
			b.setBackground(Color.gray);
		} else {
			if (key.intValue() >= 108) {
				handler.handleHardKbdEvent(number, KeyEvent.KEY_TYPED);
			} else {
				handler.handleHardKbdEvent(number, KeyEvent.KEY_PRESSED);
				handler.handleHardKbdEvent(number, KeyEvent.KEY_RELEASED);
			}
			releaseModifiers();
		}
	}

	/** Makes a button for each key of the layout, placed as its rows say, and labels them. */
	private void buildKeys() {
		keys.removeAll();
		int width = 0;
		for (int row = 0; row < layout.rows.length; row++) {
			int x = 0;
			StringTokenizer st = new StringTokenizer(layout.rows[row]);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.charAt(0) == '_') {
					x += Integer.parseInt(token.substring(1));
					continue;
				}
				int w = 4, h = 1;
				if (token.endsWith("*2")) {
					h = 2;
					token = token.substring(0, token.length() - 2);
				}
				int slash = token.indexOf('/');
				if (slash >= 0) {
					w = Integer.parseInt(token.substring(slash + 1));
					token = token.substring(0, slash);
				}
				Button b = new Button();
				b.setActionCommand(token);
				b.setFocusable(false);
				b.addActionListener(this);
				b.setBounds(MARGIN + x * UNIT, MARGIN + row * ROW, w * UNIT - 2, h * ROW - 2);
				keys.add(b);
				x += w;
			}
			width = Math.max(width, x);
		}
		keys.setPreferredSize(new Dimension(2 * MARGIN + width * UNIT,
				2 * MARGIN + layout.rows.length * ROW));
		setMapping(mapping.getLocale());
	}

	/** Lets go of every held modifier. */
	private void releaseModifiers() {
		for (Enumeration e = held.keys(); e.hasMoreElements();) {
			Integer key = (Integer) e.nextElement();
			handler.handleHardKbdEvent(new Short(key.shortValue()), KeyEvent.KEY_RELEASED);
			((Button) held.get(key)).setBackground(null);
		}
		held.clear();
	}

	/** Whether a key number is a modifier. */
	private static boolean isModifier(int key) {
		for (int i = 0; i < MODIFIERS.length; i++) {
			if (MODIFIERS[i] == key) {
				return true;
			}
		}
		return false;
	}
}
