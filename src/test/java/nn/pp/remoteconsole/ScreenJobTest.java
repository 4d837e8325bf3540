package nn.pp.remoteconsole;

import static nn.pp.remoteconsole.ConsoleHarness.*;
import static org.junit.Assert.*;

import java.awt.Dimension;

import org.junit.Test;

/** Job 2: the remote screen. */
public class ScreenJobTest {
	/** Waits until the viewer's picture shows the colour at x, y. */
	static void waitPixel(ConsoleHarness h, int x, int y, int rgb) throws InterruptedException {
		waitFor(() -> pixel(h, x, y) == rgb);
	}

	@Test
	public void pictureFollowsDesktopSizeAndPixelFormat() throws Exception {
		ConsoleHarness h = ConsoleHarness.start().connected();
		try {
			ConsolePanel v = h.console.viewer;
			// The device's colour bars: white, yellow, cyan, green, magenta, red, blue, black.
			waitPixel(h, 10, 10, 0xffffff);
			waitPixel(h, 150, 300, 0xffff00);
			waitPixel(h, 650, 200, 0x0000ff);
			Dimension d = new Dimension(800, 600);
			assertEquals(d, v.remoteSize);
			assertEquals(d, ((Renderer) v.renderer).size);
			assertEquals(d, v.getPreferredSize());

			// The brightest grey step, only in the larger picture.
			device("size 1024 768");
			waitFor(() -> v.remoteSize.width == 1024 && pixel(h, 1000, 450) == 0xffffff);
			d = new Dimension(1024, 768);
			assertEquals(d, v.remoteSize);
			assertEquals(d, v.getPreferredSize());

			device("format 8");
			waitFor(() -> v.renderer instanceof J11ByteColorRFBRenderer);
			waitPixel(h, 850, 10, 0x0000ff);
			waitPixel(h, 150, 300, 0xffff00);
			assertEquals(d, ((Renderer) v.renderer).size);
		} finally {
			h.close();
		}
	}
}
