/*
 * Checks the client's protocol rules against the harness's local device and against bytes built in
 * memory. Tests that need a live peer call device(), which starts the device at most once and
 * skips its earlier output, and use options() to point a connection at it. Handler choice, login
 * schemes and refusal run over real sockets. Error texts, forensic event parsing, text length
 * limits and encoding presets are checked directly, with no connection. The login test changes the
 * schemes the device offers and sets "auth all" again at the end, so later tests see every scheme.
 */
package nn.pp.remoteconsole;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** Login, version probe, error texts, forensic events, sent texts and encoding options. */
public class ProtocolRulesTest {
	/** The harness's stand-in device (started here if no console test ran yet), read from now on. */
	static ConsoleHarness device() throws Exception {
		// The class lock and the null check together make concurrent callers start the device only
		// once.
		synchronized (ConsoleHarness.class) {
			if (ConsoleHarness.deviceInput == null) {
				// startDevice is reached through reflection, and invoke(null) calls it as a static
				// method.
				Method m = ConsoleHarness.class.getDeclaredMethod("startDevice");
				m.setAccessible(true);
				m.invoke(null);
			}
		}
		ConsoleHarness h = new ConsoleHarness();
		// Skipping what the device has already printed makes later waitDevice patterns match only
		// lines written after this call.
		h.skipDevice();
		return h;
	}

	static ConnectionOptions options(String password) {
		ConnectionOptions o = new ConnectionOptions();
		o.host = "127.0.0.1";
		o.port = ConsoleHarness.port;
		o.username = "admin";
		o.password = password;
		return o;
	}

	/** A client whose console only takes note of the depth the server init announces. */
	static RfbClient client(ConnectionOptions o, final int[] depth) {
		// The anonymous subclass records the bits per pixel in depth[0]; the one-element array
		// lets it hand a value back to the caller.
		return new RfbClient(o, System.out, new RFBHandler_01_16() {
			void switchRenderer(int bpp) {
				depth[0] = bpp;
			}
		});
	}

	@Test
	public void handlerByVersionOrProbeThenLoginOnProbedSocket() throws Exception {
		ConsoleHarness h = device();
		ConnectionOptions o = options("secret");
		o.protocolVersion = "01.16";
		// With a version given, the factory builds the handler without connecting, so serverMajor
		// stays -1 and there is no socket; the version "07.01" gives null.
		ConsoleConnection c = HandlerFactory.createHandler(o, System.out);
		assertTrue(c instanceof RFBHandler_01_16);
		assertEquals(-1, c.serverMajor);
		assertNull(c.socket);
		o.protocolVersion = "07.01";
		assertNull(HandlerFactory.createHandler(o, System.out));

		o.protocolVersion = null;
		// With no version, the factory probes the device, and the handler keeps the open socket
		// and the reported version 01.16.
		c = HandlerFactory.createHandler(o, System.out);
		RfbClient r = null;
		try {
			assertTrue(c instanceof RFBHandler_01_16);
			assertEquals(1, c.serverMajor);
			assertEquals(16, c.serverMinor);
			h.waitDevice("version echoed: e-RIC RFB 01.16");
			// As initialize does: the socket and version go on, the login follows without a handshake.
			int[] depth = { 0 };
			r = client(o, depth);
			// Because the probed socket and version are handed over, run() goes straight to the
			// login, and the server init then reports depth 16.
			r.setSocket(c.socket);
			r.setServerVersion(c.serverMajor, c.serverMinor);
			r.run();
			assertTrue(r.isConnected());
			assertEquals(16, depth[0]);
			h.waitDevice("scheme 4 \\(MD5\\), user \"admin\"");
		} finally {
			// The probed socket is closed even when the client was never built.
			if (r != null)
				r.close();
			else if (c != null)
				c.socket.close();
		}
	}

