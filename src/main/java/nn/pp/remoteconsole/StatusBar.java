package nn.pp.remoteconsole;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;

import nn.pp.rckbd.KeyEventHandler;

/**
 * Bar of buttons, one per hotkey entry of the key arrays (as KeyMenu reads them); a button sends
 * its key sequence, unless the bar is disabled or in view only mode. The buttons flow in rows
 * within the bar width, which sets the preferred size. The int argument is not used here.
 */
public class StatusBar extends Panel
{
	private boolean viewOnly;
	private int barWidth;

	/** Makes a button for each hotkey entry. */
	public StatusBar(ServerConsolePanelBase console, KeyEventHandler keyHandler, String[] labels,
		String[] ids, String[] codes, PrintStream log, boolean viewOnly, int level)
	{
		super(new FlowLayout(FlowLayout.LEFT, 2, 2));
		this.viewOnly = viewOnly;
		final KeyMenu keys = new KeyMenu("", console, keyHandler, labels, ids, codes, log, false, level);
		ActionListener send = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!StatusBar.this.viewOnly && isEnabled()) keys.actionPerformed(e);
			}
		};
		for (int i = 0; i < keys.getItemCount(); i++) {
			MenuItem item = keys.getItem(i);
			Button button = new Button(item.getLabel());
			button.setActionCommand(item.getActionCommand());
			button.addActionListener(send);
			add(button);
		}
	}

	/** Sets the width the buttons are laid out in. */
	public void setBarWidth(int width)
	{
		barWidth = width;
		invalidate();
	}

	/** While view only, the buttons send nothing. */
	public void setViewOnly(boolean viewOnly)
	{
		this.viewOnly = viewOnly;
	}

	/** The size of the button rows that FlowLayout makes within the bar width. */
	public Dimension getPreferredSize()
	{
		int x = 2, rowHeight = 0, height = 2, width = 0;
		for (int i = 0; i < getComponentCount(); i++) {
			Dimension d = getComponent(i).getPreferredSize();
			if (x > 2 && x + d.width + 2 > barWidth) {
				height += rowHeight + 2;
				x = 2;
				rowHeight = 0;
			}
			x += d.width + 2;
			rowHeight = Math.max(rowHeight, d.height);
			width = Math.max(width, x);
		}
		return new Dimension(width, height + rowHeight + 2);
	}
}
