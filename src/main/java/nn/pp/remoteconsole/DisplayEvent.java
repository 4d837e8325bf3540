/*
 * An event for the option bar panel (Display): a server message type (0, 1 or 2), the session
 * start and end times, sent in two phases (phase 0 then 1), or a replay timestamp.
 */
package nn.pp.remoteconsole;

import java.util.Date;

/**
 * What the session reports to the option bar panel.
 */
public class DisplayEvent
{
	/** Server message type, or -1 for a status or timestamp event. */
	public int type;
	/** Phase of a status event: 0 first, raised by nextPhase. */
	public int phase = 0;
	/** Session start and end of a status event. */
	public Date statusStart, statusEnd;
	/** Timestamp of a timestamp event. */
	public Date timestamp;

	/** A status or timestamp event. */
	public DisplayEvent()
	{
		this(-1);
	}

	/** An event for a server message of the given type. */
	public DisplayEvent(int type)
	{
		this.type = type;
	}

	/** Makes this a status event with the session's start and end. */
	public void setStatus(Date start, Date end)
	{
		statusStart = start;
		statusEnd = end;
	}

	/** Moves a status event on to its next phase. */
	public void nextPhase()
	{
		phase++;
	}

	/** Makes this a timestamp event. */
	public void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
	}
}
