package nn.pp.remoteconsole;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Java RFB protocol client.
 */
public class RfbClient extends RfbProtocol implements InputEventSink {

	/** The debug. */
	private final static boolean DEBUG = false;

	/** The debug enabled. */
	static boolean debugEnabled = false;

	/** The capabilities: the settings object, so VideoSettingsDialog reads them as settings. */
	ServerCapabilities capabilities = settings;

	/** The console. */
	ConsoleConnection console;

	/** The depth. */
	int depth;

	/** The color map size. */
	int colorMapSize;

	/** The colour depth. */
	int colorDepth;

	/** The last y. */
	int lastY;

	/** The true colour. */
	boolean trueColour;

	/** The use desktop resize. */
	boolean useDesktopResize;

	/** The cursor only. */
	boolean cursorOnly;

	/** The session timeout. */
	int sessionTimeout;

	/** The key code max. */
	int keyCodeMax;

	/** The flags. */
	int flags;

	/** The num encodings. */
	int numEncodings;

	/** The security types. */
	int securityTypes;

	/** The server version. */
	int serverVersion;

	/** The rectangle count. */
	int rectangleCount;

	/** The subrectangle count. */
	int subrectCount;

	/** The background colour. */
	int backgroundColor;

	/** The rect x. */
	int rectX;

	/** The rect y. */
	int rectY;

	/** The rect width. */
	int rectWidth;

	/** The rect height. */
	int rectHeight;

	/** The encoding. */
	int encoding;

	/** The pending bytes. */
	int pendingBytes;

	/** The paused. */
	boolean paused = false;

	/** The initialized. */
	boolean initialized = false;

	/** The session name. */
	String sessionName;

	/** The keyboard layout name. */
	String layoutName;

	/** The osd text. */
	String osdText;

	/** The osd visible. */
	boolean osdVisible;

	/** The osd id. */
	int osdId;

	/** The zlib reader. */
	BufferedRfbInputStream zlibReader = null;

	/** The compressed buffer. */
	ByteArrayInputStream compressedBuffer = null;

	/** The Constant INFLATE_BUFFER_SIZE. */
	final static int INFLATE_BUFFER_SIZE = 65536;

	/** The inflated length. */
	private int inflatedLength;

	/** The buffer capacity. */
	private int bufferCapacity;

	/** The inflate output. */
	private byte[] inflateOutput;

	/** The inflate input. */
	private byte[] inflateInput = new byte[INFLATE_BUFFER_SIZE];

	/** The inflater. */
	private Inflater inflater = null;

	/** The event name. */
	String eventName;

	/** The event detail. */
	String eventDetail;

	/** The session start. */
	Date sessionStart;

	/** The session end. */
	Date sessionEnd;

	/* Security types and authentication schemes. */
	/** The security type. */
	int securityType = 0;

	/** The message type. */
	int messageType;

	/** The sequence. */
	int sequence;

	/** The high byte. */
	int highByte;

	/** The low byte. */
	int lowByte;

	/**
	 * Instantiates a new rfb client.
	 * 
	 * @param options
	 *            the options
	 * @param stream
	 *            the stream
	 * @param console
	 *            the console connection
	 */
	RfbClient(ConnectionOptions options, PrintStream stream, ConsoleConnection console) {
		super(options, stream);
		this.console = console;
		connected = false;
	}

