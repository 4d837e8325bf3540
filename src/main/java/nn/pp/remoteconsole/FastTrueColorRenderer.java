/*
 * The 16-bit renderer on Java 1.4 imaging: the framebuffer is the data array of a BufferedImage,
 * so decoded pixels are drawn without a MemoryImageSource.
 */
package nn.pp.remoteconsole;

import java.awt.Component;

/**
 * True-colour renderer backed by a BufferedImage.
 */
public class FastTrueColorRenderer extends TrueColorRenderer
{
	/**
	 * Draws on component.
	 */
	public FastTrueColorRenderer(Component component)
	{
		super(component);
	}

	/**
	 * Decodes straight into the image's own pixel array.
	 */
	protected void allocate(int w, int h)
	{
		allocateBufferedImage(w, h);
	}
}
