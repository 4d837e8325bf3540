/*
 * Label whose minimum and preferred sizes are computed once and then cached. The width comes from
 * the separate text argument, not from the label shown.
 */
package nn.pp.remoteconsole;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Label;

/**
 * An extension to the <code>Label</code> class that properly calculates its minimum size.
 */
public class SizedLabel extends Label
{
	/**
	 * Computed by the first getMinimumSize call and never cleared, so later font or text changes
	 * leave the reported size unchanged.
	 */
	private Dimension cachedSize = null;
	/**
	 * Only measured for width; the label passed to Label is what is displayed.
	 */
	private String text;
	private boolean shadowed;
	
	public SizedLabel(String text, String label, boolean shadowed)
	{
		super(label);
		this.text = text;
		this.shadowed = shadowed;
	}
	
	public SizedLabel(String text, boolean shadowed)
	{
		this(text, "", shadowed);
	}

	public SizedLabel(String text, String label)
	{
		this(text, label, false);
	}
	
	public SizedLabel(String text)
	{
		this(text, "", false);
	}

	/*
	 *  (non-Javadoc)
	 * @see java.awt.Component#getMinimumSize()
	 */
	public Dimension getMinimumSize()
	{
		if (cachedSize == null) 
		{
			FontMetrics fm = getFontMetrics(getFont());
			// Height is Label's own minimum height, less 4 when shadowed; for example, 20 becomes
			// 16.
			cachedSize = new Dimension(
					fm.stringWidth(text), 
					super.getMinimumSize().height - (shadowed ? 4 : 0));
		}
		return cachedSize;
	}
	
	/**
	 * Return the preffered size for this label. For
	 * SizedLabels this is the minimum size.
	 * @see nn.pp.remoteconsole.SizedLabel#getMinimumSize()
	 */
	public Dimension getPreferredSize() 
	{
		return getMinimumSize();
	}
}
