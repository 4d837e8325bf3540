/*
 * Pairs a Cursor with a display name. toString returns the name, and equality depends only on the
 * name.
 */
package nn.pp.remoteconsole;

import java.awt.Cursor;

/**
 * A <code>Cursor</code> that can be associated with a name to 
 * make it identifiable on the UI.
 */
public class NamedCursor
{
	public String name;
	public Cursor cursor;
	
	public NamedCursor()
	{
		name = new String();
	}
	
	public NamedCursor(String name, Cursor cursor)
	{
		this.name = name;
		this.cursor = cursor;
	}
	
	public boolean equals(Object o)
	{
		// Two objects are equal when they have the same class and equal names; the cursor itself
		// is not compared.
		if (o == null || o.getClass() != getClass()) return false;
		NamedCursor c = (NamedCursor)o;
		if (!c.name.equals(name)) return false;
		return true;
	}

	public int hashCode()
	{
		return name.hashCode();
	}
	
	/*
	 *  (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return name;
	}
}
