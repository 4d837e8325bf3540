package nn.pp.remoteconsole;

import java.awt.Frame;
import java.awt.TextArea;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * Test helper: one stand-in device per test run, started as the README starts it (its main, users
 * admin:secret and sid:none, its standard input a pipe), and consoles started through Main.main
 * against it. Everything printed to System.out is kept, so a test waits for the device's lines.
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
		Field c = RemoteConsoleFrame.class.getDeclaredField("console");
		c.setAccessible(true);
		h.console = (DisplayHandlerBase) c.get(h.frame);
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
		waitFor(() -> printed.indexOf("listening on 127.0.0.1:" + port) >= 0 ? "" : null);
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
	String log() throws Exception {
		Field f = LogFrame.class.getDeclaredField("textArea");
		f.setAccessible(true);
		return ((TextArea) f.get(console.consolePanel.logBuffer)).getText();
	}

	/** Waits until the console's log matches the regex; returns group 0. */
	String waitLog(String regex) throws InterruptedException {
		Pattern p = Pattern.compile(regex);
		return waitFor(() -> {
			try {
				Matcher m = p.matcher(log());
				return m.find() ? m.group() : null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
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

	interface Probe {
		String get();
	}

	/** Polls until the probe gives a value, failing after TIMEOUT. */
	static String waitFor(Probe probe) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		for (;;) {
			String v = probe.get();
			if (v != null)
				return v;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(50);
		}
	}
}
