package nn.pp.remoteconsole;

import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

/**
 * Framebuffer updates as the device sends them (GAPS part 3), read by RFBHandler_01_16.readRectangles
 * into the renderer of each colour depth; the resulting pixels are checked.
 */
public class DecodingTest {
	static final int SIZE = 32;
	static final int[] RGB = { 0xff0000, 0x00ff00, 0x0000ff };

	/** Message bytes; pixels are written in the depth's format (R, G, B: red, green, blue). */
	static class W extends ByteArrayOutputStream {
		final int depth;

		W(int depth) {
			this.depth = depth;
		}

		W b(int v) {
			write(v);
			return this;
		}

		W s(int v) {
			return b(v >> 8).b(v);
		}

		W i(int v) {
			return s(v >>> 16).s(v);
		}

		int value(char c) {
			int k = "RGB".indexOf(c);
			return depth == 16 ? new int[] { 0xf800, 0x07e0, 0x001f }[k] : new int[] { 0xe0, 0x1c, 0x03 }[k];
		}

		W px(String colours) {
			for (char c : colours.toCharArray())
				if (depth == 16)
					s(value(c));
				else
					b(value(c));
			return this;
		}

		W head(int x, int y, int w, int h, int encoding) {
			return s(x).s(y).s(w).s(h).i(encoding | (depth == 8 ? 0x10000 : 0));
		}

		W compact(int v) {
			return v > 127 ? b(v & 127 | 128).b(v >> 7) : b(v);
		}

		W bytes(byte[] a) {
			write(a, 0, a.length);
			return this;
		}
	}

	/** The expected framebuffer, black at first. */
	int[] want = new int[SIZE * SIZE];

	void f(int x, int y, int w, int h, char c) {
		for (int j = y; j < y + h; j++)
			Arrays.fill(want, j * SIZE + x, j * SIZE + x + w, RGB["RGB".indexOf(c)]);
	}

	void row(int x, int y, String colours) {
		for (int i = 0; i < colours.length(); i++)
			f(x + i, y, 1, 1, colours.charAt(i));
	}

	/** The depth the server init last asked the console for. */
	static int switched;

	/** A handler reading the bytes, drawing with the depth's renderer at the desktop size. */
	static RFBHandler_01_16 handler(int depth, W data, int width, int height) {
		RFBHandler_01_16 h = new RFBHandler_01_16() {
			void switchRenderer(int bpp) {
				switched = bpp;
			}
		};
		RfbClient c = new RfbClient(new ConnectionOptions(), System.out, h);
		c.reader = c.bufferedInput = new BufferedRfbInputStream(new ByteArrayInputStream(data.toByteArray()));
		c.updateWidth = c.updateHeight = SIZE;
		h.connection = c;
		h.refreshTimer = new MessageWriter(300, h);
		h.inputRouter = new InputRouter(null);
		Renderer r = depth == 16 ? new TrueColorRenderer(new Canvas()) : new J14ByteColorRFBRenderer(new Canvas());
		r.init(c);
		r.setDisplaySize(new Dimension(width, height));
		h.renderer = r;
		return h;
	}

	/** Runs readRectangles over the update's bytes; returns the pixels. */
	static int[] read(int depth, W update) throws Exception {
		RFBHandler_01_16 h = handler(depth, update, SIZE, SIZE);
		h.readRectangles();
		assertEquals("update read to its end", -1, h.connection.reader.read());
		return h.renderer.pixels;
	}

