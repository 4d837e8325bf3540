/*
 * Paces a long framebuffer update: between beginUpdate and endUpdate it fires actionPerformed on
 * its listener every interval milliseconds, so the handler can show the part drawn so far. A
 * single daemon timer thread is made on the first update and reused.
 */
package nn.pp.remoteconsole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Periodic tick while an update is being read.
 */
public class MessageWriter
{
	private final int interval;
	private final ActionListener listener;
	private Timer timer;
	private TimerTask task;

	/** Ticks every interval milliseconds to the listener while an update runs. */
	public MessageWriter(int interval, ActionListener listener)
	{
		this.interval = interval;
		this.listener = listener;
	}

	/** Starts ticking; the first tick comes one interval from now. */
	public synchronized void beginUpdate()
	{
		if (task != null)
			task.cancel();
		if (timer == null)
			timer = new Timer(true);
		task = new TimerTask() {
			public void run() {
				listener.actionPerformed(new ActionEvent(MessageWriter.this,
						ActionEvent.ACTION_PERFORMED, "update"));
			}
		};
		timer.schedule(task, interval, interval);
	}

	/** Stops ticking until the next beginUpdate. */
	public synchronized void endUpdate()
	{
		if (task != null) {
			task.cancel();
			task = null;
		}
	}
}
