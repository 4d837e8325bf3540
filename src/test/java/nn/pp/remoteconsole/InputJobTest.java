package nn.pp.remoteconsole;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;

/** Jobs 3-6: keyboard, mouse, mouse sync, single mouse mode; and the event helpers of the job tests. */
public class InputJobTest {
	/** A field of the object or its superclasses, private ones too. */
	static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass();; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
	}

	/** Chooses an enabled menu item as the user does: a check item flips and fires, others act. */
	static void choose(Object item) throws Exception {
		MenuItem m = (MenuItem) item;
		assertTrue(m.getLabel() + " enabled", m.isEnabled());
		ConsoleHarness.onEdt(() -> {
			if (m instanceof CheckboxMenuItem) {
				CheckboxMenuItem c = (CheckboxMenuItem) m;
				c.setState(!c.getState());
				c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c.getLabel(),
					c.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
			} else
				m.dispatchEvent(new ActionEvent(m, ActionEvent.ACTION_PERFORMED, m.getLabel()));
		});
	}

	/** The item of a choice menu that holds the value. */
	static Object entry(Object menu, Object value) {
		Menu m = (Menu) menu;
		for (int i = 0; i < m.getItemCount(); i++)
			if (value.equals(((ValueMenuItem) m.getItem(i)).value))
				return m.getItem(i);
		throw new AssertionError("no entry " + value);
	}

	/** Hands events to the viewer on the event thread, as AWT does. */
	static void post(ConsoleHarness h, AWTEvent... events) throws Exception {
		ConsoleHarness.onEdt(() -> {
			for (AWTEvent e : events)
				h.console.viewer.processEvent(e);
		});
	}

	/** Key events of the viewer: presses for positive codes, releases for negative ones. */
	static AWTEvent[] keys(ConsoleHarness h, int... codes) {
		AWTEvent[] e = new AWTEvent[codes.length];
		for (int i = 0; i < codes.length; i++)
			e[i] = new KeyEvent(h.console.viewer, codes[i] > 0 ? KEY_PRESSED : KEY_RELEASED,
				System.currentTimeMillis(), 0, Math.abs(codes[i]), CHAR_UNDEFINED);
		return e;
	}

	static MouseEvent mouse(Component c, int id, int x, int y, int button) {
		Point s = c.getLocationOnScreen();
		return new MouseEvent(c, id, System.currentTimeMillis(), button == 0 ? 0 : InputEvent.BUTTON1_DOWN_MASK,
			x, y, s.x + x, s.y + y, 1, false, button);
	}

	/** Clicks a component with the left button. */
	static void click(Component c) throws Exception {
		ConsoleHarness.onEdt(() -> {
			c.dispatchEvent(mouse(c, MouseEvent.MOUSE_PRESSED, 5, 5, 1));
			c.dispatchEvent(mouse(c, MouseEvent.MOUSE_RELEASED, 5, 5, 1));
			c.dispatchEvent(mouse(c, MouseEvent.MOUSE_CLICKED, 5, 5, 1));
		});
	}

	static int count(String text, String part) {
		return text.split(part, -1).length - 1;
	}

	@Test
	public void keysReachDeviceAsPressAndRelease() throws Exception {
		ConsoleHarness h = ConsoleHarness.start().connected();
		try {
			post(h, keys(h, VK_A, -VK_A));
			h.waitDevice("key 30 press[\\s\\S]*key 30 release");
			post(h, keys(h, VK_B));
			post(h, new FocusEvent(h.console.viewer, FocusEvent.FOCUS_LOST));
			h.waitDevice("key 48 press[\\s\\S]*key 48 release");
			choose(entry(field(h.console, "localKbdMenuItem"), Locale.JAPAN));
			h.skipDevice();
			post(h, keys(h, VK_KANJI, -VK_KANJI, VK_A, -VK_A));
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
			h.waitDevice("absolute x=100 y=50 z=0 buttons=0x0[\\s\\S]*absolute x=100 y=50 z=0 buttons=0x1[\\s\\S]*"
				+ "absolute x=120 y=60 z=0 buttons=0x1[\\s\\S]*absolute x=120 y=60 z=0 buttons=0x0[\\s\\S]*"
				+ "absolute x=120 y=60 z=2 buttons=0x0");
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
			assertTrue("captured", h.console.mouseHandler.isActive());
			int cx = v.getWidth() / 2, cy = v.getHeight() / 2;
			post(h, mouse(v, MouseEvent.MOUSE_MOVED, cx + 10, cy + 5, 0));
			h.waitDevice("pointer relative x=10 y=5 z=0");
			post(h, keys(h, VK_ALT, VK_F12, -VK_F12, -VK_ALT));
			assertFalse("released by the hotkey", h.console.mouseHandler.isActive());
			choose(field(h.console, "doubleMouseItem"));
			h.waitDevice("mouse sync 2[\\s\\S]*pair exclusive_mouse no");
			assertSame(h.console.absoluteMouseHandler, v.mouseHandler);
		} finally {
			h.close();
		}
	}
}
