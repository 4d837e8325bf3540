/*
 * Renderer for 16-bit pixels: two bytes, big-endian RGB565. The picture is shown through the
 * MemoryImageSource of Renderer.
 */
package nn.pp.remoteconsole;

import java.awt.Component;

/**
 * True-colour (16 bits a pixel) renderer.
 */
public class TrueColorRenderer extends Renderer
{
	/**
	 * Draws on component.
	 */
	public TrueColorRenderer(Component component)
	{
		super(component, 2);
	}

	/**
	 * Widens RGB565 to 8 bits a channel, repeating the top bits: 0xffff gives 0xffffff.
	 */
	protected int toRgb(int v)
	{
		int r = (v >> 11) & 31, g = (v >> 5) & 63, b = v & 31;
		return (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
	}
}
