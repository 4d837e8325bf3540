/*
 * Drives a connected ConsoleHarness end to end: it posts synthetic key, focus, mouse and wheel
 * events at the console's viewer or chooses menu entries, then matches the device's text output
 * against regexes with waitDevice. The tests cover key press and release codes, Tab passing
 * through focus handling, the local keyboard choice, mouse coordinates under scaling, sync modes
 * with their hotkey, and single mouse mode. Each test closes its harness in finally.
 */
package nn.pp.remoteconsole;

import static java.awt.event.KeyEvent.*;
import static nn.pp.remoteconsole.ConsoleHarness.*;
import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Locale;

import org.junit.Test;

/** Jobs 3-6: keyboard, mouse, mouse sync, single mouse mode. */
public class InputJobTest {
	/**
	 * part is a regex; the -1 limit keeps trailing empty strings, so "a,b," split on "," gives 3
	 * pieces and a count of 2.
	 */
	static int count(String text, String part) {
		return text.split(part, -1).length - 1;
	}

	@Test
	public void keysReachDeviceAsPressAndRelease() throws Exception {
		ConsoleHarness h = ConsoleHarness.start().connected();
		try {
			// A negated key code stands for its release, as the expected press then release shows.
			post(h, keys(h, VK_A, -VK_A));
			// [\s\S]* spans line breaks, so the two device lines may have others between them.
			h.waitDevice("key 30 press[\\s\\S]*key 30 release");
			// Tab goes through AWT's focus handling, which must leave it to the viewer.
			onEdt(() -> {
				// Dispatched directly on the event thread, so the events go through AWT focus
				// traversal; code 15 reaching the device shows the viewer kept Tab.
				for (AWTEvent e : keys(h, VK_TAB, -VK_TAB))
					h.console.viewer.dispatchEvent(e);
			});
			h.waitDevice("key 15 press[\\s\\S]*key 15 release");
			post(h, keys(h, VK_B));
			// B is only pressed, yet a release is expected, so losing focus releases the keys
			// still held.
			post(h, new FocusEvent(h.console.viewer, FocusEvent.FOCUS_LOST));
			h.waitDevice("key 48 press[\\s\\S]*key 48 release");
			choose(entry(field(h.console, "localKbdMenuItem"), Locale.JAPAN));
			h.skipDevice();
			post(h, keys(h, VK_KANJI, -VK_KANJI, VK_A, -VK_A));
			// With the Japanese keyboard, a Kanji press and release yield a single 108.
			assertEquals(1, count(h.waitDevice("key 108 [\\s\\S]*key 30 release"), "key 108"));
		} finally {
			h.close();
		}
	}

	@Test
	public void mouseReachesDeviceAtRemoteCoordinates() throws Exception {
		ConsoleHarness h = ConsoleHarness.start().connected();
		try {
			ConsolePanel v = h.console.viewer;
			post(h, mouse(v, MouseEvent.MOUSE_MOVED, 100, 50, 0), mouse(v, MouseEvent.MOUSE_PRESSED, 100, 50, 1),
				mouse(v, MouseEvent.MOUSE_DRAGGED, 120, 60, 0), mouse(v, MouseEvent.MOUSE_RELEASED, 120, 60, 1),
				new MouseWheelEvent(v, MouseEvent.MOUSE_WHEEL, 0, 0, 120, 60, 0, false,
					MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 2));
			// The button bit stays 0x1 through the drag, and a wheel rotation of 2 arrives as z=2.
			h.waitDevice("absolute x=100 y=50 z=0 buttons=0x0[\\s\\S]*absolute x=100 y=50 z=0 buttons=0x1[\\s\\S]*"
				+ "absolute x=120 y=60 z=0 buttons=0x1[\\s\\S]*absolute x=120 y=60 z=0 buttons=0x0[\\s\\S]*"
				+ "absolute x=120 y=60 z=2 buttons=0x0");
			// At 50%, local 100,50 becomes remote 200,100.
			choose(field(h.console, "scale50Item"));
			post(h, mouse(v, MouseEvent.MOUSE_MOVED, 100, 50, 0));
			h.waitDevice("absolute x=200 y=100 z=0");
		} finally {
			h.close();
		}
	}

	@Test
	public void syncControlsAndHotkeySendSyncCodes() throws Exception {
		ConsoleHarness h = ConsoleHarness.start().connected();
		try {
			choose(field(h.console, "scale50Item"));
			// The sync button sends mode 0, fast sync 2 and intelligent sync 1; intelligent sync
			// also re-sends the last absolute position, 140,80 from 70,40 at 50%.
			click(h.console.syncButton);
			h.waitDevice("mouse sync 0");
			choose(field(h.console, "fastSyncItem"));
			h.waitDevice("mouse sync 2");
			post(h, mouse(h.console.viewer, MouseEvent.MOUSE_MOVED, 70, 40, 0));
			h.waitDevice("x=140 y=80");
			h.skipDevice();
			choose(field(h.console, "intelligentSyncItem"));
			h.waitDevice("mouse sync 1[\\s\\S]*absolute x=140 y=80");
			h.skipDevice();
			// The hotkey Alt+F12: one sync, and its keys reach the device too.
			post(h, keys(h, VK_ALT, VK_F12, -VK_F12, -VK_ALT));
			// Exactly one "mouse sync 2" appears before Alt is released, even though intelligent
			// sync is selected.
			assertEquals(1, count(h.waitDevice("[\\s\\S]*key 56 release"), "mouse sync 2"));
		} finally {
			h.close();
		}
	}

	@Test
	public void singleMouseModeSendsRelativeMoves() throws Exception {
		ConsoleHarness h = ConsoleHarness.start().connected();
		try {
			ConsolePanel v = h.console.viewer;
			choose(field(h.console, "singleMouseItem"));
			h.waitDevice("pair exclusive_mouse yes");
			post(h, mouse(v, MouseEvent.MOUSE_PRESSED, 100, 50, 1), mouse(v, MouseEvent.MOUSE_RELEASED, 100, 50, 1));
			// A click in single mouse mode captures the mouse.
			assertTrue("captured", h.console.mouseHandler.isActive());
			// Relative moves are measured from the viewer's centre, so cx + 10, cy + 5 gives 10,5.
			int cx = v.getWidth() / 2, cy = v.getHeight() / 2;
			post(h, mouse(v, MouseEvent.MOUSE_MOVED, cx + 10, cy + 5, 0));
			h.waitDevice("pointer relative x=10 y=5 z=0");
			post(h, keys(h, VK_ALT, VK_F12, -VK_F12, -VK_ALT));
			// Alt+F12 releases the capture.
			assertFalse("released by the hotkey", h.console.mouseHandler.isActive());
			choose(field(h.console, "doubleMouseItem"));
			h.waitDevice("mouse sync 2[\\s\\S]*pair exclusive_mouse no");
			// Double mouse mode sends sync 2, ends exclusive mouse and puts the absolute handler
			// back on the viewer.
			assertSame(h.console.absoluteMouseHandler, v.mouseHandler);
		} finally {
			h.close();
		}
	}
}
