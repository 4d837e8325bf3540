/*
 * Measures wall-clock time from its creation or last restart.
 */
package nn.pp.remoteconsole;

/**
 * Millisecond stopwatch.
 */
public class Stopwatch
{
	private long start = System.currentTimeMillis();

	/** Milliseconds since creation or the last restart. */
	public long elapsed()
	{
		return System.currentTimeMillis() - start;
	}

	/** Starts counting from now again. */
	public void restart()
	{
		start = System.currentTimeMillis();
	}
}
