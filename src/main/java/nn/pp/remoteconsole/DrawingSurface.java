/*
 * What the console panel paints through: the surface that holds the remote picture. The panel
 * tells it the remote desktop size and the raw mode, and hands it each paint.
 */
package nn.pp.remoteconsole;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A drawing surface showing the remote framebuffer.
 */
public interface DrawingSurface
{
	/**
	 * Paints the picture at the top left; scaled stretches it to size, otherwise it is drawn at the
	 * desktop size.
	 */
	void paint(Graphics g, boolean scaled, Dimension size);

	/**
	 * Sets the remote desktop size, which the picture then holds.
	 */
	void setDisplaySize(Dimension size);

	/**
	 * In raw mode a scaled picture shows the nearest pixels as they are; otherwise it is smoothed.
	 */
	void setRawMode(boolean raw);
}
