/*
 * Picks the connection handler class by protocol version, taken from the profile's version string
 * if set and otherwise from a probe of the server. The class is then created by reflection from
 * its name. When the server is probed, the probe's version and socket are passed on to the new
 * handler.
 */
package nn.pp.remoteconsole;

import java.io.PrintStream;

class HandlerFactory
{
	/**
	 * Creates the <code>ConsoleConnection</code> for the protocol version 
	 * given in the <code>ConnectionOptions</code> or, if none is given, 
	 * for the version read from the remote server.
	 * 
	 * @param profile The user's connection options.
	 * @param log A log stream.
	 * @return The <code>ConsoleConnection</code> instance for the protocol 
	 * version, or <code>null</code> if it could not be created. 
	 */
	public static ConsoleConnection createHandler(ConnectionOptions profile, PrintStream log) 
	{
		ConsoleConnection handler = null;
		RfbProtocol prot = null;
		try {
			String major, minor;
			// The version string is read at fixed positions: characters 0–1 are the major and 3–4
			// the minor, so "01.16" selects RFBHandler_01_16.
			if (profile.protocolVersion != null) {
				System.out.println("Have protocol version from profile.");
				major = profile.protocolVersion.substring(0, 2);
				minor = profile.protocolVersion.substring(3, 5);
				handler = (ConsoleConnection) Class.forName(
						"nn.pp.remoteconsole.RFBHandler_" + major + "_" + minor).newInstance();
			} else {
				System.out.println("Reading protocol version from network.");
				prot = new ProtocolProbe(profile, log);
				prot.run();
				// Numbers below 10 are zero-padded to two digits so the class name matches; for
				// example, major 1 and minor 16 give 01 and 16.
				major = "" + prot.serverMajor;
				if (prot.serverMajor < 10) 
					major = "0" + major;
				minor = "" + prot.serverMinor;
				if (prot.serverMinor < 10) 
					minor = "0" + minor;
				handler = (ConsoleConnection) Class.forName(
						"nn.pp.remoteconsole.RFBHandler_" + major + "_" + minor).newInstance();
				handler.setServerVersion(prot.serverMajor, prot.serverMinor);
				handler.setSocket(prot.socket);
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
			// A probed socket that no handler took is closed.
			if (handler == null && prot != null)
				prot.close();
		}
		return handler;
	}
}
