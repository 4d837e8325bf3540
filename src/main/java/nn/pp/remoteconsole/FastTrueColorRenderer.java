/*
 * The 16-bit renderer on Java 1.4 imaging: the framebuffer is the data array of a BufferedImage,
 * so decoded pixels are drawn without a MemoryImageSource.
 */
package nn.pp.remoteconsole;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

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
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		pixels = ((DataBufferInt) b.getRaster().getDataBuffer()).getData();
		source = null;
		image = b;
	}
}
