package nn.pp.remoteconsole;

import static nn.pp.remoteconsole.MenuJobTest.*;
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Menu;
import java.awt.PopupMenu;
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
			PopupMenu options = (PopupMenu) field(h, "optionsMenu");
			click(entry((Menu) entry(options, "KVM keys"), "KVM port 2"));
			h.waitDevice("KVM port 2\\)");
			click(entry((Menu) entry(options, "Hotkeys"), "Ctrl+Alt+Delete"));
			h.waitDevice(CAD);
			h.skipDevice();
			for (Component b : ((Container) field(h, "statusBar")).getComponents())
				if ("Ctrl+Alt+Delete".equals(((Button) b).getLabel()))
					click(b);
			h.waitDevice(CAD);
		} finally {
			h.close();
		}
	}

	static Object icon(ConsoleHarness h, String button) throws Exception {
		return field(field(h, button), IconButton.class, "index");
	}

	/** Waits until the icon shows the picture. */
	static void waitIcon(ConsoleHarness h, String button, int index) throws Exception {
		ConsoleHarness.waitFor(() -> {
			try {
				return icon(h, button).equals(index) ? "" : null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Job 15: Exclusive Access is sent; the device's commands change the share and signal icons. */
	@Test
	public void exclusiveAccessUsersAndLink() throws Exception {
		ConsoleHarness h = ConsoleHarness.start();
		try {
			h.connected();
			java.awt.MenuItem exclusive = (java.awt.MenuItem) field(h, "exclusiveItem");
			check(exclusive, true);
			h.waitDevice("pair exclusive on");
			check(exclusive, false);
			h.waitDevice("pair exclusive off");
			assertEquals(0, icon(h, "shareButton"));
			ConsoleHarness.device("cmd exclusive_mode active");
			waitIcon(h, "shareButton", 2);
			ConsoleHarness.device("cmd exclusive_mode off");
			ConsoleHarness.device("cmd rc_users 2");
			waitIcon(h, "shareButton", 1);
			ConsoleHarness.device("cmd wlan_quality 50");
			waitIcon(h, "signalButton", 3);
			assertEquals("[WLAN, link, quality:, 50%]",
				((WrappedTextArea) field(h, "linkStatusText")).words.toString());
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
			ConsolePanel2 panel = h.console.consolePanel;
			ConsoleHarness.device("name Session of tb");
			ConsoleHarness.waitFor(() -> panel.label.getText().equals("Session of tb") ? "" : null);
			ConsoleHarness.onEdt(() -> panel.label.dispatchEvent(new MouseEvent(panel.label,
				MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false)));
			ConsoleHarness.waitFor(() -> panel.logBuffer.isShowing() ? "" : null);
			TextArea text = (TextArea) field(panel.logBuffer, LogFrame.class, "textArea");
			assertTrue(text.getText().contains("Desktop size is"));
			assertEquals(text.getText().length(), text.getCaretPosition());
		} finally {
			h.close();
		}
	}
}
