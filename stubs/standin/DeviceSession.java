/*
 * Part of the stand-in for the KVM device, not part of the program: one console connection. It is
 * the server side of what RfbProtocol, RfbClient and RFBHandler_01_16 write and read: the tag and
 * version exchange, the three login schemes, the connect sequence, framebuffer updates of a test
 * picture, every client message printed, and the device messages typed on standard input.
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Runs one connection on its own thread; the ticker and the standard input reach it through
 * tick and command.
 */
class DeviceSession extends Thread
{
	private static final int BLOCK = 32;
	private static final int[] BARS = {0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x000000};
	/** Video values in the order readServerCapabilities reads them (the first 8 are the slider codes). */
	private static final String[] VIDEO_NAMES = {"brightness", "contrast red", "contrast green", "contrast blue",
		"clock", "phase", "horizontal offset", "vertical offset", "vertical offset max", "width", "height", "refresh rate"};
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Socket socket;
	private final int number;
	private DataInputStream in;
	private OutputStream out;

	/** The picture: its size, the depth updates are sent in, and what the console was last sent. */
	private int width = 800, height = 600, depth = 16;
	private BufferedImage image;
	private int[] screen, shown;
	private int blockX, blockY, shownX = -1, shownY;
	private String lastInput = "none", lastCommand = "none";

	/** The console's latest encoding list: its first entry and whether it holds 0 (copy-rect). */
	private int encoding = 7;
	private boolean copyRect, encodingsSeen, requestPending, fullPending;
	/**
	 * An update's type byte is sent alone (announced); its rectangles follow the console's answer,
	 * in the encodings it holds then. Messages sent meanwhile wait in held.
	 */
	private volatile boolean announced;
	private boolean encodingsSinceAnnounce;
	private final java.util.List<Msg> held = new java.util.ArrayList<Msg>();
	private final RectEncoder encoder = new RectEncoder();

	private final int[] defaults = {64, 128, 128, 128, 1344, 16, 144, 35, 128, 800, 600, 60};
	private int[] video = defaults.clone(), saved = defaults.clone();
	private int securityFlags, osdId;
	private long pingSent, statsStart;
	private int bandwidthBytes;

	DeviceSession(Socket socket, int number)
	{
		this.socket = socket;
		this.number = number;
		newPicture();
	}

	/** Prints a line tagged with the connection number. */
	void log(String s)
	{
		synchronized (System.out) {
			System.out.println("[" + number + "] " + s);
		}
	}

	public void run()
	{
		try {
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new BufferedOutputStream(socket.getOutputStream(), 65536);
			log("connection from " + socket.getRemoteSocketAddress());
			handshake();
			if (login()) {
				connectSequence();
				KvmDevice.sessions.add(this);
				readMessages();
			}
		} catch (EOFException e) {
			log("console closed the connection");
		} catch (IOException e) {
			log("connection ended: " + e);
		} finally {
			KvmDevice.sessions.remove(this);
			try {
				socket.close();
			} catch (IOException ignore) {
			}
		}
	}

	/** Writes one whole message; messages from several threads never interleave. */
	void send(Msg m) throws IOException
	{
		synchronized (out) {
			if (announced) {
				held.add(m);
				return;
			}
			m.writeTo(out);
			out.flush();
		}
	}

	/**
	 * RfbProtocol.handshake: reads the 11-byte tag, answers the tag's first word and "RFB 01.16",
	 * then reads the 16 bytes the console echoes.
	 */
	private void handshake() throws IOException
	{
		byte[] tag = new byte[11];
		in.readFully(tag);
		String t = new String(tag, StandardCharsets.ISO_8859_1);
		log("tag \"" + t + "\"");
		String word = t.indexOf(' ') < 0 ? t : t.substring(0, t.indexOf(' '));
		send(new Msg().bytes((word + " RFB 01.16\n").getBytes(StandardCharsets.ISO_8859_1)));
		byte[] echo = new byte[16];
		in.readFully(echo);
		log("version echoed: " + new String(echo, StandardCharsets.ISO_8859_1).trim());
	}

