/*
 * The chat window of a console: a Frame with a read-only text area holding the chat lines and an
 * input field below it. A line typed there (Enter) is sent to the device as a chat message through
 * the session's sendString and shown after the user name; lines from the device are shown as they
 * arrive (showLine), and also go to the log while the window is hidden, so they are not missed. The
 * console's Chat Window item shows and hides the window.
 */
package nn.pp.remoteconsole;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;

/**
 * Chat window sending and showing chat lines over a console session.
 */
public class ClientSettings
{
	private ServerConsolePanelBase console;
	private PrintStream log;
	private RfbProtocol session;
	private Frame frame;
	private TextArea lines;
	private TextField input;

	/**
	 * Builds the window, hidden; closing it hides it again. The page URL is not needed here.
	 */
	public ClientSettings(ServerConsolePanelBase console, PrintStream log, URL pageUrl)
	{
		this.console = console;
		this.log = log;
		frame = new Frame(Messages.get("Chat"));
		lines = new TextArea("", 12, 50, TextArea.SCROLLBARS_VERTICAL_ONLY);
		lines.setEditable(false);
		input = new TextField(50);
		input.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendLine();
			}
		});
		frame.add(lines, BorderLayout.CENTER);
		frame.add(input, BorderLayout.SOUTH);
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setShown(false);
			}
		});
	}

	/**
	 * The session typed lines are sent on; its host goes into the window title.
	 */
	public void setSession(RfbProtocol session)
	{
		this.session = session;
		frame.setTitle(Messages.get("Chat") + " - " + session.getHostName());
	}

	/**
	 * Shows a line received from the device.
	 */
	public void showLine(String line)
	{
		lines.append(line + "\n");
		if (!frame.isVisible())
			log.println(Messages.get("Chat:") + " " + line);
	}

	public Window getWindow()
	{
		return frame;
	}

	/**
	 * Shows the window beside the console, input field focused, or hides it.
	 */
	public void setShown(boolean shown)
	{
		if (shown && !frame.isVisible()) {
			if (console.isShowing())
				frame.setLocationRelativeTo(console);
			frame.setVisible(true);
			input.requestFocus();
		} else if (!shown) {
			frame.setVisible(false);
		}
	}

	public void close()
	{
		frame.dispose();
	}

	/**
	 * Enter in the input field: sends the line (type 7 with the text as UTF) under the session's
	 * lock like its other writes, then shows it and clears the field. Without a
	 * connected session the line stays in the field and the log says why.
	 */
	private void sendLine()
	{
		String text = input.getText();
		if (text.length() == 0)
			return;
		if (session == null || !session.isConnected()) {
			log.println(Messages.get("Chat: not connected"));
			return;
		}
		try {
			synchronized (session) {
				session.sendString(text);
			}
		} catch (IOException ex) {
			log.println(Messages.get("Chat: sending failed:") + " " + ex.getMessage());
			return;
		}
		String user = session.settings.username;
		lines.append((user != null ? user : ">") + ": " + text + "\n");
		input.setText("");
	}
}
