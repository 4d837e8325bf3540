/*
 * Callback through which a console learns that a connection handler has come up or gone down.
 * ServerConsolePanelBase implements it and hands itself to its log panel.
 */
package nn.pp.remoteconsole;

/**
 * Receives the link state changes of a console connection.
 */
public interface ConsoleListener
{
	/**
	 * The handler has connected and logged in.
	 */
	void onConnected(RfbHandlerBase handler);

	/**
	 * The handler failed to connect or its session has ended.
	 */
	void onDisconnected(RfbHandlerBase handler);
}
