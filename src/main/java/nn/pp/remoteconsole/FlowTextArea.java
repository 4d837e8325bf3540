package nn.pp.remoteconsole;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

/**
 * Lightweight component that lays a list of words out in lines, a space between words, breaking
 * a line before a word that would pass the right edge. The LINE_BREAK marker starts a new line
 * and the TAB marker moves on to the next tab stop (every 8 character widths). The preferred
 * width is the given number of columns; the preferred height holds all lines at that width.
 */
public class FlowTextArea extends Component
{
	/** Marker element in words: the next word starts a new line. */
	public static final Object LINE_BREAK = new Object();
	/** Marker element in words: the next word starts at the next tab stop. */
	public static final Object TAB = new Object();

	/** The words (Strings) and markers, in order. */
	protected Vector words = new Vector();
	/** Set after words changed, so the preferred size is measured again. */
	protected boolean layoutDirty = true;

	private int columns;
	private Dimension preferredSize;

	/** An area 30 columns wide. */
	public FlowTextArea()
	{
		this(30);
	}

	/** An area the given number of columns wide. */
	public FlowTextArea(int columns)
	{
		this.columns = columns;
		setFont(new Font("Dialog", Font.PLAIN, 12));
	}

	/** Appends the buffer's text as one word, unless it is empty, and empties the buffer. */
	public void addWord(StringBuffer word)
	{
		if (word.length() > 0) words.addElement(word.toString());
		word.setLength(0);
		layoutDirty = true;
	}

	/** The columns' width and the height of all lines at that width. */
	public Dimension getPreferredSize()
	{
		if (layoutDirty || preferredSize == null) {
			FontMetrics fm = getFontMetrics(getFont());
			int width = columns * fm.charWidth('n');
			preferredSize = new Dimension(width, flow(null, fm, width) * fm.getHeight() + 4);
			layoutDirty = false;
		}
		return new Dimension(preferredSize);
	}

	/** The same as the preferred size. */
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	/** Draws the words, wrapped at the component's width. */
	public void paint(Graphics g)
	{
		flow(g, g.getFontMetrics(), getSize().width);
	}

	/**
	 * Walks the words within width, drawing them when g is not null; returns the line count.
	 */
	private int flow(Graphics g, FontMetrics fm, int width)
	{
		int space = fm.charWidth(' '), tabStop = 8 * fm.charWidth('n');
		int x = 2, lines = 1, gap = 0;
		for (int i = 0; i < words.size(); i++) {
			Object w = words.elementAt(i);
			if (w == LINE_BREAK) {
				x = 2;
				gap = 0;
				lines++;
			} else if (w == TAB) {
				x = 2 + ((x - 2) / tabStop + 1) * tabStop;
				gap = 0;
			} else {
				int ww = fm.stringWidth((String) w);
				if (x > 2 && x + gap + ww > width - 2) {
					x = 2;
					gap = 0;
					lines++;
				}
				x += gap;
				if (g != null)
					g.drawString((String) w, x, 2 + (lines - 1) * fm.getHeight() + fm.getAscent());
				x += ww;
				gap = space;
			}
		}
		return lines;
	}
}
