/*
 * Runs the video settings window of the remote console. Its sliders and buttons send changes to
 * the server over an RfbProtocol channel, and their values are refreshed from the server's
 * ServerCapabilities. The class extends Frame, but the window the user sees is a Dialog that
 * getDialog builds lazily on the nearest Frame ancestor of the parent component. setVideoChannel
 * should be called before the dialog is first built so that the initial updateSettings fills the
 * sliders; until a value arrives they stay disabled. The server receives a single byte, 1 or 2,
 * when the window opens or closes. It receives a code byte plus a short value for every slider
 * change or button press.
 */
package nn.pp.remoteconsole;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;

public class VideoSettingsDialog extends java.awt.Frame {
    /**
     * When the dialog is first built, parent is replaced by its nearest Frame ancestor, and
     * setVisible positions the dialog against that Frame.
     */
    Component parent;
    PrintStream log;
    boolean readOnly;
    boolean verbose = false;
    Dialog dialog;
    GridBagLayout layout;
    RfbProtocol videoChannel;
    /**
     * currentLevel is compared with each control's required level to decide whether it can be
     * enabled. readOnly blocks button presses only.
     */
    int currentLevel;
    boolean hasImageControls;
    String title;

    Vector controls;
    ControlButton saveButton;
    ControlButton undoButton;
    ControlMouseHandler mouseHandler = new ControlMouseHandler(this);
    Label statusLabel;

    /**
     * Codes 0 to 7 identify the sliders and form the first byte of each change message. Codes from
     * 8 up are action codes, and button presses send them with a value of 0.
     */
    final static byte BRIGHTNESS = 0;
    final static byte CONTRAST_RED = 1;
    final static byte CONTRAST_GREEN = 2;
    final static byte CONTRAST_BLUE = 3;
    final static byte CLOCK = 4;
    final static byte PHASE = 5;
    final static byte HORIZONTAL_OFFSET = 6;
    final static byte VERTICAL_OFFSET = 7;

    final static byte AUTO_ADJUST = 8;
    final static byte AUTO_PHASE = 9;
    final static byte SAVE_CHANGES = 10;
    final static byte UNDO_CHANGES = 11;
    final static byte DEFAULTS = 12;

    public VideoSettingsDialog (Component parentObject, String title, 
				PrintStream logStream, boolean verbose,
				boolean readOnly,
				int level, boolean hasImageControls){
	parent = parentObject;
	log = logStream;
	this.verbose = verbose;
	this.readOnly = readOnly;
	currentLevel = level;
	this.title = title;
	this.hasImageControls = hasImageControls;

	dialog = null;
    }

    public void setVisible(boolean showFlag) {
	Window dialog = getDialog();

	// Showing reports 1 to the server only when the dialog is not already on screen. Hiding always
	// reports 2, even if the dialog was not showing.
	if (showFlag && !dialog.isShowing()) {

	    // Position dialog at lower right corner of parent window
	    Point parentPos = parent.getLocationOnScreen();
	    Dimension parentSize = parent.getSize();

	    Dimension dialogSize = dialog.getSize();
	    // Aligns the dialog's bottom-right corner with the parent's. A parent at (100, 50) of size
	    // 800x600 and a 300x200 dialog give the position (600, 450).
	    parentPos.translate(parentSize.width - dialogSize.width,
				parentSize.height - dialogSize.height);
	    dialog.setLocation(parentPos);

	    // Tell server that we pop up.
	    if (videoChannel != null) {
		try {
		    videoChannel.sendByte((byte) 1); // video settings opened
		} catch (IOException e) {
		    if (verbose)
			log.println(Messages.translate("Could not send VideoSettings request"));
                }
            }

	} else if (!showFlag) {
	    if (videoChannel != null) {
		try {
		    videoChannel.sendByte((byte) 2); // video settings closed
		} catch (IOException e) {
		    if (verbose)
			log.println(Messages.translate("Could not send VideoSettings request"));
		}
	    }
	}
	dialog.setVisible(showFlag);
	if (!showFlag) {
	    // The disposed Dialog stays in the field, so a later getDialog returns it and showing it
	    // again rebuilds its native resources.
	    dialog.dispose();
	}
    }

