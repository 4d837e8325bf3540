package nn.pp.remoteconsole;

import java.awt.Graphics;
import java.awt.Toolkit;

/**
 * Screen refresh for 1.4 VMs: paints the viewer at once into its current graphics (which follow
 * a display mode change, as after entering full screen) and flushes the drawing with
 * Toolkit.sync. A viewer that is not displayable gets a plain repaint request.
 */
public class ScreenHelper14 implements ScreenHelper
{
	/** Paints the viewer now and syncs the toolkit. */
	public void refresh(ConsolePanel panel)
	{
		Graphics g = panel.getGraphics();
		if (g == null) {
			panel.repaint();
			return;
		}
		panel.update(g);
		g.dispose();
		Toolkit.getDefaultToolkit().sync();
	}
}
