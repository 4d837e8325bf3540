/*
 * Base of the renderers. It decodes every rectangle encoding into one framebuffer of RGB ints
 * (0xRRGGBB, the desktop size rounded up to 16 both ways) and paints it. The rectangle data is read
 * from the session's inputStream, which readCompressedRect points at the socket or at the
 * inflated zlib block. A subclass gives the pixel size on the wire and its conversion to RGB, and
 * may replace the MemoryImageSource backing by its own image. Draws only mark the changed area;
 * refresh pushes it to the image and repaints that part of the component.
 */
package nn.pp.remoteconsole;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.util.Arrays;

/**
 * Decodes framebuffer rectangles and paints the remote picture.
 */
public abstract class Renderer implements DrawingSurface
{
	/** Shift and bit count of each colour channel: RGB565 (2 bytes), RGB332 (1 byte). */
	private static final int[][] CHANNELS = { { 11, 5, 5, 6, 0, 5 }, { 5, 3, 2, 3, 0, 2 } };

	/** The remote desktop size; null until setDisplaySize. switchRenderer hands it on. */
	Dimension size;

	/** The component painted on; images are made and repaints asked for through it. */
	protected Component component;

	/** The session; its inputStream carries the rectangle data. */
	protected RfbProtocol protocol;

	/** Bytes of one pixel on the wire: 2 or 1. */
	protected final int pixelBytes;

	/** The framebuffer, stride ints a row, rows rows. */
	protected int[] pixels;
	protected int stride, rows;

	/** The image showing pixels, and its producer (null when the image holds pixels itself). */
	protected Image image;
	protected MemoryImageSource source;

	private byte[] line = new byte[256];
	private int[] palette = new int[256];
	/** Hextile colours, carried from tile to tile. */
	private int background, foreground;
	/** The area changed since the last refresh; empty while x1 <= x0. */
	private int x0, y0, x1, y1;
	private boolean scaling, rawMode, fullRefresh, osdVisible;
	private String osdText;
	/** Factors of the last paint, to map a changed area onto the component. */
	private double scaleX = 1.0, scaleY = 1.0;

	/**
	 * Draws on component; pixelBytes is the pixel size on the wire.
	 */
	protected Renderer(Component component, int pixelBytes)
	{
		this.component = component;
		this.pixelBytes = pixelBytes;
	}

	/**
	 * Converts a pixel value as sent (the low 16 or 8 bits) into 0xRRGGBB.
	 */
	protected abstract int toRgb(int value);

	/**
	 * Makes the w by h framebuffer and the image that shows it; here a MemoryImageSource.
	 */
	protected void allocate(int w, int h)
	{
		pixels = new int[w * h];
		source = new MemoryImageSource(w, h, new DirectColorModel(24, 0xff0000, 0xff00, 0xff), pixels, 0, w);
		source.setAnimated(true);
		source.setFullBufferUpdates(false);
		image = component.createImage(source);
	}

	/**
	 * Java 1.4 imaging for the fast renderers: the framebuffer is the data array of a
	 * BufferedImage, so decoded pixels are drawn without a MemoryImageSource.
	 */
	protected void allocateBufferedImage(int w, int h)
	{
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		pixels = ((DataBufferInt) b.getRaster().getDataBuffer()).getData();
		source = null;
		image = b;
	}

	/**
	 * Keeps the session whose streams the draws read; they look up its inputStream each time.
	 */
	public void init(RfbProtocol protocol)
	{
		this.protocol = protocol;
	}

	/**
	 * Frees the picture; the next setDisplaySize makes a new one.
	 */
	public void dispose()
	{
		if (image != null)
			image.flush();
		image = null;
		source = null;
		pixels = null;
	}

	/**
	 * Keeps the size and makes a new, black framebuffer when the rounded size changes.
	 */
	public void setDisplaySize(Dimension d)
	{
		size = new Dimension(d);
		int w = (d.width + 15) & ~15, h = (d.height + 15) & ~15;
		if (pixels == null || w != stride || h != rows) {
			stride = w;
			rows = h;
			allocate(w, h);
			changed(0, 0, w, h);
		}
	}

	/**
	 * Sets raw (unsmoothed) scaling and repaints.
	 */
	public void setRawMode(boolean raw)
	{
		rawMode = raw;
		component.repaint();
	}

	/**
	 * While on (lossy pixels, each colour channel's lowest bit cleared by the device), the
	 * channels are scaled back to their full range as pixels are read: see convert.
	 */
	public void setScaling(boolean on)
	{
		scaling = on;
		rescale();
	}

	/**
	 * Repaints the whole picture, as after a desktop size change.
	 */
	public void rescale()
	{
		component.repaint();
	}

	/**
	 * While on, every refresh pushes and repaints the whole picture, not only the changed area.
	 */
	public void setExclusiveAccess(boolean on)
	{
		fullRefresh = on;
	}

