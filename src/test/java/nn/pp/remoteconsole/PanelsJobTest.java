package nn.pp.remoteconsole;

import static nn.pp.remoteconsole.ConsoleHarness.*;
import static org.junit.Assert.*;

import java.awt.AWTException;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.regex.Pattern;

import org.junit.Test;

/** Jobs 20 to 24: replay and option bar, drive redirection, view only, close, monitor only. */
public class PanelsJobTest {

	/** Job 20: replay requests; device events reach the option bar, whose buttons reach the device. */
	@Test
	public void replayAndOptionBar() throws Exception {
		ConsoleHarness h = ConsoleHarness.start("replayOffset=30");
		try {
			h.connected();
			h.waitDevice("replay start at offset 30");
			Display bar = h.console.display;
			assertTrue(bar.isShowing());
			TextArea text = (TextArea) find(bar, c -> c.getClass() == TextArea.class);
			device("times 90");
			device("timestamp");
			device("srvmsg 5");
			device("srvmsg 1");
			device("forensic key 30");
			Pattern shown = Pattern.compile("(Session [^\n]*\n){4}Timestamp: .*\nServer message 1\nStats 10 ");
			waitFor(() -> shown.matcher(text.getText()).find());
			assertFalse(text.getText().contains("Server message 5"));
			press(bar, "Full update");
			h.waitDevice("request full update");
			press(bar, "Command");
			h.waitDevice("command 0");
			// The date is sent at once, not with the next update request: one update is held open.
			ConsoleConnection c = h.console.connection;
			synchronized (field(h.console, "statsLabel")) {
				waitFor(() -> c.refreshRequested);
				press(bar, "Date");
				h.waitDevice("date command ");
			}
		} finally {
			h.close();
		}
		h = ConsoleHarness.start("replayPosition=5", "replayStart=2024-01-02 03:04:05",
			"replayEnd=2024-01-02 04:05:06");
		try {
			h.waitDevice("replay position 5\n.*replay range .* 03:04:05 .* to .* 04:05:06 ");
		} finally {
			h.close();
		}
		// A range without a position is refused before anything is sent.
		h = ConsoleHarness.start("replayStart=2024-01-02 03:04:05", "replayEnd=2024-01-02 04:05:06");
		try {
			h.waitLog("unable to connect! No replay parameters found!");
		} finally {
			h.close();
		}
	}

	/** Job 21: the side-bar button shows the drive redirection panel in the window and hides it. */
	@Test
	public void sideBarButtonShowsAndHidesRedirectionPanel() throws Exception {
		ConsoleHarness h = ConsoleHarness.start();
		try {
			h.connected();
			Component panel = (Component) field(h.frame, "drvRedirPanel");
			assertFalse(panel.isShowing());
			click(h.console.auxButton);
			waitFor(() -> panel.getParent() == h.frame && panel.isShowing());
			click(h.console.auxButton);
			waitFor(() -> panel.getParent() == null && !panel.isShowing());
		} finally {
			h.close();
		}
	}

	/** Job 22: view only sends no key or pointer input, and the mode icon shows picture 5. */
	@Test
	public void viewOnlySendsNoInput() throws Exception {
		ConsoleHarness h = ConsoleHarness.start("viewOnly=true");
		try {
			h.connected();
			assertEquals(5, field(field(h.console, "modeButton"), "index"));
			ConsolePanel v = h.console.viewer;
			onEdt(() -> {
				for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED })
					v.dispatchEvent(new KeyEvent(v, id, 0, 0, KeyEvent.VK_A, 'a'));
				for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
					v.dispatchEvent(new MouseEvent(v, id, 0, 0, 50, 60, 1, false, MouseEvent.BUTTON1));
			});
			device("ping 1");
			String seen = h.waitDevice("(?s).*ping answer");
			assertFalse(seen.matches("(?s).*\\] (key|pointer) .*"));
		} finally {
			h.close();
		}
	}

	/** Job 24: started view only, Options > Monitor Only gives control back and takes it again. */
	@Test
	public void monitorOnlyItemSwitchesViewOnly() throws Exception {
		ConsoleHarness h = ConsoleHarness.start("viewOnly=true");
		try {
			h.connected();
			CheckboxMenuItem item = (CheckboxMenuItem) field(h.console, "monitorOnlyItem");
			assertTrue(item.getState());
			choose(item);
			assertEquals(4, field(field(h.console, "modeButton"), "index"));
			post(h, keys(h, KeyEvent.VK_A, -KeyEvent.VK_A));
			h.waitDevice("key 30 press[\\s\\S]*key 30 release");
			Color enabledLook = look(h.console.syncButton);
			choose(item);
			assertEquals(5, field(field(h.console, "modeButton"), "index"));
			// The Sync button, disabled in view only, is drawn greyed at once.
			waitFor(() -> !look(h.console.syncButton).equals(enabledLook));
			h.skipDevice();
			post(h, keys(h, KeyEvent.VK_B, -KeyEvent.VK_B));
			device("ping 1");
			assertFalse(h.waitDevice("(?s).*ping answer").contains("key 48"));
		} finally {
			h.close();
		}
	}

	/** Job 23: closing the window ends the session and closes the dialogs and panels. */
	@Test
	public void closingTheWindowShutsEverythingDown() throws Exception {
		ConsoleHarness h = ConsoleHarness.start("plain=true");
		try {
			h.connected();
			String tag = h.waitDevice("\\[\\d+\\] authenticated").split(" ")[0];
			VideoSettingsDialog video = (VideoSettingsDialog) field(h.console, "videoSettingsDialog");
			Window chat = ((ClientSettings) field(h.console, "clientSettings")).getWindow();
			Container redir = (Container) field(h.frame, "drvRedirPanel");
			Display bar = h.console.display;
			onEdt(() -> {
				video.setVisible(true);
				chat.setVisible(true);
			});
			click(h.console.auxButton);
			waitFor(() -> redir.isShowing() && bar.isShowing() && chat.isShowing() && video.getDialog().isShowing());
			onEdt(() -> h.frame.dispatchEvent(new WindowEvent(h.frame, WindowEvent.WINDOW_CLOSING)));
			h.waitDevice("\\Q" + tag + "\\E (console closed the connection|connection ended)");
			waitFor(() -> !h.console.connection.isAlive());
			assertFalse(h.frame.isDisplayable());
			assertFalse(chat.isDisplayable());
			assertFalse(video.getDialog().isDisplayable());
			assertEquals(0, redir.getComponentCount());
			assertFalse(bar.isVisible());
			// The session thread ended through onDisconnected and cleanup.
			assertFalse(h.console.optionsLabel.isEnabled());
			assertNull(((Renderer) h.console.viewer.renderer).pixels);
		} finally {
			h.close();
		}
	}

	/** The colour the screen shows inside the button's picture. */
	static Color look(Component c) {
		Point p = c.getLocationOnScreen();
		try {
			return new Robot().getPixelColor(p.x + 5, p.y + c.getHeight() / 2);
		} catch (AWTException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses the option bar's button with the label. */
	private static void press(Container bar, String label) throws Exception {
		Container buttons = (Container) bar.getComponent(1);
		choose(find(buttons, c -> c instanceof Button && ((Button) c).getLabel().equals(label)));
	}
}
