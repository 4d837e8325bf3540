package nn.pp.remoteconsole;

import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * Test helper: one stand-in device per test run, started as the README starts it (its main, users
 * admin:secret and sid:none, its standard input a pipe), and consoles started through Main.main
 * against it. Everything printed to System.out is kept, so a test waits for the device's lines.
 * Also the helpers the tests share: reading fields, choosing menu items, clicks and key events.
 */
public class ConsoleHarness {
	static final int TIMEOUT = 15000;
	static int port;
	static PrintStream deviceInput;
	static final StringBuffer printed = new StringBuffer();

	/** The frame and the console panel of the console started last. */
	RemoteConsoleFrame frame;
	DisplayHandlerBase console;
	/** Where the device's output stood when this console started. */
	int mark;

	/** Starts the device once and a console with Main's defaults over the given arguments. */
	static synchronized ConsoleHarness start(String... args) throws Exception {
		if (deviceInput == null)
			startDevice();
		ConsoleHarness h = new ConsoleHarness();
		h.mark = printed.length();
		List<Frame> before = List.of(Frame.getFrames());
		List<String> all = new ArrayList<String>(List.of("host=127.0.0.1", "port=" + port,
			"user=admin", "password=secret"));
		all.addAll(List.of(args));
		Main.main(all.toArray(new String[0]));
		for (Frame f : Frame.getFrames())
			if (f instanceof RemoteConsoleFrame && !before.contains(f))
				h.frame = (RemoteConsoleFrame) f;
		h.console = (DisplayHandlerBase) field(h.frame, "console");
		return h;
	}

