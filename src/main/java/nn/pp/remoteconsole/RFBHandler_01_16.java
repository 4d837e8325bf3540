/*
 * Drives one remote console session. It creates an RfbClient that also serves as the session and
 * the frame lock, connects, and then loops reading server message types and dispatching each one
 * to a handler. Those handlers update the renderer, the console panel or the attached display.
 * Framebuffer updates go from readMessageType through updateFrame and readRectangles into
 * renderer draw calls, chosen by each rectangle's encoding. The connection must be created, by a
 * constructor or by initialize, before connect or runSession runs. runSession returns only on a
 * server exit message or when an exception ends its loop.
 */
package nn.pp.remoteconsole;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

/**
 * RfbHandlerBase for RFB protocol version 1.16.
 */
public class RFBHandler_01_16 extends ConsoleConnection {

	/**
	 * Rebuilt from the framebuffer dimensions each time updateDesktopSize runs, so it holds only
	 * the last size passed to viewer.resize.
	 */
	Dimension desktopSize;

	/**
	 * Created in createConnection. Every protocol read and write goes through it, and it is also
	 * stored as session and inputSink.
	 */
	RfbClient connection;

	/**
	 * Passed to the MessageWriter when createConnection builds it.
	 */
	static final int pollInterval = 300;
	private int timestampCount = 0;
	/**
	 * Shared by all instances. When true, each timestamp that reaches a display prints a running
	 * count to standard output.
	 */
	static boolean logTimestamps = true;

	public RFBHandler_01_16(RfbHandlerBase parent,
			ConnectionOptions profile) {
		super(parent, profile);
		// The connection must exist before any session method touches it.
		createConnection();
	}

	public RFBHandler_01_16( 
			ServerConsolePanelBase console,
			ConsolePanel viewer, 
			ClientSettings clientSettings,
			InputRouter inputRouter,
			VideoSettingsDialog videoSettingsDialog,
			MouseHandler absoluteMouseHandler,
			MouseHandler relativeMouseHandler,
			PrintStream log,
			ConnectionOptions profile) {
		super(console, viewer, clientSettings, inputRouter, videoSettingsDialog,
				absoluteMouseHandler, relativeMouseHandler, log, profile);
		inputRouter.setRemoteMode(true);
		createConnection();
	}

	/**
	 * Leaves the components and the connection unset; initialize must supply them before the
	 * handler runs.
	 */
	public RFBHandler_01_16() {
		super();
	}

	public void initialize( 
			ServerConsolePanelBase console,
			ConsolePanel viewer, 
			ClientSettings clientSettings,
			InputRouter inputRouter,
			VideoSettingsDialog videoSettingsDialog,
			MouseHandler absoluteMouseHandler,
			MouseHandler relativeMouseHandler,
			PrintStream log,
			ConnectionOptions profile) {
		setComponents(console, viewer, clientSettings, inputRouter, videoSettingsDialog,
				absoluteMouseHandler, relativeMouseHandler, log, profile);
		inputRouter.setRemoteMode(true);
		createConnection();
		// A socket and protocol version recorded earlier are handed to the new client; -1 in
		// either serverMajor or serverMinor means no version was recorded.
		if (socket != null) {
			connection.setSocket(socket);
		}
		if (serverMajor != -1 && serverMinor != -1) {
			connection.setServerVersion(serverMajor, serverMinor);
		}
	}

	/**
	 * Order matters here. session and inputSink must point at the new client, and the renderer is
	 * switched to 16 or 8 bits from the high-colour option before the writer is built.
	 */
	private void createConnection() {
		connection = new RfbClient(profile, log, this);
		session = connection;
		inputSink = connection;
		switchRenderer(profile.encoding.isHighColor() ? 16
				: 8);
		refreshTimer = new MessageWriter(pollInterval, this);
	}

	protected void reportExit(int exitCode) {
		log.println(getProtocolName() + ": " + Messages.get("terminated") 
				+ ": " + RfbProtocol.securityErrorMessage(exitCode));
	}

