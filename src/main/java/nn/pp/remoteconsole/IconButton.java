package nn.pp.remoteconsole;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * Lightweight button that shows one picture of an image strip: the strip holds pictures of the
 * given size side by side, and the image index picks one (index 2 is the strip's third picture).
 * A click, pressed and released on the button while it is enabled, sends an ActionEvent to the
 * listener. A button is drawn raised (sunk while pressed) and greyed while disabled; an indicator
 * is drawn flat and never greyed. The labelled form shows its text right of the picture.
 */
public class IconButton extends Component
{
	private Image image;
	private Dimension size;
	private int index;
	private boolean indicator;
	private String label;
	private boolean pressed = false;
	private ActionListener listener;

	/** A button showing picture index of the strip image, each picture of the given size. */
	public IconButton(Image image, Dimension size, int index)
	{
		this(image, size, index, false);
	}

	/** As the three-argument form; with indicator true it is drawn as a flat status icon. */
	public IconButton(Image image, Dimension size, int index, boolean indicator)
	{
		this.image = image;
		this.size = size;
		this.index = index;
		this.indicator = indicator;
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	/** A button with a text label beside its picture. */
	public IconButton(String label, Image image, Dimension size, int index)
	{
		this(image, size, index, false);
		this.label = label;
	}

	/** Sets the one listener that receives the clicks. */
	public void setActionListener(ActionListener listener)
	{
		this.listener = listener;
	}

	/** Shows another picture of the strip. */
	public void setImageIndex(int index)
	{
		this.index = index;
		repaint();
	}

	/** Enables or disables the button and repaints it in its new state. */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		repaint();
	}

	/** The picture size, widened by the label when there is one. */
	public Dimension getPreferredSize()
	{
		if (label == null) return new Dimension(size);
		FontMetrics fm = getFontMetrics(getFont());
		return new Dimension(size.width + fm.stringWidth(label) + 6, size.height);
	}

	/** The same as the preferred size. */
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	/** Draws the current picture, the label and the button state. */
	public void paint(Graphics g)
	{
		Dimension d = getSize();
		int w = size.width, h = size.height;
		g.setColor(SystemColor.control);
		g.fillRect(0, 0, d.width, d.height);
		int y = (d.height - h) / 2;
		g.drawImage(image, 0, y, w, y + h, index * w, 0, index * w + w, h, this);
		if (label != null) {
			FontMetrics fm = g.getFontMetrics();
			g.setColor(SystemColor.controlText);
			g.drawString(label, w + 3, (d.height + fm.getAscent() - fm.getDescent()) / 2);
		}
		if (indicator) return;
		if (!isEnabled()) {
			g.setColor(new Color(192, 192, 192, 160));
			g.fillRect(0, 0, d.width, d.height);
		}
		g.setColor(SystemColor.control);
		g.draw3DRect(0, 0, d.width - 1, d.height - 1, !pressed);
	}

	/**
	 * A press sinks the button; the release fires the action when the pointer is still on the
	 * button.
	 */
	protected void processMouseEvent(MouseEvent e)
	{
		if (e.getID() == MouseEvent.MOUSE_PRESSED && isEnabled()) {
			pressed = true;
			repaint();
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED && pressed) {
			pressed = false;
			repaint();
			if (contains(e.getPoint()) && listener != null)
				listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
					label == null ? "" : label));
		}
		super.processMouseEvent(e);
	}
}
