/*
 * Shows console output as a one-line label and keeps the full text in a LogFrame, which opens when
 * the label is double-clicked. Everything written to the PrintStream from getPrintStream goes
 * through ConsoleOutputStream. That stream optionally echoes it to System.out, appends it to the
 * log, and updates the label with the last line of text. setCollapsed hides or restores the label
 * without touching the log.
 */
package nn.pp.remoteconsole;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * <code>LogPanel</code> is a log buffer panel that consists of 
 * a label showing the last output and a log window holding the full log.
 *
 */

public class LogPanel extends Panel {
    private boolean echoToStdout;
    PrintStream printStream;
    Label label;
    LogFrame logBuffer;
    private boolean collapsed = false;
    ConsoleListener callback;

    /**
     * Constructs a new console panel with the specified `title'.
     * When `echoToStdout' is <code>true</code>, incoming data is immediately echoed to `System.out'. 
     */

    public LogPanel(String title, ConsoleListener callback,
			 boolean echoToStdout) {
        super(new BorderLayout());
        this.callback = callback;
        this.echoToStdout = echoToStdout;
        // The PrintStream wraps the inner stream, so every write ends in appendText.
        printStream = new PrintStream(new ConsoleOutputStream(this));
        label = new Label(title);
        label.setFont(new Font("Helvetica", Font.PLAIN, 12));
	logBuffer = new LogFrame(title);
        add(label, BorderLayout.CENTER);

	/* When the label is double-clicked, open the log buffer window */

	label.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
		    if (e.getClickCount() == 2) {
			logBuffer.show();
			// gotoEnd scrolls the window to the newest output as it opens.
			logBuffer.gotoEnd();
		    }
		}
	    });
    }

    /**
     * Returns the PrintStream associated with this ConsolePanel.
     */

    public PrintStream getPrintStream() {
        return printStream;
    }

    /**
     * Returns a preferred size of zero.
     */

    public Dimension getPreferredSize() {
        return new Dimension(0,0);
    }

    /**
     * Clears the log buffer and closes the log window.
     */

    public void clearLog() {
	logBuffer.clearAndClose();
    }

    /**
     * Either collapse or expand the logging panel.
     */

    public void setCollapsed(boolean collapsed) {
	// A repeated call with the same state is ignored, which keeps the label from being added
	// twice. validate lays the panel out again after a change.
	if (this.collapsed == collapsed) 
	    return; // nothing to change
	this.collapsed = collapsed;
	if (collapsed) {
	    remove(label);
	} else {
	    add(label, BorderLayout.CENTER);
	}
	validate();
    }

    /**
     * An OutputStream class that accepts the console output,
     * and displays the last output line in a given Label and
     * the complete log in a LogFrame window.
     */

    static class ConsoleOutputStream extends OutputStream {
	private final LogPanel outer;
	ConsoleOutputStream(LogPanel outer) {
	    super();
	    this.outer = outer;
            lastEndedWithNewline = false;
        }

	public void write(int c) throws IOException {
	    // A single byte becomes a one-element array, so every write path shares the echo and
	    // append logic. Each chunk is decoded on its own with the platform default charset.
	    byte[] cbuf = new byte[1];
	    cbuf[0] = (byte) c;
	    write(cbuf);
	}

	public void write(byte[] cbuf) throws IOException {
	    if (outer.echoToStdout)
	      System.out.write(cbuf);
	    appendText(new String(cbuf));
	}

	public void write(byte[] cbuf, int off, int len) throws IOException {
	    if (outer.echoToStdout)
	      System.out.write(cbuf, off, len);
	    appendText(new String(cbuf, off, len));
	}

	private void appendText(String s) {
            outer.logBuffer.appendText(s);
            // The log receives the text before tabs are replaced, so only the label shows spaces.
            s = s.replace('\t', ' ');
            // The flag is read before lastLine updates it. If the previous chunk ended with a
            // newline the label text is replaced; otherwise the new text extends the incomplete
            // line already shown.
            if (lastEndedWithNewline) 
                outer.label.setText(lastLine(s));
            else 
                outer.label.setText(outer.label.getText() + lastLine(s));
        }

        // lastLine(s) returns the text of the String starting at its
        // last newline char, without a trailing newline.
        // The lastEndedWithNewline keeps track of whether there was
        // an incomplete line from last call.

        private boolean lastEndedWithNewline;
        private String lastLine(String s) {
            // For "ab\ncd\n" the trailing newline sets the flag and lastChar becomes 5; the last
            // newline before it is at 2, so the result is "\ncd". For "ef" the flag clears and
            // "ef" is returned. An empty chunk leaves the flag as it was.
            int lastChar = s.length();
            if (lastChar == 0) 
                return s;
            else if (s.charAt(lastChar - 1) == '\n') {
                lastEndedWithNewline = true;
                if (--lastChar == 0) 
                    return "";
	    } else {
                lastEndedWithNewline = false;
            }
            int offset = s.lastIndexOf('\n', lastChar - 1);
            if (offset < 0) offset = 0;
            return s.substring(offset, lastChar);
        }

	/**
	 * Nothing is buffered here, so flush and close have no work.
	 */
	public void flush() throws IOException {
	    ;
	}

	public void close() throws IOException {
	    ;
	}
    }
}
