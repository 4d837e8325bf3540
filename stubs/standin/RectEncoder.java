/*
 * Part of the stand-in for the KVM device, not part of the program: encodes areas of the device's
 * picture into framebuffer-update rectangles, in the decoder, zlib wrapper and colour depth of the
 * encoding int the console asked for (its first entry): the server side of
 * RFBHandler_01_16.readRectangles, RfbClient.readCompressedRect and the console's renderers.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * One per connection, because the zlib stream of bits 0xf00 lasts as long as the connection.
 */
class RectEncoder
{
	/** The encoding int put in every rectangle header, and the colour depth (8 or 16). */
	int encoding, depth;
	/** The device pixels of the current update, stride pixels per row. */
	private int[] pix;
	private int stride;
	/** The connection's zlib stream (bits 0xf00) and the level it runs at. */
	private Deflater stream;
	private int streamLevel;

	/** Converts the picture (RGB ints) to device pixels for the coming rectangles. */
	void begin(int[] rgb, int width, int encoding, int depth)
	{
		this.encoding = encoding;
		this.depth = depth;
		stride = width;
		if (pix == null || pix.length != rgb.length)
			pix = new int[rgb.length];
		// 0x40000, lossy: the lowest bit of each colour channel is cleared.
		int lossy = (encoding & 0x40000) == 0 ? 0 : depth == 8 ? 0x25 : 0x821;
		for (int i = 0; i < rgb.length; i++) {
			int c = rgb[i], r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
			int p = depth == 8 ? (r >> 5) << 5 | (g >> 5) << 2 | b >> 6 : (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
			pix[i] = p & ~lossy;
		}
	}

	/** Short name of a decoder (the low 8 bits of an encoding int). */
	static String decoderName(int decoder)
	{
		switch (decoder) {
		case 0: return "copy-rect";
		case 1: return "RRE";
		case 5: return "mhorre";
		case 7: return "raw";
		case 9: return "ZRLE";
		case 10: return "rhorre";
		case 11: case 128: return "compressed";
		case 12: return "hextile";
		}
		return "unknown " + decoder;
	}

	/** Spells out an encoding int: decoder, zlib wrapper, depth, lossy. */
	static String describe(int e)
	{
		String s = decoderName(e & 0xff);
		if ((e & 0xf00) != 0)
			s += ", connection zlib level " + ((e >> 8) & 15);
		if ((e & 0x20000) != 0)
			s += ", zlib per rectangle";
		s += (e & 0x10000) != 0 ? ", 8 bit" : ", 16 bit";
		if ((e & 0x40000) != 0)
			s += ", lossy";
		return s;
	}

	/** Appends a copy-rect from (sx, sy) and returns 1, the count of rectangles added. */
	int copyRect(Msg out, int sx, int sy, int x, int y, int w, int h)
	{
		out.s(x).s(y).s(w).s(h).i(0).s(sx).s(sy);
		return 1;
	}

	/** Appends the rectangles that carry the area and returns how many they are. */
	int encode(Msg out, int x, int y, int w, int h)
	{
		int decoder = encoding & 0xff, n = 0;
		if (decoder == 5 || decoder == 10) {
			// Their subrect coordinates are bytes: tiles of 64.
			for (int ty = y; ty < y + h; ty += 64)
				for (int tx = x; tx < x + w; tx += 64)
					n += decoder == 5 ? mhorre(out, tx, ty, Math.min(64, x + w - tx), Math.min(64, y + h - ty))
						: rect(out, tx, ty, Math.min(64, x + w - tx), Math.min(64, y + h - ty));
			return n;
		}
		if ((decoder == 11 || decoder == 128) && colours(x, y, w, h).size() > 256)
			return w >= h ? encode(out, x, y, w / 2, h) + encode(out, x + w / 2, y, w - w / 2, h)
				: encode(out, x, y, w, h / 2) + encode(out, x, y + h / 2, w, h - h / 2);
		return rect(out, x, y, w, h);
	}

	/** Mhorre holds two colours: areas with more are halved until they fit. */
	private int mhorre(Msg out, int x, int y, int w, int h)
	{
		if (colours(x, y, w, h).size() <= 2)
			return rect(out, x, y, w, h);
		return w >= h ? mhorre(out, x, y, w / 2, h) + mhorre(out, x + w / 2, y, w - w / 2, h)
			: mhorre(out, x, y, w, h / 2) + mhorre(out, x, y + h / 2, w, h - h / 2);
	}

	/** Appends one rectangle: header, then its data wrapped as the encoding says. Returns 1. */
	private int rect(Msg out, int x, int y, int w, int h)
	{
		int e = encoding, decoder = e & 0xff;
		if (decoderName(decoder).startsWith("unknown")) {
			// The console would stop at this decoder; raw stands in for it.
			e = e & ~0xff | 7;
			decoder = 7;
		}
		boolean wrapped = (e & 0xf00) != 0 || (e & 0x20000) != 0;
		Msg data = new Msg();
		Msg tail = null;
		switch (decoder) {
		case 1: {
			// RRE: count and background are read by readSubrectHeader from the socket (after any zlib
			// block), the subrects from the selected stream.
			int bg = mostFrequent(x, y, w, h);
			List<int[]> subs = subrects(x, y, w, h, bg);
			if (subs.isEmpty())
				subs.add(new int[] {bg, 0, 0, 1, 1}); // no empty zlib block: the console cannot take one
			for (int[] r : subs) {
				pixel(data, r[0]);
				data.s(r[1]).s(r[2]).s(r[3]).s(r[4]);
			}
			tail = new Msg().s(subs.size()).s(bg);
			break;
		}
		case 5: {
			Map<Integer, int[]> cs = colours(x, y, w, h);
			int bg = mostFrequent(x, y, w, h), fg = bg;
			for (int c : cs.keySet())
				if (c != bg)
					fg = c;
			List<int[]> subs = subrects(x, y, w, h, bg);
			pixel(data, bg);
			pixel(data, fg);
			data.s(subs.size());
			for (int[] r : subs)
				data.b(r[1]).b(r[2]).b(r[3]).b(r[4]);
			break;
		}
		case 10: {
			int bg = mostFrequent(x, y, w, h);
			List<int[]> subs = subrects(x, y, w, h, bg);
			pixel(data, bg);
			data.s(subs.size());
			for (int[] r : subs) {
				pixel(data, r[0]);
				data.b(r[1]).b(r[2]).b(r[3]).b(r[4]);
			}
			break;
		}
		case 9:
			// ZRLE: pixel and run length - 1; runs stop at each row's end.
			for (int j = 0; j < h; j++)
				for (int i = 0; i < w;) {
					int c = at(x + i, y + j), run = 0;
					while (i < w && run < 256 && at(x + i, y + j) == c) {
						i++;
						run++;
					}
					pixel(data, c);
					data.b(run - 1);
				}
			break;
		case 11:
		case 128: {
			// A palette (count 0 means 256), its pixels, then one index byte per pixel.
			Msg block = new Msg();
			Map<Integer, int[]> cs = colours(x, y, w, h);
			Map<Integer, Integer> index = new HashMap<Integer, Integer>();
			block.b(cs.size() & 255);
			for (int c : cs.keySet()) {
				index.put(c, index.size());
				pixel(block, c);
			}
			for (int j = 0; j < h; j++)
				for (int i = 0; i < w; i++)
					block.b(index.get(at(x + i, y + j)));
			if (wrapped)
				data = block;
			else {
				// readEncodedLength reads the length, skipPadding pads the block to 4 bytes.
				data.i(block.size()).bytes(block.toByteArray());
				for (int p = block.size(); p % 4 != 0; p++)
					data.b(0);
			}
			break;
		}
		case 12:
			hextile(data, x, y, w, h);
			break;
		default:
			for (int j = 0; j < h; j++)
				for (int i = 0; i < w; i++)
					pixel(data, at(x + i, y + j));
		}

		out.s(x).s(y).s(w).s(h).i(e);
		if (!wrapped) {
			if (tail != null)
				out.bytes(tail.toByteArray());
			out.bytes(data.toByteArray());
			return 1;
		}
		byte[] raw = data.toByteArray();
		if ((e & 0xf00) != 0) {
			// readCompressedRect, first branch: compact length of the data, then compact-length
			// chunks of the connection's stream, each at most 65536 bytes.
			int level = (e >> 8) & 15;
			Msg z = new Msg();
			byte[] buf = new byte[65536];
			if (stream == null)
				stream = new Deflater(level);
			else if (level != streamLevel) {
				// A level change takes a deflate call of its own; it is made before the data.
				stream.setLevel(level);
				z.write(buf, 0, stream.deflate(buf, 0, buf.length, Deflater.NO_FLUSH));
			}
			streamLevel = level;
			stream.setInput(raw);
			int n;
			do {
				n = stream.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
				z.write(buf, 0, n);
			} while (n == buf.length || !stream.needsInput());
			byte[] zs = z.toByteArray();
			compact(out, raw.length);
			// Chunks of equal size, so the last one carries real data and is read.
			int chunks = (zs.length + 65535) / 65536, size = (zs.length + chunks - 1) / chunks;
			for (int at = 0; at < zs.length; at += size) {
				int len = Math.min(size, zs.length - at);
				compact(out, len);
				out.write(zs, at, len);
			}
		} else {
			// Second branch: the compressed length, the data's length, then a zlib stream of its own.
			Deflater own = new Deflater(6);
			own.setInput(raw);
			own.finish();
			Msg z = new Msg();
			byte[] buf = new byte[65536];
			while (!own.finished())
				z.write(buf, 0, own.deflate(buf));
			own.end();
			out.i(z.size()).i(raw.length).bytes(z.toByteArray());
		}
		if (tail != null)
			out.bytes(tail.toByteArray());
		return 1;
	}

	/**
	 * Hextile: 16x16 tiles row by row. Background and foreground are sent whenever they differ
	 * from the last ones sent in this rectangle; after a raw or multicoloured tile they are sent
	 * again.
	 */
	private void hextile(Msg data, int x, int y, int w, int h)
	{
		int lastBg = -1, lastFg = -1, bytes = depth / 8;
		for (int ty = y; ty < y + h; ty += 16)
			for (int tx = x; tx < x + w; tx += 16) {
				int tw = Math.min(16, x + w - tx), th = Math.min(16, y + h - ty);
				Map<Integer, int[]> cs = colours(tx, ty, tw, th);
				int bg = mostFrequent(tx, ty, tw, th);
				if (cs.size() == 1) {
					if (bg != lastBg)
						pixel(data.b(2), bg);
					else
						data.b(0);
					lastBg = bg;
					continue;
				}
				List<int[]> subs = subrects(tx, ty, tw, th, bg);
				boolean coloured = cs.size() > 2;
				int fg = -1;
				for (int c : cs.keySet())
					if (c != bg)
						fg = c;
				int mask = 8 | (bg != lastBg ? 2 : 0) | (coloured ? 16 : fg != lastFg ? 4 : 0);
				if (subs.size() > 255 || 2 + subs.size() * (coloured ? 2 + bytes : 2) >= tw * th * bytes) {
					data.b(1);
					for (int j = 0; j < th; j++)
						for (int i = 0; i < tw; i++)
							pixel(data, at(tx + i, ty + j));
					lastBg = lastFg = -1;
					continue;
				}
				data.b(mask);
				if ((mask & 2) != 0)
					pixel(data, bg);
				if ((mask & 4) != 0)
					pixel(data, fg);
				data.b(subs.size());
				for (int[] r : subs) {
					if (coloured)
						pixel(data, r[0]);
					data.b(r[1] << 4 | r[2]).b((r[3] - 1) << 4 | (r[4] - 1));
				}
				lastBg = bg;
				lastFg = coloured ? -1 : fg;
			}
	}

	/**
	 * The runs of each row that are not the background, merged downwards where a run of the row
	 * above has the same colour, x and width: {pixel, x, y, w, h} relative to the area.
	 */
	private List<int[]> subrects(int x, int y, int w, int h, int bg)
	{
		List<int[]> done = new ArrayList<int[]>();
		Map<Long, int[]> open = new HashMap<Long, int[]>();
		for (int j = 0; j < h; j++) {
			Map<Long, int[]> next = new HashMap<Long, int[]>();
			for (int i = 0; i < w;) {
				int c = at(x + i, y + j), s = i;
				while (i < w && at(x + i, y + j) == c)
					i++;
				if (c == bg)
					continue;
				long key = (long) c << 32 | (long) s << 16 | (i - s);
				int[] r = open.remove(key);
				if (r == null)
					done.add(r = new int[] {c, s, j, i - s, 0});
				r[4]++;
				next.put(key, r);
			}
			open = next;
		}
		return done;
	}

	/** The distinct pixels of an area, in order of appearance, with their counts. */
	private Map<Integer, int[]> colours(int x, int y, int w, int h)
	{
		Map<Integer, int[]> cs = new LinkedHashMap<Integer, int[]>();
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++) {
				int[] n = cs.get(at(x + i, y + j));
				if (n == null)
					cs.put(at(x + i, y + j), n = new int[1]);
				n[0]++;
			}
		return cs;
	}

	private int mostFrequent(int x, int y, int w, int h)
	{
		int best = 0, most = -1;
		for (Map.Entry<Integer, int[]> e : colours(x, y, w, h).entrySet())
			if (e.getValue()[0] > most) {
				most = e.getValue()[0];
				best = e.getKey();
			}
		return best;
	}

	private int at(int x, int y)
	{
		return pix[y * stride + x];
	}

	/** One pixel: 1 byte at 8 bits, 2 bytes at 16. */
	private void pixel(Msg m, int p)
	{
		if (depth == 8)
			m.b(p);
		else
			m.s(p);
	}

	/** The compact length readCompactInt reads: 7 bits, 7 bits, then 8 bits. */
	private static void compact(Msg m, int v)
	{
		m.b(v & 127 | (v > 127 ? 128 : 0));
		if (v > 127) {
			m.b(v >> 7 & 127 | (v > 16383 ? 128 : 0));
			if (v > 16383)
				m.b(v >> 14 & 255);
		}
	}
}
