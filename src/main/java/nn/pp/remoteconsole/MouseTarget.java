/*
 * Receiver of pointer events: the mouse handlers and the drag tracker write to it.
 */
package nn.pp.remoteconsole;

import java.io.IOException;

/**
 * Something pointer events can be sent to.
 */
public interface MouseTarget
{
	/**
	 * Sends one pointer event: relative moves or absolute remote coordinates, z the wheel, and
	 * the button mask (0x1 left, 0x2 middle, 0x4 right).
	 */
	void writePointerEvent(boolean relative, int x, int y, int z, int buttonMask) throws IOException;
}
