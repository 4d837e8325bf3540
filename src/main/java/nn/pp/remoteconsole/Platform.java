/*
 * What the running VM and screen offer, read once: the Java specification version decides the
 * 1.4 and 1.5 level features, the screen decides custom cursors and the compact layout. current()
 * returns the one instance.
 */
package nn.pp.remoteconsole;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;

/**
 * Capabilities of the platform the console runs on.
 */
public class Platform
{
	private static Platform instance;

	/** Java version as major * 100 + minor of the 1.x scheme: 1.4 is 104, 17 is 1700. */
	private final int version;
	private final boolean headless, customCursors, compact, drives;
	private Frame ownerFrame;

	/** The platform of this VM. */
	public static synchronized Platform current()
	{
		if (instance == null)
			instance = new Platform();
		return instance;
	}

	private Platform()
	{
		version = parseVersion(System.getProperty("java.specification.version", "1.1"));
		headless = GraphicsEnvironment.isHeadless();
		boolean cursors = false, small = true;
		if (!headless) {
			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension best = tk.getBestCursorSize(32, 32);
			cursors = best.width > 0 && best.height > 0 && tk.getMaximumCursorColors() > 1;
			Dimension screen = tk.getScreenSize();
			small = screen.width < 640 || screen.height < 480;
		}
		customCursors = cursors;
		compact = small;
		File[] roots = File.listRoots();
		drives = roots != null && roots.length > 0;
	}

	/** "1.4" gives 104, "17" gives 1700. */
	private static int parseVersion(String spec)
	{
		try {
			if (spec.startsWith("1."))
				return 100 + Integer.parseInt(spec.substring(2).split("\\.")[0]);
			return 100 * Integer.parseInt(spec.split("\\.")[0]);
		} catch (NumberFormatException e) {
			return 101;
		}
	}

	/** The VM has the Java 1.4 library (BufferedImage rendering, button mapping, drag tracking). */
	public boolean hasJava14Features()
	{
		return version >= 104;
	}

	/** Java 1.4 or newer with a screen: full screen, screen insets, single mouse mode. */
	public boolean isJava14()
	{
		return version >= 104 && !headless;
	}

	/** Java 5 or newer with a screen (Robot pointer capture, smooth scaling). */
	public boolean isModernVm()
	{
		return version >= 105 && !headless;
	}

	/** The screen can show cursors made from images. */
	public boolean supportsCustomCursors()
	{
		return customCursors;
	}

	/** Drive redirection: Java 1.4 and local file system roots to offer. */
	public boolean supportsDrvRedir()
	{
		return version >= 104 && drives;
	}

	/** A small screen (under 640x480) or none: the status bar and side panel are left out. */
	public boolean isCompact()
	{
		return compact;
	}

	/**
	 * A frame to own the console's popup windows: the first frame on screen, else a hidden frame
	 * made once.
	 */
	public synchronized Frame getParentFrame()
	{
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++)
			if (frames[i].isShowing())
				return frames[i];
		if (ownerFrame == null)
			ownerFrame = new Frame();
		return ownerFrame;
	}
}