	/**
	 * RfbClient.negotiateSecurity: 32 and the scheme flags (4 MD5, 2 plain, 1 session ID), the
	 * console's 32 request, 33 and a challenge, its 33 response, then 34 and the granted flags or
	 * error 6.
	 */
	private boolean login() throws IOException
	{
		send(new Msg().b(32).b(KvmDevice.authSchemes));
		expect(32);
		int method = in.readUnsignedByte(), len = in.readUnsignedByte();
		in.readUnsignedByte();
		securityFlags = in.readInt();
		byte[] name = new byte[len];
		in.readFully(name);
		String user = new String(name, 0, Math.max(len - 1, 0), StandardCharsets.ISO_8859_1);
		log("login request: scheme " + method + (method == 4 ? " (MD5)" : method == 2 ? " (plain)" : method == 1 ? " (session ID)" : "")
			+ ", user \"" + user + "\", flags 0x" + Integer.toHexString(securityFlags));

		byte[] challenge = new byte[0];
		if (method == 4) {
			challenge = new byte[64];
			RANDOM.nextBytes(challenge);
		} else if (method == 1) {
			// A 64-character session ID and a terminating zero.
			challenge = new byte[65];
			for (int i = 0; i < 64; i++)
				challenge[i] = (byte) "0123456789abcdef".charAt(RANDOM.nextInt(16));
		}
		send(new Msg().b(33).b(challenge.length).bytes(challenge));
		expect(33);
		byte[] answer = new byte[in.readUnsignedByte()];
		in.readFully(answer);
		String response = new String(answer, StandardCharsets.ISO_8859_1);

		String password = KvmDevice.users.get(user);
		boolean ok = false;
		if ((KvmDevice.authSchemes & method) == 0 || (method != 1 && method != 2 && method != 4))
			log("scheme " + method + " is not offered");
		else if (method == 2)
			ok = password != null && password.equals(response);
		else if (method == 4)
			ok = password != null && response.equals(md5Hex(challenge, password.getBytes(StandardCharsets.ISO_8859_1)));
		else
			ok = response.equals(md5Hex(Arrays.copyOf(challenge, 64)) + "\0");
		if (!ok) {
			log("authentication failed: sending error 6");
			send(new Msg().b(3).b(6));
			return false;
		}
		log("authenticated; granting flags 0x" + Integer.toHexString(securityFlags));
		send(new Msg().b(34).b(0).s(0).i(securityFlags));
		return true;
	}

	private void expect(int type) throws IOException
	{
		int t = in.readUnsignedByte();
		if (t != type)
			throw new IOException("expected message " + type + ", got " + t);
	}

