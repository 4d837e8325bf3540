package nn.pp.remoteconsole;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.PrintStream;
import java.util.StringTokenizer;

import nn.pp.rckbd.KeyEventHandler;

/**
 * Menu of key entries, built from three parallel arrays: entry i has the label labels[i], the id
 * ids[i] and the code codes[i]. An entry whose id starts with "kvm" is a KVM entry: its code is a
 * port number (decimal) and choosing it switches the KVM port through ConsolePanel.switchKvmPort.
 * Every other entry is a hotkey: its code is a key sequence, chords separated by spaces, each
 * chord key numbers (decimal, as KbdLayout numbers them) joined by "+". A chord's keys are
 * pressed in order, then released in reverse: "29+56+94" (Ctrl+Alt+Delete) presses 29, 56, 94
 * and releases 94, 56, 29; "29+56+94 28" then presses and releases 28 (Enter). The kvm menu holds
 * the KVM entries, the other one the hotkeys; the int argument is not used here.
 */
public class KeyMenu extends PopupMenu implements ActionListener
{
	private ServerConsolePanelBase console;
	private KeyEventHandler keyHandler;
	private PrintStream log;
	private boolean kvm;

	/** Fills the menu with the KVM entries (kvm true) or the hotkey entries. */
	public KeyMenu(String title, ServerConsolePanelBase console, KeyEventHandler keyHandler,
		String[] labels, String[] ids, String[] codes, PrintStream log, boolean kvm, int level)
	{
		super(title);
		this.console = console;
		this.keyHandler = keyHandler;
		this.log = log;
		this.kvm = kvm;
		for (int i = 0; i < labels.length; i++) {
			if (ids[i].startsWith("kvm") == kvm) add(createItem(Messages.get(labels[i]), codes[i]));
		}
	}

	/** True when this popup has been added to a component, so its entries are reachable there. */
	public boolean isEmbedded()
	{
		return getParent() != null;
	}

	/** Returns a new menu, titled with the translated title, holding this menu's entries. */
	public Menu createMenu(String title)
	{
		Menu menu = new Menu(Messages.get(title));
		for (int i = 0; i < getItemCount(); i++) {
			menu.add(createItem(getItem(i).getLabel(), getItem(i).getActionCommand()));
		}
		return menu;
	}

	/**
	 * Carries out the entry whose code is the event's action command: switches the port or sends
	 * the key sequence. A code that does not parse is logged.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String code = e.getActionCommand();
		try {
			if (kvm) {
				console.viewer.switchKvmPort(Short.parseShort(code.trim()));
				return;
			}
			StringTokenizer chords = new StringTokenizer(code, " ");
			while (chords.hasMoreTokens()) {
				StringTokenizer keys = new StringTokenizer(chords.nextToken(), "+");
				Short[] chord = new Short[keys.countTokens()];
				for (int i = 0; i < chord.length; i++) chord[i] = Short.valueOf(keys.nextToken());
				for (int i = 0; i < chord.length; i++)
					keyHandler.handleHardKbdEvent(chord[i], KeyEvent.KEY_PRESSED);
				for (int i = chord.length - 1; i >= 0; i--)
					keyHandler.handleHardKbdEvent(chord[i], KeyEvent.KEY_RELEASED);
			}
		} catch (Exception ex) {
			log.println(Messages.get("Cannot send key code") + " " + code + ": " + ex);
		}
	}

	private MenuItem createItem(String label, String code)
	{
		MenuItem item = new MenuItem(label);
		item.setActionCommand(code);
		item.addActionListener(this);
		return item;
	}
}
