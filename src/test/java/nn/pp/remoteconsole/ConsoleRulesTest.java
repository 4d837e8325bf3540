/*
 * Builds console panels wired to recording stubs and feeds them synthetic AWT key and mouse
 * events, checking hotkeys, Japanese keys, scaling with mouse translation, button masks, cursor
 * equality and the link quality display. The instance fields are the shared record: keys and out
 * collect what reaches the remote side, syncs and toggles count hotkey actions, resized keeps the
 * last resize and log holds the panel's messages. JUnit makes a fresh instance per test, so these
 * start empty or zero in each test.
 */
package nn.pp.remoteconsole;

import static nn.pp.remoteconsole.ConsoleHarness.field;
import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.junit.Test;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;

/**
 * Rules of the console panel: hotkeys, scaling, mouse translation, cursors, link quality, buttons.
 */
public class ConsoleRulesTest {
	static final int P = KeyEvent.KEY_PRESSED, R = KeyEvent.KEY_RELEASED;
	/**
	 * out gets the x and then the y of each pointer event, so every event adds two entries.
	 */
	final List<Integer> keys = new ArrayList<Integer>(), out = new ArrayList<Integer>();
	final ByteArrayOutputStream log = new ByteArrayOutputStream();
	/**
	 * syncs counts onHardKeyPress calls, which the sync hotkey ends in; toggles counts full-screen
	 * toggles.
	 */
	int syncs, toggles;
	Dimension resized;
	MouseHandler mouse;

	/** A panel as ServerConsolePanelBase builds it, its console and mouse handler recording. */
	ConsolePanel panel(Locale locale, String layout, String sync, String full) {
		KeyEventHandler kh = new KeyEventHandler(KbdFactory.getInstance().getKbdLayout(layout));
		kh.addKeyboardListener(e -> keys.add((int) e.keycode));
		// Only full-screen toggling and resizing are overridden, so the tests can observe them.
		ServerConsolePanelBase console = new DisplayHandlerBase() {
			public void toggleFullScreen() { toggles++; }
			public void resizeTo(Dimension d) { resized = d; }
		};
		// The remote desktop is 1024x768; the log stream autoflushes, so log.toString sees a
		// message as soon as it is printed.
		ConsolePanel p = new ConsolePanel(console, locale, new PrintStream(log, true), 1024, 768,
			false, kh, sync, full);
		p.connection = new RFBHandler_01_16();
		mouse = new MouseHandlerAbsolute(p) {
			public void onHardKeyPress() { syncs++; }
		};
		// Reports itself connected so pointer events are written to it, and keeps only x and y.
		mouse.setMouseTarget(new InputEventSink() {
			public void writePointerEvent(boolean rel, int x, int y, int z, int b) {
				out.addAll(Arrays.asList(x, y));
			}
			public boolean isConnected() { return true; }
			public void close() {}
			public void setReadOnly(boolean readOnly) {}
		});
		p.setMouseHandler(mouse);
		return p;
	}

	/**
	 * Sends one event per code, in order and all with the same id, so key(p, R, F12, ALT) releases
	 * F12 before Alt.
	 */
	static void key(ConsolePanel p, int id, int... vks) {
		for (int vk : vks)
			p.processEvent(new KeyEvent(p, id, 0, 0, vk, KeyEvent.CHAR_UNDEFINED,
				KeyEvent.KEY_LOCATION_LEFT));
	}