	private static String md5Hex(byte[]... parts)
	{
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			for (byte[] p : parts)
				md5.update(p);
			StringBuilder s = new StringBuilder();
			for (byte b : md5.digest())
				s.append(Character.forDigit(b >> 4 & 15, 16)).append(Character.forDigit(b & 15, 16));
			return s.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * RfbClient.readServerMessages after the login: OSD state, session times when a replay was
	 * asked for, chat welcome, OSD state, keyboard layout, capability table; then the replay
	 * requests and the client flags; then the server init.
	 */
	private void connectSequence() throws IOException
	{
		long now = System.currentTimeMillis();
		Msg m = osd(false, "");
		if ((securityFlags & 4) != 0)
			m.b(164).b(0).s(0).ts(now - 3600000).ts(now);
		m.b(7).b(0).utf("Welcome to the stand-in KVM device");
		m.bytes(osd(false, "").toByteArray());
		byte[] layout = Msg.text("pc104");
		m.b(9).b(0).s(layout.length).bytes(layout);
		String[][] caps = {{"video", "yes"}, {"encodings", "raw copyrect rre mhorre rhorre hextile zrle compressed"}, {"zlib", "yes"}};
		m.b(18).b(caps.length);
		for (String[] c : caps) {
			byte[] k = Msg.text(c[0]), v = Msg.text(c[1]);
			m.b(k.length).b(v.length).bytes(k).bytes(v);
		}
		send(m);

		int b;
		while ((b = in.readUnsignedByte()) == 0xA1 || b == 0xA2 || b == 0xA4)
			replay(b);
		log("client flags: shared " + b + ", flags 0x" + Integer.toHexString(in.readUnsignedByte()));
		// The console reads a type byte (any but 3) and then the init; 128 carries the same at run time.
		send(serverInit());
	}

	/** 16, RfbClient.readOsdMessage: visible, id, text length, a short, timestamp, text. */
	private Msg osd(boolean visible, String text)
	{
		byte[] t = Msg.text(text);
		return new Msg().b(16).b(visible ? 1 : 0).s(++osdId).s(t.length).s(0).ts(System.currentTimeMillis()).bytes(t);
	}

	/** 128, RfbClient.readServerInit: the desktop size, depth and the rest of the init. */
	private Msg serverInit()
	{
		return new Msg().b(128).b(0).s(width).s(height).s(0).ts(System.currentTimeMillis())
			.b(depth).b(0).b(1).b(1).s(0).s(127).s(0).b(9).b(KvmDevice.authSchemes).b(16).b(0).b(0).b(0);
	}

	/** The replay requests: 0xA2 offset, 0xA1 position, 0xA4 range (sendReplayStart/Position/Range). */
	private void replay(int type) throws IOException
	{
		in.readFully(new byte[3]);
		if (type == 0xA4)
			log("replay range " + readDate() + " to " + readDate());
		else
			log((type == 0xA2 ? "replay start at offset " : "replay position ") + in.readInt());
	}

	private Date readDate() throws IOException
	{
		long s = in.readInt() & 0xffffffffL;
		return new Date(s * 1000 + (in.readInt() & 0xffffffffL) / 1000);
	}

	/** Reads and prints the console's messages until it leaves. */
	private void readMessages() throws IOException
	{
		for (;;) {
			int type = in.readUnsignedByte();
			switch (type) {
			case 0: { // sendFramebufferRequest: a pixel format
				byte[] f = new byte[19];
				in.readFully(f);
				log("pixel format request: " + f[3] + " bits per pixel, depth " + f[4]);
				break;
			}
			case 2: { // sendSetEncodings
				in.readUnsignedByte();
				int[] list = new int[in.readInt()];
				StringBuilder s = new StringBuilder();
				for (int i = 0; i < list.length; i++) {
					list[i] = in.readInt();
					s.append(" 0x").append(Integer.toHexString(list[i]));
				}
				log("encodings:" + s + (list.length > 0 ? " (" + RectEncoder.describe(list[0]) + ")" : ""));
				setEncodings(list);
				break;
			}
			case 3: { // sendUpdateRequest
				boolean incremental = in.readUnsignedByte() != 0;
				int x = in.readInt(), y = in.readInt(), w = in.readInt(), h = in.readInt();
				log("update request " + (incremental ? "incremental" : "full") + " " + x + "," + y + " " + w + "x" + h);
				request(!incremental);
				break;
			}
			case 4: // writeKeyboardEvent
				input(key(in.readUnsignedByte()));
				break;
			case 0x89: { // sendWordEvent: a key code, or a KVM port from switchKvmPort
				in.readUnsignedByte();
				int code = in.readUnsignedShort();
				input(key(code) + " (word 0x" + Integer.toHexString(code) + ", or KVM port " + code + ")");
				break;
			}
			case 5:
			case 147: { // writePointerEvent
				int buttons = in.readUnsignedByte(), x = in.readInt(), y = in.readInt(), z = in.readInt();
				input("pointer " + (type == 147 ? "relative" : "absolute") + " x=" + x + " y=" + y + " z=" + z
					+ " buttons=0x" + Integer.toHexString(buttons));
				break;
			}
			case 0x86: // writeMouseSyncEvent
				input("mouse sync " + in.readUnsignedByte());
				break;
			case 0x87: { // sendPair
				int l1 = in.readUnsignedByte(), l2 = in.readUnsignedByte();
				input("pair " + readText(l1) + " " + readText(l2));
				break;
			}
			case 0x88: // sendTextMessage
				input("text message \"" + readText(in.readUnsignedByte()) + "\"");
				break;
			case 7: // sendString: a chat line
				in.readUnsignedByte();
				input("chat \"" + in.readUTF() + "\"");
				break;
			case 0x91: { // sendByte: the video settings dialog
				int b = in.readUnsignedByte();
				input("video settings " + (b == 1 ? "opened" : b == 2 ? "closed" : "byte " + b));
				if (b == 1)
					sendVideo();
				break;
			}
			case 0x90: // sendByteShort: a video slider or button
				videoEvent(in.readUnsignedByte(), in.readShort());
				break;
			case 0x92: // sendBoolean: Refresh Video
				input("refresh video");
				synchronized (this) {
					fullPending = true;
					trySend();
				}
				break;
			case 0x97: { // sendRequestCode: requestFull/Incremental/ClipboardUpdate
				int r = in.readUnsignedByte();
				log("request " + (r == 0 ? "full update" : r == 1 ? "incremental update" : r == 2 ? "clipboard" : "" + r));
				if (r == 0 || r == 1)
					request(r == 0);
				break;
			}
			case 0x95: // sendPingResponse: the ping answer
				in.readFully(new byte[3]);
				log("ping answer " + in.readInt() + " after " + (System.currentTimeMillis() - pingSent) + " ms");
				break;
			case 0xA0: { // sendStatsReport: stats report around a bandwidth measurement
				int r = in.readUnsignedByte();
				long now = System.currentTimeMillis();
				if (r == 1)
					statsStart = now;
				String rate = r == 2 && statsStart > 0 ? ": " + bandwidthBytes + " bytes in " + (now - statsStart) + " ms, about "
					+ bandwidthBytes * 8 / Math.max(1, now - statsStart) + " kbit/s" : "";
				log("stats report " + r + rate);
				break;
			}
			case 0xA1:
			case 0xA2:
			case 0xA4:
				replay(type);
				break;
			case 0xA3: { // sendThreeByteCommand (3, command, 0) or sendCommandAndInt (4: a date follows)
				int a = in.readUnsignedByte();
				if (a == 3) {
					int command = in.readUnsignedByte();
					in.readUnsignedByte();
					input("command " + command);
				} else {
					int arg = in.readInt();
					input(a == 4 ? "date command " + readDate() : "command " + a + " argument " + arg);
				}
				break;
			}
			default:
				log("unknown client message " + type + ": closing");
				return;
			}
		}
	}

	private String key(int code)
	{
		return "key " + (code & 0x7f) + ((code & 0x80) != 0 ? " release" : " press");
	}

	private String readText(int len) throws IOException
	{
		byte[] b = new byte[len];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	/** Slider codes 0-7 set a value; 8 auto adjust, 9 auto phase, 10 save, 11 undo, 12 defaults. */
	private synchronized void videoEvent(int code, int value) throws IOException
	{
		if (code < 8) {
			video[code] = value;
			input("video " + VIDEO_NAMES[code] + " = " + value);
			return;
		}
		switch (code) {
		case 8: video[4] = defaults[4]; video[5] = defaults[5]; break;
		case 9: video[5] = defaults[5]; break;
		case 10: saved = video.clone(); break;
		case 11: video = saved.clone(); break;
		case 12: video = defaults.clone(); video[9] = width; video[10] = height; break;
		}
		String[] names = {"auto adjust", "auto phase", "save", "undo", "defaults"};
		input("video " + (code <= 12 ? names[code - 8] : "code " + code + " value " + value));
		if (code != 10)
			sendVideo();
	}

	/** 8, RfbClient.readServerCapabilities: a byte, 4 values as bytes, 8 as shorts. */
	private void sendVideo() throws IOException
	{
		Msg m = new Msg().b(8).b(0);
		for (int i = 0; i < 12; i++)
			if (i < 4)
				m.b(video[i]);
			else
				m.s(video[i]);
		send(m);
		log("sent video settings " + Arrays.toString(video));
	}

	// ---- the picture and the updates ----

	/** A new picture at the current size; the next update sends it whole. */
	private void newPicture()
	{
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		screen = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		shown = new int[screen.length];
		shownX = -1;
		blockX = 0;
		blockY = height * 55 / 100 / 3;
		video[9] = width;
		video[10] = height;
		fullPending = true;
		redraw();
	}

	/** Colour bars, grey steps, the moving block and three text lines; under 256 colours. */
	private void redraw()
	{
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		int bars = height * 55 / 100, greys = height / 10;
		for (int i = 0; i < 8; i++) {
			g.setColor(new Color(BARS[i]));
			g.fillRect(i * width / 8, 0, (i + 1) * width / 8 - i * width / 8, bars);
		}
		for (int i = 0; i < 16; i++) {
			g.setColor(new Color(i * 17, i * 17, i * 17));
			g.fillRect(i * width / 16, bars, (i + 1) * width / 16 - i * width / 16, greys);
		}
		g.setColor(new Color(0x102040));
		g.fillRect(0, bars + greys, width, height - bars - greys);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
		g.setColor(Color.white);
		int y = bars + greys + 20;
		g.drawString("Stand-in KVM device  " + width + "x" + height + "  " + depth + " bit  encoding 0x"
			+ Integer.toHexString(encoding) + " (" + RectEncoder.describe(encoding) + (copyRect ? ", copy-rect" : "") + ")", 8, y);
		g.setColor(Color.yellow);
		g.drawString("Last input: " + lastInput, 8, y + 20);
		g.setColor(Color.white);
		g.drawString("Last device command: " + lastCommand + "   " + new SimpleDateFormat("HH:mm:ss").format(new Date()), 8, y + 40);
		g.setColor(new Color(0xff8000));
		g.fillRect(blockX, blockY, BLOCK, BLOCK);
		g.dispose();
	}

	/** The ticker: the block moves on and the clock advances. */
	synchronized void tick() throws IOException
	{
		blockX = blockX + 16 + BLOCK > width ? 0 : blockX + 16;
		redraw();
		trySend();
	}

	/** Prints an input and shows it on the picture. */
	private synchronized void input(String text) throws IOException
	{
		log(text);
		lastInput = text;
		redraw();
		trySend();
	}

	private synchronized void setEncodings(int[] list) throws IOException
	{
		encoding = list.length > 0 ? list[0] : 7;
		copyRect = false;
		for (int e : list)
			copyRect |= e == 0;
		depth = (encoding & 0x10000) != 0 ? 8 : 16;
		if (!encodingsSeen)
			encodingsSeen = fullPending = true; // the first update
		encodingsSinceAnnounce = announced;
		redraw();
		trySend();
	}

	/**
	 * The console answers an announced update with an incremental request, or with its encodings
	 * and a full request (RFBHandler_01_16.updateFrame); a full request alone (the Encoding menu,
	 * a pixel format change) only asks for a full update.
	 */
	private synchronized void request(boolean full) throws IOException
	{
		requestPending |= announced && (!full || encodingsSinceAnnounce);
		fullPending |= full;
		trySend();
	}

	/**
	 * Announces an update (its type byte) when there is something to send, and sends its
	 * rectangles once the console has answered: the whole picture in bands of 64 rows, or the
	 * changes since the last update (a copy-rect for the block when the console accepts it, then
	 * the changed part of each band of 16 rows).
	 */
	private void trySend() throws IOException
	{
		if (!encodingsSeen || !announced && !fullPending && Arrays.equals(screen, shown))
			return;
		if (!announced) {
			synchronized (out) {
				send(new Msg().b(0));
				announced = true;
			}
			encodingsSinceAnnounce = false;
			return;
		}
		if (!requestPending)
			return;
		encoder.begin(screen, width, encoding, depth);
		Msg rects = new Msg();
		int n = 0;
		if (fullPending) {
			for (int y = 0; y < height; y += 64)
				n += encoder.encode(rects, 0, y, width, Math.min(64, height - y));
		} else {
			if (copyRect && shownX >= 0 && (shownX != blockX || shownY != blockY)) {
				n += encoder.copyRect(rects, shownX, shownY, blockX, blockY, BLOCK, BLOCK);
				int[] area = new int[BLOCK * BLOCK];
				for (int j = 0; j < BLOCK; j++)
					System.arraycopy(shown, (shownY + j) * width + shownX, area, j * BLOCK, BLOCK);
				for (int j = 0; j < BLOCK; j++)
					System.arraycopy(area, j * BLOCK, shown, (blockY + j) * width + blockX, BLOCK);
			}
			for (int y0 = 0; y0 < height; y0 += 16) {
				int x0 = width, x1 = -1, y1 = Math.min(height, y0 + 16), top = height, bottom = -1;
				for (int y = y0; y < y1; y++)
					for (int x = 0, at = y * width; x < width; x++, at++)
						if (screen[at] != shown[at]) {
							x0 = Math.min(x0, x);
							x1 = Math.max(x1, x);
							top = Math.min(top, y);
							bottom = y;
						}
				if (x1 >= 0)
					n += encoder.encode(rects, x0, top, x1 - x0 + 1, bottom - top + 1);
			}
		}
		// After the type byte 0, RfbClient.readUpdateHeader: flags (no timestamp), rectangle count;
		// then the rectangles, and the messages held meanwhile.
		synchronized (out) {
			announced = false;
			send(new Msg().b(0).s(n).bytes(rects.toByteArray()));
			for (Msg m : held)
				send(m);
			held.clear();
		}
		System.arraycopy(screen, 0, shown, 0, screen.length);
		shownX = blockX;
		shownY = blockY;
		requestPending = fullPending = false;
		notifyAll();
	}

	// ---- device messages typed on standard input ----

	/** Sends the message a command line asks for (see KvmDevice.HELP). */
	synchronized void command(String line) throws IOException
	{
		// A command that changes the picture's size or depth waits for an announced update.
		try {
			while (announced && !socket.isClosed())
				wait(100);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		String[] w = line.trim().split("\\s+");
		String rest = line.trim().indexOf(' ') < 0 ? "" : line.trim().substring(line.trim().indexOf(' ') + 1);
		long now = System.currentTimeMillis();
		Msg m = new Msg();
		switch (w[0]) {
		case "bell":
			m.b(2);
			break;
		case "chat":
			m.b(7).b(0).utf(rest);
			break;
		case "osd":
			m = osd(w.length > 1 && w[1].equals("on"), w.length > 2 ? rest.substring(rest.indexOf(' ') + 1) : "");
			break;
		case "layout": {
			byte[] t = Msg.text(rest);
			m.b(9).b(0).s(t.length).bytes(t);
			break;
		}
		case "size": {
			// Both numbers are read before either is set, so a size that does not parse changes nothing.
			int newWidth = Integer.parseInt(w[1]), newHeight = Integer.parseInt(w[2]);
			width = newWidth;
			height = newHeight;
			newPicture();
			m = serverInit();
			break;
		}
		case "name": {
			byte[] t = Msg.text(rest);
			m.b(131).b(0).b(0).b(0).i(t.length).ts(now).bytes(t);
			break;
		}
		case "cmd": {
			byte[] k = Msg.text(w[1]), v = Msg.text(w.length > 2 ? w[2] : "");
			m.b(132).b(0).s(k.length).s(v.length).bytes(k).bytes(v);
			break;
		}
		case "forensic":
			m = forensic(w);
			break;
		case "srvmsg": {
			int seq = w.length > 2 ? Integer.parseInt(w[2]) : 1;
			m.b(163).b(Integer.parseInt(w[1])).b(seq >> 8).b(seq);
			break;
		}
		case "timestamp":
			m.b(136).ts(now);
			break;
		case "date":
			m.b(134).b(0).s(0).ts(now);
			break;
		case "ping":
			pingSent = now;
			m.b(148).b(0).b(0).b(0).i(w.length > 1 ? Integer.parseInt(w[1]) : 1);
			break;
		case "bandwidth":
			bandwidthBytes = w.length > 1 ? Math.min(32767, Integer.parseInt(w[1])) : 32000;
			statsStart = 0;
			byte[] payload = new byte[bandwidthBytes];
			RANDOM.nextBytes(payload);
			m.b(150).b(0).s(bandwidthBytes).bytes(payload);
			break;
		case "times":
			m.b(164).b(0).s(0).ts(now - (w.length > 1 ? Long.parseLong(w[1]) : 60) * 60000).ts(now);
			break;
		case "notify":
			m.b(17).b(Integer.parseInt(w[1]));
			break;
		case "format": {
			// 19, RfbClient.readPixelFormat: padding, bits per pixel, depth, true colour, big endian,
			// red/green/blue maximum, their shifts, padding.
			depth = w[1].equals("8") ? 8 : 16;
			fullPending = true;
			m.b(19).b(0).b(0).b(0).b(depth).b(depth).b(1).b(1);
			if (depth == 8)
				m.s(7).s(7).s(3).b(5).b(2).b(0);
			else
				m.s(31).s(63).s(31).b(11).b(5).b(0);
			m.b(0).b(0).b(0);
			break;
		}
		case "video":
			sendVideo();
			m = null;
			break;
		case "rcmode":
			m.b(161);
			break;
		case "error":
			m.b(3).b(Integer.parseInt(w[1]));
			break;
		default:
			log("unknown command \"" + w[0] + "\" (help lists them)");
			return;
		}
		if (m != null) {
			send(m);
			log("sent " + w[0] + " (" + m.size() + " bytes)");
		}
		lastCommand = line.trim();
		redraw();
		trySend();
	}

	/**
	 * 133, RfbClient.readForensicEvent: kind, payload length, session id, timestamp, then what the
	 * kind's apply method reads.
	 */
	private Msg forensic(String[] w)
	{
		long now = System.currentTimeMillis();
		String k = w.length > 1 ? w[1] : "";
		Msg p = new Msg();
		int kind, length;
		switch (k) {
		case "account": // 1, applyTextEvent: flag, byte, short, timestamp, name and value lengths, texts
		case "value": { // 2, applyIntEvent: flag, byte, short, value, timestamp
			kind = k.equals("account") ? 1 : 2;
			boolean off = w[w.length - 1].equals("off");
			p.b(off ? 1 : 0).b(0).s(0);
			if (kind == 1) {
				byte[] u = Msg.text(arg(w, 2, "admin")), v = Msg.text(arg(w, 3, "secret"));
				p.ts(now).b(u.length).b(v.length).bytes(u).bytes(v);
			} else
				p.i(Integer.parseInt(arg(w, 2, "42"))).ts(now);
			break;
		}
		case "pair": // 3, applyStringPair
		case "log": { // 4, applyDateString: timestamp first
			kind = k.equals("pair") ? 3 : 4;
			byte[] a = Msg.text(arg(w, 2, "local.txt")), b = Msg.text(arg(w, 3, "remote.txt"));
			if (kind == 4)
				p.ts(now);
			p.b(a.length).b(b.length).bytes(a).bytes(b);
			break;
		}
		case "key": // 10, applyTimestamp and applyInputEvent 4: key byte
			kind = 10;
			p.i(1).b(4).b(Integer.parseInt(arg(w, 2, "30")) | (arg(w, 3, "").equals("release") ? 0x80 : 0));
			break;
		case "pointer": // 10, input event 5 (147 relative): buttons, x, y, z
		case "rel":
			kind = 10;
			p.i(1).b(k.equals("rel") ? 147 : 5).b(Integer.parseInt(arg(w, 5, "0")))
				.s(Integer.parseInt(arg(w, 2, "100"))).s(Integer.parseInt(arg(w, 3, "100"))).s(Integer.parseInt(arg(w, 4, "0")));
			break;
		case "sync": // 10, input event 134: sync byte
			kind = 10;
			p.i(1).b(134).b(Integer.parseInt(arg(w, 2, "0")));
			break;
		case "counters": // 11, applyTripleInt
			kind = 11;
			p.b(Integer.parseInt(arg(w, 2, "3"))).b(Integer.parseInt(arg(w, 3, "2"))).s(Integer.parseInt(arg(w, 4, "1")));
			break;
		default: { // a number: 5 and 12 carry nothing, 6 a stamp and a timestamp, 7-9 a stamp, others n bytes
			kind = Integer.parseInt(k);
			int n = Integer.parseInt(arg(w, 2, "4"));
			if (kind >= 6 && kind <= 9)
				p.i(n);
			if (kind == 6)
				p.ts(now);
			if (kind < 1 || kind > 12)
				p.bytes(new byte[n]);
		}
		}
		// The length field: the whole payload, but for input events (kind 10) the event without its stamp.
		length = kind == 10 ? p.size() - 4 : p.size();
		return new Msg().b(133).b(kind).s(length).i(number).ts(now).bytes(p.toByteArray());
	}

	private static String arg(String[] w, int i, String fallback)
	{
		return w.length > i ? w[i] : fallback;
	}
}
