package nn.pp.remoteconsole;

import java.awt.Label;
import java.awt.PopupMenu;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Label carrying the popup menu's title; a click on it opens the menu just below the label.
 */
public class MenuLabel extends Label
{
	/** Creates the label for the menu and attaches the menu to it. */
	public MenuLabel(final PopupMenu menu)
	{
		super(menu.getLabel());
		add(menu);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				menu.show(MenuLabel.this, 0, getSize().height);
			}
		});
	}
}
