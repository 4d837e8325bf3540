/*
 * Renderer for 8-bit pixels: one byte, RGB332 (rrrgggbb). The picture is shown through the
 * MemoryImageSource of Renderer, which any Java 1.1 VM has.
 */
package nn.pp.remoteconsole;

import java.awt.Component;

/**
 * Byte-colour (8 bits a pixel) renderer.
 */
public class J11ByteColorRFBRenderer extends Renderer
{
	/** RGB of each of the 256 byte values. */
	private static final int[] RGB332 = new int[256];

	static {
		for (int v = 0; v < 256; v++)
			RGB332[v] = ((v >> 5) * 255 / 7) << 16 | (((v >> 2) & 7) * 255 / 7) << 8 | (v & 3) * 255 / 3;
	}

	/**
	 * Draws on component.
	 */
	public J11ByteColorRFBRenderer(Component component)
	{
		super(component, 1);
	}

	/**
	 * Looks up the low byte: 0xe0 gives 0xff0000, 0x03 gives 0x0000ff.
	 */
	protected int toRgb(int v)
	{
		return RGB332[v & 255];
	}
}
