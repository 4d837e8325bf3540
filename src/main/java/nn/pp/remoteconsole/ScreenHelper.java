package nn.pp.remoteconsole;

/**
 * Brings the viewer's picture on screen up to date; ServerConsolePanelBase picks an
 * implementation once, by the VM (ScreenHelper14 or LegacyScreenHelper).
 */
public interface ScreenHelper
{
	/** Redraws the viewer. */
	void refresh(ConsolePanel panel);
}
