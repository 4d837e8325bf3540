/*
 * Checks the keyboard path in three steps: KeyEventHandler turns hard key events into sent key
 * bytes and tracks held keys, the factory's translators map AWT key events to key bytes by local
 * locale, and an unknown layout falls back to pc104 with a US translator.
 */
package nn.pp.rckbd;

import static org.junit.Assert.*;

import java.awt.Label;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** Key bytes of the key handler, the locale translators and the factory's fallbacks. */
public class KeyboardTest {
	/**
	 * Event ids passed both to handleHardKbdEvent and to the KeyEvents built by tr.
	 */
	static final int P = KeyEvent.KEY_PRESSED, R = KeyEvent.KEY_RELEASED;

	@Test
	public void handlerSendsKeyBytesAndTracksHeldKeys() {
		KeyEventHandler h = new KeyEventHandler(KbdFactory.getInstance().getKbdLayout("pc104"));
		List<Integer> sent = new ArrayList<Integer>();
		// Each sent keycode is recorded as an int so the list compares with the Integer values
		// below.
		h.addKeyboardListener(e -> sent.add((int) e.keycode));
		h.handleHardKbdEvent((short) 30, P);
		h.handleHardKbdEvent((short) 30, P); // auto repeat: not sent again
		h.handleHardKbdEvent((short) 30, R);
		h.handleHardKbdEvent((short) 30, R); // not held
		h.handleHardKbdEvent((short) 42, P);
		h.handleHardKbdEvent((short) 100, P);
		h.handleHardKbdEvent((short) 108, KeyEvent.KEY_TYPED); // typed: never held
		h.releaseAllKeys();
		h.releaseAllKeys();
		// A release goes out as the code plus 0x80 (30 gives 0x9e). releaseAllKeys releases 42 and
		// 100, the keys still held, and the second call sends nothing.
		assertEquals(Arrays.asList(30, 0x9e, 42, 100, 108, 0xaa, 0xe4), sent);
	}

	/**
	 * Runs one pressed KeyEvent from a throwaway Label through the pc105 translator for the
	 * locale; null means the key gets no byte.
	 */
	static Short tr(Locale l, int vk, char c, int location) {
		return KbdFactory.getInstance().getKeyTranslator("pc105", l).translateKeyEvent(
			new KeyEvent(new Label(), P, 0, 0, vk, c, location));
	}

	static Short tr(Locale l, int vk) {
		return tr(l, vk, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD);
	}

	@Test
	public void translatorsFollowTheLocalKeyboard() {
		Locale us = Locale.US, de = Locale.GERMANY, ja = Locale.JAPAN;
		assertEquals(44, (int) tr(us, KeyEvent.VK_Z));
		assertEquals(21, (int) tr(us, KeyEvent.VK_Y));
		assertEquals(40, (int) tr(us, KeyEvent.VK_QUOTE));
		assertEquals(12, (int) tr(us, KeyEvent.VK_MINUS));
		assertEquals(54, (int) tr(us, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED,
			KeyEvent.KEY_LOCATION_RIGHT));
		assertEquals(91, (int) tr(us, KeyEvent.VK_ENTER, '\n', KeyEvent.KEY_LOCATION_NUMPAD));
		assertNull(tr(us, KeyEvent.VK_UNDEFINED, '\u00fc', KeyEvent.KEY_LOCATION_STANDARD));

		// The German translator swaps Y and Z against the US one. It places the umlauts, sent with
		// an undefined key code, by their char.
		assertEquals(21, (int) tr(de, KeyEvent.VK_Z));
		assertEquals(44, (int) tr(de, KeyEvent.VK_Y));
		assertEquals(53, (int) tr(de, KeyEvent.VK_MINUS));
		assertEquals(26, (int) tr(de, KeyEvent.VK_UNDEFINED, '\u00fc', KeyEvent.KEY_LOCATION_STANDARD));
		assertEquals(39, (int) tr(de, KeyEvent.VK_UNDEFINED, '\u00d6', KeyEvent.KEY_LOCATION_STANDARD));
		assertEquals(40, (int) tr(de, KeyEvent.VK_UNDEFINED, '\u00e4', KeyEvent.KEY_LOCATION_STANDARD));

		assertTrue(KbdFactory.getInstance().getKeyTranslator("jp106", ja) instanceof KeyTranslator_ja);
		int[] jaKeys = { KeyEvent.VK_KANJI, 108, KeyEvent.VK_HIRAGANA, 109, KeyEvent.VK_CONVERT, 110,
			KeyEvent.VK_NONCONVERT, 111, KeyEvent.VK_AT, 26, KeyEvent.VK_A, 30 };
		for (int i = 0; i < jaKeys.length; i += 2)
			assertEquals(jaKeys[i + 1], (int) tr(ja, jaKeys[i]));
		// The US translator has no byte for VK_KANJI.
		assertNull(tr(us, KeyEvent.VK_KANJI));
	}

	@Test
	public void factoryFallsBackToPc104AndLayoutHome() {
		KbdFactory f = KbdFactory.getInstance();
		assertEquals("pc104", f.getKbdLayout("no-such-layout").getName());
		assertEquals("jp106", f.getKbdLayout("jp106").getName());
		assertEquals(Locale.US, f.getKeyTranslator("no-such-layout", Locale.FRANCE).getLocale());
		assertEquals(Locale.JAPAN, f.getKeyTranslator("jp106", Locale.FRANCE).getLocale());
		// A German locale for Austria is served by the Germany translator.
		assertEquals(Locale.GERMANY, f.getKeyTranslator("pc104", new Locale("de", "AT")).getLocale());
	}
}
