package nn.pp.rckbd;

/**
 * Receives the key actions of a KeyEventHandler.
 */
public interface KeyboardListener {

	/** Called for every key action to send. */
	void fired(KeyboardEvent evt);
}
