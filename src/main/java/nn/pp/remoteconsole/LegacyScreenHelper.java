package nn.pp.remoteconsole;

/**
 * Screen refresh for VMs before 1.4: asks AWT for a repaint, which the event thread carries out
 * later.
 */
public class LegacyScreenHelper implements ScreenHelper
{
	/** Schedules a repaint of the viewer. */
	public void refresh(ConsolePanel panel)
	{
		panel.repaint();
	}
}