	/**
	 * Shows text in a box at the top of the picture while visible; id names the message and is
	 * not shown.
	 */
	public void setOsd(boolean visible, String text, int id)
	{
		osdVisible = visible;
		osdText = text;
		component.repaint();
	}

	/**
	 * Starts a session's picture: black, then shown whole.
	 */
	public void startRendering()
	{
		if (pixels != null) {
			Arrays.fill(pixels, 0);
			changed(0, 0, stride, rows);
		}
		refresh();
	}

	/**
	 * Shows the whole picture again at the next refresh, which it runs (the encodings were just
	 * re-sent and this renderer may have been switched in).
	 */
	public void resetView()
	{
		if (pixels != null)
			changed(0, 0, stride, rows);
		refresh();
	}

	/**
	 * Pushes the area changed since the last refresh to the image and repaints it.
	 */
	public void refresh()
	{
		if (pixels == null)
			return;
		if (fullRefresh)
			changed(0, 0, stride, rows);
		if (x1 <= x0)
			return;
		int x = x0, y = y0, w = x1 - x0, h = y1 - y0;
		x0 = x1 = 0;
		if (source != null)
			source.newPixels(x, y, w, h, true);
		component.repaint((int) (x * scaleX), (int) (y * scaleY),
				(int) Math.ceil(w * scaleX) + 2, (int) Math.ceil(h * scaleY) + 2);
	}