    /**
     * This method closes and finalizes the dialog window.
     */
    public void hideDialog() {
	// Unlike setVisible(false), this sends nothing to the server.
	if (dialog != null) {
	    dialog.setVisible(false);
	    dialog.dispose();
	}
    }

    /**
     * Returns the dialog box, a java.awt.Dialog object.
     * It is only created if it did not exist before.
     */
    public Window getDialog() {
	if (dialog == null) {
	    // The walk overwrites parent, so later positioning uses the Frame found here.
	    while (!(parent instanceof Frame)) {
		parent = parent.getParent();
		if (parent == null)
		    break;
	    }
	    
	    dialog = new Dialog((java.awt.Frame) parent);
	    
	    // Create components and layout here.
	    layout = new GridBagLayout();

	    controls = new Vector();
	    // Without image controls only the two offset sliders exist, and findControl returns null
	    // for the other codes. The last argument is the minimum level: clock and phase need 2, the
	    // others 1. Rows 4, 9 and 10 stay empty, and the buttons take row 11.
	    if (hasImageControls) {
		controls.addElement(new ImageControl(this, 
						     Messages.translate("Brightness"), 
						     BRIGHTNESS, 0, 127, 
						     1, 1, 
						     this, layout, 0, 1));
		controls.addElement(new ImageControl(this, 
						     Messages.translate("Contrast Red"),
						     CONTRAST_RED, 0, 255, 
						     1, 1, 
						     this, layout, 1, 1));
		controls.addElement(new ImageControl(this, 
						     Messages.translate("Contrast Green"),
						     CONTRAST_GREEN, 0, 255, 
						     1, 1, 
						     this, layout, 2, 1));
		controls.addElement(new ImageControl(this, 
						     Messages.translate("Contrast Blue"),
						     CONTRAST_BLUE, 0, 255, 
						     1, 1, 
						     this, layout, 3, 1));
		controls.addElement(new ImageControl(this, 
						     Messages.translate("Clock"),
						     CLOCK, 0, 4320, 
						     2, 1, 
						     this, layout, 5, 2));
		controls.addElement(new ImageControl(this, 
						     Messages.translate("Phase"),
						     PHASE, 0, 31, 
						     1, 1, 
						     this, layout, 6, 2));
	    }
	    controls.addElement(new ImageControl(this, 
						 Messages.translate("Horizontal Offset"),
						 HORIZONTAL_OFFSET, 0, 512, 
						 1, 1, 
						 this, layout, 7, 1));


	    controls.addElement(new ImageControl(this, 
						 Messages.translate("Vertical Offset"),
						 VERTICAL_OFFSET, 0, 128, 
						 1, 1, 
						 this, layout, 8, 1));

	    // Both buttons need level 1 and carry no confirmation text, so a click goes straight to
	    // the server.
	    saveButton = new ControlButton(this, Messages.translate("Save Changes"), SAVE_CHANGES, 
					   this, 1);
	    undoButton = new ControlButton(this, Messages.translate("Undo Changes"), UNDO_CHANGES, 
					   this, 1);

	    saveButton.addMouseListener(mouseHandler);
	    undoButton.addMouseListener(mouseHandler);

	    // addToLayout only records constraints, so each component still has to be added to the
	    // dialog, as the following add calls do.
	    addToLayout(layout, saveButton,
			0, 11, 1, 1,GridBagConstraints.BOTH, 
			10, 10, GridBagConstraints.WEST); 
	    addToLayout(layout, undoButton,
			4, 11, 1, 1, GridBagConstraints.BOTH, 
			10, 10, GridBagConstraints.EAST);

	    dialog.add(saveButton);
	    dialog.add(undoButton);

	    statusLabel = new Label("", Label.CENTER);
	    addToLayout(layout, statusLabel,
			1, 11, 3, 1,GridBagConstraints.BOTH, 
			10, 10, GridBagConstraints.EAST); 
	    dialog.add(statusLabel);

	    // pack sizes the dialog from the recorded constraints before setVisible reads that size
	    // for positioning.
	    dialog.setLayout(layout);
	    dialog.setBackground(SystemColor.scrollbar);
	    dialog.setTitle(Messages.translate("Video Settings"));
	    dialog.pack();

	    // Closing from the window decoration reports 2 as setVisible(false) does, then hides and
	    // disposes the dialog. It also disposes this outer Frame, because dispose here resolves to
	    // the enclosing instance.
	    dialog.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    if (videoChannel != null) {
			try {
			    videoChannel.sendByte((byte) 2); // video settings closed
			} catch (IOException ex) {
			    if (verbose)
				log.println(Messages.translate("Could not send VideoSettings request"));
			}
		    }
		    hideDialog();
		    dispose();
		}
		public void windowOpened(WindowEvent e) {
		}
	    });
								

	    // Fills the sliders at once if a channel is already set; otherwise they stay disabled
	    // until updateSettings runs.
	    if (videoChannel != null) 
		updateSettings(videoChannel.settings);
	}
	return dialog;
    }
    
    public void setVideoChannel(nn.pp.remoteconsole.RfbProtocol channel) {
	videoChannel = channel;
    }

    public void setReadOnly(boolean readOnly) {
	this.readOnly = readOnly;
    }

    /**
     * Updates the controls from the server's video settings.
     * @param settings The <b>RemoteServer</b>'s settings.
     */
    public void updateSettings(nn.pp.remoteconsole.ServerCapabilities settings) {

	// Before the dialog exists there are no controls, so this call changes nothing. getDialog
	// later reads videoChannel.settings itself.
	if (dialog == null) 
	    return;

	ImageControl slider;
	slider = findControl(BRIGHTNESS); 
	if (slider != null) 
	    slider.setValue(settings.brightness);
	slider = findControl(CONTRAST_RED); 
	if (slider != null) 
	    slider.setValue(settings.contrastRed);
	slider = findControl(CONTRAST_GREEN); 
	if (slider != null) 
	    slider.setValue(settings.contrastGreen);
	slider = findControl(CONTRAST_BLUE); 
	if (slider != null) 
	    slider.setValue(settings.contrastBlue);

	slider = findControl(CLOCK); 
	if (slider != null) {
	    // The clock slider covers 50 steps either side of the current clock, so a clock of 1344
	    // gives 1294 to 1394. The range is set before the value so that the value is not clamped
	    // to the old range.
	    slider.setRange(settings.clock-50, settings.clock+50);
	    slider.setValue(settings.clock);
	}

	slider = findControl(PHASE); 
	if (slider != null) 
	    slider.setValue(settings.phase);

	slider = findControl(HORIZONTAL_OFFSET); 
	if (slider != null) 
	    slider.setValue(settings.horizontalOffset);

	slider = findControl(VERTICAL_OFFSET); 
	if (slider != null) {
	    slider.setRange(0, settings.verticalOffsetMax);
	    slider.setValue(settings.verticalOffset);
	}

	// Shows the mode through the translated pattern, for example "1024x768 60Hz".
	statusLabel.setText(MessageFormat.format(Messages.translate("{0}x{1} {2}Hz"),
						 new Object [] {
		    String.valueOf(settings.width),
		    String.valueOf(settings.height),
		    String.valueOf(settings.refreshRate)}));
	statusLabel.setAlignment(Label.CENTER);

    }

    /**
     * The enabled state is computed only once, in the constructor, from the dialog's currentLevel.
     */
    static class ControlButton extends Button {
	private byte code;
	private String confirmMessage = null;
	private VideoSettingsDialog parent;
	private int requiredLevel;
	public ControlButton(VideoSettingsDialog dialogParent,
			     String label, byte code, 
			     VideoSettingsDialog parent,
			     int requiredLevel) {
	    super(label);

	    this.code = code;
	    this.parent = parent;
	    this.requiredLevel = requiredLevel;
	    updateEnabled();
	}
	public ControlButton(VideoSettingsDialog dialogParent,
			     String label, byte code, 
			     VideoSettingsDialog parent,
			     int requiredLevel,
			     String confirmMessage
			     ) {
	    super(label);

	    this.code = code;
	    this.parent = parent;
	    this.confirmMessage = confirmMessage;
	    this.requiredLevel = requiredLevel;
	    updateEnabled();
	}
	private void updateEnabled() {
	    if (parent.currentLevel < requiredLevel) { 
		setEnabled(false);
	    } else {
		setEnabled(true);
	    }
	}
	public byte getCode() {
	    return code;
	}
	public String getConfirmMessage() {
	    return confirmMessage;
	}
    }

    /**
     * Puts a label, a slider and a value label on one layout row and forwards every slider move to
     * the server under its code.
     */
    static class ImageControl implements AdjustmentListener {
	private ValueSlider slider;
	private Label label;
	private ValueLabel valueLabel;
	private byte code;
	private VideoSettingsDialog owner;
	private int minLevel;
	private final VideoSettingsDialog dialogParent;

	public ImageControl(VideoSettingsDialog dialogParent,
			    String descr, byte code, int minVal, int maxVal,
			    int stepVal, int rowLen, VideoSettingsDialog dialog,
			    GridBagLayout layout, int row, int minLevel) {
	    this.dialogParent = dialogParent;
	    this.code = code;
	    owner = dialog;
	    this.minLevel = minLevel;

	    label = new Label(descr, Label.CENTER);
	    valueLabel = new ValueLabel(this, Messages.translate("n/a"), Label.CENTER);
	    // The arguments are value 0, visible amount 10, minimum minVal and maximum maxVal+10. A
	    // Scrollbar reaches at most maximum minus visible amount, so maxVal is the top value; for
	    // brightness that is 137 - 10 = 127.
	    slider = new ValueSlider(this, Scrollbar.HORIZONTAL, 0, 10,
				     minVal, maxVal+10);
	    slider.addAdjustmentListener(this);
	    // The slider stays disabled until setValue brings a first value from the server.
	    slider.setEnabled(false);
	    slider.setUnitIncrement(stepVal);
	    dialogParent.addToLayout(layout, label,
				     0, row, 1, 1, 
				     GridBagConstraints.BOTH, 
				     0, 0, GridBagConstraints.WEST); 
	    dialogParent.addToLayout(layout, slider,
				     1, row, 3, 1,
				     GridBagConstraints.HORIZONTAL, 
				     10, 10, GridBagConstraints.CENTER); 
	    dialogParent.addToLayout(layout, valueLabel,
				     4, row, 1, 1,
				     GridBagConstraints.BOTH, 
				     0, 0, GridBagConstraints.EAST); 
	    dialog.dialog.add(label);
	    dialog.dialog.add(slider);
	    dialog.dialog.add(valueLabel);
	}
	
	/**
	 * Sends the new scrollbar value to the server as soon as it
	 * changes; this may cause a quite high load on the server.
	 * @param evt Event e caused by the Scrollbar.
	 */
	public void adjustmentValueChanged(AdjustmentEvent evt) {
	    // Each adjustment is sent immediately. The setValue calls made by updateSettings raise no
	    // AdjustmentEvent, so values from the server are not echoed back.
	    short value = (short) evt.getValue();
	    dialogParent.sendEvent(code, value);
	    valueLabel.setText(Integer.toString(value));
	}
	
	/**
	 * Sets the slider to the provided value.
	 * @param value The value to set in the current mode.
	 */
	public void setValue(int value) {
	    slider.setValue(value);
	    valueLabel.setText(Integer.toString(value));
	    // The slider is enabled only here, so it stays disabled if the level is too low or no
	    // value has arrived.
	    if (owner.currentLevel >= minLevel) 
		slider.setEnabled(true);
	}
	
	/**
	 * Sets the slider to the provided boundaries.
	 * @param minVal The minimum possible value.
	 * @param maxVal The maximum possible value.
	 */
	public void setRange(int minVal, int maxVal) {
	    slider.setMinimum(minVal);
	    // Adds the visible amount again so that maxVal remains the highest reachable value, as in
	    // the constructor.
	    slider.setMaximum(maxVal+10);
	}
	public int getCode() {
	    return(code);
	}
	static class ValueLabel extends Label {
	    private final ImageControl imageControl;
	    public ValueLabel (ImageControl imageControl, String label, int align) {
		super(label, align);
		this.imageControl = imageControl;
	    }
	}
	static class ValueSlider extends Scrollbar {
	    private final ImageControl imageControl;
	    public ValueSlider(ImageControl ctrl, int orientation, int value, int visible, int minimum, int maximum) {
		super(orientation, value, visible, minimum, maximum);
		imageControl = ctrl;
	    }
	}
    }
    
    /**
     * Asks for confirmation if required and forwards the code for the button
     * that was pressed to the server.
     **/
    static class ControlMouseHandler extends MouseAdapter {
	private final VideoSettingsDialog parent;
	ControlMouseHandler(VideoSettingsDialog parent) {
	    super();
	    this.parent = parent;
	}
	public void mouseClicked(MouseEvent e) {

	    ControlButton button = (ControlButton) e.getSource();
	    // In read-only mode every click is ignored.
	    if (parent.readOnly) return;

	    // A button with a confirmation message opens a ConfirmDialog, and its confirmed flag is
	    // read after show returns; answering no cancels the send.
	    if (button.getConfirmMessage() != null) {
		ConfirmDialog cd = 
		    new ConfirmDialog(button.getConfirmMessage(),
				      Messages.translate("Confirmation"), 
				      1, true);
		cd.show();
		boolean yes = cd.confirmed;
		cd.dispose();
		cd = null;
		if (!yes) 
		    return;
	    }
	    // Without a channel the click does nothing. A send failure is logged only in verbose mode.
	    if (null != parent.videoChannel) {
		try {
		    parent.videoChannel.sendByteShort(button.getCode(), (short) 0);
		} catch (IOException ex) {
		    if (parent.verbose)
			parent.log.println(Messages.translate("Could not send VideoSettings event"));
		}
	    }
	}
    }
    
    /**
     * Sends image control events back to the server.
     * @param code Code of the control that changed.
     * @param value New value of the control.
     */
    public void sendEvent(byte code, short value) {
	// Does nothing when no channel is set. An IOException is reported only when verbose is on.
	if (null != videoChannel) {
	    try {
		videoChannel.sendByteShort(code, value);
	    } catch (IOException ex) {
		if (verbose)
		    log.println(Messages.translate("Could not send VideoSettings event"));
	    }
	}
    }

    private ImageControl findControl(int code) {
	// Searches the controls in order and resets result after each miss. A code with no control,
	// such as BRIGHTNESS when image controls are off, therefore yields null.
	ImageControl result = null;
	Enumeration e = controls.elements();
	while (e.hasMoreElements()) {
	    result = (ImageControl) e.nextElement();
	    if (result.getCode() == code) 
		break;
	    result = null;
	}
	return result;
    }

    /**
     * Creates constraints and adds a component to layout.<br>
     * See standard documentation about this.
     */
    private void addToLayout (GridBagLayout theLayout, Component c,
			      int x, int y, int width, int height,
			      int fill, double weightx, double weighty,
			      int anchor) {
	// Only builds and registers the constraints; the caller still adds the component to its
	// container.
	GridBagConstraints gbc = new GridBagConstraints();
	
	gbc.gridx = x;
	gbc.gridy = y;
	gbc.gridwidth = width;
	gbc.gridheight = height;
	
	gbc.fill = fill;
	gbc.weightx = weightx;
	gbc.weighty = weighty;
	gbc.anchor = anchor;
	theLayout.setConstraints(c, gbc);
    }

}
