package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Vector;

/**
 * Turns key presses and releases, from the local keyboard, the soft keyboard and the key menus,
 * into key bytes for its listeners. A key byte (KeyboardEvent.keycode) holds the key number
 * (KbdLayout) in bits 0-6 and has bit 7 (0x80) set on release. The handler tracks the held keys:
 * a press of a held key (auto repeat) is not sent again, since the remote side repeats a held key
 * itself, and a release is sent only for a held key. A typed key (KEY_TYPED, the Japanese keys
 * from 108 up) is sent once as its number alone and is never held.
 */
public class KeyEventHandler {

	/** The release bit of a key byte. */
	private static final int RELEASE = 0x80;

	/** The layout of the remote keyboard. */
	private KbdLayout layout;

	/** The KeyboardListeners. */
	private Vector listeners = new Vector();

	/** The held state of each key number. */
	private boolean[] held = new boolean[128];

	/** Creates the handler for a remote keyboard layout. */
	public KeyEventHandler(KbdLayout layout) {
		init(layout);
	}

	/** Sets the layout of the remote keyboard. */
	public synchronized void init(KbdLayout layout) {
		this.layout = layout;
	}

	/** Returns the layout of the remote keyboard. */
	public synchronized KbdLayout getActualLayout() {
		return layout;
	}

	/** Adds a listener that gets every key byte. */
	public void addKeyboardListener(KeyboardListener listener) {
		listeners.addElement(listener);
	}

	/** Removes a listener. */
	public void removeKeyboardListener(KeyboardListener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Sends a key action: id is KeyEvent.KEY_PRESSED, KEY_RELEASED or KEY_TYPED (a whole stroke,
	 * sent once).
	 */
	public synchronized void handleHardKbdEvent(Short keyNumber, int id) {
		int key = keyNumber.intValue() & 0x7f;
		if (id == KeyEvent.KEY_PRESSED && !held[key]) {
			held[key] = true;
			fire(key);
		} else if (id == KeyEvent.KEY_RELEASED && held[key]) {
			held[key] = false;
			fire(key | RELEASE);
		} else if (id == KeyEvent.KEY_TYPED) {
			fire(key);
		}
	}

	/** Sends a release for every held key, as when the keyboard focus moves. */
	public synchronized void releaseAllKeys() {
		for (int key = 0; key < held.length; key++) {
			if (held[key]) {
				held[key] = false;
				fire(key | RELEASE);
			}
		}
	}

	/** Hands a key byte to every listener. */
	private void fire(int code) {
		KeyboardEvent evt = new KeyboardEvent((short) code);
		Object[] targets = listeners.toArray();
		for (int i = 0; i < targets.length; i++) {
			((KeyboardListener) targets[i]).fired(evt);
		}
	}
}
