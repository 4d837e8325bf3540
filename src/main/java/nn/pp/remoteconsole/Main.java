/*
 * The program's start. It reads name=value arguments over the defaults below, builds the
 * connection options, puts the fullest console panel into a console window, shows it and starts
 * the protocol. Closing the window ends the program: closeWindow disposes every window and stops
 * the session, so no thread is left to keep it running.
 */
package nn.pp.remoteconsole;

/**
 * Starts the remote console: <code>java nn.pp.remoteconsole.Main host=127.0.0.1 port=5900
 * user=admin password=secret</code>. Lists take commas or semicolons, dates
 * AppSettings.DATE_FORMAT, switches true/false. Hotkeys are hexadecimal key numbers (KbdLayout)
 * separated by spaces, "38 58" Alt+F12; a key menu entry's code is as KeyMenu reads it, an id
 * starting with "kvm" making it a port switch.
 */
public class Main {

	/** Every parameter with its default. */
	static final String[] DEFAULTS = {
		"host=127.0.0.1", "port=5900", "user=", "password=", "title=",
		"plain=false", "md5=true", "sessionId=false", "version=01.16",
		"fallbackPort=0", "alternatePort=0", "tunnelHost=", "tunnelPort=0",
		"viewOnly=false", "monitorOnly=true", "exclusiveOn=false", "exclusiveAllowed=true",
		"sync=true", "syncHotkey=38 58", "softkbdHotkey=", "fullScreenHotkey=38 57",
		"localCursor=Default", "relativeMouse=false", "kvm=true",
		"kvmLabels=Ctrl+Alt+Delete;KVM port 1;KVM port 2", "kvmIds=cad;kvm1;kvm2",
		"kvmCodes=29+56+94;1;2",
		"locale=en_US", "keyboardLocale=", "mapping=pc104", "videoLevel=2",
		"imageControls=true", "signalButton=true", "auxPanel=true", "drvRedir=true",
		"replayOffset=-1", "replayPosition=-1", "replayStart=", "replayEnd="
	};

	/** Starts the console with the given name=value arguments. */
	public static void main(String[] args) throws Exception {
		AppSettings s = new AppSettings(DEFAULTS, args);
		ConnectionOptions o = new ConnectionOptions();
		o.host = s.get("host");
		o.port = s.getInt("port");
		o.fallbackPort = s.getInt("fallbackPort");
		o.alternatePort = s.getInt("alternatePort");
		o.tunnelHost = s.getText("tunnelHost");
		o.tunnelPort = s.getInt("tunnelPort");
		o.useTunnel = o.tunnelHost != null;
		o.readOnly = s.getFlag("viewOnly");
		o.drvRedirEnabled = s.getFlag("drvRedir");
		o.protocolVersion = s.getText("version");
		o.serverName = o.host;
		o.username = s.getText("user");
		o.password = s.getText("password");
		o.plainAuth = s.getFlag("plain");
		o.md5Auth = s.getFlag("md5");
		o.sessionIdAuth = s.getFlag("sessionId");
		o.shared = true;
		o.replayOffset = s.getInt("replayOffset");
		o.replayPosition = s.getInt("replayPosition");
		o.replayStartDate = s.getDate("replayStart");
		o.replayEndDate = s.getDate("replayEnd");

		ClassLoader loader = Main.class.getClassLoader();
		DisplayHandlerBase console = new DisplayHandlerBase();
		console.initialize(null, loader, s.getFlag("kvm"), s, Platform.current(), s.get("title"),
			s.getList("kvmLabels"), s.getList("kvmIds"), s.getList("kvmCodes"),
			0, s.getFlag("viewOnly"), s.getFlag("monitorOnly"),
			s.getFlag("exclusiveOn"), s.getFlag("exclusiveAllowed"), s.getLocale("locale"),
			s.get("syncHotkey"), s.get("softkbdHotkey"), s.get("fullScreenHotkey"),
			s.get("localCursor"), s.getFlag("relativeMouse"), s.getInt("videoLevel"),
			s.getFlag("imageControls"), s.getFlag("sync"), s.getFlag("signalButton"),
			s.getFlag("auxPanel"), s.get("keyboardLocale"), o.host, s.get("mapping"));

		RemoteConsoleFrame frame = new RemoteConsoleFrame(null, null, loader, o, s.get("title"),
			s.get("port"), console);
		console.setWindowHost(frame);
		frame.pack();
		frame.setVisible(true);
		console.startProtocol(o);
	}
}
