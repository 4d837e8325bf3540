/*
 * Stand-in for the optional forensic and replay module, which is not part of this program. The
 * console loads it by reflection as its option bar; it shows in a text area what it is handed and
 * offers the handler's public requests as buttons.
 */
package nn.pp.sara;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nn.pp.remoteconsole.ConsoleConnection;
import nn.pp.remoteconsole.Display;
import nn.pp.remoteconsole.DisplayEvent;
import nn.pp.remoteconsole.SessionStats;

/**
 * An option bar that lists session times, timestamps, server messages, stats, layout and mapping,
 * and sends full, incremental and clipboard update requests, commands and dates.
 */
public class SasForensicPanel extends Display implements ActionListener {

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private TextArea text = new TextArea(6, 72);
	private Button full = new Button("Full update");
	private Button incremental = new Button("Incremental update");
	private Button clipboard = new Button("Clipboard update");
	private Button command = new Button("Command");
	private Button date = new Button("Date");
	private TextField commandField = new TextField("0", 4);
	private TextField dateField = new TextField(dateFormat.format(new Date()), 17);
	private Button[] buttons = {full, incremental, clipboard, command, date};

	/** Builds the panel and shows the starting layout and mapping; the page URL is not used. */
	public SasForensicPanel(URL baseUrl, String layoutName, Locale mapping) {
		setLayout(new BorderLayout());
		text.setEditable(false);
		add(text, BorderLayout.CENTER);
		Panel bar = new Panel(new FlowLayout(FlowLayout.LEFT));
		Component[] parts = {full, incremental, clipboard, commandField, command, dateField, date};
		for (int i = 0; i < parts.length; i++)
			bar.add(parts[i]);
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].addActionListener(this);
			buttons[i].setEnabled(false);
		}
		add(bar, BorderLayout.SOUTH);
		setLayoutName(layoutName);
		setMapping(mapping);
	}

	private void print(String line) {
		text.append(line + "\n");
	}

	/** Shows the four switches the console passes. */
	public void configure(boolean enableKeyp, boolean enableMouse, boolean showCtrlAltDel,
			boolean showForensicsButton) {
		print("Configure: keypad " + enableKeyp + ", mouse " + enableMouse + ", Ctrl-Alt-Del "
				+ showCtrlAltDel + ", forensics " + showForensicsButton);
	}

	/** Shows an event: session times, a timestamp or a server message. */
	public void handleEvent(DisplayEvent event) {
		if (event.timestamp != null)
			print("Timestamp: " + dateFormat.format(event.timestamp));
		else if (event.type >= 0)
			print("Server message " + event.type);
		else
			print("Session " + event.statusStart + " to " + event.statusEnd + ", phase " + event.phase);
	}

	/** Shows one stats record as a line. */
	public void updateStats(SessionStats s) {
		StringBuffer b = new StringBuffer("Stats " + s.kind + " at " + s.timestamp + ": "
				+ s.totalBytes + " bytes, " + s.frameCount + " frames");
		if (s.setting != null)
			b.append(", setting " + s.setting.mode + " " + s.setting.width + "x" + s.setting.height
					+ "x" + s.setting.depth + " rate " + s.setting.rate + " level " + s.setting.level
					+ " " + s.setting.label);
		if (s.account != null)
			b.append(", account " + s.account.user + " active " + s.account.active + " since "
					+ s.account.since);
		if (s.detail != null)
			b.append(", detail " + s.detail.value + " " + s.detail.enabled + " " + s.detail.time);
		if (s.logEntry != null)
			b.append(", log " + s.logEntry.source + ": " + s.logEntry.message + " " + s.logEntry.time);
		if (s.namePair != null)
			b.append(", files " + s.namePair.first + " / " + s.namePair.second);
		if (s.counters != null)
			b.append(", counters " + s.counters.total + " " + s.counters.hits + " " + s.counters.misses);
		print(b.append(", stamp " + s.stamp).toString());
	}

	/** Keeps the handler the buttons send to and enables them. */
	public void setHandler(ConsoleConnection handler) {
		super.setHandler(handler);
		for (int i = 0; i < buttons.length; i++)
			buttons[i].setEnabled(true);
	}

	/** Shows the keyboard layout name. */
	public void setLayoutName(String layoutName) {
		super.setLayoutName(layoutName);
		print("Layout: " + layoutName);
	}

	/** Shows the keyboard mapping. */
	public void setMapping(Locale mapping) {
		super.setMapping(mapping);
		print("Mapping: " + mapping);
	}

	/** Sends the request of the pressed button; a failure is shown. */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		try {
			if (source == full) {
				handler.requestFullUpdate();
			} else if (source == incremental) {
				handler.requestIncrementalUpdate();
			} else if (source == clipboard) {
				handler.requestClipboardUpdate();
			} else if (source == command) {
				handler.sendCommand(Integer.parseInt(commandField.getText().trim()));
			} else if (source == date) {
				handler.sendDate(dateFormat.parse(dateField.getText().trim()));
			}
			print("Sent: " + e.getActionCommand());
		} catch (Exception ex) {
			print(e.getActionCommand() + " failed: " + ex);
		}
	}
}
