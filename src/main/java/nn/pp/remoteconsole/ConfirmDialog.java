package nn.pp.remoteconsole;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

/**
 * Message dialog with an OK button (type 0) or Yes and No buttons (type 1), centred on the
 * screen. The caller shows it, then reads confirmed, which is true after OK or Yes and false
 * after No or closing the window. Each line of the message gets a label of its own.
 */
public class ConfirmDialog extends Dialog
{
	/** True once OK or Yes was pressed. */
	public boolean confirmed = false;

	/** Builds the dialog; show() then displays it. */
	public ConfirmDialog(String message, String title, int type, boolean modal)
	{
		super((Frame) null, title, modal);
		setLayout(new BorderLayout());
		StringTokenizer lines = new StringTokenizer(message, "\n");
		Panel text = new Panel(new GridLayout(0, 1));
		while (lines.hasMoreTokens()) text.add(new Label(lines.nextToken()));
		add(text, BorderLayout.CENTER);

		Panel buttons = new Panel(new FlowLayout());
		final Button yes = new Button(Messages.get(type == 1 ? "Yes" : "OK"));
		// Either button records whether it was the first one and closes the dialog.
		ActionListener answer = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirmed = e.getSource() == yes;
				setVisible(false);
			}
		};
		yes.addActionListener(answer);
		buttons.add(yes);
		if (type == 1) {
			Button no = new Button(Messages.get("No"));
			no.addActionListener(answer);
			buttons.add(no);
		}
		add(buttons, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});
		pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = getSize();
		setLocation((screen.width - size.width) / 2, (screen.height - size.height) / 2);
	}
}