	private static void startDevice() throws Exception {
		// The device's main asks for a headless AWT; the console, in the same VM, needs the screen.
		java.awt.GraphicsEnvironment.isHeadless();
		final PrintStream original = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				printed.append((char) b);
				original.write(b);
			}
		}, true));
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		PipedInputStream pipe = new PipedInputStream();
		deviceInput = new PrintStream(new PipedOutputStream(pipe), true);
		System.setIn(pipe);
		Thread t = new Thread(() -> {
			try {
				standin.KvmDevice.main(new String[] { "" + port, "admin:secret", "sid:none" });
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		waitFor(() -> printed.indexOf("listening on 127.0.0.1:" + port) >= 0);
	}

	/** Sends one line to the device's standard input. */
	static void device(String line) {
		deviceInput.println(line);
	}

	/** Waits for a device line (after this console started) matching the regex; returns group 0. */
	String waitDevice(String regex) throws InterruptedException {
		Pattern p = Pattern.compile(regex);
		return waitFor(() -> {
			Matcher m = p.matcher(printed.substring(mark));
			return m.find() ? m.group() : null;
		});
	}

	/** Forgets the device's output so far, so the next wait sees only what follows. */
	void skipDevice() {
		mark = printed.length();
	}

	/** The whole text of the console's log. */
	String log() {
		TextArea area = (TextArea) field(console.logPanel.logBuffer, "textArea");
		String[] text = new String[1];
		// Read on the event thread, as the log window itself does, not beside the writing thread.
		try {
			onEdt(() -> text[0] = area.getText());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return text[0];
	}

	/** Waits until the console's log matches the regex; returns group 0. */
	String waitLog(String regex) throws InterruptedException {
		Pattern p = Pattern.compile(regex);
		return waitFor(() -> {
			Matcher m = p.matcher(log());
			return m.find() ? m.group() : null;
		});
	}

	/** Waits until the console has logged in and received its first picture. */
	ConsoleHarness connected() throws InterruptedException {
		waitDevice("encodings: ");
		waitLog("Desktop size is");
		return this;
	}

	/** Runs the action on the AWT event thread and waits for it. */
	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Closes the console window as the user does. */
	void close() {
		if (frame != null)
			frame.closeWindow();
	}

	/** Polls until the probe gives a value other than null or false, failing after TIMEOUT. */
	static <T> T waitFor(Supplier<T> probe) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		for (;;) {
			T v = probe.get();
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(50);
		}
	}

	/** A field of the object or its superclasses, private ones too. */
	static Object field(Object o, String name) {
		for (Class<?> c = o.getClass();; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw new AssertionError(e);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
	}

	/**
	 * Chooses a menu item or button as the user does: an enabled check item flips and fires, other
	 * items and buttons act with their command.
	 */
	static void choose(Object item) throws Exception {
		if (item instanceof MenuItem)
			assertTrue(((MenuItem) item).getLabel() + " enabled", ((MenuItem) item).isEnabled());
		onEdt(() -> {
			if (item instanceof CheckboxMenuItem) {
				CheckboxMenuItem c = (CheckboxMenuItem) item;
				c.setState(!c.getState());
				c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c.getLabel(),
					c.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
			} else if (item instanceof MenuItem)
				((MenuItem) item).dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED,
					((MenuItem) item).getActionCommand()));
			else
				((Button) item).dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED,
					((Button) item).getActionCommand()));
		});
	}

	/** The entry of a menu with the label or value. */
	static MenuItem entry(Object menu, Object key) {
		Menu m = (Menu) menu;
		for (int i = 0; i < m.getItemCount(); i++) {
			MenuItem e = m.getItem(i);
			if (key.equals(e.getLabel()) || e instanceof ValueMenuItem && key.equals(((ValueMenuItem) e).value))
				return e;
		}
		throw new AssertionError("no entry " + key);
	}

	/** The first component inside the container, depth first, that passes the test. */
	static Component find(Container c, Predicate<Component> test) {
		for (Component child : c.getComponents()) {
			Component f = test.test(child) ? child : child instanceof Container ? find((Container) child, test) : null;
			if (f != null)
				return f;
		}
		return null;
	}

	/** Hands events to the viewer on the event thread, as AWT does. */
	static void post(ConsoleHarness h, AWTEvent... events) throws Exception {
		onEdt(() -> {
			for (AWTEvent e : events)
				h.console.viewer.processEvent(e);
		});
	}

	/** Key events of the viewer: presses for positive codes, releases for negative ones. */
	static AWTEvent[] keys(ConsoleHarness h, int... codes) {
		AWTEvent[] e = new AWTEvent[codes.length];
		for (int i = 0; i < codes.length; i++)
			e[i] = new KeyEvent(h.console.viewer, codes[i] > 0 ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED,
				System.currentTimeMillis(), 0, Math.abs(codes[i]), KeyEvent.CHAR_UNDEFINED);
		return e;
	}

	/** A mouse event at x, y of the component; button 0 is none, others hold the left button down. */
	static MouseEvent mouse(Component c, int id, int x, int y, int button) {
		Point s = c.getLocationOnScreen();
		return new MouseEvent(c, id, System.currentTimeMillis(), button == 0 ? 0 : InputEvent.BUTTON1_DOWN_MASK,
			x, y, s.x + x, s.y + y, 1, false, button);
	}

	/** Clicks a component with the left button. */
	static void click(Component c) throws Exception {
		onEdt(() -> {
			c.dispatchEvent(mouse(c, MouseEvent.MOUSE_PRESSED, 5, 5, 1));
			c.dispatchEvent(mouse(c, MouseEvent.MOUSE_RELEASED, 5, 5, 1));
			c.dispatchEvent(mouse(c, MouseEvent.MOUSE_CLICKED, 5, 5, 1));
		});
	}

	/** The pixel of the picture the viewer paints, 0xRRGGBB; -1 while there is none. */
	static int pixel(ConsoleHarness h, int x, int y) {
		Renderer r = (Renderer) h.console.viewer.renderer;
		int[] p = r.pixels;
		return p == null || y * r.stride + x >= p.length ? -1 : p[y * r.stride + x] & 0xffffff;
	}
}
