/*
 * A plain counting semaphore: acquire waits for a permit, release returns one.
 */
package nn.pp.remoteconsole;

/**
 * Counting semaphore on wait/notify.
 */
public class CountingSemaphore
{
	private int permits;

	/** Starts with the given number of permits. */
	public CountingSemaphore(int permits)
	{
		this.permits = permits;
	}

	/**
	 * Takes a permit, waiting until one is free. An interrupt does not end the wait; the
	 * thread's interrupt flag is set again afterwards.
	 */
	public synchronized void acquire()
	{
		boolean interrupted = false;
		while (permits <= 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		permits--;
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	/** Returns a permit and wakes one waiting thread. */
	public synchronized void release()
	{
		permits++;
		notify();
	}
}
