package nn.pp.remoteconsole;

import static nn.pp.remoteconsole.ConsoleHarness.device;
import static nn.pp.remoteconsole.ConsoleHarness.onEdt;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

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
			until(() -> stats.getText().matches(rates));
			onEdt(() -> stats.setText(""));
			until(() -> stats.getText().matches(rates));
			// The handler sets this label inside an update (InputRouter.prepare): holding its
			// lock keeps one update open past the MessageWriter interval.
			ConsoleConnection c = h.console.connection;
			synchronized (stats) {
				until(() -> c.quitRequested);
			}
			until(() -> !c.quitRequested);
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
			InputJobTest.choose(field(h.console, "chatItem"));
			until(chat::isShowing);
			device("chat hello from the device");
			TextArea lines = find(chat, TextArea.class);
			until(() -> lines.getText().contains("hello from the device"));
			TextField input = find(chat, TextField.class);
			onEdt(() -> {
				input.setText("hi device");
				input.dispatchEvent(new ActionEvent(input, ActionEvent.ACTION_PERFORMED, "hi device"));
			});
			h.waitDevice("chat \"hi device\"");
			until(() -> lines.getText().contains("admin: hi device") && input.getText().isEmpty());
			// Once the session has ended, a line stays in the field and the log says why.
			device("error 1");
			h.waitLog("terminated");
			onEdt(() -> {
				input.setText("too late");
				input.dispatchEvent(new ActionEvent(input, ActionEvent.ACTION_PERFORMED, "too late"));
			});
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
			until(() -> osdPixel(h) == 0xffff00);
			device("osd off");
			until(() -> osdPixel(h) != 0xffff00);
			device("name Session nineteen");
			h.waitLog("\nSession nineteen");
			device("notify 2");
			h.waitLog("SAS Error: ");
			KeyEventHandler keys = (KeyEventHandler) field(h.console, "keyEventHandler");
			device("layout jp106");
			until(() -> keys.getActualLayout().getName().equals("jp106"));
			device("ping 5");
			h.waitDevice("ping answer 0 after");
			device("bandwidth 20000");
			h.waitDevice("(?s)stats report 1\n.*stats report 2: 20000 bytes in \\d+ ms");
			device("error 3");
			h.waitLog("RFB: terminated\\W+" + RfbProtocol.securityErrorMessage(3));
			h.waitDevice("\\Q" + tag + "\\E (console closed the connection|connection ended)");
			until(() -> !h.console.optionsLabel.isEnabled() && !h.console.connection.isAlive());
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

	static void until(BooleanSupplier condition) throws InterruptedException {
		ConsoleHarness.waitFor(() -> condition.getAsBoolean() ? "" : null);
	}

	/** A field of any class up the object's hierarchy, private or not. */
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

	/** The first component of the exact type inside the container. */
	static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (child.getClass() == type)
				return type.cast(child);
			T t = child instanceof Container ? find((Container) child, type) : null;
			if (t != null)
				return t;
		}
		return null;
	}
}
