/*
 * The user's choices for one connection, filled from the start parameters: where to connect and
 * how (direct, fallback and alternate port, HTTP tunnel), the login and replay values inherited
 * from ServerCapabilities, the encoding, and the protocol version (null: probe the device).
 */
package nn.pp.remoteconsole;

/**
 * Connection options; RfbProtocol uses them as its settings.
 */
public class ConnectionOptions extends ServerCapabilities
{
	/** Device host name. */
	public String host;
	/** Device port, tried first. */
	public int port;
	/** Ports tried after the direct one: fallback (also the tunnel target), then alternate. */
	public int fallbackPort, alternatePort;
	/** noDirect: the direct connection only; noProxy: skip the direct try and the alternate port. */
	public boolean noDirect, noProxy;
	/** Try the HTTP CONNECT tunnel through tunnelHost:tunnelPort. */
	public boolean useTunnel;
	/** HTTP proxy host of the tunnel. */
	public String tunnelHost;
	/** HTTP proxy port of the tunnel. */
	public int tunnelPort;
	/** Read only: no keyboard or pointer events are sent. */
	public boolean readOnly;
	/** Offer the drive redirection panel. */
	public boolean drvRedirEnabled;
	/** Encoding choices; the encoding menu changes them. */
	public EncodingOptions encoding = new EncodingOptions();
	/** "01.16" picks the handler directly; null probes the device for its version. */
	public String protocolVersion;
	/** Device name shown in the window title. */
	public String serverName;

	/** All options but the password, for the log. */
	public String toString()
	{
		return "host=" + host + " port=" + port + " fallbackPort=" + fallbackPort
			+ " alternatePort=" + alternatePort + " noDirect=" + noDirect + " noProxy=" + noProxy
			+ " useTunnel=" + useTunnel + " tunnel=" + tunnelHost + ":" + tunnelPort
			+ " readOnly=" + readOnly + " drvRedir=" + drvRedirEnabled
			+ " encoding=" + (encoding == null ? "-" : encoding.getCompression() + "/"
				+ encoding.getColorDepth() + (encoding.isLossy() ? "/lossy" : ""))
			+ " version=" + protocolVersion + " server=" + serverName + " user=" + username
			+ " plain=" + plainAuth + " md5=" + md5Auth + " sessionId=" + sessionIdAuth
			+ " shared=" + shared
			+ " replayOffset=" + replayOffset + " replayPosition=" + replayPosition
			+ " replay=" + replayStartDate + ".." + replayEndDate + " clientFlags=" + clientFlags;
	}
}
