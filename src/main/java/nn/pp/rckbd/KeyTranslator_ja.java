package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Locale;

/**
 * Translator for a Japanese keyboard: it adds the Japanese keys, numbered from 108 up
 * (KbdLayout), which ConsolePanel sends once, on press; Eisu sits on Caps Lock.
 */
public class KeyTranslator_ja extends KeyTranslator {

	/** AWT key code, key number, 0. */
	private static final int[] JAPANESE_KEYS = {
		KeyEvent.VK_KANJI, 108, 0, KeyEvent.VK_FULL_WIDTH, 108, 0, KeyEvent.VK_HALF_WIDTH, 108, 0,
		KeyEvent.VK_INPUT_METHOD_ON_OFF, 108, 0, KeyEvent.VK_KANA, 109, 0,
		KeyEvent.VK_KATAKANA, 109, 0, KeyEvent.VK_HIRAGANA, 109, 0,
		KeyEvent.VK_JAPANESE_KATAKANA, 109, 0, KeyEvent.VK_JAPANESE_HIRAGANA, 109, 0,
		KeyEvent.VK_KANA_LOCK, 109, 0, KeyEvent.VK_CONVERT, 110, 0,
		KeyEvent.VK_ALL_CANDIDATES, 110, 0, KeyEvent.VK_PREVIOUS_CANDIDATE, 110, 0,
		KeyEvent.VK_NONCONVERT, 111, 0, KeyEvent.VK_ALPHANUMERIC, 58, 0,
		KeyEvent.VK_JAPANESE_ROMAN, 58, 0 };

	/** Creates the translator with the key characters of a Japanese keyboard. */
	KeyTranslator_ja(Locale locale, String[] chars) {
		super(locale, chars);
		addKeys(JAPANESE_KEYS);
	}
}
