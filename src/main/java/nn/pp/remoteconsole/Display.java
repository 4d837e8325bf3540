/*
 * Base of the option bar panel (forensic and replay controls) that RemoteConsoleFrame loads by
 * reflection with a (URL, String layoutName, Locale mapping) constructor. The session hands it
 * events and stats records; the console tells it the keyboard layout and mapping.
 */
package nn.pp.remoteconsole;

import java.awt.Panel;
import java.util.Locale;

/**
 * Option bar panel fed by the session.
 */
public abstract class Display extends Panel
{
	/** The handler whose requests (commands, dates, updates) the panel's controls send. */
	protected ConsoleConnection handler;
	/** Current keyboard layout name. */
	protected String layoutName;
	/** Current keyboard mapping. */
	protected Locale mapping;

	/** Shows or hides the panel's parts: keypad, mouse, Ctrl+Alt+Del and forensics button. */
	public abstract void configure(boolean enableKeyp, boolean enableMouse, boolean showCtrlAltDel,
			boolean showForensicsButton);

	/** Takes a server message, status or timestamp event. */
	public abstract void handleEvent(DisplayEvent event);

	/** Takes one forensic stats record. */
	public abstract void updateStats(SessionStats stats);

	/** Sets the handler the controls talk to. */
	public void setHandler(ConsoleConnection handler)
	{
		this.handler = handler;
	}

	/** Sets the keyboard layout name. */
	public void setLayoutName(String layoutName)
	{
		this.layoutName = layoutName;
	}

	/** Sets the keyboard mapping. */
	public void setMapping(Locale mapping)
	{
		this.mapping = mapping;
	}
}
