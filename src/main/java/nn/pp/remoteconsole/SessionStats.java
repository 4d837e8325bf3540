/*
 * Carries one stats record read from the session: a kind, a timestamp, byte and frame totals, and
 * optional detail objects filled by package-private setters. Each setter replaces one nested
 * object. setKeyEvent, setPointerEvent and setMouseSyncEvent all overwrite the same setting field,
 * so only the last one called remains. The nested classes are inner classes, so each instance is
 * tied to the SessionStats that created it.
 */
package nn.pp.remoteconsole;

import java.util.Date;

/**
 * Holds the various stats for the displayed remote desktop.
 */
public class SessionStats
{
	/**
	 * The only accepted kinds are 1 to 12; see normalizeKind.
	 */
	public static final int TYPE_ONE = 1;
	public static final int TYPE_TWO = 2;
	public static final int TYPE_THREE = 3;
	public static final int TYPE_FOUR = 4;
	public static final int TYPE_FIVE = 5;
	public static final int TYPE_SIX = 6;
	public static final int TYPE_SEVEN = 7;
	public static final int TYPE_EIGHT = 8;
	public static final int TYPE_NINE = 9;
	public static final int TYPE_TEN = 10;
	public static final int TYPE_ELEVEN = 11;
	public static final int TYPE_TWELVE = 12;
	
	public static final int LEVEL_ONE = 1;
	public static final int LEVEL_TWO = 2;
	public static final int LEVEL_THREE = 3;
	public static final int LEVEL_FOUR = 4;

	/**
	 * Always between 1 and 12, or -1 when the constructor received any other value.
	 */
	public int kind;
	public Date timestamp;
	public long totalBytes;
	public int frameCount;
	public SessionStats.Setting setting;
	public Account account;
	public SessionStats.Detail detail;
	public SessionStats.LogEntry logEntry;
	public SessionStats.NamePair namePair;
	public SessionStats.Counters counters;
	public long stamp;

	/**
	 * Maps 1 through 12 to themselves and everything else to -1; for example, 0 and 13 both give
	 * -1.
	 */
	private int normalizeKind(int kind)
	{
		int result = -1;
		switch(kind) 
		{
		case TYPE_ONE: result = TYPE_ONE; break;
		case TYPE_TWO: result = TYPE_TWO; break;
		case TYPE_THREE: result = TYPE_THREE; break;
		case TYPE_FOUR: result = TYPE_FOUR; break;
		case TYPE_FIVE: result = TYPE_FIVE; break;
		case TYPE_SIX: result = TYPE_SIX; break;
		case TYPE_SEVEN: result = TYPE_SEVEN; break;
		case TYPE_EIGHT: result = TYPE_EIGHT; break;
		case TYPE_NINE: result = TYPE_NINE; break;
		case TYPE_TEN: result = TYPE_TEN; break;
		case TYPE_ELEVEN: result = TYPE_ELEVEN; break;
		case TYPE_TWELVE: result = TYPE_TWELVE; break;  
		}
		return result;
	}

	public SessionStats(int kind, Date timestamp, long totalBytes, 
			int frameCount)
	{
		this.kind = normalizeKind(kind);
		this.timestamp = timestamp;
		this.totalBytes = totalBytes;
		this.frameCount = frameCount;
	}

	void setKeyEvent(int mode, int level) {
		setting = new SessionStats.Setting(mode, level);
	}

	void setPointerEvent(int mode, int width, int height, int depth, int server) {
		setting = new SessionStats.Setting(mode, width, height, depth, server);
	}

	/**
	 * Only sync types 0, 1 and 2 have names; any other value is labelled "Unknown".
	 */
	void setMouseSyncEvent(int mode, int syncType) {
		String modeName;
		switch(syncType) {
		case 0:
			modeName = "Normal";
			break;
		case 1:
			modeName = "Hard";
			break;
		case 2:
			modeName = "Fast";
			break;
		default:
			modeName = "Unknown";
		}
		setting = new SessionStats.Setting(mode, modeName);
	}

	/**
	 * Arguments are stored in order into active, user, password and since.
	 */
	void setAccount(boolean active, String user, String password, Date since) {
		account = new Account(active, user, password, since);
	}

	/**
	 * The Detail constructor takes value before enabled, as this setter does.
	 */
	void setDetail(long value, boolean enabled, Date time) {
		detail = new SessionStats.Detail(value, enabled, time);
	}

	void setLogEntry(String message, String source, Date time) {
		logEntry = new SessionStats.LogEntry(message, source, time);
	}

	void setNamePair(String localFile, String remoteFile) {
		namePair = new SessionStats.NamePair(localFile, remoteFile);
	}

	void setStamp(long time) {
		stamp = time;
	}

	/**
	 * Arguments go to total, hits and misses, in that order.
	 */
	void setCounters(int total, int hits, int misses)
	{
		counters = new SessionStats.Counters(total, hits, misses);
	}

	public class Account {
		public boolean active;
		public String user;
		public String password;
		public Date since;

		Account(boolean active, String user, String password, Date since) {
			this.active = active;
			this.user = user;
			this.password = password;
			this.since = since;
		}
	}

	public class Detail {
		public boolean enabled;
		public long value;
		public Date time;

		Detail(long value, boolean enabled, Date time) {
			this.enabled = enabled;
			this.value = value;
			this.time = time;
		}
	}

	public class LogEntry {
		public String message;
		public String source;
		public Date time;

		LogEntry(String message, String source, Date time) {
			this.message = message;
			this.source = source;
			this.time = time;
		}
	}

	public class NamePair {
		public String first;
		public String second;

		NamePair(String first, String second) {
			this.first = first;
			this.second = second;
		}
	}

	public class Counters {
		public int total;
		public int hits;
		public int misses;

		Counters(int total, int hits, int misses) {
			this.hits = hits;
			this.misses = misses;
			this.total = total;
		}
	}

	public class Setting {
		public int mode;
		public int width;
		public int height;
		public int depth;
		public int rate;
		public int level;
		public String label;

		/**
		 * Translates a raw kind to a small code: 4 stays 4, 5 becomes 1, 134 becomes 3, 147
		 * becomes 2, and anything else becomes 0. Every constructor passes its first argument
		 * through this, so mode is always 0 to 4.
		 */
		int mapCode(int kind) {
			int code = 0;
			switch(kind) {
			case 4: code = 4; break;
			case 5: code = 1; break;
			case 134: code = 3; break;
			case 147: code = 2; break;
			default:
				code = 0;
			}
			return code;
		}

		/**
		 * rate receives the last argument, which setPointerEvent fills from its server parameter.
		 */
		Setting(int kind, int width, int height, int depth, int rate) {
			this.mode = mapCode(kind);
			this.width = width;
			this.height = height;
			this.depth = depth;
			this.rate = rate;
		}


		Setting(int kind, int level) {
			this.mode = mapCode(kind);
			this.level = level;
		}

		Setting(int kind, String label) {
			this.mode = mapCode(kind);
			this.label = label;
		}
	}
}
