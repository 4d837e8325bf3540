/*
 * Mouse handler of double mouse mode: the local and the remote pointer both show, and every move,
 * button change and wheel turn is sent with the remote coordinates of the pointer. ConsolePanel has
 * already scaled the event back to remote pixels; lastPosition keeps the last position in panel
 * pixels, so that the synthetic move of Intelligent Sync, which the panel scales again, lands on
 * the same remote spot. The mouse-sync hotkey sends sync code 2, as the Fast Sync item does.
 */
package nn.pp.remoteconsole;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;

/**
 * Absolute (double mouse mode) handling of the console panel's mouse events.
 */
public class MouseHandlerAbsolute extends MouseHandler
{
	private ConsolePanel panel;
	/** Buttons held, as last reported by getButtonState on a press or release. */
	private int buttons = 0;

	public MouseHandlerAbsolute(ConsolePanel panel)
	{
		super(panel);
		this.panel = panel;
	}

	/**
	 * Active while the mouse target is a connected session.
	 */
	public boolean isActive()
	{
		return connected();
	}

	/**
	 * The remote pointer can be synchronised with the local one in this mode.
	 */
	public boolean supportsSync()
	{
		return true;
	}

	/**
	 * The mouse-sync hotkey: sends sync code 2 (fast sync) when the target is the session.
	 */
	public void onHardKeyPress()
	{
		if (mouseTarget instanceof RfbProtocol && connected()) {
			try {
				((RfbProtocol) mouseTarget).writeMouseSyncEvent((byte) 2);
			} catch (IOException e) {
				panel.log.println(Messages.get("Mouse sync failed:") + " " + e.getMessage());
			}
		}
	}

	/**
	 * The buttons held; the drag tracker sends drags with this mask.
	 */
	public int getButtonMask()
	{
		return buttons;
	}

	/**
	 * Moves, drags, presses, releases and wheel turns are sent as absolute pointer events; the
	 * wheel rotation goes in z. Clicks, enter and exit send nothing.
	 */
	protected void handleMouse(MouseEvent e)
	{
		int z = 0;
		switch (e.getID()) {
		case MouseEvent.MOUSE_PRESSED:
		case MouseEvent.MOUSE_RELEASED:
			buttons = getButtonState(e);
			break;
		case MouseEvent.MOUSE_WHEEL:
			z = ((MouseWheelEvent) e).getWheelRotation();
			break;
		case MouseEvent.MOUSE_MOVED:
		case MouseEvent.MOUSE_DRAGGED:
			break;
		default:
			return;
		}
		lastPosition = new Point((int) (e.getX() * panel.scaleX), (int) (e.getY() * panel.scaleY));
		if (!connected())
			return;
		try {
			mouseTarget.writePointerEvent(false, e.getX(), e.getY(), z, buttons);
		} catch (IOException ex) {
			panel.log.println(Messages.get("Can't write pointer event:") + " " + ex.getMessage());
		}
	}

	/**
	 * True while the target is an open session; nothing is sent before login or after the end.
	 */
	private boolean connected()
	{
		return mouseTarget instanceof InputEventSink && ((InputEventSink) mouseTarget).isConnected();
	}

	/**
	 * An action on the handler does what the mouse-sync hotkey does.
	 */
	public void actionPerformed(ActionEvent e)
	{
		onHardKeyPress();
	}
}
