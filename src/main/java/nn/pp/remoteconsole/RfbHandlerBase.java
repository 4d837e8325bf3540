/*
 * Runs one console connection on its own thread. run connects and reports the result to the
 * console, then lets the subclass run its session until it returns an exit code or fails.
 * Afterwards it closes inputSink and calls cleanup. A one-permit CountingSemaphore ties launch,
 * run and shutdown together: launch takes the permit, run releases it once connecting has ended,
 * so shutdown waits for a connect in progress. Handlers can form a parent/child chain; shutdown
 * walks down it, and a forcefully stopped handler reinitialises its parent. Keyboard events are
 * forwarded as key codes.
 */
package nn.pp.remoteconsole;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import nn.pp.rckbd.KeyboardEvent;
import nn.pp.rckbd.KeyboardListener;

/**
 * Abstract base class for the threads that handle the connection to the remote console server.
 */
public abstract class RfbHandlerBase 
extends Thread 
implements KeyboardListener 
{
	public static final boolean DEBUG = false;
	
	/**
	 * Set only by a child's constructor; shutdown stops the child before this handler.
	 */
	protected RfbHandlerBase child;
	protected RfbHandlerBase parent;
	protected ServerConsolePanelBase console;
	protected ConsolePanel viewer;
	protected ClientSettings clientSettings;
	protected MouseHandler absoluteMouseHandler;
	protected MouseHandler relativeMouseHandler;
	protected InputRouter inputRouter;
	protected VideoSettingsDialog videoSettingsDialog;
	protected PrintStream log;
	/**
	 * Set by the subclass to the object that owns the connection; terminate closes it and clears
	 * it.
	 */
	protected InputEventSink inputSink;	
	protected ConnectionOptions profile;
	public boolean paused = false;
	private CountingSemaphore syncGuard;

	protected abstract int runSession() throws IOException;
	protected abstract void sendKey(byte keyCode) throws IOException;
	protected abstract void sendKeyCode(short keyCode) throws IOException;
	protected abstract void connect() throws IOException;

	/**
	 * The default implementation does nothing.
	 */
	public void requestFullUpdate() throws IOException {}
	
	/**
	 * The default implementation does nothing.
	 */
	public void requestIncrementalUpdate() throws IOException {}

	/**
	 * The default implementation does nothing.
	 */
	public void requestClipboardUpdate() throws IOException {}

	/**
	 * The default implementation does nothing.
	 */
	public void sendCommand(int command) throws IOException {}

	/**
	 * The default implementation does nothing.
	 */
	public void sendDate(Date date) throws IOException{}

	/**
	 * The default implementation does nothing.
	 */
	public void onFrameChanged(boolean inLanMode) {}

	public abstract void init();
	protected abstract DrawingSurface createSurface();

	public RfbHandlerBase() {}
	
	/**
	 * Copies every component from the parent and registers this handler as the parent's child,
	 * replacing any earlier child.
	 */
	public RfbHandlerBase(RfbHandlerBase parent, ConnectionOptions profile) 
	{
		setComponents(parent.console,
				parent.viewer,
				parent.clientSettings,
				parent.inputRouter,
				parent.videoSettingsDialog,
				parent.absoluteMouseHandler,
				parent.relativeMouseHandler,
				parent.log,
				profile);
		this.parent = parent;
		this.parent.child = this;
	}

	public RfbHandlerBase(
			ServerConsolePanelBase console,
			ConsolePanel viewer, 
			ClientSettings clientSettings,
			InputRouter inputRouter,
			VideoSettingsDialog videoSettingsDialog,
			MouseHandler absoluteMouseHandler,
			MouseHandler relativeMouseHandler,
			PrintStream log,
			ConnectionOptions profile)
	{
		setComponents(console, viewer, clientSettings, inputRouter, videoSettingsDialog,
				absoluteMouseHandler, relativeMouseHandler, log, profile);
	}

	protected void setComponents(
			ServerConsolePanelBase console,
			ConsolePanel viewer, 
			ClientSettings clientSettings,
			InputRouter inputRouter,
			VideoSettingsDialog videoSettingsDialog,
			MouseHandler absoluteMouseHandler,
			MouseHandler relativeMouseHandler,
			PrintStream log,
			ConnectionOptions profile)
	{
		this.console = console;
		this.viewer = viewer;
		this.clientSettings = clientSettings;
		this.inputRouter = inputRouter;
		this.videoSettingsDialog = videoSettingsDialog;
		this.absoluteMouseHandler = absoluteMouseHandler;
		this.relativeMouseHandler = relativeMouseHandler;
		this.log = log;
		this.profile = profile;
		// Each call creates a new one-permit guard, replacing any earlier one.
		syncGuard = new CountingSemaphore(1);
	}
	
	public void togglePaused()
	{
		this.paused = !paused;
	}

	public MouseHandler getInput()
	{
		return absoluteMouseHandler;
	}
	
	/**
	 * The default implementation does nothing.
	 */
	public void onSizeChanged(int width, int height) {}
	
	/**
	 * Takes the permit that run releases after connect, so a second launch blocks until that
	 * connect ends. An inputSink still open from an earlier run is terminated before the thread
	 * starts. A thread starts only once: a second launch then fails and gives the permit back.
	 */
	public void launch() 
	{
		syncGuard.acquire();
		if (inputSink.isConnected()) {
			terminate();
		}
		try {
			start();
		} catch (IllegalThreadStateException e) {
			syncGuard.release();
			throw e;
		}
	}

	/**
	 * Children are shut down first, depth first, while this handler holds its own permit.
	 */
	public void shutdown() 
	{
		syncGuard.acquire();
		if (child != null) {
			child.shutdown();
		}
		terminate();
		syncGuard.release();
	}

	/**
	 * Waits at most 500 ms for the thread to end, then stops it forcefully and, if there is a
	 * parent, calls its init. Exceptions are printed, not thrown.
	 */
	protected void terminate()
	{
		if (inputSink != null && inputSink.isConnected()) {
			inputSink.close();
			inputSink = null;
		}
		try {
			join(500);
			if (isAlive()) {
				System.out.println("Frame: cleanup: thread "
						+ this + "still alive, killing forcefully!");
				stop();
				if (parent != null) {
					parent.init();
				}
			}

		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void run() 
	{
		try {
			Thread.sleep(500);
			connect();
			console.onConnected(this);
		} catch (Exception e) {
			logError(Messages.get("unable to connect!"), e);
			e.printStackTrace();
			// A failure whose text contains "exclusive access active" also marks exclusive access
			// on the console before the disconnect is reported.
			if (e.toString().indexOf("exclusive access active") != -1) {
				console.setExclusiveAccess(true);
			}
			console.onDisconnected(this);
			handleFailure();
			return;
		} finally {
			// Released whether connect succeeded or failed, matching the acquire in launch.
			syncGuard.release();
		}

		try {
			init();
			reportExit(runSession());
		} catch (Exception e) {
			e.printStackTrace();
			logError(Messages.get("terminated!"), e);
		} finally {
			// terminate may have closed and cleared inputSink already.
			InputEventSink sink = inputSink;
			if (sink != null)
				sink.close();
			console.onDisconnected(this);
			cleanup();
		}
	}

	protected abstract void reportExit(int exitCode);
	protected abstract void cleanup();
	protected abstract void handleFailure();

	protected String getProtocolName()
	{
		return "RFB";
	}
	
	/**
	 * Logs the full exception first only when it has a message. It then logs the action with that
	 * message, or with the exception text when there is no message.
	 */
	private void logError(String action, Exception e) 
	{
		String msg = e.getMessage();
		if (msg != null) {
			log.println(getProtocolName() + ": " + Messages.get("error")  
					+ ": " + e);
		}
		log.println(getProtocolName() + ": " + action + " " +
				(msg != null ? msg : e.toString()) + "!");
	}

	public void fired(KeyboardEvent evt) 
	{
		try {
			sendKey((byte) evt.keycode);
		} catch (IOException e) {
			log.println(Messages.get("Can't write keycode:") + " " + e);
		}
	}
}
