package nn.pp.remoteconsole;

import static org.junit.Assert.*;

import java.awt.Dimension;

import org.junit.Test;

/** Job 2: the remote screen. */
public class ScreenJobTest {
	/** The pixel of the picture the viewer paints, 0xRRGGBB; -1 while there is none. */
	static int pixel(ConsoleHarness h, int x, int y) {
		Renderer r = (Renderer) h.console.viewer.renderer;
		int[] p = r.pixels;
		return p == null || y * r.stride + x >= p.length ? -1 : p[y * r.stride + x] & 0xffffff;
	}

	/** Waits until the viewer's picture shows the colour at x, y. */
	static void waitPixel(ConsoleHarness h, int x, int y, int rgb) throws InterruptedException {
		ConsoleHarness.waitFor(() -> pixel(h, x, y) == rgb ? "" : null);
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
			ConsoleHarness.device("size 1024 768");
			ConsoleHarness.waitFor(() -> v.remoteSize.width == 1024 && pixel(h, 1000, 450) == 0xffffff ? "" : null);
			d = new Dimension(1024, 768);
			assertEquals(d, v.remoteSize);
			assertEquals(d, v.getPreferredSize());

			ConsoleHarness.device("format 8");
			ConsoleHarness.waitFor(() -> v.renderer instanceof J11ByteColorRFBRenderer ? "" : null);
			waitPixel(h, 850, 10, 0x0000ff);
			waitPixel(h, 150, 300, 0xffff00);
			assertEquals(d, ((Renderer) v.renderer).size);
		} finally {
			h.close();
		}
	}
}