	/**
	 * Authenticate plain.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void authenticatePlain() throws IOException {
		System.out.println("Authenticating plain");
		sendSessionAuth(settings.username, 2, securityType);
		if (readMessageType() != 33) {
			throw new IOException(Messages.get("Protocol error: no Session Challenge"));
		}
		readChallenge(0, 0);
		sendPlainPassword(settings.password);
	}

	/**
	 * Authenticate md5.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void authenticateMd5() throws IOException {
		System.out.println("Authenticating via MD5");
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e) {
			System.out.println("MD5 not available, using plain authentication.");
			authenticatePlain();
			return;
		}

		sendSessionAuth(settings.username, 4, securityType);
		if (readMessageType() != 33) {
			throw new IOException(Messages.get("Protocol error: no Session Challenge"));
		}
		byte[] challenge = readChallenge(0, 64);
		if (challenge != null) {
			md5.update(challenge);
		}
		md5.update(settings.password.getBytes("ISO-8859-1"));
		sendPlainPassword(hexEncode(md5.digest()));

	}

	/**
	 * Authenticate with the HTTP session ID.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void authenticateSessionId() throws IOException {
		System.out.println("Authenticating via HTTP session ID");
		sendSessionAuth("", 1, securityType);
		if (readMessageType() != 33) {
			throw new IOException(Messages.get("Protocol error: no Session Challenge"));
		}
		byte[] displayChallenge = readChallenge(64 + 1, 64 + 1);
		byte[] sessionId = new byte[64];
		System.arraycopy(displayChallenge, 0, sessionId, 0, 64);

		byte[] challenge = new byte[32];
		encryptChallenge(sessionId, challenge, 0);
		sendChallengeResponse(challenge);
	}

	/**
	 * Hex encode, two lower-case characters per byte.
	 * 
	 * @param bytes
	 *            the bytes
	 * @return the hex string
	 */
	static String hexEncode(byte[] bytes) {
		StringBuffer hex = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			hex.append(Character.forDigit((bytes[i] >> 4) & 0x0f, 16));
			hex.append(Character.forDigit(bytes[i] & 0x0f, 16));
		}
		return hex.toString();
	}

	/**
	 * Writes the 32 lower-case hex characters of the MD5 digest of in into out at offset.
	 * 
	 * @param in
	 *            the bytes to digest
	 * @param out
	 *            the array receiving the characters
	 * @param offset
	 *            the first index written
	 * @throws IOException
	 *             Signals that MD5 is not available.
	 */
	void encryptChallenge(byte[] in, byte[] out, int offset) throws IOException {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e) {
			throw new IOException(e.toString());
		}
		byte[] hex = hexEncode(md5.digest(in)).getBytes("ISO-8859-1");
		System.arraycopy(hex, 0, out, offset, hex.length);
	}

	/**
	 * Negotiate security.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void negotiateSecurity() throws IOException {
		int type = 0;

		type = readMessageType();
		if (type != 32) {
			throw new IOException(Messages.get("Protocol error: no Authentication Capabilities"));
		}
		int supportedSchemes = readSecurityFlags();
		if ((supportedSchemes & 4) != 0 && settings.username != null && settings.password != null) {
			authenticateMd5();
		}
		else if ((supportedSchemes & 2) != 0 && settings.username != null && settings.password != null) {
			authenticatePlain();
		}
		else if ((supportedSchemes & 1) != 0) {
			authenticateSessionId();
		}
		else {
			throw new IOException(Messages.get("Server does not support authentication schemes"));
		}

		type = readMessageType();
		if (type != 34) {
			throw new IOException(Messages.get("Protocol error: no Auth Ack"));
		}
		reader.readSignedByte();
		reader.readUnsignedShort();
		securityType = (int) (reader.readLong() & 0x00000000FFFFFFFF);
	}

	/**
	 * Send replay start.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void sendReplayStart() throws IOException {
		byte[] replayCmd = new byte[4];

		replayCmd[0] = (byte) 0xA2; // Replay start
		replayCmd[1] = 0x01;
		output.write(replayCmd);
		output.writeLong(settings.replayOffset);
	}

	/** Send replay range. */
	private void sendReplayRange(Date fromStamp, final Date toStamp) throws IOException {
		byte[] rangeCmd = new byte[4];
		rangeCmd[0] = (byte) 0xA4; // From-to range.

		output.write(rangeCmd);
		writeTimestamp(fromStamp);
		writeTimestamp(toStamp);
	}

	/** Send replay position. */
	private void sendReplayPosition(final int pos) throws IOException {
		byte[] posCmd = new byte[4];
		posCmd[0] = (byte) 0xA1; // Replay position.
		output.write(posCmd);
		output.writeLong(pos);
	}

	private void sendReplayWithParams() throws IOException {
		sendReplayPosition(settings.replayPosition);
		sendReplayRange(settings.replayStartDate, settings.replayEndDate);
	}

	/** Start replay. */
	private void startReplay() throws IOException {
		if (settings.replayStartDate != null && settings.replayEndDate != null
				&& settings.replayPosition != -1) {
			sendReplayWithParams();
		}
		else if (settings.replayOffset == -1) {
			throw new IOException("No replay parameters found!");
		}
		else {
			sendReplayStart();
		}
		output.flush();
	}

	/**
	 * Read server messages.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void readServerMessages() throws IOException {
		int type = 0;

		try {

			handshake();
			out.println(MessageFormat.format(Messages.get("RFB: server supports protocol version {0}.{1}"), new Object[] { new Integer(
					serverMajor), new Integer(serverMinor) }));
			securityType = 0;
			if (settings.plainAuth) {
				securityType |= 2;
			}
			if (settings.md5Auth) {
				securityType |= 0x10;
			}
			else if (settings.sessionIdAuth) {
				securityType |= 0x20;
			}

			if (settings.replayOffset != -1 || (settings.replayStartDate != null && settings.replayEndDate != null)) {
				securityType |= 4;
			}

			negotiateSecurity();

			if ((securityType & 4) != 0) {
				startReplay();
			}

			type = readMessageType();
			while (type == 16) {
				readOsdMessage();
				type = readMessageType();
			}

			if (type == 164) {
				readSessionTimes();
				type = readMessageType();
			}

			if (type != 7) {
				throw new IOException(Messages.get("Protocol error: no Chat Welcome"));
			}
			welcomeMessage = readChatString();

			type = readMessageType();
			if (type != 16) {
				throw new IOException(Messages.get("Protocol error: no OSD State"));
			}
			readOsdMessage();

			type = readMessageType();
			if (type != 9) {
				throw new IOException(Messages.get("Protocol error: no Keyboard layout"));
			}
			readKeyboardLayout();

			type = readMessageType();
			if (type != 18) {
				throw new IOException(Messages.get("Protocol error: no Capability Table"));
			}
			skipNamedBlocks();

			sendClientFlags();

			readMessageType();
			readServerInit();

			connected = true;
		}
		catch (IOException e) {
			close();
			throw e;
		}
	}

	/**
	 * Read security flags.
	 * 
	 * @return the int
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	int readSecurityFlags() throws IOException {
		return reader.readUnsignedByte();
	}

	/**
	 * Send session auth.
	 * 
	 * @param user
	 *            the user
	 * @param authMethod
	 *            the auth method
	 * @param securityMethod
	 *            the security method
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void sendSessionAuth(String user, int authMethod, int securityMethod) throws IOException {
		output.write(32);
		output.write(authMethod);
		output.write(user.length() + 1);
		output.write(0);
		output.writeLong(securityMethod);
		output.write(user.getBytes("ISO-8859-1"));
		output.write(0);
		output.flush();
	}

	/**
	 * Read challenge.
	 * 
	 * @param min
	 *            the min
	 * @param max
	 *            the max
	 * @return the byte[]
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	byte[] readChallenge(int min, int max) throws IOException {
		int len;
		byte[] challenge;

		len = reader.readUnsignedByte();
		if ((min != 0 && len != min) || len > max) {
			throw new IOException(Messages.get("Protocol error: bad challenge size"));
		}
		if (len > 0) {
			challenge = new byte[len];
			reader.readFully(challenge);
			return challenge;
		}
		else {
			return null;
		}
	}

	/**
	 * Send security response.
	 * 
	 * @param bytes
	 *            the bytes
	 * @param addNull
	 *            the add null
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void sendSecurityResponse(byte[] bytes, boolean addNull) throws IOException {
		byte[] header = new byte[2];

		header[0] = 33;
		header[1] = (byte) (bytes.length + (addNull ? 1 : 0));
		output.write(header);
		output.write(bytes);
		if (addNull) {
			output.write(0);
		}
		output.flush();
	}

	/**
	 * Send challenge response.
	 * 
	 * @param challenge
	 *            the challenge
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void sendChallengeResponse(byte[] challenge) throws IOException {
		sendSecurityResponse(challenge, true);
	}

	/**
	 * Send plain password.
	 * 
	 * @param password
	 *            the password
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void sendPlainPassword(String password) throws IOException {
		sendSecurityResponse(password.getBytes("ISO-8859-1"), false);
	}

	/**
	 * Read chat string.
	 * 
	 * @return the string
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	String readChatString() throws IOException {
		reader.readUnsignedByte();
		return reader.readUTF();
	}

	/**
	 * Send string.
	 * 
	 * @param string
	 *            the string
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void sendString(String string) throws IOException {
		byte[] header = new byte[2];
		header[0] = 7;

		output.write(header);
		output.writeUTF(string);
		output.flush();
	}

	/**
	 * Send client flags.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void sendClientFlags() throws IOException {
		if (settings.shared) {
			output.write(0x01);
		}
		else {
			output.write(0x00);
		}
		output.write((byte) settings.clientFlags);
		output.flush();
	}

	/**
	 * Read server init.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void readServerInit() throws IOException {
		cursorOnly = reader.readUnsignedByte() != 0;
		updateWidth = framebufferWidth = reader.readUnsignedShort();
		updateHeight = framebufferHeight = reader.readUnsignedShort();

		// Round both dimensions up to a multiple of 16.
		if (updateWidth % 16 != 0) {
			updateWidth = ((updateWidth / 16) + 1) * 16;
		}
		if (updateHeight % 16 != 0) {
			updateHeight = ((updateHeight / 16) + 1) * 16;
		}
		reader.readUnsignedShort();
		readTimestamp();

		depth = reader.readUnsignedByte();
		colorMapSize = reader.readUnsignedByte();
		trueColour = reader.readUnsignedByte() != 0;
		useDesktopResize = reader.readUnsignedByte() != 0;

		sessionTimeout = reader.readUnsignedShort();
		keyCodeMax = reader.readUnsignedShort();
		flags = reader.readUnsignedShort();
		numEncodings = reader.readUnsignedByte();
		securityTypes = reader.readUnsignedByte();
		serverVersion = reader.readUnsignedByte();

		byte[] padding = new byte[3];
		reader.readFully(padding);

		initialized = true;
		console.switchRenderer(depth);
	}

	/**
	 * Read message type.
	 * 
	 * @return the int
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	int readMessageType() throws IOException {
		reader.skipCount(1);
		int type = reader.readUnsignedByte();
		if (type == 3) {
			int errcode = readErrorCode();
			throw new IOException(RfbProtocol.securityErrorMessage(errcode));
		}
		return type;
	}

	/**
	 * Reads a timestamp sent as seconds followed by microseconds.
	 * 
	 * @return the date
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	Date readTimestamp() throws IOException {
		long secondsCount = reader.readLong() * 1000;
		long millis = reader.readLong() / 1000;

		return new Date(secondsCount + millis);
	}

	/** Write a date or time value. */
	void writeTimestamp(final Date value) throws IOException {
		long millisecond = value.getTime();
		long sec = millisecond / 1000;
		long nanosec = (millisecond % 1000) * 1000;
		output.writeLong(sec);
		output.writeLong(nanosec);
	}

	/**
	 * Read the framebuffer update header.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void readUpdateHeader() throws IOException {
		byte flags = reader.readSignedByte();
		rectangleCount = reader.readUnsignedShort();

		// Read the optional timestamp.
		if ((flags & 0x01) != 0) {
			readTimestamp();
		}
	}

	/**
	 * Read error code.
	 * 
	 * @return the int
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	int readErrorCode() throws IOException {
		int errcode;

		errcode = reader.readSignedByte();
		return errcode;
	}

	/**
	 * Read rect header.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void readRectHeader() throws IOException {
		rectX = reader.readUnsignedShort();
		rectY = reader.readUnsignedShort();
		rectWidth = reader.readUnsignedShort();
		rectHeight = reader.readUnsignedShort();
		encoding = (int) (reader.readInt() & 0x00FFFFFFFF);
		if (rectX + rectWidth > updateWidth || rectY + rectHeight > updateHeight) {
			throw new IOException("Framebuffer update rectangle too large: " + rectWidth + "x" + rectHeight + " at (" + rectX + ","
					+ rectY + ")");
		}
	}

	/**
	 * Read the subrectangle header.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void readSubrectHeader() throws IOException {
		subrectCount = reader.readUnsignedShort();
		backgroundColor = reader.readUnsignedShort();
	}

	/** Read the length of an encoded frame block. */
	int readEncodedLength() throws IOException {
		int len;
		if ((encoding & 0xf00) != 0 || (encoding & 0x20000) != 0) {
			len = inflatedLength;
		}
		else {
			len = reader.readInt();
		}
		return len;
	}

	/**
	 * Skip padding.
	 * 
	 * @param length
	 *            the length
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void skipPadding(int length) throws IOException {
		if ((encoding & 0xf00) == 0 && (encoding & 0x20000) == 0) {
			if ((length % 4) != 0) { // Skip padding bytes.
				int nAlignmentBytes = 4 - length % 4;
				for (int i = 0; i < nAlignmentBytes; i++) {
					reader.readSignedByte();
				}
			}
		}
	}

	/**
	 * Reads a text payload into the session name.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void readTextPayload() throws IOException {
		int length;
		byte[] input;

		byte[] padding = new byte[3];
		reader.readFully(padding);

		length = reader.readInt();

		readTimestamp();
		input = readPayload(length);

		sessionName = new String(input);
	}

	/**
	 * Reads a payload of the given length in blocks, so that storage grows only with the data received.
	 * 
	 * @return the payload bytes
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private byte[] readPayload(final int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid payload length: " + length);
		}
		int blockSize = Math.min(length, INFLATE_BUFFER_SIZE);
		ByteArrayOutputStream collected = new ByteArrayOutputStream(blockSize);
		byte[] block = new byte[blockSize];
		int remaining = length;
		while (remaining > 0) {
			int count = Math.min(remaining, block.length);
			reader.readFullyRange(block, 0, count);
			collected.write(block, 0, count);
			remaining -= count;
		}
		return collected.toByteArray();
	}

	/**
	 * Read event strings.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void readEventStrings() throws IOException {
		int nameSize, detailSize;
		byte[] name, detail;

		reader.readUnsignedByte();

		nameSize = reader.readUnsignedShort();
		detailSize = reader.readUnsignedShort();

		name = new byte[nameSize];
		detail = new byte[detailSize];

		reader.readFullyRange(name, 0, nameSize);
		reader.readFullyRange(detail, 0, detailSize);

		eventName = new String(name);
		eventDetail = new String(detail);
	}

	/**
	 * Skip named blocks.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void skipNamedBlocks() throws IOException {
		int nKeys, nKeyLen, nValueLen;
		byte[] key, value;

		nKeys = reader.readUnsignedByte();

		for (int i = 0; i < nKeys; i++) {
			nKeyLen = reader.readUnsignedByte();
			nValueLen = reader.readUnsignedByte();

			key = new byte[nKeyLen];
			value = new byte[nValueLen];

			reader.readFullyRange(key, 0, nKeyLen);
			reader.readFullyRange(value, 0, nValueLen);
		}
	}

	/**
	 * Read osd message.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void readOsdMessage() throws IOException {
		int textSize;
		byte[] text;

		osdVisible = (byte) reader.readUnsignedByte() == 1;
		osdId = reader.readUnsignedShort();
		textSize = reader.readUnsignedShort();
		reader.readUnsignedShort();
		readTimestamp();

		text = new byte[textSize];
		reader.readFullyRange(text, 0, textSize);
		osdText = new String(text);
	}

	/**
	 * Read the keyboard layout name.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void readKeyboardLayout() throws IOException {
		int arg;
		byte[] nameBytes;

		arg = reader.readUnsignedByte();
		arg = reader.readUnsignedShort();

		nameBytes = new byte[arg];
		reader.readFullyRange(nameBytes, 0, arg);
		layoutName = new String(nameBytes);
	}

	/**
	 * Read server capabilities.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void readServerCapabilities() throws IOException {
		reader.readUnsignedByte();

		capabilities.brightness = reader.readUnsignedByte();
		capabilities.contrastRed = reader.readUnsignedByte();
		capabilities.contrastGreen = reader.readUnsignedByte();
		capabilities.contrastBlue = reader.readUnsignedByte();

		capabilities.clock = reader.readUnsignedShort();
		capabilities.phase = reader.readUnsignedShort();
		capabilities.horizontalOffset = reader.readUnsignedShort();
		capabilities.verticalOffset = reader.readUnsignedShort();
		capabilities.verticalOffsetMax = reader.readUnsignedShort();
		capabilities.width = reader.readUnsignedShort();
		capabilities.height = reader.readUnsignedShort();
		capabilities.refreshRate = reader.readUnsignedShort();
	}

	/**
	 * Skip int pair.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void skipIntPair() throws IOException {
		reader.readUnsignedByte();
		reader.readUnsignedByte();
	}

	/**
	 * Read byte.
	 * 
	 * @return the byte
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	byte readByte() throws IOException {
		return reader.readSignedByte();
	}

	/**
	 * Read the pixel format.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void readPixelFormat() throws IOException {
		byte[] padd = new byte[3];
		reader.readFully(padd);
		colorDepth = reader.readUnsignedByte();
		lastY = reader.readUnsignedByte();
		trueColour = reader.readUnsignedByte() != 0;
		reader.readUnsignedByte();
		reader.readUnsignedShort();
		reader.readUnsignedShort();
		reader.readUnsignedShort();
		reader.readUnsignedByte();
		reader.readUnsignedByte();
		reader.readUnsignedByte();
		// Discard trailing padding bytes.
		reader.readFully(padd);
	}

	/**
	 * Send update request.
	 * 
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @param incremental
	 *            the incremental
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	synchronized void sendUpdateRequest(int x, int y, int width, int height, boolean incremental) throws IOException {
		output.write(3);
		output.write(incremental ? 1 : 0);
		output.writeInt(x);
		output.writeInt(y);
		output.writeInt(width);
		output.writeInt(height);
		output.flush();
	}

	/**
	 * Requests a full, non-incremental framebuffer update.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void sendFullUpdateRequest() throws IOException {
		sendUpdateRequest(0, 0, updateWidth, updateHeight, false);
	}

	/**
	 * Send framebuffer request.
	 * 
	 * @param bitsPerPixel
	 *            the bits per pixel
	 * @param depth
	 *            the depth
	 * @param bigEndian
	 *            the big endian
	 * @param trueColour
	 *            the true colour
	 * @param redMax
	 *            the red max
	 * @param greenMax
	 *            the green max
	 * @param blueMax
	 *            the blue max
	 * @param redShift
	 *            the red shift
	 * @param greenShift
	 *            the green shift
	 * @param blueShift
	 *            the blue shift
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	synchronized void sendFramebufferRequest(int bitsPerPixel, int depth, boolean bigEndian, boolean trueColour, int redMax,
			int greenMax, int blueMax, int redShift, int greenShift, int blueShift) throws IOException {
		byte[] bytes = new byte[20];

		bytes[0] = 0;
		bytes[1] = 0;
		bytes[2] = 0;
		bytes[3] = 0;

		bytes[4] = (byte) bitsPerPixel;
		bytes[5] = (byte) depth;
		bytes[6] = (byte) (bigEndian ? 1 : 0);
		bytes[7] = (byte) (trueColour ? 1 : 0);

		bytes[8] = (byte) ((redMax >> 8) & 0xff);
		bytes[9] = (byte) (redMax & 0xff);

		bytes[10] = (byte) ((greenMax >> 8) & 0xff);
		bytes[11] = (byte) (greenMax & 0xff);

		bytes[12] = (byte) ((blueMax >> 8) & 0xff);
		bytes[13] = (byte) (blueMax & 0xff);

		bytes[14] = (byte) redShift;
		bytes[15] = (byte) greenShift;
		bytes[16] = (byte) blueShift;
		bytes[17] = 0;
		bytes[18] = 0;
		bytes[19] = 0;
		output.write(bytes);
		output.flush();
	}

	/**
	 * Send set encodings.
	 * 
	 * @param encodings
	 *            the encodings
	 * @param nencodings
	 *            the nencodings
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	synchronized void sendSetEncodings(int[] encodings, int nencodings) throws IOException {
		output.write(2);
		output.write(0); // Padding
		output.writeInt(nencodings);
		for (int i = 0; i < nencodings; i++) {
			output.writeLong(encodings[i]);
		}
		output.flush();
	}

	/**
	 * Sends a pointer event; absolute coordinates are clamped to zero.
	 * 
	 * @param relative
	 *            the relative
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param z
	 *            the z
	 * @param buttonMask
	 *            the button mask
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public synchronized void writePointerEvent(boolean relative, int x, int y, int z, int buttonMask) throws IOException {
		if (forceReadOnly) {
			return;
		}
		if (!relative) {
			if (x < 0) {
				x = 0;
			}
			if (y < 0) {
				y = 0;
			}
		}
		output.write(relative ? 147 : 5);
		output.write(buttonMask);
		output.writeInt(x);
		output.writeInt(y);
		output.writeInt(z);
		output.flush();
	}

	/**
	 * Read padded int.
	 * 
	 * @return the int
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	int readPaddedInt() throws IOException {
		// Read 3 padding bytes.
		reader.readSignedByte();
		reader.readSignedByte();
		reader.readSignedByte();
		return reader.readInt();
	}

	/**
	 * Send the ping response.
	 * 
	 * @param code
	 *            the response code
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	synchronized void sendPingResponse(int code) throws IOException {
		output.write(149);
		output.write(0);
		output.write(0);
		output.write(0);
		output.writeLong(code);
		output.flush();
	}

	/**
	 * Skip payload.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void skipPayload() throws IOException {
		reader.readSignedByte();
		byte[] payload = new byte[reader.readUnsignedShort()];
		reader.readFully(payload);
	}

	/**
	 * Send an update request code.
	 * 
	 * @param code
	 *            0 full, 1 incremental, 2 clipboard
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	synchronized void sendRequestCode(byte code) throws IOException {
		byte[] bytes = { (byte) 0x97, code };
		output.write(bytes);
		output.flush();
	}

	/**
	 * Encode the key action and update the remote display.
	 * 
	 * @throws IOException
	 */
	public synchronized void writeKeyboardEvent(byte keyCode) throws IOException {
		if (forceReadOnly) {
			return;
		}
		byte bytes[] = { 4, keyCode };
		output.write(bytes);
		output.flush();
	}

	/**
	 * Send pair.
	 * 
	 * @param name
	 *            the setting name
	 * @param value
	 *            the setting value
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	synchronized void sendPair(String name, String value) throws IOException {
		byte[] buf1 = name.getBytes(), buf2 = value.getBytes();
		// A length byte counts the bytes sent, so a string is cut at 255 of them.
		int l1 = Math.min(buf1.length, 255), l2 = Math.min(buf2.length, 255);
		byte[] op = { (byte) 0x87, (byte) l1, (byte) l2 };
		output.write(op);
		output.write(buf1, 0, l1);
		output.write(buf2, 0, l2);
		output.flush();
	}

	/**
	 * Encode the mouse sync event and update the remote display.
	 */
	public synchronized void writeMouseSyncEvent(byte syncCode) throws IOException {
		if (forceReadOnly) {
			return;
		}
		byte[] bytes = { (byte) 0x86, syncCode };
		output.write(bytes);
		output.flush();
	}

	/**
	 * Send text message.
	 * 
	 * @param textMessage
	 *            the text message
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	synchronized void sendTextMessage(String textMessage) throws IOException {
		byte[] buf = textMessage.getBytes();
		int length = Math.min(buf.length, 255);

		byte[] bytes = { (byte) 0x88, (byte) length };
		output.write(bytes);
		output.write(buf, 0, length);
		output.flush();
	}

	/**
	 * Send word event.
	 * 
	 * @param what
	 *            the what
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	synchronized void sendWordEvent(short what) throws IOException {
		if (forceReadOnly) {
			return;
		}
		output.write(0x89);
		output.write(0);
		output.writeShort(what);
		output.flush();
	}

	/**
	 * Send byte short.
	 * 
	 * @param who
	 *            the who
	 * @param what
	 *            the what
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	synchronized void sendByteShort(byte who, short what) throws IOException {
		output.write(0x90);
		output.write(who);
		output.writeShort(what);
		output.flush();
	}

	/**
	 * Send byte.
	 * 
	 * @param code
	 *            the code
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	synchronized void sendByte(byte code) throws IOException {
		byte bytes[] = { (byte) 0x91, code };
		output.write(bytes);
		output.flush();
	}

	/**
	 * Send boolean.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	synchronized void sendBoolean() throws IOException {
		byte bytes[] = { (byte) 0x92 };
		output.write(bytes);
		output.flush();
	}

	/**
	 * Send a stats report.
	 * 
	 * @param code
	 *            the code
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public synchronized void sendStatsReport(byte code) throws IOException {
		byte bytes[] = { (byte) 0xA0, code };
		output.write(bytes);
		output.flush();
	}

	/**
	 * Reads a compressed rectangle, if any, and selects the stream the rectangle data is read from.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void readCompressedRect() throws IOException {
		if ((encoding & 0xf00) != 0) {
			inflatedLength = readCompactInt();
			if (inflatedLength < 0) {
				throw new IOException("Invalid compressed rectangle length: " + inflatedLength);
			}
			if (inflatedLength > bufferCapacity) {
				inflateOutput = new byte[inflatedLength];
				bufferCapacity = inflatedLength;
			}
			int decompressed = 0, remaining = inflatedLength, ndone = 0, nextRead = 0;
			if (inflater == null) {
				inflater = new Inflater();
			}
			while (remaining > 0) {
				nextRead = readCompactInt();
				if (nextRead < 0 || nextRead > inflateInput.length) {
					throw new IOException("Invalid compressed block length: " + nextRead);
				}
				reader.readFullyRange(inflateInput, 0, nextRead);
				inflater.setInput(inflateInput, 0, nextRead);
				try {
					decompressed = inflater.inflate(inflateOutput, ndone, remaining);
				}
				catch (DataFormatException error) {
					throw new IOException(error.toString());
				}
				ndone += decompressed;
				remaining -= decompressed;
			}
			compressedBuffer = new ByteArrayInputStream(inflateOutput);
			zlibReader = new BufferedRfbInputStream(compressedBuffer);
			inputStream = zlibReader;
		}
		else if ((encoding & 0x20000) != 0) {
			int compressedLength, decompressed, bytesNeeded;
			bytesNeeded = (int) reader.readLong();
			compressedLength = (int) reader.readLong();
			if (bytesNeeded < 0 || compressedLength < 0) {
				throw new IOException("Invalid compressed rectangle length: " + bytesNeeded + "/" + compressedLength);
			}
			decompressed = 0;
			if (compressedLength > bufferCapacity) {
				inflateOutput = new byte[compressedLength];
				bufferCapacity = compressedLength;
			}

			int bytesRead, bytesToRead, inflaterOffset, remaining;
			bytesRead = inflaterOffset = 0;
			remaining = compressedLength;
			Inflater decompressor = new Inflater();
			while (bytesRead < bytesNeeded) {
				bytesToRead = bytesNeeded - bytesRead;
				if (bytesToRead > INFLATE_BUFFER_SIZE) {
					bytesToRead = INFLATE_BUFFER_SIZE;
				}
				reader.readFullyRange(inflateInput, 0, bytesToRead);
				decompressor.setInput(inflateInput, 0, bytesToRead);
				try {
					decompressed = decompressor.inflate(inflateOutput, inflaterOffset, remaining);
				}
				catch (DataFormatException error) {
					throw new IOException(error.toString());
				}

				inflaterOffset += decompressed;
				bytesRead += bytesToRead;
				remaining -= decompressed;
			}
			decompressor.end();
			compressedBuffer = new ByteArrayInputStream(inflateOutput);
			zlibReader = new BufferedRfbInputStream(compressedBuffer);
			inputStream = zlibReader;
		}
		else {
			inputStream = reader;
		}
	}

	/**
	 * Report SAS events error.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void reportSasError() throws IOException {
		int code = reader.readSignedByte();
		out.println("SAS Error: " + eventErrorMessage(code));
	}

	/**
	 * Apply timestamp.
	 * 
	 * @param ss
	 *            the ss
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void applyTimestamp(SessionStats ss) throws IOException {
		ss.setStamp(reader.readLong());
	}

	/**
	 * Read a forensic input event and apply it to the record.
	 * 
	 * @param ss
	 *            the ss
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void applyInputEvent(SessionStats ss) throws IOException {
		int type = reader.readUnsignedByte();
		switch (type) {
			case 4: {
				byte keyCode = reader.readSignedByte();
				if (debugEnabled) {
					System.out.println("Keyboard event: keycode 0x" + Integer.toHexString(keyCode));
				}
				ss.setKeyEvent(type, keyCode);
				break;
			}

			case 5:
			case 147: {
				byte bm = reader.readSignedByte();
				short x = reader.readShort();
				short y = reader.readShort();
				short z = reader.readShort();
				if (debugEnabled) {
					System.out.println("Pointer event (" + (type == 5 ? "Absolute" : "Relative") + "): x = " + x
							+ ", y = " + y + ", z = " + z + ", bm = " + bm);
				}
				ss.setPointerEvent(type, bm, x, y, z);
				break;
			}

			case 134: {
				byte eventType = reader.readSignedByte();
				if (debugEnabled) {
					System.out.println("MouseSync event: type 0x" + Integer.toHexString(eventType));
				}
				ss.setMouseSyncEvent(type, eventType);
				break;
			}

			default: {
				byte[] payload = new byte[ss.frameCount - 1];
				reader.readFully(payload);
				out.println(Messages.get("Unknown forensic input event received."));
				System.out.println("Unknown forensic event: 0x" + Integer.toHexString(type));
			}
		}
	}

	/**
	 * Reads a string of the given length.
	 * 
	 * @return the string
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private String readString(final int length) throws IOException {
		String s;
		if (length > 0) {
			byte[] event = new byte[length];
			reader.readFully(event);
			s = new String(event);
		}
		else {
			s = "";
		}
		return s;
	}

	/**
	 * Apply a flag, two strings and a timestamp to a session statistics record.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void applyTextEvent(SessionStats ss) throws IOException {
		byte unsetFlag = reader.readSignedByte();
		reader.readSignedByte();
		reader.readUnsignedShort();

		Date st = readTimestamp();
		int nameLen = reader.readUnsignedByte();
		int valueLen = reader.readUnsignedByte();

		ss.setAccount(unsetFlag != 0, readString(nameLen), readString(valueLen), st);
	}

	/**
	 * Apply a number, a flag and a timestamp to a session statistics record.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void applyIntEvent(SessionStats ss) throws IOException {
		byte unsetFlag = reader.readSignedByte();
		reader.readSignedByte();
		reader.readUnsignedShort();

		ss.setDetail(reader.readLong(), unsetFlag != 0, readTimestamp());
	}

	/**
	 * Apply a pair of strings to a session statistics record.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void applyStringPair(SessionStats ss) throws IOException {
		int nameLen = reader.readUnsignedByte();
		int infoLen = reader.readUnsignedByte();

		ss.setNamePair(readString(nameLen), readString(infoLen));
	}

	/**
	 * Apply a timestamp and two strings to a session statistics record.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void applyDateString(SessionStats ss) throws IOException {
		Date stamp = readTimestamp();

		int nameLen = reader.readUnsignedByte();
		int ruleLen = reader.readUnsignedByte();

		ss.setLogEntry(readString(nameLen), readString(ruleLen), stamp);
	}

	/**
	 * Apply two byte counters and one short counter to a session statistics record.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void applyTripleInt(SessionStats ss) throws IOException {
		ss.setCounters(reader.readUnsignedByte(), reader.readUnsignedByte(), reader.readUnsignedShort());
	}

	/**
	 * Read a forensic event together with its payload.
	 * 
	 * @return Session statistics record.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	SessionStats readForensicEvent() throws IOException {
		int code = reader.readUnsignedByte();
		int frameCount = reader.readUnsignedShort();
		long sessionid = reader.readLong();
		Date stamp = readTimestamp();

		if (debugEnabled) {
			System.out.println("Got SAS event 0x" + Integer.toHexString(code) + ":");
			System.out.println("Timestamp: " + stamp + " Session: " + sessionid);
		}

		SessionStats ss = new SessionStats(code, stamp, sessionid, frameCount);
		switch (ss.kind) {
			case 1: {
				applyTextEvent(ss);
				break;
			}

			case 2: {
				applyIntEvent(ss);
				break;
			}

			case 3: {
				applyStringPair(ss);
				break;
			}

			case 4: {
				applyDateString(ss);
				break;
			}

			case 6: {
				applyTimestamp(ss);
				readTimestamp();
				break;
			}

			case 10: {
				applyTimestamp(ss);
				applyInputEvent(ss);
				break;
			}

			case 7:
			case 8:
			case 9:
				applyTimestamp(ss);
				break;

			case 11: {
				applyTripleInt(ss);
				break;
			}

			case 5:
			case 12:
				break;

			default:
				if (ss.frameCount > 0) {
					byte[] payload = new byte[ss.frameCount];
					reader.readFully(payload);
				}
				out.println(Messages.get("Unknown forensic event received."));
				System.out.println("Unknown forensic event: 0x" + Integer.toHexString(ss.kind));
		}

		return ss;
	}

	/**
	 * Read session start and session end times.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void readSessionTimes() throws IOException {
		reader.readUnsignedByte();
		reader.readUnsignedShort();
		sessionStart = readTimestamp();
		sessionEnd = readTimestamp();
	}

	/**
	 * Read a timestamp preceded by a byte and a short.
	 * 
	 * @return Date
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	Date readDate() throws IOException {
		reader.readUnsignedByte();
		reader.readUnsignedShort();
		return readTimestamp();
	}

	/**
	 * Send SAS date command.
	 * 
	 * @param stamp
	 *            Time stamp argument.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void sendDateCommand(final Date stamp) throws IOException {
		sendCommand(4);
		writeTimestamp(stamp);
		output.flush();
	}

	/** Read the message type and the sequence number built from the following two bytes. */
	void readServerMessage() throws IOException {
		messageType = reader.readSignedByte();
		highByte = reader.readUnsignedByte();
		lowByte = reader.readUnsignedByte();

		sequence = (highByte << 8) + (lowByte << 0);
	}

	/**
	 * Send a command of three single bytes.
	 */
	void sendThreeByteCommand(int firstClass, int secondClass, int thirdClass) throws IOException {
		output.write(163);
		output.write(firstClass);
		output.write(secondClass);
		output.write(thirdClass);
		output.flush();
	}

	/**
	 * Send command and 32 bit argument word.
	 * 
	 * @param first
	 *            Command argument code.
	 * @param longArgument
	 *            Four byte argument.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void sendCommandAndInt(int first, int longArgument) throws IOException {
		output.write(163);
		output.write(first);
		output.writeInt(longArgument);
		output.flush();
	}

	/**
	 * Send one byte command.
	 * 
	 * @param command
	 *            Command argument code.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void sendCommand(int command) throws IOException {
		sendCommandAndInt(command, 0);
	}
}
