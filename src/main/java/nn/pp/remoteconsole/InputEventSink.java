/*
 * The open connection as the handler thread sees it (its inputSink): a pointer target that can be
 * checked, closed and switched to read only.
 */
package nn.pp.remoteconsole;

/**
 * A connection that takes input events.
 */
public interface InputEventSink extends MouseTarget
{
	/** True while the connection is up. */
	boolean isConnected();

	/** Closes the connection. */
	void close();

	/** With readOnly set, keyboard and pointer input is dropped (view only). */
	void setReadOnly(boolean readOnly);
}