	@Test
	public void eachDecoderInBothDepths() throws Exception {
		for (int depth : new int[] { 16, 8 }) {
			W w = new W(depth);
			w.b(depth == 8 ? 1 : 0).s(8); // flags (1: a timestamp follows), 8 rectangles
			if (depth == 8)
				w.i(1000).i(0);
			w.head(0, 0, 3, 2, 7).px("RGBBGR"); // raw
			w.head(0, 1, 3, 2, 0).s(0).s(0); // copy-rect over its own source, one row down
			// RRE: count and background (shorts), then pixel, x, y, w, h (shorts)
			w.head(4, 0, 4, 3, 1).s(2).s(w.value('R')).px("B").s(1).s(0).s(2).s(2).px("G").s(3).s(2).s(1).s(1);
			w.head(8, 0, 4, 3, 10).px("G").s(2).px("R").b(0).b(0).b(1).b(3).px("B").b(3).b(1).b(1).b(1); // rhorre
			w.head(12, 0, 4, 3, 5).px("BR").s(2).b(0).b(0).b(4).b(1).b(2).b(2).b(1).b(1); // mhorre
			w.head(16, 0, 5, 2, 9).px("R").b(2).px("G").b(3).px("B").b(2); // ZRLE, a run over the row's end
			// compressed (11 or 128): length, palette, index bytes, padding to 4 bytes
			W block = new W(depth).b(2).px("GB").b(0).b(1).b(1).b(1).b(0).b(0);
			w.head(21, 0, 3, 2, depth == 16 ? 11 : 128).i(block.size()).bytes(block.toByteArray());
			for (int p = block.size(); p % 4 != 0; p++)
				w.b(0xee);
			// hextile, 4 tiles: bg+fg+subrect; carried bg and fg; raw; carried bg, coloured subrect
			w.head(0, 3, 17, 17, 12).b(2 | 4 | 8).px("RB").b(1).b(1 << 4 | 2).b(2 << 4 | 1);
			w.b(8).b(1).b(3).b(2);
			w.b(1).px("GGGGGGGGGGGGGGGG");
			w.b(8 | 16).b(1).px("G").b(0).b(0);

			want = new int[SIZE * SIZE];
			row(0, 0, "RGB");
			row(0, 1, "RGB");
			row(0, 2, "BGR");
			f(4, 0, 4, 3, 'R');
			f(5, 0, 2, 2, 'B');
			f(7, 2, 1, 1, 'G');
			f(8, 0, 4, 3, 'G');
			f(8, 0, 1, 3, 'R');
			f(11, 1, 1, 1, 'B');
			f(12, 0, 4, 3, 'B');
			f(12, 0, 4, 1, 'R');
			f(14, 2, 1, 1, 'R');
			row(16, 0, "RRRGG");
			row(16, 1, "GGBBB");
			row(21, 0, "GBB");
			row(21, 1, "BGG");
			f(0, 3, 17, 17, 'R');
			f(1, 5, 3, 2, 'B');
			f(16, 6, 1, 3, 'B');
			f(0, 19, 17, 1, 'G');
			assertArrayEquals("depth " + depth, want, read(depth, w));
		}
	}

	static byte[] deflate(Deflater d, byte[] data, boolean finish) {
		d.setInput(data);
		if (finish)
			d.finish();
		byte[] buf = new byte[4096];
		return Arrays.copyOf(buf, finish ? d.deflate(buf) : d.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH));
	}

	@Test
	public void zlibInConnectionStreamAndPerRectangle() throws Exception {
		W w = new W(16).b(0).s(3);
		Deflater stream = new Deflater(6);
		// Raw 8x9 (144 bytes: a two-byte compact length) in the connection's stream, in two chunks.
		StringBuilder raw = new StringBuilder();
		for (int i = 0; i < 72; i++)
			raw.append("RGB".charAt(i * i % 3));
		byte[] z = deflate(stream, new W(16).px(raw.toString()).toByteArray(), false);
		w.head(0, 0, 8, 9, 7 | 0x600).compact(144).compact(5).bytes(Arrays.copyOf(z, 5));
		w.compact(z.length - 5).bytes(Arrays.copyOfRange(z, 5, z.length));
		// Compressed in a stream of its own: compressed length, data length, data; no padding.
		byte[] block = new W(16).b(2).px("RB").b(0).b(1).b(0).b(1).b(1).b(0).toByteArray();
		byte[] own = deflate(new Deflater(), block, true);
		w.head(8, 0, 3, 2, 11 | 0x20000).i(own.length).i(block.length).bytes(own);
		// RRE: subrects in the connection's stream, going on from the first rectangle; then count
		// and background from the socket.
		byte[] subs = new W(16).px("B").s(1).s(1).s(2).s(2).toByteArray();
		z = deflate(stream, subs, false);
		w.head(12, 0, 4, 4, 1 | 0x600).compact(subs.length).compact(z.length).bytes(z).s(1).s(w.value('G'));

		for (int i = 0; i < 72; i++)
			row(i % 8, i / 8, raw.substring(i, i + 1));
		row(8, 0, "RBR");
		row(8, 1, "BBR");
		f(12, 0, 4, 4, 'G');
		f(13, 1, 2, 2, 'B');
		assertArrayEquals(want, read(16, w));
	}

	@Test
	public void sizeRoundedToSixteenBoundsTheRectangles() throws Exception {
		W w = new W(8).b(0).s(33).s(17).s(0).i(0).i(0).b(8).b(0).b(1).b(1).s(0).s(127).s(0).b(9).b(7).b(16).b(0).b(0).b(0);
		w.b(0).s(1).head(40, 16, 8, 16, 0).s(0).s(0); // inside 48x32
		w.b(0).s(1).head(0, 31, 1, 2, 7);
		w.b(0).s(1).head(0, 0, 1, 1, 2);
		RFBHandler_01_16 h = handler(8, w, 33, 17);
		RfbClient c = h.connection;
		c.readServerInit();
		assertEquals("33x17 in 48x32 at 8", c.framebufferWidth + "x" + c.framebufferHeight + " in " + c.updateWidth + "x" + c.updateHeight + " at " + switched);
		assertEquals(48 * 32, h.renderer.pixels.length);
		h.readRectangles();
		for (String error : new String[] { "too large: 1x2 at (0,31)", "encoding 65538" })
			try {
				h.readRectangles();
				fail(error);
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().endsWith(error));
			}
	}
}
