package nn.pp.remoteconsole;

import static java.awt.event.KeyEvent.*;
import static nn.pp.remoteconsole.ConsoleHarness.*;
import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.CheckboxMenuItem;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Scrollbar;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Jobs 7, 8 and 25: scaling and full screen, video settings, readability filter. */
public class ViewJobTest {
	/** Waits until the screen shows the colour at x, y of the viewer. */
	static void waitScreen(ConsolePanel v, int x, int y, int rgb) throws Exception {
		Robot r = new Robot();
		waitFor(() -> {
			Point p = v.getLocationOnScreen();
			return (r.getPixelColor(p.x + x, p.y + y).getRGB() & 0xffffff) == rgb;
		});
	}

	@Test
	public void scalingAndFullScreenChangeTheView() throws Exception {
		ConsoleHarness h = ConsoleHarness.start().connected();
		try {
			ConsolePanel v = h.console.viewer;
			waitScreen(v, 150, 300, 0xffff00);
			choose(field(h.console, "scale25Item"));
			assertEquals(new Dimension(200, 150), v.getPreferredSize());
			choose(field(h.console, "scale50Item"));
			assertEquals(new Dimension(400, 300), v.getPreferredSize());
			waitScreen(v, 75, 150, 0xffff00);
			waitScreen(v, 325, 100, 0x0000ff);
			// A new desktop size keeps the scale; the screen (Xvfb's) has one mode, the full-screen one.
			device("size 1280 1024");
			waitFor(() -> v.getPreferredSize().equals(new Dimension(640, 512)));
			h.waitLog("Desktop size is 1280 x 1024");

			choose(field(h.console, "scaleFitItem"));
			onEdt(() -> h.frame.setSize(500, 400));
			waitFor(() -> {
				Dimension d = h.console.getViewportSize();
				return d.width <= 500 && d.height < 400 && d.equals(v.displaySize);
			});
			choose(field(h.console, "scale100Item"));
			assertEquals(new Dimension(1280, 1024), v.getPreferredSize());

			// The full-screen hotkey, Alt+F11, on and off.
			AWTEvent[] hotkey = keys(h, VK_ALT, VK_F11, -VK_F11, -VK_ALT);
			post(h, hotkey);
			assertSame(h.console.fullScreenFrame, v.getParent());
			assertTrue(h.console.fullScreenOn && h.console.fullScreenFrame.isShowing());
			post(h, hotkey);
			assertFalse(h.console.fullScreenOn || h.console.fullScreenFrame.isDisplayable());
			assertTrue(h.frame.isShowing() && v.isShowing());
			// Scaled to fit, the viewer goes back beside the toolbars, not into the scroll pane.
			choose(field(h.console, "scaleFitItem"));
			post(h, hotkey);
			post(h, hotkey);
			assertSame(h.console, v.getParent());
			assertTrue(v.isShowing());
			// A desktop size the screen has no mode for: full screen keeps the screen's mode.
			device("size 800 600");
			waitFor(() -> v.remoteSize.equals(new Dimension(800, 600)));
			post(h, hotkey);
			assertTrue(h.console.fullScreenOn && h.console.fullScreenFrame.isShowing());
			h.waitLog("Full screen: ");
			post(h, hotkey);
			assertFalse(h.console.fullScreenOn);
			assertTrue(h.frame.isShowing() && v.isShowing());
		} finally {
			h.close();
		}
	}

	@Test
	public void videoSettingsShowAndSendTheDeviceValues() throws Exception {
		ConsoleHarness h = ConsoleHarness.start().connected();
		try {
			CheckboxMenuItem item = (CheckboxMenuItem) field(h.console, "videoSettingsItem");
			choose(item);
			h.waitDevice("video settings opened");
			VideoSettingsDialog d = (VideoSettingsDialog) field(h.console, "videoSettingsDialog");
			Scrollbar brightness = slider(d, 0), clock = slider(d, 4);
			waitFor(() -> d.statusLabel.getText().equals("800x600 60Hz"));
			assertEquals(64, brightness.getValue());
			assertEquals(1344, clock.getValue());
			assertTrue(d.dialog.isShowing() && brightness.isEnabled() && clock.isEnabled());

			slide(brightness, 70);
			h.waitDevice("video brightness = 70");
			click(d.saveButton);
			h.waitDevice("video save");
			slide(brightness, 90);
			h.waitDevice("video brightness = 90");
			click(d.undoButton);
			h.waitDevice("video undo");
			waitFor(() -> brightness.getValue() == 70);

			Window w = d.dialog;
			onEdt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
			h.waitDevice("video settings closed");
			assertFalse(w.isShowing() || item.getState());
			// A width of four digits shows without a grouping separator.
			device("size 1024 768");
			h.waitLog("Desktop size is 1024 x 768");
			choose(item);
			waitFor(() -> d.statusLabel.getText().equals("1024x768 60Hz"));
		} finally {
			h.close();
		}
	}

	@Test
	public void videoLevelOneLeavesClockAndPhaseDisabled() throws Exception {
		ConsoleHarness h = ConsoleHarness.start("videoLevel=1").connected();
		try {
			choose(field(h.console, "videoSettingsItem"));
			VideoSettingsDialog d = (VideoSettingsDialog) field(h.console, "videoSettingsDialog");
			waitFor(() -> slider(d, 0).getValue() == 64);
			assertTrue(slider(d, 0).isEnabled() && slider(d, 6).isEnabled() && d.saveButton.isEnabled());
			assertFalse(slider(d, 4).isEnabled() || slider(d, 5).isEnabled());
		} finally {
			h.close();
		}
	}

	/** Job 25: at 50%, the Readability Filter item switches between nearest pixels and smoothing. */
	@Test
	public void readabilityFilterSmoothsTheScaledPicture() throws Exception {
		ConsoleHarness h = ConsoleHarness.start().connected();
		try {
			waitFor(() -> pixel(h, 150, 300) == 0xffff00);
			choose(field(h.console, "scale50Item"));
			int sharp = colours(h.console.viewer);
			choose(field(h.console, "readabilityItem"));
			assertTrue(colours(h.console.viewer) > sharp);
			choose(field(h.console, "readabilityItem"));
			assertEquals(sharp, colours(h.console.viewer));
		} finally {
			h.close();
		}
	}

	/** How many colours the device's text rows take in the viewer's picture at 50%. */
	static int colours(ConsolePanel v) throws Exception {
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		onEdt(() -> v.paint(img.getGraphics()));
		Set<Integer> seen = new HashSet<Integer>();
		for (int x = 0; x < 300; x++)
			for (int y = 200; y < 230; y++)
				seen.add(img.getRGB(x, y));
		return seen.size();
	}

	/** The slider of the dialog's control number i. */
	static Scrollbar slider(VideoSettingsDialog d, int i) {
		return (Scrollbar) field(d.controls.get(i), "slider");
	}

	/** Moves a slider as the user drags it. */
	static void slide(Scrollbar s, int value) throws Exception {
		onEdt(() -> {
			s.setValue(value);
			s.dispatchEvent(new AdjustmentEvent(s, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
		});
	}
}
