/*
 * Base of a remote console client that speaks an RFB-style protocol over a socket. connect gets a
 * socket (from openSocket's fallback chain, unless setSocket supplied one) and wraps it in a
 * buffered reader and writer. handshake then sends a fixed 11-byte tag, reads and checks the
 * server's 16-byte version line, and echoes the version back. run drives the session by connecting
 * and handing control to the subclass's readServerMessages. connect must come before handshake,
 * because handshake writes through output and reads through bufferedInput, and both are created in
 * connect.
 */
package nn.pp.remoteconsole;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.text.MessageFormat;

public abstract class RfbProtocol extends SocketConnector implements InputEventSink
{
	private static final boolean DEBUG = false;
	/**
	 * Security type codes. SEC_ALT_A below repeats the value of SEC_RA2, so a single switch cannot
	 * use both as case labels.
	 */
	static final int SEC_INVALID = 0, SEC_NONE = 1, SEC_VNC_AUTH = 2, SEC_RA2 = 3, SEC_TIGHT = 7, SEC_ULTRA = 9, SEC_TLS = 16,
		SEC_VENCRYPT = 18, VALUE_32 = 32, SEC_MSLOGON = 33, SEC_CUSTOM = 34;
	static final int SEC_ALT_A = 3;
	/**
	 * Server-to-client message types sit at 128 and above, while the client-to-server types on the
	 * following lines start at 0.
	 */
	static final int MSG_FB_UPDATE = 128, MSG_SET_COLORMAP = 129, MSG_BELL = 130, MSG_CUT_TEXT = 131;
	static final int MSG_ENCODINGS = 132, MSG_SET_PIXEL = 133, MSG_REQUEST_UPDATE = 134, MSG_SERVER_EXT = 136;
	static final int CLIENT_SET_PIXEL = 0, CLIENT_SET_ENCODINGS = 1, CLIENT_REQUEST_UPDATE = 2;
	static final int CLIENT_KEY_EVENT = 3, CLIENT_POINTER_EVENT = 4, CLIENT_CUT_TEXT = 5, CLIENT_SET_DESKTOP = 6;
	static final int MSG_SERVER_CUSTOM = 19, MSG_MOUSE_SYNC = 32, MSG_KEYBOARD_SYNC = 33;
	static final int ENC_RAW = 128, ENC_COPYRECT = 129, ENC_RRE = 130, ENC_CORRE = 131, ENC_HEXTILE = 132;
	static final int ENC_ZLIB = 133, ENC_TIGHT = 134, ENC_ZRLE = 135, ENC_ZLIBHEX = 136;
	static final int PSEUDO_CURSOR = 8, PSEUDO_DESKTOP = 17, PSEUDO_EXT_C = 137;
	static final int ENC_EXT_STATUS = 147, ENC_EXT_KEY = 148, ENC_EXT_ID = 149, ENC_EXT_A = 150, ENC_EXT_B = 151;
	static final int PSEUDO_EXT_D = 144, PSEUDO_EXT_E = 145, PSEUDO_EXT_F = 146;
	static final int PSEUDO_EXT_G = 152, PSEUDO_EXT_H = 153;
	static final byte FLAG_ONE = 1, FLAG_TWO = 2;
	/**
	 * KEY_EXT_B and KEY_EXT_C share the value 161, so the two names cannot be told apart at run
	 * time.
	 */
	static final int KEY_EXT_A = 160, KEY_EXT_B = 161, KEY_EXT_C = 161, KEY_EXT_D = 162, KEY_EXT_E = 163, KEY_EXT_F = 164;
	static final byte MODE_OFF = 0;
	public static final byte MODE_ON = 1;
	static final byte SCALE_OFF = 0, SCALE_ON = 1, SCALE_AUTO = 2;
	static final int QUALITY_ONE = 1, QUALITY_TWO = 2, QUALITY_THREE = 3, QUALITY_FOUR = 4;
	static final int QUALITY_FIVE = 5, QUALITY_SIX = 6, QUALITY_SEVEN = 7, QUALITY_EIGHT = 8, QUALITY_SIXTEEN = 16;
	static final int LEVEL_SEVENTEEN = 17, LEVEL_EIGHTEEN = 18, LEVEL_NINETEEN = 19, LEVEL_TWENTY = 20;
	static final int AUTH_ONE = 1, AUTH_TWO = 2, AUTH_FOUR = 4, CAP_ONE = 1, CAP_TWO = 2, CAP_FOUR = 4, CAP_EIGHT = 8;
	static final int MASK_FOUR = 4, MASK_THREE = 3, BUTTON_NONE = 0, BUTTON_ONE = 1, BUTTON_TWO = 2, BUTTON_THREE = 3;
	static final int STATE_ONE = 1, STATE_ZERO = 0, STATE_ONE_ALT = 1, STATE_TWO = 2;
	static final String PREF_AUTO = "auto", PREF_VIDEOHI = "videohi", PREF_VIDEO = "video", PREF_COLOR16 = "color_16bpp";
	static final int BYTE_MASK = 255, TYPE_ZERO = 0, TYPE_ONE = 1, TYPE_TWO = 2, TYPE_FOUR = 4, TYPE_FIVE = 5;
	static final int TYPE_SIX = 6, TYPE_SEVEN = 7, TYPE_NINE = 9, TYPE_TEN = 10, TYPE_ELEVEN = 11, TYPE_TWELVE = 12;
	static final int FLAG_128 = 128, FLAG_129 = 129, FLAG_128_ALT = 128, MAX_SIGNED_BYTE = 127, MASK_FF = 255;
	static final int BITS_EIGHT = 8, MASK_F00 = 3840, MASK_C = 12, MASK_F000 = 61440, SHIFT_SIXTEEN = 16;
	static final int VALUE_65536 = 65536, FLAG_SEVENTEEN = 17, VALUE_131072 = 131072, BIT_ONE = 1, BIT_TWO = 2;
	static final int BIT_FOUR = 4, FLAG_ONE_ALT = 1, FLAG_TWO_ALT = 2, FLAG_FOUR_ALT = 4, FLAG_EIGHT = 8, FLAG_SIXTEEN = 16;
	static final int COUNT_THREE = 3, COUNT_SEVEN = 7, COUNT_EIGHT = 8, COUNT_EIGHT_ALT = 8, COUNT_TEN = 10;
	static final int COUNT_ELEVEN = 11, COUNT_TWELVE = 12, COUNT_THIRTEEN = 13, COUNT_FIFTEEN = 15, COUNT_FIFTEEN_ALT = 15;
	static final int OPT_ZERO = 0, OPT_ONE = 1, OPT_TWO = 2, OPT_TWELVE = 12, VALUE_65536_ALT = 65536, FLAG_A_ONE = 1;
	static final int FLAG_A_TWO = 2, FLAG_A_THREE = 3, FLAG_A_FOUR = 4, FLAG_A_EIGHT = 8, FLAG_B_EIGHT = 8;
	static final int FLAG_B_SIXTEEN = 16, FLAG_B_TWELVE = 12, MASK_7F = 127, MASK_80 = 128, ZERO_A = 0, ZERO_B = 0;
	static final int FOUR_A = 4, EIGHT_A = 8, ZERO_C = 0, ONE_A = 1, TWO_A = 2, THREE_A = 3, FOUR_B = 4, FIVE_A = 5;
	static final int SIX_A = 6, SEVEN_A = 7, EIGHT_B = 8, NINE_A = 9, TEN_A = 10, ELEVEN_A = 11, TWELVE_A = 12, THIRTEEN_A = 13;
	static final int ZERO_D = 0, ONE_B = 1;
	static final byte BYTE_ONE = 1, BYTE_TWO = 2, BYTE_ONE_ALT = 1, BYTE_TWO_ALT = 2, BYTE_ZERO = 0, BYTE_ONE_B = 1;
	static final byte BYTE_ZERO_ALT = 0, BYTE_ONE_C = 1, BYTE_TWO_B = 2, BYTE_SIXTEEN = 16, BYTE_SIXTEEN_ALT = 16;
	static final int ONE_C = 1, TWO_B = 2, THREE_B = 3, FOUR_C = 4, FIVE_B = 5, SIX_B = 6, SEVEN_B = 7, EIGHT_C = 8;
	static final int NINE_B = 9, TEN_B = 10, ELEVEN_B = 11, TWELVE_B = 12, ONE_D = 1, TWO_C = 2, THREE_C = 3, FOUR_D = 4;
	static final int ZERO_E = 0, ONE_E = 1, TWO_D = 2, THREE_D = 3, FOUR_E = 4;
	
