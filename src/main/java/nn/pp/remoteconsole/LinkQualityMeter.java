package nn.pp.remoteconsole;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows the link-quality text in a small window above the signal icon while the pointer rests on
 * the icon. The text area stays the caller's: updateLinkQuality rewrites it and sets the icon's
 * picture, and the window shows whatever it holds.
 */
public class LinkQualityMeter
{
	private Window popup;

	/**
	 * Ties the text to the signal icon; the window belongs to the console window host, or to
	 * parentFrame when there is no host.
	 */
	public LinkQualityMeter(final IconButton signalButton, WrappedTextArea text,
		RemoteConsoleFrame host, Frame parentFrame)
	{
		popup = new Window(host != null ? host : parentFrame);
		popup.setBackground(SystemColor.info);
		popup.add(text);
		signalButton.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				// Right edge on the icon's right edge, bottom edge on its top edge.
				popup.pack();
				Point p = signalButton.getLocationOnScreen();
				Dimension d = popup.getSize();
				popup.setLocation(p.x + signalButton.getSize().width - d.width, p.y - d.height);
				popup.setVisible(true);
			}
			public void mouseExited(MouseEvent e) {
				popup.setVisible(false);
			}
		});
	}
}