	/**
	 * Sends the status pair as one event in two phases: the same DisplayEvent is handled, advanced
	 * with nextPhase, then handled again. Nothing is sent without a display, or if either half of
	 * the status is null.
	 */
	private void sendStatus() {
		if (display != null) {
			if (connection.sessionStart != null && connection.sessionEnd != null) {
				DisplayEvent event = new DisplayEvent();
				event.setStatus(connection.sessionStart, connection.sessionEnd);
				display.handleEvent(event);
				event.nextPhase();
				display.handleEvent(event);
			}
		}
	}

	protected void connect() throws IOException {
		connection.run();
		console.changeKeyboardLayout(connection.layoutName);
		// Masks 2 and 4 decide whether an options display is attached, mask 8 enables the mouse,
		// and bits 4–5 equal to 1 request showCtrlAltDel. For example, securityType 0x1A
		// gives true, true, true, false for the four arguments.
		if ((connection.securityType & 6) != 0) {
			boolean enableMouse = (connection.securityType & 8) != 0;
			boolean showCtrlAltDel = ((connection.securityType >> 4) & 3) == 1;
			display = console.attachOptions(
					((connection.securityType & 2) != 0), 
					enableMouse, showCtrlAltDel,
					((connection.securityType & 4) != 0));
			// attachOptions may return null; then no handler is set and sendStatus does nothing.
			if (display != null) {
				display.setHandler(this);
			}
			sendStatus();
		}
	}

	protected void sendKey(byte keyCode) throws IOException {
		connection.writeKeyboardEvent(keyCode);
	}

	protected void sendKeyCode(short keyCode) throws IOException {
		connection.sendWordEvent(keyCode);
	}

