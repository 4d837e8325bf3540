/*
 * Opens the socket to the device in one of three ways: direct (no proxy), to a port by the VM's
 * default routing (its proxy settings apply), or through an HTTP proxy with CONNECT. Each way
 * returns the socket, or null after logging why it failed; RfbProtocol.openSocket tries them in
 * the order the options allow.
 */
package nn.pp.remoteconsole;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.text.MessageFormat;

/**
 * Makes the connection to the device.
 */
public class SocketConnector
{
	/** The user's connection options. */
	protected ConnectionOptions options;
	/** Protocol label put before every log line, e.g. "RFB". */
	protected String label;
	/** The device's host name, from the options. */
	protected String host;
	/** Set when the options allow the direct connection only (noDirect: no other way is tried). */
	protected boolean forcedMode;
	private PrintStream log;

	/** A connector for the options' host, logging failures to log under label. */
	public SocketConnector(ConnectionOptions options, PrintStream log, String label)
	{
		this.options = options;
		this.log = log;
		this.label = label;
		this.host = options.host;
		this.forcedMode = options.noDirect;
	}

	/** Connects to host:port without any proxy. */
	public Socket connectDirect(String host, int port)
	{
		Socket s = new Socket(Proxy.NO_PROXY);
		try {
			s.connect(new InetSocketAddress(host, port));
			return s;
		} catch (Exception e) {
			fail(s, "{0}: direct connection to {1}:{2} failed: {3}", host, port, e.toString());
			return null;
		}
	}

	/** Connects to host:port the VM's default way, through its configured proxy if any. */
	public Socket connectToPort(String host, int port)
	{
		try {
			return new Socket(host, port);
		} catch (Exception e) {
			fail(null, "{0}: connection to {1}:{2} failed: {3}", host, port, e.toString());
			return null;
		}
	}

	/**
	 * Connects to the HTTP proxy tunnelHost:tunnelPort and asks it with "CONNECT host:port
	 * HTTP/1.0" for a tunnel to the device. The proxy's status line must carry 200; its headers
	 * are read up to the empty line, so the socket then carries the device's data only.
	 */
	public Socket connectThroughTunnel(String tunnelHost, int tunnelPort, String host, int port)
	{
		Socket s = new Socket(Proxy.NO_PROXY);
		try {
			s.connect(new InetSocketAddress(tunnelHost, tunnelPort));
			OutputStream out = s.getOutputStream();
			out.write(("CONNECT " + host + ":" + port + " HTTP/1.0\r\n\r\n").getBytes("ISO-8859-1"));
			out.flush();
			InputStream in = s.getInputStream();
			String status = readLine(in);
			String[] parts = status.split(" +");
			while (readLine(in).length() > 0)
				; // skip the headers
			if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].equals("200")) {
				fail(s, "{0}: tunnel {1}:{2} refused: {3}", tunnelHost, tunnelPort, status);
				return null;
			}
			return s;
		} catch (Exception e) {
			fail(s, "{0}: tunnel {1}:{2} failed: {3}", tunnelHost, tunnelPort, e.toString());
			return null;
		}
	}

	/** Reads one header line byte by byte (no read-ahead), without its CR LF. */
	private static String readLine(InputStream in) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0)
				throw new IOException(Messages.get("connection closed by proxy"));
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	/** Logs the failure and closes the socket, if any. */
	private void fail(Socket s, String pattern, String where, int port, String why)
	{
		log.println(MessageFormat.format(Messages.get(pattern),
				new Object[] { label, where, String.valueOf(port), why }));
		if (s != null) {
			try {
				s.close();
			} catch (IOException ignore) {
				// already failed
			}
		}
	}
}
