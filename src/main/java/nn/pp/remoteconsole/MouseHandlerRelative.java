/*
 * Mouse handler of single mouse mode: only the remote pointer shows. A press into the panel
 * captures the local pointer: it gets the registry's transparent cursor and a java.awt.Robot puts
 * it back at the panel centre after every move, so each move is the distance from the centre, sent
 * (scaled back to remote pixels) as a relative pointer event. Buttons and the wheel go as relative
 * events without movement. The mouse-sync hotkey releases the capture and restores the cursor.
 */
package nn.pp.remoteconsole;

import java.awt.AWTException;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;

/**
 * Relative (single mouse mode) handling of the console panel's mouse events.
 */
public class MouseHandlerRelative extends MouseHandler
{
	private ConsolePanel panel;
	private CursorRegistry cursors;
	private PrintStream log;
	private String syncHotkey;
	private Robot robot;
	/** True while the local pointer is captured. */
	private boolean captured = false;
	/** Buttons held, as last reported by getButtonState. */
	private int buttons = 0;

	/**
	 * Throws AWTException when no Robot can be made (no screen, or not allowed).
	 */
	public MouseHandlerRelative(ConsolePanel panel, CursorRegistry cursors, PrintStream log,
			String syncHotkey) throws AWTException
	{
		super(panel);
		this.panel = panel;
		this.cursors = cursors;
		this.log = log;
		this.syncHotkey = syncHotkey;
		robot = new Robot();
	}

	/**
	 * True while the pointer is captured.
	 */
	public boolean isActive()
	{
		return captured;
	}

	/**
	 * The remote pointer follows relative moves only, so there is nothing to synchronise.
	 */
	public boolean supportsSync()
	{
		return false;
	}

	/**
	 * The mouse-sync hotkey: releases a captured pointer and shows the local cursor again.
	 */
	public void onHardKeyPress()
	{
		if (!captured)
			return;
		captured = false;
		NamedCursor current = cursors.getCurrentCursor();
		panel.setCursor(current != null ? current.cursor : Cursor.getDefaultCursor());
		log.println(Messages.get("Single mouse mode: mouse released (click into screen to capture)"));
	}

	/**
	 * Always 0: a drag here is a relative move, which handleMouse sends, so the drag tracker
	 * leaves it alone.
	 */
	public int getButtonMask()
	{
		return 0;
	}

	/**
	 * Before capture, a press captures the pointer and is not sent (its release is). While captured, moves and drags
	 * send their distance from the centre and recentre the pointer, presses and releases send the
	 * new buttons, the wheel sends its rotation as z, and leaving the panel recentres the pointer.
	 */
	protected void handleMouse(MouseEvent e)
	{
		int id = e.getID();
		if (!captured) {
			if (id == MouseEvent.MOUSE_PRESSED) {
				buttons = getButtonState(e);
				capture();
			}
			return;
		}
		Point centre = centre();
		switch (id) {
		case MouseEvent.MOUSE_MOVED:
		case MouseEvent.MOUSE_DRAGGED:
			int dx = (int) ((e.getXOnScreen() - centre.x) / panel.scaleX);
			int dy = (int) ((e.getYOnScreen() - centre.y) / panel.scaleY);
			if (dx == 0 && dy == 0)
				return;
			send(dx, dy, 0);
			robot.mouseMove(centre.x, centre.y);
			break;
		case MouseEvent.MOUSE_PRESSED:
		case MouseEvent.MOUSE_RELEASED:
			buttons = getButtonState(e);
			send(0, 0, 0);
			break;
		case MouseEvent.MOUSE_WHEEL:
			send(0, 0, ((MouseWheelEvent) e).getWheelRotation());
			break;
		case MouseEvent.MOUSE_EXITED:
			robot.mouseMove(centre.x, centre.y);
			break;
		}
	}

	/**
	 * Hides the local cursor (the registry's transparent one, when it has one) and moves the
	 * pointer to the centre.
	 */
	private void capture()
	{
		captured = true;
		NamedCursor blank = cursors.getCursor(cursors.transparentCursorName);
		if (blank != null)
			panel.setCursor(blank.cursor);
		Point centre = centre();
		robot.mouseMove(centre.x, centre.y);
		log.println(MessageFormat.format(
				Messages.get("Single mouse mode: mouse captured, press {0} to release it"), syncHotkey));
	}

	/**
	 * The panel centre in screen pixels.
	 */
	private Point centre()
	{
		Point p = panel.getLocationOnScreen();
		p.translate(panel.getWidth() / 2, panel.getHeight() / 2);
		return p;
	}

	/**
	 * Sends one relative pointer event with the buttons held, while the target is a connected
	 * session.
	 */
	private void send(int dx, int dy, int dz)
	{
		if (!(mouseTarget instanceof InputEventSink) || !((InputEventSink) mouseTarget).isConnected())
			return;
		try {
			mouseTarget.writePointerEvent(true, dx, dy, dz, buttons);
		} catch (IOException ex) {
			log.println(Messages.get("Can't write pointer event:") + " " + ex.getMessage());
		}
	}

	/**
	 * An action on the handler does what the mouse-sync hotkey does.
	 */
	public void actionPerformed(ActionEvent e)
	{
		onHardKeyPress();
	}
}
