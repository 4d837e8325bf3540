package nn.pp.remoteconsole;

import static nn.pp.remoteconsole.ConsoleHarness.*;
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Container;
import java.awt.TextArea;
import java.awt.event.MouseEvent;

import org.junit.Test;

/** Jobs 13, 15 and 16: key menus and status bar, exclusive access and link icons, the log. */
public class KeysAndStatusJobTest {
	/** Ctrl+Alt+Delete: pressed in order, released in reverse. */
	static final String CAD = String.join("[\\s\\S]*?", "key 29 press", "key 56 press", "key 94 press",
		"key 94 release", "key 56 release", "key 29 release");

	/** Job 13: KVM and Hotkeys entries of Options and the status bar buttons send their keys. */
	@Test
	public void keyMenusAndStatusBarSendKeys() throws Exception {
		ConsoleHarness h = ConsoleHarness.start();
		try {
			h.connected();
			Object options = field(h.console, "optionsMenu");
			choose(entry(entry(options, "KVM keys"), "KVM port 2"));
			h.waitDevice("KVM port 2\\)");
			choose(entry(entry(options, "Hotkeys"), "Ctrl+Alt+Delete"));
			h.waitDevice(CAD);
			h.skipDevice();
			Container bar = (Container) field(h.console, "statusBar");
			choose(find(bar, b -> "Ctrl+Alt+Delete".equals(((Button) b).getLabel())));
			h.waitDevice(CAD);
		} finally {
			h.close();
		}
	}

	/** The picture the icon button shows. */
	static Object icon(ConsoleHarness h, String button) {
		return field(field(h.console, button), "index");
	}

	/** Waits until the icon shows the picture. */
	static void waitIcon(ConsoleHarness h, String button, int index) throws Exception {
		waitFor(() -> icon(h, button).equals(index));
	}

	/** Job 15: Exclusive Access is sent; the device's commands change the share and signal icons. */
	@Test
	public void exclusiveAccessUsersAndLink() throws Exception {
		ConsoleHarness h = ConsoleHarness.start();
		try {
			h.connected();
			Object exclusive = field(h.console, "exclusiveItem");
			choose(exclusive);
			h.waitDevice("pair exclusive on");
			choose(exclusive);
			h.waitDevice("pair exclusive off");
			assertEquals(0, icon(h, "shareButton"));
			device("cmd exclusive_mode active");
			waitIcon(h, "shareButton", 2);
			device("cmd exclusive_mode off");
			device("cmd rc_users 2");
			waitIcon(h, "shareButton", 1);
			device("cmd wlan_quality 50");
			waitIcon(h, "signalButton", 3);
			WrappedTextArea text = (WrappedTextArea) field(h.console, "linkStatusText");
			waitFor(() -> text.words.toString().equals("[WLAN, link, quality:, 50%]"));
		} finally {
			h.close();
		}
	}

	/** Job 16: the last output line shows under the screen; a double click opens the whole log. */
	@Test
	public void lastLineShownAndLogOpens() throws Exception {
		ConsoleHarness h = ConsoleHarness.start();
		try {
			h.connected();
			LogPanel panel = h.console.logPanel;
			device("name Session of tb");
			waitFor(() -> panel.label.getText().equals("Session of tb"));
			onEdt(() -> panel.label.dispatchEvent(new MouseEvent(panel.label,
				MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false)));
			waitFor(() -> panel.logBuffer.isShowing());
			TextArea text = (TextArea) field(panel.logBuffer, "textArea");
			assertTrue(text.getText().contains("Desktop size is"));
			assertEquals(text.getText().length(), text.getCaretPosition());
		} finally {
			h.close();
		}
	}
}