	@Test
	public void loginWithTheSchemeOfferedAndRefusal() throws Exception {
		ConsoleHarness h = device();
		// scheme offered, password, the device's line
		String[][] cases = { { "plain", "secret", "scheme 2 \\(plain\\), user \"admin\"" },
			{ "sid", "secret", "scheme 1 \\(session ID\\), user \"\"" }, { "plain", "wrong", null } };
		try {
			// For each case the device is told which scheme to offer, with mask 0x1 for "sid" and
			// 0x2 for "plain". A null expected line means refusal: assertNotNull fails if such a
			// case connects, and the catch requires exactly "authentication failed".
			for (String[] k : cases) {
				ConsoleHarness.device("auth " + k[0]);
				h.waitDevice("offering login schemes 0x" + (k[0].equals("sid") ? 1 : 2));
				h.skipDevice();
				RfbClient r = client(options(k[1]), new int[1]);
				try {
					r.run();
					assertNotNull("refused", k[2]);
					assertTrue(r.isConnected());
					h.waitDevice(k[2]);
				} catch (IOException e) {
					assertNull(e.toString(), k[2]);
					assertEquals("authentication failed", e.getMessage());
					assertFalse(r.isConnected());
				} finally {
					r.close();
				}
			}
		} finally {
			// All schemes are offered again, so later tests are not affected by the last case.
			ConsoleHarness.device("auth all");
			h.waitDevice("offering login schemes 0x7");
		}
	}

	@Test
	public void errorTextsByCode() {
		// Array index is the code; 0, 9 to 15 and 21 map to empty text.
		String[] security = { "", "no permission", "exclusive access active", "manually rejected",
			"server password disabled", "loopback connection is senseless", "authentication failed",
			"access to this kvm port denied", "too many clients active simultaneously", "", "", "", "", "", "",
			"", "unexpected server error", "bad protocol version", "protocol error", "internal server error",
			"wrong replay parameters", "" };
		for (int i = 0; i < security.length; i++)
			assertEquals("code " + i, security[i], RfbProtocol.securityErrorMessage(i));
		String[] event = { "", "no input events possible", "missed input event", "missed session event",
			"missed other event", "" };
		for (int i = 0; i < event.length; i++)
			assertEquals("code " + i, event[i], RfbProtocol.eventErrorMessage(i));
	}

	/**
	 * Header: kind byte, length short, the int 77, then 1000 and 5000. The test expects 1000 *
	 * 1000 + 5000 / 1000 = 1000005 ms as the timestamp, and reads 77 back as totalBytes.
	 */
	static DecodingTest.W event(DecodingTest.W w, int kind, int length) {
		return w.b(kind).s(length).i(77).i(1000).i(5000); // session 77, at 1000.005 s
	}

	@Test
	public void forensicEventsByKind() throws Exception {
		DecodingTest.W w = new DecodingTest.W(16);
		event(w, 1, 0).b(1).b(0).s(0).i(2000).i(0).b(5).b(6).bytes("admin".getBytes()).bytes("secret".getBytes());
		event(w, 2, 0).b(0).b(0).s(0).i(42).i(3000).i(0);
		event(w, 3, 0).b(1).b(2).bytes("abc".getBytes());
		event(w, 4, 0).i(4000).i(0).b(3).b(4).bytes("msgrule".getBytes());
		event(w, 6, 0).i(9).i(1).i(0); // a stamp and a timestamp
		event(w, 8, 0).i(10);
		// The byte 0x9e is 158, or 158 - 256 = -98 when read signed, which is the level the test
		// expects.
		event(w, 10, 2).i(11).b(4).b(0x9e); // input events: a stamp, the type, its values
		event(w, 10, 8).i(0).b(5).b(1).s(100).s(200).s(3);
		event(w, 10, 8).i(0).b(147).b(2).s(-5).s(7).s(0);
		event(w, 10, 2).i(0).b(134).b(1);
		// The stamp and type are read, then length - 1 = 3 bytes are skipped, and setting stays
		// null.
		event(w, 10, 4).i(0).b(99).b(1).b(2).b(3); // unknown input event: length - 1 bytes skipped
		event(w, 11, 4).b(3).b(2).s(1);
		event(w, 12, 0);
		event(w, 13, 3).b(1).b(2).b(3); // unknown kind: length bytes skipped
		// The trailing 0x5a is read last, so it shows that every event consumed exactly its own
		// bytes.
		w.b(0x5a);
		RfbClient c = new RfbClient(new ConnectionOptions(), System.out, null);
		c.reader = c.bufferedInput = new BufferedRfbInputStream(new ByteArrayInputStream(w.toByteArray()));

		SessionStats s = c.readForensicEvent();
		assertEquals(1, s.kind);
		assertEquals(new Date(1000005), s.timestamp);
		assertEquals(77, s.totalBytes);
		assertTrue(s.account.active);
		assertEquals("admin/secret/" + new Date(2000000), s.account.user + "/" + s.account.password + "/" + s.account.since);
		s = c.readForensicEvent();
		assertEquals("42 false " + new Date(3000000), s.detail.value + " " + s.detail.enabled + " " + s.detail.time);
		s = c.readForensicEvent();
		assertEquals("a bc", s.namePair.first + " " + s.namePair.second);
		s = c.readForensicEvent();
		assertEquals("msg rule " + new Date(4000000), s.logEntry.message + " " + s.logEntry.source + " " + s.logEntry.time);
		assertEquals(9, c.readForensicEvent().stamp);
		assertEquals(10, c.readForensicEvent().stamp);
		s = c.readForensicEvent();
		assertEquals("11 4 -98", s.stamp + " " + s.setting.mode + " " + s.setting.level);
		SessionStats.Setting p = c.readForensicEvent().setting;
		assertEquals("1 1 100 200 3", p.mode + " " + p.width + " " + p.height + " " + p.depth + " " + p.rate);
		p = c.readForensicEvent().setting;
		assertEquals("2 2 -5 7", p.mode + " " + p.width + " " + p.height + " " + p.depth);
		p = c.readForensicEvent().setting;
		assertEquals("3 Hard", p.mode + " " + p.label);
		assertNull(c.readForensicEvent().setting);
		s = c.readForensicEvent();
		assertEquals("3 2 1", s.counters.total + " " + s.counters.hits + " " + s.counters.misses);
		assertEquals(12, c.readForensicEvent().kind);
		assertEquals(-1, c.readForensicEvent().kind);
		assertEquals(0x5a, c.reader.read());
	}

