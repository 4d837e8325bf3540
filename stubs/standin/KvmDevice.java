/*
 * Stand-in for the KVM device, not part of the program: a small server on 127.0.0.1 that speaks
 * the device side of the console's protocol (written from RfbProtocol, RfbClient and
 * RFBHandler_01_16), so the console can be run and tried on one machine. It shows a test picture,
 * prints every message the console sends, and sends device messages typed on standard input.
 *
 *   java -cp target/classes standin.KvmDevice <port> user:password [user:password ...]
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start: accepts consoles (a thread each), moves the picture every second and hands each line
 * of standard input to every logged-in console.
 */
public class KvmDevice
{
	/** The accounts from the command line. */
	static final Map<String, String> users = new HashMap<String, String>();
	/** The consoles that passed the login. */
	static final List<DeviceSession> sessions = new CopyOnWriteArrayList<DeviceSession>();
	/** The login schemes offered: 4 MD5 challenge, 2 plain password, 1 session-ID challenge. */
	static volatile int authSchemes = 7;

	static final String HELP = String.join("\n",
		"Commands (each line sends one message to the connected consoles):",
		"  bell                          bell (2)",
		"  chat <text>                   chat line (7)",
		"  osd on <text> | osd off       on-screen display (16)",
		"  layout <name>                 keyboard layout, e.g. layout pc105 (9)",
		"  size <w> <h>                  desktop size, e.g. size 1024 768 (128)",
		"  name <text>                   session name (131)",
		"  cmd <name> <value>            command: exclusive_mode active|off, rc_users 2, wlan_quality 3 (132)",
		"  forensic account <user> <pw> [off] | value <n> [off] | pair <a> <b> | log <text> <rule>",
		"           key <n> [release] | pointer <x> <y> [z] [buttons] | rel <dx> <dy> [z] [buttons]",
		"           sync <n> | counters <a> <b> <c> | <kind number> [n]   forensic event (133)",
		"  srvmsg <0|1|2> [sequence]     server message (163)",
		"  timestamp                     timestamp (136)",
		"  date                          date (134)",
		"  ping [n]                      ping (148), the answer is printed",
		"  bandwidth [bytes]             bandwidth measurement (150), up to 32767 bytes",
		"  times [minutes]               session times (164)",
		"  notify <1-4>                  notification (17)",
		"  format 8|16                   switch the device's depth, pixel format (19)",
		"  video                         video settings values (8)",
		"  rcmode                        mode reply (161)",
		"  error <code>                  error code, ends the session, e.g. error 3 (3)",
		"  auth md5|plain|sid|all        login schemes offered to the next logins",
		"  help                          this list");

	public static void main(String[] args) throws IOException
	{
		System.setProperty("java.awt.headless", "true");
		if (args.length < 2 || args[1].indexOf(':') < 0) {
			System.err.println("usage: java standin.KvmDevice <port> user:password [user:password ...]");
			System.exit(1);
		}
		for (int i = 1; i < args.length; i++) {
			int c = args[i].indexOf(':');
			users.put(args[i].substring(0, c), args[i].substring(c + 1));
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getByName("127.0.0.1"));
		System.out.println("Stand-in KVM device listening on 127.0.0.1:" + args[0] + ", users " + users.keySet());
		System.out.println(HELP);

		Thread stdin = new Thread() {
			public void run()
			{
				readCommands();
			}
		};
		stdin.setDaemon(true);
		stdin.start();

		Thread ticker = new Thread() {
			public void run()
			{
				for (;;) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
					for (DeviceSession s : sessions)
						try {
							s.tick();
						} catch (IOException e) {
							s.log("update failed: " + e);
						}
				}
			}
		};
		ticker.setDaemon(true);
		ticker.start();

		for (int n = 1;; n++) {
			Socket socket = server.accept();
			new DeviceSession(socket, n).start();
		}
	}

	/** Reads standard input line by line until it ends. */
	static void readCommands()
	{
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		try {
			for (String line; (line = r.readLine()) != null;) {
				String word = line.trim().split("\\s+")[0];
				if (word.isEmpty())
					continue;
				if (word.equals("help"))
					System.out.println(HELP);
				else if (word.equals("auth")) {
					String s = line.trim().substring(4).trim();
					authSchemes = s.equals("md5") ? 4 : s.equals("plain") ? 2 : s.equals("sid") ? 1 : 7;
					System.out.println("offering login schemes 0x" + Integer.toHexString(authSchemes));
				} else if (sessions.isEmpty())
					System.out.println("no console connected");
				else
					for (DeviceSession s : sessions)
						try {
							s.command(line);
						} catch (IOException | RuntimeException e) {
							s.log("command failed: " + e);
						}
			}
		} catch (IOException e) {
			System.out.println("standard input: " + e);
		}
	}
}
