/*
 * Read-only window that shows log text. Closing the window only hides it, while clearAndClose
 * empties the text and disposes of the frame.
 */
package nn.pp.remoteconsole;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class LogFrame 
extends Frame 
{
  private TextArea textArea;

  public LogFrame(String text) 
  {
    super("Remote Console Log");

    this.addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent evt) { hide(); } });

    this.textArea = new TextArea(text, 25, 80, TextArea.SCROLLBARS_VERTICAL_ONLY);
    this.textArea.setEditable(false);
    this.textArea.setBackground(Color.white);

    this.setLayout(new BorderLayout());
    this.add(this.textArea, BorderLayout.CENTER);

    this.pack();
  }

  /**
   * Appends without adding a separator, so callers supply their own line endings.
   */
  public void appendText(String msg) {
    this.textArea.append(msg);
    this.textArea.setCaretPosition(this.textArea.getText().length() + 8192);
  }

  /**
   * Moves the caret to the end of the text, as appendText does, so the newest output shows.
   */
  public void gotoEnd() {
    this.textArea.setCaretPosition(this.textArea.getText().length());
  }

  public void clearAndClose() {
    this.textArea.setText("");
    this.dispose();
  }
}