	/**
	 * sendVersion puts this prefix before the two-digit version fields when it replies to the
	 * server.
	 */
	final String VERSION_PREFIX = "e-RIC RFB ";
	protected PrintStream out;
	protected boolean connected, forceReadOnly;
	protected Socket socket;
	public InputStream socketInput;
	/**
	 * connect assigns reader and bufferedInput the same stream object, and writer and output the
	 * same writer, so the two names of each pair always act on one buffer.
	 */
	public BufferedRfbInputStream reader;
	public BufferedRfbOutputStream writer;
	BufferedRfbInputStream bufferedInput, inputStream;
	BufferedRfbOutputStream output;
	String welcomeMessage;
	/**
	 * -1 means the version is not known yet, and handshake runs only while either field is still
	 * -1.
	 */
	int serverMajor = -1, serverMinor = -1;
	ServerCapabilities settings;
	int framebufferWidth, updateWidth, framebufferHeight, updateHeight;

	/**
	 * Passes the label "RFB" to the superclass and starts disconnected; nothing touches the
	 * network until connect.
	 */
	RfbProtocol(ConnectionOptions params, PrintStream out)
	{
		super(params, out, "RFB");
		this.options = params;
		this.settings = params;
		this.out = out;
		connected = false;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.forceReadOnly = readOnly;
	}

