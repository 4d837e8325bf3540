package nn.pp.remoteconsole;

import static nn.pp.remoteconsole.ConsoleHarness.*;
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Container;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

/** Jobs 9-12 and 14: the Options menu's encoding, cursor, soft keyboard, local keyboard and refresh. */
public class MenuJobTest {
	/** Waits for the picture, blanks it, acts, then waits until the test pattern's bars are drawn again. */
	static void blankAndAwaitRedraw(ConsoleHarness h, Step action) throws Exception {
		awaitPattern(h);
		Arrays.fill(((Renderer) h.console.viewer.renderer).pixels, 0x123456);
		action.run();
		awaitPattern(h);
	}

	static void awaitPattern(ConsoleHarness h) throws InterruptedException {
		waitFor(() -> near(pixel(h, 150, 20), 0xffff00) && near(pixel(h, 650, 20), 0x0000ff));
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
			Menu predefined = (Menu) field(h.console, "predefinedMenu");
			Menu compression = (Menu) field(h.console, "compressionMenu");
			Menu depth = (Menu) field(h.console, "colorDepthMenu");
			MenuItem lossy = (MenuItem) field(h.console, "lossyItem");
			Object[][] steps = {
				{ entry(predefined, "DSL (Mhorre)"), "0x10605 0x0" },
				{ entry(compression, "Per Rectangle"), "0x30005 0x0" },
				{ entry(depth, "16 Bit"), "0x20005 0x0" },
				{ lossy, "0x60005 0x0" } };
			for (Object[] s : steps) {
				h.skipDevice();
				blankAndAwaitRedraw(h, () -> choose(s[0]));
				h.waitDevice("encodings: " + s[1] + "[\\s\\S]*?update request full");
			}
			assertTrue(((CheckboxMenuItem) lossy).getState());
			// A pixel format message while lossy: the colours regain their full range, and the
			// picture is painted pixel for pixel at the desktop size.
			device("format 16");
			waitFor(() -> pixel(h, 10, 10) == 0xffffff && pixel(h, 150, 20) == 0xffff00);
			BufferedImage shown = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
			onEdt(() -> h.console.viewer.paint(shown.getGraphics()));
			for (int x : new int[] { 99, 100, 699, 700 })
				assertEquals(pixel(h, x, 20), shown.getRGB(x, 20) & 0xffffff);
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
			ValueMenuItem cross = (ValueMenuItem) entry(field(h.console, "localCursorItem"), "Crosshair");
			choose(cross);
			h.waitDevice("pair local_cursor Crosshair");
			assertSame(((NamedCursor) cross.value).cursor, h.console.viewer.getCursor());
		} finally {
			h.close();
		}
	}

	/** The key button of a soft keyboard window with the key number. */
	static Button key(Container c, String number) {
		return (Button) find(c, k -> k instanceof Button && ((Button) k).getActionCommand().equals(number));
	}

	/** Job 11: the soft keyboard opens at the lower right, sends keys, follows mapping and layout. */
	@Test
	public void softKeyboard() throws Exception {
		ConsoleHarness h = ConsoleHarness.start();
		try {
			h.connected();
			ServerConsolePanelBase c = h.console;
			waitFor(() -> c.getWidth() > c.viewer.remoteSize.width);
			choose(field(h.console, "softKbdShowItem"));
			Window w = (Window) field(h.console, "softKbdWindow");
			Point p = c.getLocationOnScreen();
			// Its lower right corner at the panel's, 4 pixels out.
			waitFor(() -> w.isShowing() && p.x + c.getWidth() + 4 == w.getX() + w.getWidth()
				&& p.y + c.getHeight() + 4 == w.getY() + w.getHeight());
			choose(key(w, "30"));
			h.waitDevice("key 30 press[\\s\\S]*?key 30 release");
			assertEquals("Y", key(w, "21").getLabel());
			choose(entry(field(h.console, "mappingMenu"), Locale.GERMANY));
			h.waitDevice("pair softkbd_mapping de_DE");
			assertEquals("Z", key(w, "21").getLabel());
			assertNull(key(w, "86"));
			device("layout pc105");
			waitFor(() -> key(w, "86") != null && "> <".equals(key(w, "86").getLabel()));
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
			Step typeZ = () -> onEdt(() -> {
				for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED })
					v.dispatchEvent(new KeyEvent(v, id, System.currentTimeMillis(), 0, KeyEvent.VK_Z, 'z'));
			});
			typeZ.run();
			h.waitDevice("key 44 release");
			choose(entry(field(h.console, "localKbdMenuItem"), Locale.GERMANY));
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
			blankAndAwaitRedraw(h, () -> choose(field(h.console, "refreshVideoItem")));
			h.waitDevice("refresh video");
		} finally {
			h.close();
		}
	}
}
