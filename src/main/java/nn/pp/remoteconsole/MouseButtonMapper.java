/*
 * Turns each press or release into a new button mask by toggling the bit for that button in the
 * current mask.
 */
package nn.pp.remoteconsole;

import java.awt.event.MouseEvent;

/**
 * Maps a pressed/released physically mouse button to virtual mouse button indication
 * which can be transmitted to a server (by adding/removing buttons to current state). 
 */
public class MouseButtonMapper
{
	public int buttonMask(MouseEvent mouseEvent, int currentMask) 
	{
		int button = mouseEvent.getButton();
		int buttonMask = 0;
		// Buttons 1, 2 and 3 map to bits 1, 2 and 4. Any other button gives 0, which leaves the
		// mask unchanged.
		if (button == 1) {
			buttonMask = 1;
		} else if (button == 2) {
			buttonMask = 2;
		} else if (button == 3) {
			buttonMask = 4;
		}

		// toggle the button's bit in the current state
		if ((currentMask & buttonMask) == 0) {
			buttonMask = currentMask | buttonMask; 
		} else {
			buttonMask = currentMask & (~buttonMask); 
		}
		return buttonMask;
	}
}
