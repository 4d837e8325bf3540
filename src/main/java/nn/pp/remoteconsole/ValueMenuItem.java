package nn.pp.remoteconsole;

import java.awt.CheckboxMenuItem;

/**
 * Check menu item that carries the value it stands for (a Locale, a cursor, an option name), so
 * an item listener can read the choice from the item itself.
 */
public class ValueMenuItem extends CheckboxMenuItem
{
	/** The value this item selects. */
	public Object value;

	/** Creates the item with its label, the value it selects and its starting check state. */
	public ValueMenuItem(String label, Object value, boolean state)
	{
		super(label, state);
		this.value = value;
	}
}
