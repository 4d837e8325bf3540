package nn.pp.remoteconsole;

import static nn.pp.remoteconsole.ConsoleHarness.*;
import static org.junit.Assert.*;

import java.awt.Label;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

import nn.pp.rckbd.KeyEventHandler;

/** Jobs 17 to 19: statistics, chat and the device's messages, each through a running console. */
public class SessionJobTest {

	/** Job 17: the rates text is set again and again; an update held up is refreshed part way. */
	@Test
	public void statisticsStayCurrentAndLongUpdateIsRefreshedPartWay() throws Exception {
		ConsoleHarness h = ConsoleHarness.start();
		try {
			h.connected();
			Label stats = (Label) field(h.console, "statsLabel");
			String rates = "Fps: \\d+ In: \\d+ KB/s Out: \\S+ KB/s";
			// One update a second flows: each period shows it, rounded, never as 0.
			for (int i = 0; i < 4; i++) {
				onEdt(() -> stats.setText(""));
				waitFor(() -> stats.getText().matches(rates));
				assertFalse(stats.getText(), stats.getText().startsWith("Fps: 0 "));
			}
			// The handler sets this label inside an update (InputRouter.countFrame): holding its
			// lock keeps one update open past the MessageWriter interval.
			ConsoleConnection c = h.console.connection;
			synchronized (stats) {
				waitFor(() -> c.refreshRequested);
			}
			waitFor(() -> !c.refreshRequested);
		} finally {
			h.close();
		}
	}

	/** Job 18: the Chat Window item opens it; a device line shows there; a line entered there reaches the device. */
	@Test
	public void chatLinesBothWays() throws Exception {
		ConsoleHarness h = ConsoleHarness.start();
		try {
			h.connected();
			Window chat = ((ClientSettings) field(h.console, "clientSettings")).getWindow();
			choose(field(h.console, "chatItem"));
			waitFor(chat::isShowing);
			device("chat hello from the device");
			TextArea lines = (TextArea) find(chat, c -> c.getClass() == TextArea.class);
			waitFor(() -> lines.getText().contains("hello from the device"));
			TextField input = (TextField) find(chat, c -> c.getClass() == TextField.class);
			enter(input, "hi device");
			h.waitDevice("chat \"hi device\"");
			waitFor(() -> lines.getText().contains("admin: hi device") && input.getText().isEmpty());
			// Once the session has ended, a line stays in the field and the log says why.
			device("error 1");
			h.waitLog("terminated");
			enter(input, "too late");
			h.waitLog("Chat: not connected");
			assertEquals("too late", input.getText());
		} finally {
			h.close();
		}
	}

	/**
	 * Job 19: bell, OSD on and off, session name, notification, layout, ping, bandwidth, and an
	 * error code that ends the session.
	 */
	@Test
	public void deviceMessages() throws Exception {
		ConsoleHarness h = ConsoleHarness.start();
		try {
			h.connected();
			String tag = h.waitDevice("\\[\\d+\\] authenticated").split(" ")[0];
			device("bell");
			device("osd on Remote is busy");
			waitFor(() -> osdPixel(h) == 0xffff00);
			device("osd off");
			waitFor(() -> osdPixel(h) != 0xffff00);
			device("name Session nineteen");
			h.waitLog("\nSession nineteen");
			device("notify 2");
			h.waitLog("SAS Error: ");
			KeyEventHandler keys = (KeyEventHandler) field(h.console, "keyEventHandler");
			device("layout jp106");
			waitFor(() -> keys.getActualLayout().getName().equals("jp106"));
			device("ping 5");
			h.waitDevice("ping answer 0 after");
			device("bandwidth 20000");
			h.waitDevice("(?s)stats report 1\n.*stats report 2: 20000 bytes in \\d+ ms");
			device("error 3");
			h.waitLog("RFB: terminated\\W+" + RfbProtocol.securityErrorMessage(3));
			h.waitDevice("\\Q" + tag + "\\E (console closed the connection|connection ended)");
			waitFor(() -> !h.console.optionsLabel.isEnabled() && !h.console.connection.isAlive());
		} finally {
			h.close();
		}
	}

	/** The colour in the middle of the viewer's top rows, where the OSD box is drawn. */
	private static int osdPixel(ConsoleHarness h) {
		BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		try {
			onEdt(() -> h.console.viewer.paint(img.getGraphics()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return img.getRGB(400, 10) & 0xffffff;
	}

	/** Enters a line in the chat input field. */
	private static void enter(TextField input, String line) throws Exception {
		onEdt(() -> {
			input.setText(line);
			input.dispatchEvent(new ActionEvent(input, ActionEvent.ACTION_PERFORMED, line));
		});
	}
}
