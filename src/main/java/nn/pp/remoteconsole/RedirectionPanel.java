/*
 * Base of the drive redirection panel that RemoteConsoleFrame loads by reflection with a
 * (URL, ConnectionOptions) constructor, shows in its north slot and closes with the window.
 */
package nn.pp.remoteconsole;

import java.awt.Frame;
import java.awt.Panel;

/**
 * Drive redirection panel.
 */
public abstract class RedirectionPanel extends Panel
{
	/** The frame showing the panel; set each time it is shown. */
	protected Frame parentFrame;

	/** Sets the frame that shows the panel (the owner of its dialogs). */
	public void setParentFrame(Frame parentFrame)
	{
		this.parentFrame = parentFrame;
	}

	/** Ends the redirection and releases the panel's resources. */
	public abstract void close();
}
