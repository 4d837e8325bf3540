package nn.pp.remoteconsole;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

/** Jobs 9-12 and 14: the Options menu's encoding, cursor, soft keyboard, local keyboard and refresh. */
public class MenuJobTest {
	/** A field of the console panel (or of obj's class c). */
	static Object field(Object obj, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}

	static Object field(ConsoleHarness h, String name) throws Exception {
		return field(h.console, ServerConsolePanelBase.class, name);
	}

	/** The entry of a menu with the label or value. */
	static MenuItem entry(Menu m, Object key) {
		for (int i = 0; i < m.getItemCount(); i++) {
			MenuItem e = m.getItem(i);
			if (key.equals(e.getLabel()) || e instanceof ValueMenuItem && key.equals(((ValueMenuItem) e).value))
				return e;
		}
		throw new AssertionError("no entry " + key);
	}

	/** Chooses a plain menu entry or a button, as a click does. */
	static void click(Object item) throws Exception {
		ConsoleHarness.onEdt(() -> {
			if (item instanceof MenuItem)
				((MenuItem) item).dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED,
					((MenuItem) item).getActionCommand()));
			else
				((Component) item).dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED,
					((Button) item).getActionCommand()));
		});
	}

	/** Checks or unchecks a check item, as a click does. */
	static void check(MenuItem item, boolean on) throws Exception {
		CheckboxMenuItem c = (CheckboxMenuItem) item;
		ConsoleHarness.onEdt(() -> {
			c.setState(on);
			c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c,
				on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		});
	}

	static Renderer renderer(ConsoleHarness h) {
		return (Renderer) h.console.viewer.renderer;
	}

	/** Waits for the picture, blanks it, acts, then waits until the test pattern's bars are drawn again. */
	static void blankAndAwaitRedraw(ConsoleHarness h, Step action) throws Exception {
		awaitPattern(h);
		Arrays.fill(renderer(h).pixels, 0x123456);
		action.run();
		awaitPattern(h);
	}

	static void awaitPattern(ConsoleHarness h) throws InterruptedException {
		ConsoleHarness.waitFor(() -> {
			Renderer n = renderer(h);
			return n.pixels != null && near(n.pixels[20 * n.stride + 150], 0xffff00)
				&& near(n.pixels[20 * n.stride + 650], 0x0000ff) ? "" : null;
		});
	}

	/** Whether each colour channel is within 8 (lossy colours lose their lowest bit). */
	static boolean near(int rgb, int expected) {
		for (int s = 0; s < 24; s += 8)
			if (Math.abs((rgb >> s & 255) - (expected >> s & 255)) > 8)
				return false;
		return true;
	}

	interface Step {
		void run() throws Exception;
	}

	/** Job 9: each encoding choice re-sends the encodings, asks for a full update, and the picture is right. */
	@Test
	public void encodingMenuResendsEncodingsAndRedraws() throws Exception {
		ConsoleHarness h = ConsoleHarness.start();
		try {
			h.connected();
			Menu predefined = (Menu) field(h, "predefinedMenu");
			Menu compression = (Menu) field(h, "compressionMenu");
			Menu depth = (Menu) field(h, "colorDepthMenu");
			MenuItem lossy = (MenuItem) field(h, "lossyItem");
			Object[][] steps = {
				{ entry(predefined, "DSL (Mhorre)"), "0x10605 0x0" },
				{ entry(compression, "Per Rectangle"), "0x30005 0x0" },
				{ entry(depth, "16 Bit"), "0x20005 0x0" },
				{ lossy, "0x60005 0x0" } };
			for (Object[] s : steps) {
				h.skipDevice();
				blankAndAwaitRedraw(h, () -> {
					if (s[0] instanceof CheckboxMenuItem)
						check((MenuItem) s[0], true);
					else
						click(s[0]);
				});
				h.waitDevice("encodings: " + s[1] + "[\\s\\S]*?update request full");
			}
			assertTrue(((CheckboxMenuItem) lossy).getState());
		} finally {
			h.close();
		}
	}

	/** Job 10: the chosen local cursor shows in the viewer and is sent. */
	@Test
	public void localCursorShowsAndIsSent() throws Exception {
		ConsoleHarness h = ConsoleHarness.start();
		try {
			h.connected();
			ValueMenuItem cross = (ValueMenuItem) entry((Menu) field(h, "localCursorItem"), "Crosshair");
			check(cross, true);
			h.waitDevice("pair local_cursor Crosshair");
			assertSame(((NamedCursor) cross.value).cursor, h.console.viewer.getCursor());
		} finally {
			h.close();
		}
	}

	/** The key button of a soft keyboard window with the key number. */
	static Button key(Container c, String number) {
		for (Component k : c.getComponents()) {
			if (k instanceof Button && ((Button) k).getActionCommand().equals(number))
				return (Button) k;
			if (k instanceof Container) {
				Button b = key((Container) k, number);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** Job 11: the soft keyboard opens at the lower right, sends keys, follows mapping and layout. */
	@Test
	public void softKeyboard() throws Exception {
		ConsoleHarness h = ConsoleHarness.start();
		try {
			h.connected();
			ServerConsolePanelBase c = h.console;
			ConsoleHarness.waitFor(() -> c.getWidth() > c.viewer.remoteSize.width ? "" : null);
			check((MenuItem) field(h, "softKbdShowItem"), true);
			Window w = (Window) field(h, "softKbdWindow");
			Point p = c.getLocationOnScreen();
			// Its lower right corner at the panel's, 4 pixels out.
			ConsoleHarness.waitFor(() -> w.isShowing() && p.x + c.getWidth() + 4 == w.getX() + w.getWidth()
				&& p.y + c.getHeight() + 4 == w.getY() + w.getHeight() ? "" : null);
			click(key(w, "30"));
			h.waitDevice("key 30 press[\\s\\S]*?key 30 release");
			assertEquals("Y", key(w, "21").getLabel());
			check(entry((Menu) field(h, "mappingMenu"), Locale.GERMANY), true);
			h.waitDevice("pair softkbd_mapping de_DE");
			assertEquals("Z", key(w, "21").getLabel());
			assertNull(key(w, "86"));
			ConsoleHarness.device("layout pc105");
			ConsoleHarness.waitFor(() -> key(w, "86") != null && "> <".equals(key(w, "86").getLabel()) ? "" : null);
		} finally {
			h.close();
		}
	}

	/** Job 12: typed keys go through the chosen local keyboard's translator. */
	@Test
	public void localKeyboardTranslatesTypedKeys() throws Exception {
		ConsoleHarness h = ConsoleHarness.start();
		try {
			h.connected();
			ConsolePanel v = h.console.viewer;
			Step typeZ = () -> ConsoleHarness.onEdt(() -> {
				for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED })
					v.dispatchEvent(new KeyEvent(v, id, System.currentTimeMillis(), 0, KeyEvent.VK_Z, 'z'));
			});
			typeZ.run();
			h.waitDevice("key 44 release");
			check(entry((Menu) field(h, "localKbdMenuItem"), Locale.GERMANY), true);
			h.skipDevice();
			typeZ.run();
			h.waitDevice("key 21 press[\\s\\S]*?key 21 release");
		} finally {
			h.close();
		}
	}

	/** Job 14: Refresh Video asks the device to refresh, and the whole picture is drawn again. */
	@Test
	public void refreshVideoRedraws() throws Exception {
		ConsoleHarness h = ConsoleHarness.start();
		try {
			h.connected();
			blankAndAwaitRedraw(h, () -> click(field(h, "refreshVideoItem")));
			h.waitDevice("refresh video");
		} finally {
			h.close();
		}
	}
}
