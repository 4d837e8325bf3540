/*
 * Connects only to learn the server's protocol version: its session is the handshake alone.
 * HandlerFactory runs it, then gives its version and still open socket to the handler it picks,
 * which therefore skips the handshake.
 */
package nn.pp.remoteconsole;

import java.io.IOException;
import java.io.PrintStream;

/**
 * An RfbClient that stops after the version handshake.
 */
public class ProtocolProbe extends RfbClient
{
	/** A probe for the host and ports of the options; it has no console. */
	public ProtocolProbe(ConnectionOptions options, PrintStream log)
	{
		super(options, log, null);
	}

	/**
	 * Exchanges the version lines and returns, leaving the socket open. On failure the socket is
	 * closed.
	 */
	protected void readServerMessages() throws IOException
	{
		try {
			handshake();
		} catch (IOException e) {
			close();
			throw e;
		}
	}
}