	void move(ConsolePanel p, int x, int y) {
		p.processEvent(new MouseEvent(p, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
	}

	@Test
	public void hotkeysAreHexAndFireOncePerFullPress() {
		// Hotkeys are hex scan codes: "38 58" is 56 and 88, the codes the keys list shows for Alt
		// and F12.
		ConsolePanel p = panel(Locale.US, "pc104", "38 58", "1d 57");
		key(p, P, KeyEvent.VK_ALT, KeyEvent.VK_F12);
		assertEquals(1, syncs);
		assertEquals(Arrays.asList(56, 88), keys); // still sent to the remote side
		key(p, P, KeyEvent.VK_F12); // auto repeat
		key(p, R, KeyEvent.VK_F12);
		// The sync fires again only after every hotkey key is released, as the second sync below
		// shows.
		key(p, P, KeyEvent.VK_F12); // Alt still held: not re-armed
		assertEquals(1, syncs);
		key(p, R, KeyEvent.VK_F12, KeyEvent.VK_ALT);
		key(p, P, KeyEvent.VK_F12, KeyEvent.VK_ALT);
		assertEquals(2, syncs);
		assertEquals(0, toggles);
		key(p, R, KeyEvent.VK_F12, KeyEvent.VK_ALT);
		key(p, P, KeyEvent.VK_CONTROL, KeyEvent.VK_F11);
		assertEquals(1, toggles);
		assertEquals(2, syncs);

		// No sync hotkey never fires; a bad full-screen string is only logged.
		ConsolePanel q = panel(Locale.US, "pc104", null, "1d zz");
		// An unparsable full-screen string is logged rather than thrown.
		assertTrue(log.toString().contains("Fullscreen hotkey error"));
		// syncs stays at 2 from the panel above, since this panel has no sync hotkey.
		key(q, P, KeyEvent.VK_ALT, KeyEvent.VK_F12, KeyEvent.VK_A);
		assertEquals(2, syncs);
	}

	@Test
	public void japaneseKeysAreSentOncePerPress() {
		ConsolePanel p = panel(Locale.JAPAN, "jp106", null, null);
		key(p, P, KeyEvent.VK_KANJI);
		key(p, R, KeyEvent.VK_KANJI);
		key(p, P, KeyEvent.VK_CONVERT, KeyEvent.VK_A);
		key(p, R, KeyEvent.VK_CONVERT, KeyEvent.VK_A);
		// Kanji sends 108 once for press and release, Convert sends 110 on press only, and A sends
		// 30 then 158 for its release.
		assertEquals(Arrays.asList(108, 110, 30, 30 | 0x80), keys);
	}

	@Test
	public void scaleSnapsToOneAndMouseIsScaledBack() {
		ConsolePanel p = panel(Locale.US, "pc104", null, null);
		// Factors this close to 1 snap to 1, so the scale stays unchanged and no resize happens.
		p.setScale(1.006, 1.003);
		assertNull(resized);
		p.setScale(0.5, 0.5);
		// 1024 * 0.5 = 512 and 768 * 0.5 = 384.
		assertEquals(new Dimension(512, 384), resized);
		move(p, 100, 50);
		assertEquals(new Point(100, 50), mouse.lastPosition);
		// At 0.5, x 600 maps to 1200, which is beyond 1024, so out gets nothing for it.
		move(p, 600, 10); // remote x 1200: outside the desktop
		p.setScale(1.0, 0.5);
		assertEquals(new Dimension(1024, 384), resized);
		move(p, 100, 50);
		// Even 0.96 and 1.04 snap to 1, which restores the 1024x768 size.
		p.setScale(0.96, 1.04);
		assertEquals(new Dimension(1024, 768), resized);
		assertEquals(1.0, p.scaleX, 0);
		move(p, 100, 50);
		// Traced: (100,50) at 0.5 gives 200,100; at (1.0,0.5) gives 100,100; at 1 gives 100,50.
		assertEquals(Arrays.asList(200, 100, 100, 100, 100, 50), out);
	}

	@Test
	public void mouseButtonMapperTogglesButtonBits() {
		MouseButtonMapper m = new MouseButtonMapper();
		// Each case is button, mask before, mask after: buttons 1, 2 and 3 flip bits 1, 4 and 2,
		// so button 1 on 5 clears to 4, and button 0 leaves 6.
		int[][] cases = { { 1, 0, 1 }, { 3, 1, 5 }, { 1, 5, 4 }, { 2, 4, 6 }, { 0, 6, 6 } };
		for (int[] c : cases)
			assertEquals(c[2], m.buttonMask(new MouseEvent(new java.awt.Label(),
				MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 1, false, c[0]), c[1]));
	}

	@Test
	public void cursorsAreEqualByName() {
		// The two names are distinct String objects, so equality goes by content.
		assertEquals(new NamedCursor("Big", null), new NamedCursor(new String("Big"), null));
	}

	@Test
	public void linkQualityPicksIconAndText() throws Exception {
		ConsoleHarness h = ConsoleHarness.start();
		try {
			h.connected();
			Object button = field(h.console, "signalButton");
			WrappedTextArea text = (WrappedTextArea) field(h.console, "linkStatusText");
			// Quality maps to icon index 0 up to 0, 1 for 1 to 19, 2 at 20, 3 at 50 and 5 from 99
			// up; the text shows the raw value, even -5 or 150.
			int[] quality = { -5, 0, 1, 19, 20, 50, 99, 100, 150 }, level = { 0, 0, 1, 1, 2, 3, 5, 5, 5 };
			for (int i = 0; i < quality.length; i++) {
				int q = quality[i];
				ConsoleHarness.onEdt(() -> h.console.updateLinkQuality(q));
				assertEquals(q + "%", level[i], field(button, "index"));
				assertEquals("WLAN link quality: " + q + "%",
					String.join(" ", (Vector<String>) text.words));
			}
			assertNotNull(h.console.linkQualityMeter);
		} finally {
			// Closing in finally shuts the harness even when an assertion fails.
			h.close();
		}
	}
}
