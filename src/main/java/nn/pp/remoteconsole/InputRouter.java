/*
 * Keeps the statistics text under the screen current: the frames per second and the kilobytes
 * per second read from and written to the session. countFrame runs once per framebuffer update; it
 * counts the frame and, once a second or more has passed, turns the frames and the byte counts
 * of that period into rates for the console's status text, the frames per second rounded to
 * the nearest whole number. The byte counts come from the streams' counters (takeCount, which
 * also resets them).
 */
package nn.pp.remoteconsole;

import java.text.MessageFormat;

/**
 * Frame and byte rate display of a console session.
 */
public class InputRouter
{
	/** Length of one measuring period in ms. */
	private static final long PERIOD = 1000;

	private ServerConsolePanelBase console;
	private BufferedRfbInputStream input;
	private BufferedRfbOutputStream output;
	private boolean remoteMode = false;
	private int frames = 0;
	private Stopwatch period = new Stopwatch();

	public InputRouter(ServerConsolePanelBase console)
	{
		this.console = console;
	}

	/**
	 * On: a session is running, its rates are measured from now on. Off: the status text is
	 * cleared and countFrame does nothing.
	 */
	public void setRemoteMode(boolean on)
	{
		remoteMode = on;
		restart();
		if (!on)
			console.setStatusText("");
	}

	/**
	 * The session's streams; counting starts afresh with them.
	 */
	public void setStreams(BufferedRfbInputStream input, BufferedRfbOutputStream output)
	{
		this.input = input;
		this.output = output;
		restart();
	}

	/**
	 * Counts one framebuffer update and, when the period is over, shows the rates and starts the
	 * next period.
	 */
	public void countFrame()
	{
		if (!remoteMode || input == null)
			return;
		frames++;
		long ms = period.elapsed();
		if (ms < PERIOD)
			return;
		long in = input.takeCount().count, out = output.takeCount();
		console.setStatusText(MessageFormat.format(Messages.get("Fps: {0} In: {1} KB/s Out: {2} KB/s"),
				String.valueOf(Math.round(frames * 1000.0 / ms)), String.valueOf(in * 1000 / 1024 / ms),
				String.valueOf(out * 1000 / 1024 / ms)));
		frames = 0;
		period.restart();
	}

	/**
	 * Starts a new period: no frames, and the bytes counted so far dropped.
	 */
	private void restart()
	{
		frames = 0;
		if (input != null) {
			input.takeCount();
			output.takeCount();
		}
		period.restart();
	}
}