	/**
	 * A socket set here makes connect skip openSocket entirely.
	 */
	void setSocket(Socket socket)
	{
		this.socket	= socket;
	}

	/**
	 * Setting both values beforehand turns handshake into a no-op, because its guard checks only
	 * for -1.
	 */
	void setServerVersion(int major, int minor)
	{
		serverMajor = major;
		serverMinor = minor;
	}

	/**
	 * Tries each way of connecting in turn and stops at the first non-null socket: connectDirect
	 * (when noDirect is set or noProxy is clear), then fallbackPort, then the tunnel if useTunnel
	 * is set, then alternatePort. For example, with noDirect set only connectDirect is tried, and
	 * a null result ends in the IOException.
	 */
	Socket openSocket() throws IOException
	{
		Socket socket = null;
		// A separate connector built from the same options; its label goes into the failure
		// message.
		SocketConnector c = new SocketConnector(options, out, "RFB");

		if (options.noDirect || ! options.noProxy)
			socket = c.connectDirect(options.host, options.port);

		if (socket == null && ! options.noDirect)
			socket = c.connectToPort(options.host, options.fallbackPort);

		if (socket == null && ! options.noDirect && options.useTunnel) 
			socket = c.connectThroughTunnel(options.tunnelHost, options.tunnelPort, options.host, options.fallbackPort);

		if (socket == null && ! options.noDirect && ! options.noProxy)
			socket = c.connectToPort(options.host, options.alternatePort);

		if (socket == null)
			throw new IOException(c.label + " (" + Messages.get("no connect options left") + ")");

		return socket;
	}

	void connect() throws IOException
	{
		if (socket == null)
			socket = openSocket(); // throws on failure

		writer  = new BufferedRfbOutputStream(socket.getOutputStream());
		output = writer;
		this.socketInput = socket.getInputStream();
		// Two layers of buffering: a 32768-byte BufferedInputStream under the pushback-capable
		// BufferedRfbInputStream.
		reader = new BufferedRfbInputStream(new BufferedInputStream(socketInput, 32768));
		bufferedInput = reader;
	}

	/**
	 * Copies exactly 11 bytes of the prefix in ISO-8859-1 and flushes at once, so the server sees
	 * the tag before any version exchange.
	 */
	void sendAuthTag() throws IOException
	{
		String AUTH_PREFIX = "e-RIC AUTH=";
		byte array[] = new byte[11];
		System.arraycopy(AUTH_PREFIX.getBytes("ISO-8859-1"), 0, array, 0, array.length);
		output.write(array);
		output.flush();
	}

	/**
	 * Expects exactly 16 bytes: ten fixed prefix bytes, two digit bytes, a fixed separator, two
	 * more digit bytes and a fixed final byte. Any mismatch throws an IOException that names the
	 * host, before the version fields are changed.
	 */
	void readServerVersion() throws IOException
	{
		byte array[] = new byte[16];
		bufferedInput.readFully(array);

		if (array[0] != 101 || array[1] != 45 || array[2] != 82 || array[3] != 73 ||
			array[4] != 67 || array[5] != 32 || array[6] != 82 ||
			array[7] != 70 || array[8] != 66 || array[9] != 32 || 
			array[10] < 48 || array[10] > 57 || array[11] < 48 || array[11] > 57 ||
			array[12] != 46 || array[13] < 48 || array[13] > 57 ||
			array[14] < 48 || array[14] > 57 || array[15] != 10)
			throw new IOException(MessageFormat.format(Messages.get("Host {0} hasn't a valid server version (protocol error)"), options.host));

		// Digit bytes 48..57 map to 0..9, so bytes 48 and 51 give major 3, and bytes 49 and 50
		// give 12.
		serverMajor = (array[10] - 48) * 10 + (array[11] - 48);
		serverMinor = (array[13] - 48) * 10 + (array[14] - 48);
	}
	
	/**
	 * Echoes the stored version back, padding each part to two digits, so major 3 and minor 8 give
	 * "03.08" plus a newline; getBytes uses the platform default charset.
	 */
	void sendVersion() throws IOException
	{
		String major = "" + serverMajor;
		if (serverMajor < 10)
			major = "0" + major;
		
		String minor = "" + serverMinor;
		if (serverMinor < 10)
			minor = "0" + minor;
		
		output.write((VERSION_PREFIX + major + "." + minor + "\n").getBytes());
		output.flush();
	}

	
	/**
	 * Order is fixed: send the tag, read the server version, then reply with that same version.
	 */
	void handshake() throws IOException
	{
		if (serverMinor == -1 || serverMajor == -1)
		{
			sendAuthTag();
			readServerVersion();  // e-RIC RFB
			sendVersion();
		}
	}

