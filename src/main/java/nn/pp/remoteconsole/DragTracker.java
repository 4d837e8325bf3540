/*
 * Claims the drag events of a mouse handler and sends each one straight to the mouse target as an
 * absolute pointer event with the buttons held, so a drag reaches the device without passing
 * through the handler's own event logic.
 */
package nn.pp.remoteconsole;

import java.awt.event.MouseEvent;
import java.io.IOException;

/**
 * Sends drags (moves with a button held) to the mouse target.
 */
public class DragTracker
{
	private MouseTarget target = null;

	/**
	 * The target drags are written to; null drops them.
	 */
	public void setTarget(MouseTarget target)
	{
		this.target = target;
	}

	/**
	 * Returns true when the event is a drag with buttons held (buttonMask not 0) and was sent at
	 * its (already remote) coordinates; anything else is left to the handler. A failed write is
	 * printed and still counts as handled.
	 */
	public boolean track(MouseEvent event, int buttonMask)
	{
		if (event.getID() != MouseEvent.MOUSE_DRAGGED || buttonMask == 0 || target == null)
			return false;
		try {
			target.writePointerEvent(false, event.getX(), event.getY(), 0, buttonMask);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
}
