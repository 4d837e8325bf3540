/*
 * The encoding the console asks the device for, as chosen through the Encoding menu: a decoder
 * (picked by a predefined entry), a zlib compression, a colour depth and lossy on or off.
 */
package nn.pp.remoteconsole;

/**
 * Encoding choices and the encoding int built from them. The names it returns are Messages keys.
 * <p>
 * Encoding int (sent by sendSetEncodings, one per rectangle in readRectHeader):
 * <pre>
 * bits 0-7   decoder: 0 copy-rect, 1 RRE, 5 mhorre, 7 raw, 9 ZRLE, 10 rhorre,
 *            11 (or 128) compressed, 12 hextile
 * bits 8-11  zlib level 1..9 (level &lt;&lt; 8): data in the connection's single zlib stream
 * 0x10000    8-bit colour, RGB332 (rrrgggbb); clear: 16-bit RGB565, 2 bytes big-endian
 * 0x20000    data in a zlib stream of its own per rectangle (bits 8-11 then clear)
 * 0x40000    lossy: the device clears the lowest bit of each colour channel
 * </pre>
 * getEncodings(true) gives {this int, 0}: the 0 lets the device send copy-rects.
 * <p>
 * Presets (decoder, compression, depth): LAN (Raw): raw, none, 16; LAN (Hextile): hextile,
 * none, 16 (the default); Fast WAN (RRE): RRE, level 1, 16; WAN (ZRLE): ZRLE, level 6, 16;
 * Slow WAN (Rhorre): rhorre, per rectangle, 16; DSL (Mhorre): mhorre, level 6, 8;
 * Modem (Compressed): compressed, level 9, 8, lossy. Compression "Level 9" sends 8-bit colour
 * only, so choosing it switches to 8 Bit and disables 16 Bit.
 */
public class EncodingOptions
{
	private static final String[] PRESETS = { "LAN (Raw)", "LAN (Hextile)", "Fast WAN (RRE)",
		"WAN (ZRLE)", "Slow WAN (Rhorre)", "DSL (Mhorre)", "Modem (Compressed)" };
	/** Per preset: decoder, compression index, 8 bit (0/1), lossy (0/1). */
	private static final int[][] PRESET_VALUES = { { 7, 0, 0, 0 }, { 12, 0, 0, 0 }, { 1, 1, 0, 0 },
		{ 9, 6, 0, 0 }, { 10, 10, 0, 0 }, { 5, 6, 1, 0 }, { 11, 9, 1, 1 } };
	/** Index 0 none, 1..9 the zlib level of the connection stream, 10 per rectangle. */
	private static final String[] COMPRESSIONS = { "None", "Level 1", "Level 2", "Level 3",
		"Level 4", "Level 5", "Level 6", "Level 7", "Level 8", "Level 9", "Per Rectangle" };
	private static final int PER_RECTANGLE = 10, HIGHEST_LEVEL = 9;
	private static final String HIGH_COLOR = "16 Bit", LOW_COLOR = "8 Bit";

	private final boolean locked, lossySupported;
	private int decoder, compression;
	private boolean eightBit, lossy;

	/** Unlocked, lossy offered, set to the "LAN (Hextile)" preset. */
	public EncodingOptions()
	{
		this(false, true);
	}

	/**
	 * locked: the user may not change the encoding (no Encoding menu); lossySupported: the menu
	 * offers Lossy.
	 */
	public EncodingOptions(boolean locked, boolean lossySupported)
	{
		this.locked = locked;
		this.lossySupported = lossySupported;
		applyPredefined(PRESETS[1]);
	}

	/** Names of the predefined entries. */
	public String[] getPredefinedNames()
	{
		return PRESETS.clone();
	}

	/** Names of the compression choices. */
	public String[] getCompressionNames()
	{
		return COMPRESSIONS.clone();
	}

	/** Names of the colour depth choices. */
	public String[] getColorDepthNames()
	{
		return new String[] { HIGH_COLOR, LOW_COLOR };
	}

	/** Name of the current compression. */
	public String getCompression()
	{
		return COMPRESSIONS[compression];
	}

	/** Name of the current colour depth. */
	public String getColorDepth()
	{
		return eightBit ? LOW_COLOR : HIGH_COLOR;
	}

	/**
	 * Applies the preset whose name or translated name is label: decoder, compression, depth and
	 * lossy (lossy only where supported). Returns whether anything changed.
	 */
	public boolean applyPredefined(String label)
	{
		for (int i = 0; i < PRESETS.length; i++) {
			if (PRESETS[i].equals(label) || Messages.get(PRESETS[i]).equals(label)) {
				int[] v = PRESET_VALUES[i];
				boolean newLossy = lossySupported && v[3] != 0;
				boolean changed = decoder != v[0] || compression != v[1]
					|| eightBit != (v[2] != 0) || lossy != newLossy;
				decoder = v[0];
				compression = v[1];
				eightBit = v[2] != 0;
				lossy = newLossy;
				return changed;
			}
		}
		return false;
	}

	/**
	 * Sets the compression by name; a depth it does not allow is switched to 8 Bit. Returns
	 * whether the compression or the depth changed; an unknown name changes nothing.
	 */
	public boolean setCompression(String name)
	{
		int index = indexOf(COMPRESSIONS, name);
		if (index < 0)
			return false;
		boolean changed = index != compression;
		compression = index;
		if (!isColorDepthAllowed(getColorDepth())) {
			eightBit = true;
			changed = true;
		}
		return changed;
	}

	/** Sets the colour depth by name if the compression allows it; returns whether it changed. */
	public boolean setColorDepth(String name)
	{
		if (!isColorDepthAllowed(name))
			return false;
		boolean newEightBit = LOW_COLOR.equals(name);
		boolean changed = newEightBit != eightBit;
		eightBit = newEightBit;
		return changed;
	}

	/** Sets lossy; returns whether it changed. */
	public boolean setLossy(boolean on)
	{
		boolean changed = on != lossy;
		lossy = on;
		return changed;
	}

	/** Whether the depth of that name may be chosen: 16 Bit not under the highest level. */
	public boolean isColorDepthAllowed(String name)
	{
		if (LOW_COLOR.equals(name))
			return true;
		return HIGH_COLOR.equals(name) && compression != HIGHEST_LEVEL;
	}

	/** Whether the Lossy item is offered; fixed for the lifetime of these options. */
	public boolean supportsLossy()
	{
		return lossySupported;
	}

	/** Whether the device may clear the lowest bit of each colour channel. */
	public boolean isLossy()
	{
		return lossy;
	}

	/** Whether the encoding is fixed (the console builds no Encoding menu). */
	public boolean isLocked()
	{
		return locked;
	}

	/** True for 16-bit colour, false for 8-bit. */
	public boolean isHighColor()
	{
		return !eightBit;
	}

	/**
	 * Whether the renderer scales the colour channels back to their full range, which the
	 * handler re-applies after a pixel format change: true while lossy is on.
	 */
	public boolean isScaling()
	{
		return lossy;
	}

	/** The encoding list to send: the preferred encoding int, then 0 (copy-rect) if asked. */
	public int[] getEncodings(boolean withCopyRect)
	{
		int e = decoder;
		if (compression == PER_RECTANGLE)
			e |= 0x20000;
		else if (compression > 0)
			e |= compression << 8;
		if (eightBit)
			e |= 0x10000;
		if (lossy)
			e |= 0x40000;
		return withCopyRect ? new int[] { e, 0 } : new int[] { e };
	}

	private static int indexOf(String[] names, String name)
	{
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(name))
				return i;
		return -1;
	}
}
