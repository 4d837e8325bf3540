/*
 * Values the session reads or sends as one record: the device's video settings (message 8, shown
 * by VideoSettingsDialog) and the login and replay values RfbClient sends while connecting.
 * ConnectionOptions extends it with the user's connection choices.
 */
package nn.pp.remoteconsole;

import java.util.Date;

/**
 * Video settings of the device plus the login and replay parameters.
 */
public class ServerCapabilities
{
	/** Video settings, in the order readServerCapabilities reads them (4 bytes, then 8 shorts). */
	public int brightness, contrastRed, contrastGreen, contrastBlue;
	/** Sampling clock and phase of the video input. */
	public int clock, phase;
	/** Picture offsets; verticalOffsetMax is the upper end of the vertical slider. */
	public int horizontalOffset, verticalOffset, verticalOffsetMax;
	/** The video mode the device sees: width, height and refresh rate in Hz. */
	public int width, height, refreshRate;

	/** Login name and password; both must be set for plain or MD5 login. */
	public String username, password;
	/** Requested login schemes (security type bits 2, 0x10, 0x20) and the shared-session flag. */
	public boolean plainAuth, md5Auth, sessionIdAuth, shared;
	/** Replay start offset and position; -1 means unset (no replay). */
	public int replayOffset = -1, replayPosition = -1;
	/** Flag byte sent after the capability table. */
	public int clientFlags;
	/** Replay range; a replay by position needs both. */
	public Date replayStartDate, replayEndDate;
}
