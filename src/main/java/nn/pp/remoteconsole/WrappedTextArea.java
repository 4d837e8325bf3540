/*
 * Text area that splits text into words at spaces and keeps newlines and tabs as marker elements,
 * leaving layout to FlowTextArea.
 */
package nn.pp.remoteconsole;

/**
 * Text component that automatically wraps text.
 */
public class WrappedTextArea extends FlowTextArea
{
	public WrappedTextArea() 
	{
		super();
	}
	
	public WrappedTextArea(int columns) 
	{
		super(columns);
	}
	
	public WrappedTextArea(String text) 
	{
		super();
		setWrappedText(text);
	}
	
	public WrappedTextArea(String text, int columns) 
	{
		super(columns);
		setWrappedText(text);
	}
	
	/**
	 * Rebuilds the word list from scratch. Each space, newline or tab ends the current word
	 * through addWord, and newline and tab then add their marker. The layout is marked dirty, and
	 * the area is repainted only when visible.
	 */
	public void setWrappedText(String text) 
	{
		StringBuffer word = new StringBuffer();
		words.setSize(0);
		for (int i = 0; i < text.length(); ++i) 
		{
			char c = text.charAt(i);
			if (c == ' ') 
			{
				addWord(word);
			} else if (c == '\n') {
				addWord(word);
				words.addElement(FlowTextArea.LINE_BREAK);
			} else if (c == '\t') {
				addWord(word);
				words.addElement(FlowTextArea.TAB);
			} else {
				word.append(c);
			}
		}
		// Adds the last word, since the text need not end with a separator.
		addWord(word);
		this.layoutDirty = true;
		if(isVisible()) repaint();
	}
}