	@Test
	public void textsGoWithTheirByteLengths() throws Exception {
		RfbClient c = new RfbClient(new ConnectionOptions(), System.out, null);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		c.output = new BufferedRfbOutputStream(sent);
		// Of 300 characters, only 255 are sent; the second byte holds that count.
		char[] text = new char[300];
		Arrays.fill(text, 'a');
		c.sendTextMessage(new String(text));
		byte[] b = sent.toByteArray();
		assertEquals(2 + 255, b.length);
		assertEquals(255, b[1] & 0xff);
		sent.reset();
		// The value's length byte, b[2], must count encoded bytes, measured here with the same
		// default charset, and the value is read from offset 15 to the end.
		String name = "Gr\u00f6\u00dfe";
		c.sendPair("local_cursor", name);
		b = sent.toByteArray();
		assertEquals(name.getBytes().length, b[2]);
		assertEquals(name, new String(b, 15, b.length - 15));
	}

	@Test
	public void encodingPresetsAndDepthRules() {
		EncodingOptions e = new EncodingOptions();
		// Each preset name maps to one encoding, in the order of ints, and applying the last
		// preset again reports no change.
		assertArrayEquals(new int[] { 12, 0 }, e.getEncodings(true));
		String[] names = e.getPredefinedNames();
		int[] ints = { 7, 12, 0x101, 0x609, 0x2000a, 0x10605, 0x5090b };
		for (int i = 0; i < names.length; i++) {
			e.applyPredefined(names[i]);
			assertArrayEquals(names[i], new int[] { ints[i] }, e.getEncodings(false));
		}
		assertFalse("unchanged", e.applyPredefined(names[6]));
		// 16 Bit is refused until compression Level 3 is set; Level 9 then brings the depth back
		// to 8 Bit, and Level 10 is rejected.
		assertFalse(e.isColorDepthAllowed("16 Bit"));
		assertFalse(e.setColorDepth("16 Bit"));
		assertTrue(e.setCompression("Level 3"));
		assertTrue(e.setColorDepth("16 Bit"));
		assertTrue(e.setCompression("Level 9"));
		assertEquals("8 Bit", e.getColorDepth());
		assertFalse(e.setCompression("Level 10"));
		assertTrue(e.setLossy(false));
		assertArrayEquals(new int[] { 0x1090b, 0 }, e.getEncodings(true));
		// Built with (false, false), the same preset comes out not lossy, giving 0x1090b instead
		// of 0x5090b.
		EncodingOptions n = new EncodingOptions(false, false);
		n.applyPredefined(names[6]);
		assertFalse(n.isLossy());
		assertEquals(0x1090b, n.getEncodings(false)[0]);
	}
}