	protected abstract void readServerMessages() throws IOException;

	/**
	 * Read-only mode is taken from options.readOnly before connecting. The 20000 ms read timeout
	 * applies only while readServerMessages runs, and setSoTimeout(0) removes it again once that
	 * method returns normally.
	 */
	public void run() throws IOException
	{
		out.println(Messages.get("RFB: construct RFB with the followig profile") + ": " + options);
		setReadOnly(options.readOnly);
		this.connect();
		socket.setSoTimeout(20 * 1000); // 20sec
		readServerMessages();
		socket.setSoTimeout(0);
	}

	/**
	 * Maps a server rejection code to a localized text; codes 9 to 15 and any unlisted code give
	 * an empty string.
	 */
	public static String securityErrorMessage(int reason)
	{
		switch (reason)
		{
			case 1:
				return Messages.get("no permission");
			case 2:
				return Messages.get("exclusive access active");
			case 3:
				return Messages.get("manually rejected");
			case 4:
				return Messages.get("server password disabled");
			case 5:
				return Messages.get("loopback connection is senseless");
			case 6:
				return Messages.get("authentication failed");
			case 7:
				return Messages.get("access to this kvm port denied");
			case 8:
				return Messages.get("too many clients active simultaneously");
			case 16:
				return Messages.get("unexpected server error");
			case 17:
				return Messages.get("bad protocol version");
			case 18:
				return Messages.get("protocol error");
			case 19:
				return Messages.get("internal server error");
			case 20:
				return Messages.get("wrong replay parameters");
		}
		return "";
	}

	/**
	 * Same scheme for event error codes 1 to 4, with an empty string for every other code.
	 */
	public static String eventErrorMessage(int reason)
	{
		switch (reason)
		{
			case 1:
				return Messages.get("no input events possible");
			case 2:
				return Messages.get("missed input event");
			case 3:
				return Messages.get("missed session event");
			case 4:
				return Messages.get("missed other event"); 
		}
		return "";
	}

	
	public boolean isForcedMode()
	{
		return forcedMode;
	}


	public String getHostName()
	{
		return host;
	}

	/**
	 * An IOException from closing is printed to out and not rethrown, and connected becomes false
	 * in every case.
	 */
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (IOException ignore)
		{
			ignore.printStackTrace(out);
		}
		connected = false;
	}

	/**
	 * Starts a new line before every eol-th byte, so eol must be positive. Negative bytes print as
	 * eight hex digits through Integer.toHexString, so -1 shows as FFFFFFFF.
	 */
	protected void dumpBytes(byte[] bytes, int count, int eol)
	{
		for (int i = 0; i < count; i++)
		{
			if (i % eol == 0)
				System.out.println("");
			System.out.print(Integer.toHexString(bytes[i]).toUpperCase() + " ");
		}
		System.out.println("");
	}

	// variable-length value: 7 bits per byte, high bit marks a following byte; the third byte adds 8 bits
	int readCompactInt() throws IOException
	{
		// Bytes 0x85 then 0x02 give 5 | (2 << 7) = 261; a first byte below 128 ends the value
		// after one byte.
		int n = bufferedInput.readUnsignedByte();
		int i = n & 127;
		if ((n & 128) != 0)
		{
			n = bufferedInput.readUnsignedByte();
			i |= (n & 127) << 7;
			if ((n & 128) != 0)
			{
				n = bufferedInput.readUnsignedByte();
				// The third byte keeps all 8 bits and has no continuation flag, so at most three
				// bytes are read and the largest value is 127 + 127·128 + 255·16384 = 4194303.
				i |= (n & BYTE_MASK) << 14;
			}
		}
		return i;
	}

	/**
	 * The remaining abstract methods are the outgoing message writers each subclass must supply on
	 * top of the writer created in connect.
	 */
	abstract void sendPair(String name, String value) throws IOException;

	abstract void sendByteShort(byte kind, short value) throws IOException;

	abstract void sendByte(byte b) throws IOException;

	abstract void sendBoolean() throws IOException;

	abstract void sendString(String s) throws IOException;
	
	abstract void sendFramebufferRequest(int bitsPerPixel, int depth, boolean bigEndian, boolean trueColour, int redMax,
			int greenMax, int blueMax, int redShift, int greenShift, int blueShift) throws IOException;

	abstract void sendFullUpdateRequest() throws IOException;

	public abstract void writeKeyboardEvent(byte keyCode) throws IOException;

	public abstract void writeMouseSyncEvent(byte syncStyle) throws IOException;

	public abstract void writePointerEvent(boolean relative, int x, int y, int z, int buttonMask) throws IOException;
}