	/**
	 * resetSize is true for the first sizing in runSession and false for later resizes sent by the
	 * server.
	 */
	private void updateDesktopSize(boolean resetSize) throws IOException {
		desktopSize = new Dimension(connection.framebufferWidth,
				connection.framebufferHeight);
		try {
			// The console's components are sized and laid out on the event thread only.
			EventQueue.invokeAndWait(() -> viewer.resize(desktopSize, resetSize));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	protected void handleRfbCommand() 
	{
		// Commands with no name or no parameter are ignored, and names match case-insensitively.
		// Any exclusive_mode parameter other than "active" turns exclusive access off. A
		// non-numeric rc_users or wlan_quality parameter throws NumberFormatException out of
		// runSession.
		if(connection.eventName == null || connection.eventDetail == null) return;
		String command = connection.eventName.toLowerCase();
		String param = connection.eventDetail;

		if(command.equals("exclusive_mode")) {
			if(param.equals("active")) {
				console.setExclusiveAccess(true);

			} else {
				console.setExclusiveAccess(false);
			}
		} else if(command.equals("rc_users")) {
			System.out.println("rc_users: "+param);
			console.setUserCount(Integer.parseInt(param));

		} else if(command.equals("wlan_quality")) {
			console.updateLinkQuality(Integer.parseInt(param));

		} else {
			System.out.println("got unknown RFB command: "+command);
		}
	}

	/**
	 * Sends one update request from 0,0 over updateWidth by updateHeight, passing true as the last
	 * argument.
	 */
	void sendUpdateRequest() throws IOException {
		connection.sendUpdateRequest(0, 0,
				connection.updateWidth,
				connection.updateHeight, true);
	}

	void sendFullUpdateRequest() throws IOException {
		connection.sendFullUpdateRequest();
	}

	/** Updates handled while paused, and their time, kept over calls for the fps line. */
	private Stopwatch t = new Stopwatch();
	private int count = 0;

	/**
	 * Reads one framebuffer update: a header, then rectangleCount rectangles, each read, checked
	 * and drawn by the renderer method matching its encoding. refreshTimer.beginUpdate and endUpdate
	 * bracket the whole update, and renderer is refreshed once at the end.
	 */
	protected void readRectangles() throws IOException {

		refreshTimer.beginUpdate();
		connection.readUpdateHeader();
		inputRouter.countFrame();
		for (int i = 0; i < connection.rectangleCount; i++) {
			connection.readRectHeader();
			connection.readCompressedRect();

			// Only the low 8 bits select the case, so an encoding of 0x10B is handled like 11. The
			// full value is still passed to drawCompressed and shown in the error.
			switch (connection.encoding & 0xff) {

			case 0:
				renderer.drawCopyRect(connection.rectX, connection.rectY,
						connection.rectWidth, connection.rectHeight, connection.inputStream);
				break;

			case 1:
				connection.readSubrectHeader();
				renderer.drawRre(connection.subrectCount,
						connection.backgroundColor, connection.rectX,
						connection.rectY, connection.rectWidth,
						connection.rectHeight);
				break;

			case 7:
				renderer.drawRaw(connection.rectX, connection.rectY,
						connection.rectWidth, connection.rectHeight);
				break;

			case 11:
			case 128:
				// The compressed length is read before drawing and handed to skipPadding
				// afterwards, pairing the start and end of each compressed block.
				int nBytes = connection.readEncodedLength();
				renderer.drawCompressed(connection.encoding, connection.rectX,
						connection.rectY, connection.rectWidth, connection.rectHeight);
				connection.skipPadding(nBytes);
				break;

			case 12:
				renderer.drawHextile(connection.rectX, connection.rectY,
						connection.rectWidth, connection.rectHeight);
				break;

			case 9:
				renderer.drawZrle(connection.rectX, connection.rectY,
						connection.rectWidth, connection.rectHeight);
				break;

			case 10:
				renderer.drawRhorre(connection.rectX, connection.rectY,
						connection.rectWidth, connection.rectHeight,
						connection.inputStream);
				break;

			case 5:
				renderer.drawMhorre(connection.rectX, connection.rectY,
						connection.rectWidth, connection.rectHeight,
						connection.inputStream);
				break;

			// Any other encoding aborts the update with an IOException, which also ends
			// runSession.
			default:
				throw new IOException(
						"Unknown RFB rectangle encoding " + connection.encoding);
			}

			// A pending refresh request forces an extra refresh in the middle of an update and is
			// then cleared.
			if (refreshRequested) {
				renderer.refresh();
				refreshRequested = false;
			}

		}
		refreshTimer.endUpdate();
		renderer.refresh();

		if(paused) {
			if(++count == 10) {
				long ms = t.elapsed();
				// Clamped to 1 ms so the frames-per-second division never divides by zero.
				if(ms == 0) ms = 1;
				log.println(" fps=" + 
						1000.0 * (float) count / (float) ms
						+ " t=" + (ms/count) + "ms"
						+ " c=" + count);
				t.restart();
				count = 0;
			}
		}
	}

	/**
	 * Handles a pixel format change announced by the server. It reads the format, switches the
	 * renderer to the new colour depth, reapplies scaling from the profile, then flushes.
	 */
	protected void handlePixelFormat() throws IOException {
		connection.readPixelFormat();
		switchRenderer(connection.colorDepth);
		renderer.setScaling(profile.encoding.isScaling());
		connection.sendFullUpdateRequest();
	}

	/**
	 * On the first update after fullUpdatePending is set, the encodings are re-sent and flushed
	 * instead of sending an update request. Later updates send a request through sendUpdateRequest
	 * first. In both cases the rectangles are then read.
	 */
	protected void updateFrame() throws IOException 
	{
		if (fullUpdatePending) {
			sendEncodings(true);
			fullUpdatePending = false;
		} else {
			sendUpdateRequest();
		}

		readRectangles();
	}

	protected void sendSessionState() throws IOException 
	{
		SessionStats state = connection.readForensicEvent();
		if(display != null) display.updateStats(state);
	}

	protected void sendTimestamp() throws IOException 
	{
		Date date = connection.readTimestamp();
		if(display != null) {
			if(logTimestamps) 
				System.out.println("Timestamp "+(timestampCount++));
			DisplayEvent event = new DisplayEvent();
			event.setTimestamp(date);
			display.handleEvent(event);
		}
	}

	/**
	 * Sends the profile's encoding list and switches the renderer to the matching 16 or 8 bits.
	 * With flush false, the connection is not flushed here.
	 */
	public void sendEncodings(boolean flush) throws IOException {
		int[] encodings = profile.encoding.getEncodings(true);
		connection.sendSetEncodings(encodings, encodings.length);
		switchRenderer(
				profile.encoding.isHighColor() ? 16 : 8);

		renderer.resetView();
		if (flush) {
			connection.sendFullUpdateRequest();
		}
	}

	void handleServerMessage() throws IOException {
		connection.readServerMessage();
		// Only message types 0, 1 and 2 reach the display, as events carrying that type; any other
		// type is read and dropped.
		switch(connection.messageType)
		{
		case 0: 
		case 1: 
		case 2: 
			if(display != null) display.handleEvent(new DisplayEvent(connection.messageType));
		}
	}

	/**
	 * Sets up the view: encodings without a flush, desktop size with reset, rendering, and the
	 * on-screen display. It then loops forever, dispatching on each message type it reads. The
	 * loop ends only by returning the exit code from a type 3 message or by an exception; an
	 * unknown type throws IOException.
	 */
	protected int runSession() throws IOException {
		sendEncodings(false);
		log.println(Messages.get("Console: rendering") + " " + renderer);
		updateDesktopSize(true);
		renderer.startRendering();
		renderer.setOsd(connection.osdVisible, connection.osdText, connection.osdId);

		int exitCode;
		int msg;
		for (;;) {
			msg = connection.readMessageType();
			switch (msg) {

			case 0:
				updateFrame();
				break;

			case 2:
				Toolkit.getDefaultToolkit().beep();
				break;

			case 3:
				exitCode = connection.readErrorCode();
				return exitCode;

			case 7:
				if (clientSettings != null) {
					clientSettings.showLine(connection.readChatString());
				}
				break;

			case 8:
				connection.readServerCapabilities();
				videoSettingsDialog.updateSettings(connection.capabilities);
				break;

			case 9:
				connection.readKeyboardLayout();
				console.changeKeyboardLayout(connection.layoutName);
				break;

			case 16:
				connection.readOsdMessage();
				renderer.setOsd(connection.osdVisible, connection.osdText, connection.osdId);
				break;

			case 17:
				connection.reportSasError();
				break;

			case 19:
				handlePixelFormat();
				break;

			// The old size is captured before the new one is read, so scaling mode rescales only
			// on a real change. For example, 1024x768 to 1280x1024 rescales, while a repeat of
			// 1024x768 does not.
			case 128: {
				int width = connection.framebufferWidth;
				int height = connection.framebufferHeight;
				connection.readServerInit();
				updateDesktopSize(false);
				if (profile.encoding.isScaling()
						&& (width != connection.framebufferWidth || height != connection.framebufferHeight)) {
					renderer.rescale();
				}
				break;
			}

			case 131:
				connection.readTextPayload();
				log.println(connection.sessionName);
				break;

			case 133:
				sendSessionState();
				break;

			case 132:
				connection.readEventStrings();
				handleRfbCommand();
				break;

			case 163:
				handleServerMessage();
				break;

			case 136:
				sendTimestamp();
				break;

			// A failed ping response is only logged and the session goes on; most other write
			// failures here propagate out of runSession.
			case 148:
				connection.readPaddedInt();
				try {
					connection.sendPingResponse(0);
				} catch(Exception ex) {
					log.println(Messages.get("Can't write pingresponse:")
							+ " " + ex);
				}
				break;

			// Bandwidth measurement is bracketed by stats report 1 before it and report 2 after
			// it.
			case 150:
				connection.sendStatsReport((byte) 1);
				connection.skipPayload();
				connection.sendStatsReport((byte) 2);	  	
				System.out.println("Bandwidth measurement done.");
				break;

			case 161:
				System.out.println("RCModeReply not supported.");
				break;

			case 164:
				connection.readSessionTimes();
				sendStatus();
				break;

			case 134:
				connection.readDate();
				break;

			default:
				throw new IOException(Messages.get("Unknown RFB message type")
						+ " " + msg);
			}
		}
	}

	/**
	 * The three request methods differ only in the code sent: 0 for full, 1 for incremental, 2 for
	 * clipboard.
	 */
	public void requestFullUpdate() throws IOException {
		connection.sendRequestCode((byte) 0);
	}

	public void requestIncrementalUpdate() throws IOException {
		connection.sendRequestCode((byte) 1);
	}

	public void requestClipboardUpdate() throws IOException {
		connection.sendRequestCode((byte) 2);
	}

	/**
	 * Sends a command to the server.
	 */
	public void sendCommand(int command) throws IOException {
		// Passes 3, the given command, and 0 to sendThreeByteCommand.
		connection.sendThreeByteCommand(3, 
				command, 0);
	}

	/**
	 * Sends a date to the server.
	 */
	public void sendDate(Date date) throws IOException {
		connection.sendDateCommand(date);
	}
}