	/**
	 * Draws the desktop area of the framebuffer, then the OSD text while it is visible.
	 */
	public void paint(Graphics g, boolean scaled, Dimension d)
	{
		Image img = image;
		if (img == null || size == null)
			return;
		int w = size.width, h = size.height;
		Dimension t = scaled ? d : size;
		if (t.width <= 0 || t.height <= 0)
			t = size;
		scaleX = (double) t.width / w;
		scaleY = (double) t.height / h;
		if (g instanceof Graphics2D)
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, rawMode
					? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, t.width, t.height, 0, 0, w, h, component);
		if (osdVisible && osdText != null && osdText.length() > 0) {
			FontMetrics fm = g.getFontMetrics();
			int bw = fm.stringWidth(osdText) + 16, bh = fm.getHeight() + 8, bx = (t.width - bw) / 2;
			g.setColor(Color.yellow);
			g.fillRect(bx, 8, bw, bh);
			g.setColor(Color.black);
			g.drawRect(bx, 8, bw - 1, bh - 1);
			g.drawString(osdText, bx + 8, 12 + fm.getAscent());
		}
	}

	/** Adds an area to the one the next refresh shows. */
	private void changed(int x, int y, int w, int h)
	{
		if (x1 <= x0) {
			x0 = x; y0 = y; x1 = x + w; y1 = y + h;
		} else {
			x0 = Math.min(x0, x); y0 = Math.min(y0, y);
			x1 = Math.max(x1, x + w); y1 = Math.max(y1, y + h);
		}
	}

	/**
	 * Converts a pixel value as sent. With scaling on, each channel is first scaled by
	 * max / (max - 1), so a lossy channel, whose highest value is max - 1, reaches its full range
	 * again: 5-bit 30 gives 31, and 16 stays 16.
	 */
	private int convert(int v)
	{
		if (scaling) {
			int[] c = CHANNELS[2 - pixelBytes];
			int full = 0;
			for (int i = 0; i < c.length; i += 2) {
				int max = (1 << c[i + 1]) - 1;
				full |= Math.min(max, (v >> c[i] & max) * max / (max - 1)) << c[i];
			}
			v = full;
		}
		return toRgb(v);
	}

	/** Reads one pixel and converts it. */
	protected int readPixel(BufferedRfbInputStream in) throws IOException
	{
		return convert(pixelBytes == 2 ? in.readUnsignedShort() : in.readUnsignedByte());
	}

	/** Reads n pixels into the framebuffer from index at. */
	private void readPixels(BufferedRfbInputStream in, int at, int n) throws IOException
	{
		int len = n * pixelBytes;
		if (line.length < len)
			line = new byte[len];
		in.readFullyRange(line, 0, len);
		for (int i = 0; i < n; i++)
			pixels[at + i] = convert(pixelBytes == 2 ? (line[2 * i] & 255) << 8 | (line[2 * i + 1] & 255) : line[i] & 255);
	}

	private void fill(int x, int y, int w, int h, int rgb)
	{
		for (int at = y * stride + x, end = at + h * stride; at < end; at += stride)
			Arrays.fill(pixels, at, at + w, rgb);
	}

	/** Raw: w*h pixels, row by row. */
	public void drawRaw(int x, int y, int w, int h) throws IOException
	{
		for (int r = 0; r < h; r++)
			readPixels(protocol.inputStream, (y + r) * stride + x, w);
		changed(x, y, w, h);
	}

	/** Copy-rect: srcX and srcY (shorts), then the w*h area there is copied here. */
	public void drawCopyRect(int x, int y, int w, int h, BufferedRfbInputStream in) throws IOException
	{
		int sx = in.readUnsignedShort(), sy = in.readUnsignedShort();
		boolean up = sy < y;
		for (int i = 0; i < h; i++) {
			int r = up ? h - 1 - i : i;
			System.arraycopy(pixels, (sy + r) * stride + sx, pixels, (y + r) * stride + x, w);
		}
		changed(x, y, w, h);
	}

	/** RRE: count subrects on the background: pixel, x, y, w, h (shorts). */
	public void drawRre(int count, int background, int x, int y, int w, int h) throws IOException
	{
		BufferedRfbInputStream in = protocol.inputStream;
		fill(x, y, w, h, convert(background));
		for (int i = 0; i < count; i++) {
			int c = readPixel(in);
			fill(x + in.readUnsignedShort(), y + in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort(), c);
		}
		changed(x, y, w, h);
	}

	/** Rhorre: background, count (short), count times pixel, x, y, w, h (bytes). */
	public void drawRhorre(int x, int y, int w, int h, BufferedRfbInputStream in) throws IOException
	{
		fill(x, y, w, h, readPixel(in));
		for (int i = in.readUnsignedShort(); i > 0; i--) {
			int c = readPixel(in);
			fill(x + in.readUnsignedByte(), y + in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), c);
		}
		changed(x, y, w, h);
	}

	/** Mhorre: background, foreground, count (short), count times x, y, w, h (bytes). */
	public void drawMhorre(int x, int y, int w, int h, BufferedRfbInputStream in) throws IOException
	{
		fill(x, y, w, h, readPixel(in));
		int c = readPixel(in);
		for (int i = in.readUnsignedShort(); i > 0; i--)
			fill(x + in.readUnsignedByte(), y + in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), c);
		changed(x, y, w, h);
	}

	/**
	 * Hextile: 16x16 tiles row by row, each a mask byte: 1 raw pixels, 2 background, 4 foreground,
	 * 8 subrects (count byte, each [pixel if 16] xy and wh bytes).
	 */
	public void drawHextile(int x, int y, int w, int h) throws IOException
	{
		BufferedRfbInputStream in = protocol.inputStream;
		for (int ty = y; ty < y + h; ty += 16) {
			int th = Math.min(16, y + h - ty);
			for (int tx = x; tx < x + w; tx += 16) {
				int tw = Math.min(16, x + w - tx);
				int mask = in.readUnsignedByte();
				if ((mask & 1) != 0) {
					for (int r = 0; r < th; r++)
						readPixels(in, (ty + r) * stride + tx, tw);
					continue;
				}
				if ((mask & 2) != 0)
					background = readPixel(in);
				fill(tx, ty, tw, th, background);
				if ((mask & 4) != 0)
					foreground = readPixel(in);
				if ((mask & 8) != 0) {
					for (int n = in.readUnsignedByte(); n > 0; n--) {
						int c = (mask & 16) != 0 ? readPixel(in) : foreground;
						int xy = in.readUnsignedByte(), wh = in.readUnsignedByte();
						fill(tx + (xy >> 4), ty + (xy & 15), (wh >> 4) + 1, (wh & 15) + 1, c);
					}
				}
			}
		}
		changed(x, y, w, h);
	}

	/** ZRLE: runs of pixel and length - 1 (byte), row by row, until w*h pixels are filled. */
	public void drawZrle(int x, int y, int w, int h) throws IOException
	{
		BufferedRfbInputStream in = protocol.inputStream;
		int col = 0, at = y * stride + x;
		for (int left = w * h; left > 0;) {
			int c = readPixel(in);
			int run = in.readUnsignedByte() + 1;
			left -= run;
			while (run-- > 0) {
				pixels[at + col] = c;
				if (++col == w) {
					col = 0;
					at += stride;
				}
			}
		}
		changed(x, y, w, h);
	}

	/**
	 * Compressed: palette count n (0 means 256), n pixels, then w*h index bytes. Length and padding
	 * of an unwrapped block are the handler's (readEncodedLength, skipPadding).
	 */
	public void drawCompressed(int encoding, int x, int y, int w, int h) throws IOException
	{
		BufferedRfbInputStream in = protocol.inputStream;
		int n = in.readUnsignedByte();
		if (n == 0)
			n = 256;
		for (int i = 0; i < n; i++)
			palette[i] = readPixel(in);
		if (line.length < w)
			line = new byte[w];
		for (int r = 0; r < h; r++) {
			in.readFullyRange(line, 0, w);
			for (int i = 0, at = (y + r) * stride + x; i < w; i++)
				pixels[at + i] = palette[line[i] & 255];
		}
		changed(x, y, w, h);
	}
}
