package nn.pp.rckbd;

/**
 * One key action for the remote side, as KeyEventHandler fires it.
 */
public class KeyboardEvent {

	/** The key byte: key number (KbdLayout) in bits 0-6, 0x80 set on release. */
	public short keycode;

	/** Creates the event for a key byte. */
	public KeyboardEvent(short keycode) {
		this.keycode = keycode;
	}
}
